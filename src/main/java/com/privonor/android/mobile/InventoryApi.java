/*
 * Calls the inventory endpoints of a project-scoped backend and turns their JSON replies into
 * immutable value objects. Each Api method builds a URL with newProjectUrlBuilder and adds the
 * fixed platform query parameter. It then lets the analytics object decorate the request with the
 * auth token and hands the finished request, plus a parser, to a send helper along with the given
 * executor. The parsers keep a reply list even when some entries are bad: each entry that fails is
 * logged and dropped. Within an entry only sku (and, for balances, amount) is required; every
 * other field is stored as null when missing or unrecognised.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

final class InventoryApi {

  /**
   * Private, so the outer class only serves as a namespace for the nested types and is never
   * instantiated.
   */
  private InventoryApi() {}

  static final class Api extends PrivonorProjectApi {

    /**
     * Sent as the platform query parameter on every request this class builds, for all four
     * endpoints.
     */
    private static final String PLATFORM = "android_standalone";

    /**
     * The analytics object goes to the base class; the methods below read it as the analytics
     * field to decorate each request.
     */
    Api(final PrivonorApiAnalytics analytics) {
      super(analytics);
    }

    /**
     * Fetches one page of the user's inventory. limit and offset are passed through unchecked as
     * decimal strings, so limit=50 and offset=100 give the query
     * limit=50&offset=100&platform=android_standalone, in that order.
     */
    CompletableFuture<Either<Error, Inventory>> queryInventoryAsync(
        final ProjectId project,
        final AuthToken authToken,
        final int limit,
        final int offset,
        final ExecutorService executor) {
      // Any exception thrown while building the request becomes an already-completed future
      // holding a Left error, so callers only ever see failures through the future and never as a
      // throw from this method.
      try {
        final HttpUrl.Builder urlBuilder =
            newProjectUrlBuilder(project, "user/inventory/items")
                .addQueryParameter("limit", String.valueOf(limit))
                .addQueryParameter("offset", String.valueOf(offset))
                .addQueryParameter("platform", PLATFORM);

        final Request.Builder builder = new Request.Builder().url(urlBuilder.build());

        // Decoration must happen on the builder before build(), since an OkHttp Request cannot be
        // changed once built.
        analytics.decorateRequest(builder, authToken);

        // The lambda wraps the reply object in Json and parses it. Inventory.parse only returns
        // Right, so a reply with broken items still yields an Inventory, just with fewer entries.
        return sendForProjectJson(
            builder.build(),
            "InventoryGetItems",
            json -> Inventory.parse(Json.of(json)),
            "Failed to fetch inventory items",
            executor);
      } catch (final Exception e) {
        return FutureUtils.completedAsLeft(Error.of(e, "Failed to fetch inventory items"));
      }
    }

    /**
     * Consumes an item identified by sku. quantity and instanceId may be null, and their keys are
     * written to the body either way.
     */
    CompletableFuture<Either<Error, Unit>> consumeItemAsync(
        final ProjectId project,
        final AuthToken authToken,
        final String sku,
        final Long quantity,
        final String instanceId,
        final ExecutorService executor) {
      try {
        // JSONObject.put with a null value removes the key, so null arguments are mapped to
        // JSONObject.NULL to send an explicit JSON null rather than omitting the field. For
        // sku=gem, quantity=2 and instanceId=null, the body carries sku "gem", quantity 2 and
        // instance_id null. A null sku is not mapped this way, so that key is simply left out.
        final JSONObject json =
            new JSONObject()
                .put("sku", sku)
                .put("quantity", quantity == null ? JSONObject.NULL : quantity)
                .put("instance_id", instanceId == null ? JSONObject.NULL : instanceId);

        final HttpUrl.Builder urlBuilder =
            newProjectUrlBuilder(project, "user/inventory/item/consume")
                .addQueryParameter("platform", PLATFORM);

        // The body is posted with the inherited JSON_MEDIA_TYPE, while the platform parameter
        // still travels in the URL, not the body.
        final Request.Builder builder =
            new Request.Builder()
                .url(urlBuilder.build())
                .post(RequestBody.create(json.toString(), JSON_MEDIA_TYPE));

        analytics.decorateRequest(builder, authToken);

        // Uses the no-content sender instead of the project JSON sender, so success carries Unit
        // and no reply body is parsed here.
        return Server.sendForNoContent(
            builder.build(),
            "InventoryConsumeItem",
            "Failed to consume an item",
            executor);
      } catch (final Exception e) {
        // The error text is formatted with the sku so a failure can be matched to the item that
        // was being consumed.
        return FutureUtils.completedAsLeft(
            Error.of(e, "Failed to consume an item (sku=%s)", sku));
      }
    }

    /**
     * Fetches the user's virtual currency balances using the same request sequence as the
     * inventory query, but without paging parameters.
     */
    CompletableFuture<Either<Error, VirtualBalance>> queryVirtualBalanceAsync(
        final ProjectId project,
        final AuthToken authToken,
        final ExecutorService executor) {
      try {
        final HttpUrl.Builder urlBuilder =
            newProjectUrlBuilder(project, "user/virtual_currency_balance")
                .addQueryParameter("platform", PLATFORM);

        final Request.Builder builder = new Request.Builder().url(urlBuilder.build());

        analytics.decorateRequest(builder, authToken);

        // VirtualBalance.parse drops entries lacking sku or amount, so the returned list can be
        // shorter than the reply's items array.
        return sendForProjectJson(
            builder.build(),
            "InventoryGetVirtualBalance",
            json -> VirtualBalance.parse(Json.of(json)),
            "Failed to fetch virtual currency balance",
            executor);
      } catch (final Exception e) {
        return FutureUtils.completedAsLeft(Error.of(e, "Failed to fetch virtual currency balance"));
      }
    }

    /**
     * Fetches the user's time-limited items with the same flow as the balance query; entries
     * without a sku are dropped during parsing.
     */
    CompletableFuture<Either<Error, TimeLimitedItems>> queryTimeLimitedItemsAsync(
        final ProjectId project,
        final AuthToken authToken,
        final ExecutorService executor) {
      try {
        final HttpUrl.Builder urlBuilder =
            newProjectUrlBuilder(project, "user/time_limited_items")
                .addQueryParameter("platform", PLATFORM);

        final Request.Builder builder = new Request.Builder().url(urlBuilder.build());

        analytics.decorateRequest(builder, authToken);

        return sendForProjectJson(
            builder.build(),
            "InventoryGetTimeLimitedItems",
            json -> TimeLimitedItems.parse(Json.of(json)),
            "Failed to fetch time-limited items",
            executor);
      } catch (final Exception e) {
        return FutureUtils.completedAsLeft(Error.of(e, "Failed to fetch time-limited items"));
      }
    }
  }

  // region Inventory types

  static final class Inventory {

    /**
     * Unmodifiable and never null, because the private constructor is only called from parse with
     * a wrapped list.
     */
    private final List<InventoryItem> items;

    List<InventoryItem> getItems() {
      return items;
    }

    /**
     * Walks the items array in order and keeps each entry that parses; entries that fail are
     * logged with their one-based position and skipped. With three entries where the second lacks
     * sku, the warning reads (2/3) and the Inventory holds the first and third. The only return is
     * Right, so this never yields an error. A missing items key gives an empty Inventory, because
     * getObjectArray returns an empty list.
     */
    static Either<Error, Inventory> parse(final Json json) {
      final List<Json> itemsJson = json.getObjectArray("items");
      final List<InventoryItem> items = new ArrayList<>(itemsJson.size());
      for (int i = 0; i < itemsJson.size(); i++) {
        // One-based copy of the loop index, made final so the error lambda can capture it for the
        // log message.
        final int itemIndex = i + 1;
        InventoryItem.parse(itemsJson.get(i))
            .voidFold(
                error ->
                    Logger.warnD(
                        "[Inventory] Failed to parse an item (%d/%d), skipping: %s",
                        itemIndex, itemsJson.size(), error.message),
                items::add);
      }
      // Wrapped unmodifiable so getItems can hand out the list without callers being able to
      // change it.
      return Either.right(new Inventory(Collections.unmodifiableList(items)));
    }

    private Inventory(final List<InventoryItem> items) {
      this.items = items;
    }
  }

  /**
   * One inventory entry. sku is always present and groups and attributes are never null. Every
   * other field is null when the reply lacks it or it cannot be mapped, and the Maybe getters
   * expose it.
   */
  static final class InventoryItem {

    private final String sku;
    private final String instanceId;
    private final ItemType type;
    private final String name;
    /**
     * Boxed Long so a missing quantity is held as null rather than 0.
     */
    private final Long quantity;
    private final String description;
    private final String imageUrl;
    private final List<Group> groups;
    private final List<ItemAttribute> attributes;
    private final Long remainingUses;
    private final VirtualItemType virtualItemType;

    String getSku() {
      return sku;
    }

    Maybe<String> getInstanceId() {
      return Maybe.ofNullable(instanceId);
    }

    Maybe<ItemType> getType() {
      return Maybe.ofNullable(type);
    }

    Maybe<VirtualItemType> getVirtualItemType() {
      return Maybe.ofNullable(virtualItemType);
    }

    Maybe<String> getName() {
      return Maybe.ofNullable(name);
    }

    Maybe<Long> getQuantity() {
      return Maybe.ofNullable(quantity);
    }

    Maybe<String> getDescription() {
      return Maybe.ofNullable(description);
    }

    Maybe<String> getImageUrl() {
      return Maybe.ofNullable(imageUrl);
    }

    List<Group> getGroups() {
      return groups;
    }

    List<ItemAttribute> getAttributes() {
      return attributes;
    }

    Maybe<Long> getRemainingUses() {
      return Maybe.ofNullable(remainingUses);
    }

    /**
     * sku is required: when getString finds no usable value, the supplied error becomes the Left
     * result and nothing else is read. Otherwise the remaining fields are read leniently. Missing
     * strings and numbers are stored as null, and an unknown type or virtual_item_type is logged
     * by its enum parser and also stored as null.
     */
    static Either<Error, InventoryItem> parse(final Json json) {
      return json.getString("sku", () -> Error.of("Inventory item is missing `sku`"))
          .mapRight(
              sku -> {
                // Non-object entries in groups or attributes are skipped by getObjectArray, and
                // each kept entry always produces an element, since Group.of and ItemAttribute.of
                // have no failure case.
                final List<Json> groupsJson = json.getObjectArray("groups");
                final List<Group> groups = new ArrayList<>(groupsJson.size());
                for (final Json groupJson : groupsJson) {
                  groups.add(Group.of(groupJson));
                }

                final List<Json> attributesJson = json.getObjectArray("attributes");
                final List<ItemAttribute> attributes = new ArrayList<>(attributesJson.size());
                for (final Json attributeJson : attributesJson) {
                  attributes.add(ItemAttribute.of(attributeJson));
                }

                // orElse(null) unwraps each Maybe into a nullable field; the getters wrap them
                // back, so consumers see Maybe rather than null.
                return new InventoryItem(
                    sku,
                    json.getString("instance_id").orElse(null),
                    ItemType.parse(json.getString("type").orElse(null)).orElse(null),
                    json.getString("name").orElse(null),
                    json.getLong("quantity").orElse(null),
                    json.getString("description").orElse(null),
                    json.getString("image_url").orElse(null),
                    Collections.unmodifiableList(groups),
                    Collections.unmodifiableList(attributes),
                    json.getLong("remaining_uses").orElse(null),
                    VirtualItemType.parse(json.getString("virtual_item_type").orElse(null))
                        .orElse(null));
              });
    }

    private InventoryItem(
        final String sku,
        final String instanceId,
        final ItemType type,
        final String name,
        final Long quantity,
        final String description,
        final String imageUrl,
        final List<Group> groups,
        final List<ItemAttribute> attributes,
        final Long remainingUses,
        final VirtualItemType virtualItemType) {
      this.sku = sku;
      this.instanceId = instanceId;
      this.type = type;
      this.name = name;
      this.quantity = quantity;
      this.description = description;
      this.imageUrl = imageUrl;
      this.groups = groups;
      this.attributes = attributes;
      this.remainingUses = remainingUses;
      this.virtualItemType = virtualItemType;
    }

    // region InventoryItem sub-types

    static final class Group {

      private final String externalId;
      private final String name;

      Maybe<String> getExternalId() {
        return Maybe.ofNullable(externalId);
      }

      Maybe<String> getName() {
        return Maybe.ofNullable(name);
      }

      /**
       * Both fields are optional, so an empty object yields a Group whose two getters both return
       * none.
       */
      static Group of(final Json json) {
        return new Group(
            json.getString("external_id").orElse(null), json.getString("name").orElse(null));
      }

      private Group(final String externalId, final String name) {
        this.externalId = externalId;
        this.name = name;
      }
    }

    static final class ItemAttribute {

      private final String externalId;
      private final String name;
      private final List<AttributeValue> values;

      Maybe<String> getExternalId() {
        return Maybe.ofNullable(externalId);
      }

      Maybe<String> getName() {
        return Maybe.ofNullable(name);
      }

      List<AttributeValue> getValues() {
        return values;
      }

      /**
       * Builds the values list first so it can be passed unmodifiable to the private constructor;
       * a missing values array gives an empty list, not null.
       */
      static ItemAttribute of(final Json json) {
        final List<Json> valuesJson = json.getObjectArray("values");
        final List<AttributeValue> values = new ArrayList<>(valuesJson.size());
        for (final Json valueJson : valuesJson) {
          values.add(AttributeValue.of(valueJson));
        }
        return new ItemAttribute(
            json.getString("external_id").orElse(null),
            json.getString("name").orElse(null),
            Collections.unmodifiableList(values));
      }

      private ItemAttribute(
          final String externalId, final String name, final List<AttributeValue> values) {
        this.externalId = externalId;
        this.name = name;
        this.values = values;
      }
    }

    static final class AttributeValue {

      private final String externalId;
      private final String value;

      Maybe<String> getExternalId() {
        return Maybe.ofNullable(externalId);
      }

      Maybe<String> getValue() {
        return Maybe.ofNullable(value);
      }

      /**
       * Like Group.of, this never fails: a missing external_id or value just leaves that getter
       * empty.
       */
      static AttributeValue of(final Json json) {
        return new AttributeValue(
            json.getString("external_id").orElse(null), json.getString("value").orElse(null));
      }

      private AttributeValue(final String externalId, final String value) {
        this.externalId = externalId;
        this.value = value;
      }
    }

    // endregion
  }

  // endregion Inventory types

  // region VirtualBalance types

  static final class VirtualBalance {

    private final List<VirtualBalanceItem> items;

    List<VirtualBalanceItem> getItems() {
      return items;
    }

    /**
     * Same skip-and-log loop as Inventory.parse, applied to balance entries, so one bad entry
     * never fails the whole balance.
     */
    static Either<Error, VirtualBalance> parse(final Json json) {
      final List<Json> itemsJson = json.getObjectArray("items");
      final List<VirtualBalanceItem> items = new ArrayList<>(itemsJson.size());
      for (int i = 0; i < itemsJson.size(); i++) {
        final int itemIndex = i + 1;
        VirtualBalanceItem.parse(itemsJson.get(i))
            .voidFold(
                error ->
                    Logger.warnD(
                        "[Inventory] Failed to parse a virtual balance item (%d/%d),"
                            + " skipping: %s",
                        itemIndex, itemsJson.size(), error.message),
                items::add);
      }
      return Either.right(new VirtualBalance(Collections.unmodifiableList(items)));
    }

    private VirtualBalance(final List<VirtualBalanceItem> items) {
      this.items = items;
    }
  }

  static final class VirtualBalanceItem {

    private final String sku;
    private final ItemType type;
    private final String name;
    /**
     * A primitive long, because parse refuses entries without amount, so a value is always
     * present.
     */
    private final long amount;
    private final String description;
    private final String imageUrl;

    String getSku() {
      return sku;
    }

    Maybe<ItemType> getType() {
      return Maybe.ofNullable(type);
    }

    Maybe<String> getName() {
      return Maybe.ofNullable(name);
    }

    long getAmount() {
      return amount;
    }

    Maybe<String> getDescription() {
      return Maybe.ofNullable(description);
    }

    Maybe<String> getImageUrl() {
      return Maybe.ofNullable(imageUrl);
    }

    /**
     * Chains two required lookups: flatMapRight runs the amount lookup only after sku was found,
     * and that error text includes the sku. For {"sku":"gold"} the result is a Left carrying the
     * missing-amount error built with sku gold. For {"sku":"gold","amount":5} it is Right, with
     * amount 5 and the other fields null.
     */
    static Either<Error, VirtualBalanceItem> parse(final Json json) {
      return json.getString("sku", () -> Error.of("Virtual balance item is missing `sku`"))
          .flatMapRight(
              sku ->
                  json.getLong(
                          "amount",
                          () -> Error.of("Virtual balance item is missing `amount` (sku=%s)", sku))
                      .mapRight(
                          amount ->
                              new VirtualBalanceItem(
                                  sku,
                                  ItemType.parse(json.getString("type").orElse(null)).orElse(null),
                                  json.getString("name").orElse(null),
                                  amount,
                                  json.getString("description").orElse(null),
                                  json.getString("image_url").orElse(null))));
    }

    private VirtualBalanceItem(
        final String sku,
        final ItemType type,
        final String name,
        final long amount,
        final String description,
        final String imageUrl) {
      this.sku = sku;
      this.type = type;
      this.name = name;
      this.amount = amount;
      this.description = description;
      this.imageUrl = imageUrl;
    }
  }

  // endregion VirtualBalance types

  // region TimeLimitedItems types

  static final class TimeLimitedItems {

    private final List<TimeLimitedItem> items;

    List<TimeLimitedItem> getItems() {
      return items;
    }

    /**
     * Same lenient loop for time-limited entries, logging each skipped position out of the total
     * count.
     */
    static Either<Error, TimeLimitedItems> parse(final Json json) {
      final List<Json> itemsJson = json.getObjectArray("items");
      final List<TimeLimitedItem> items = new ArrayList<>(itemsJson.size());
      for (int i = 0; i < itemsJson.size(); i++) {
        final int itemIndex = i + 1;
        TimeLimitedItem.parse(itemsJson.get(i))
            .voidFold(
                error ->
                    Logger.warnD(
                        "[Inventory] Failed to parse a time-limited item (%d/%d), skipping: %s",
                        itemIndex, itemsJson.size(), error.message),
                items::add);
      }
      return Either.right(new TimeLimitedItems(Collections.unmodifiableList(items)));
    }

    private TimeLimitedItems(final List<TimeLimitedItem> items) {
      this.items = items;
    }
  }

  static final class TimeLimitedItem {

    private final String sku;
    private final ItemType type;
    private final String name;
    private final String description;
    private final String imageUrl;
    /**
     * Null when expired_at is missing or cannot be read as a long by getLong.
     */
    private final Long expiredAt;
    private final TimeLimitedItemStatus status;

    String getSku() {
      return sku;
    }

    Maybe<ItemType> getType() {
      return Maybe.ofNullable(type);
    }

    Maybe<String> getName() {
      return Maybe.ofNullable(name);
    }

    Maybe<String> getDescription() {
      return Maybe.ofNullable(description);
    }

    Maybe<String> getImageUrl() {
      return Maybe.ofNullable(imageUrl);
    }

    Maybe<Long> getExpiredAt() {
      return Maybe.ofNullable(expiredAt);
    }

    Maybe<TimeLimitedItemStatus> getStatus() {
      return Maybe.ofNullable(status);
    }

    /**
     * Only sku is required. expired_at and status are optional, and a status string outside none,
     * active or expired is logged and stored as null.
     */
    static Either<Error, TimeLimitedItem> parse(final Json json) {
      return json.getString("sku", () -> Error.of("Time-limited item is missing `sku`"))
          .mapRight(
              sku ->
                  new TimeLimitedItem(
                      sku,
                      ItemType.parse(json.getString("type").orElse(null)).orElse(null),
                      json.getString("name").orElse(null),
                      json.getString("description").orElse(null),
                      json.getString("image_url").orElse(null),
                      json.getLong("expired_at").orElse(null),
                      TimeLimitedItemStatus.parse(json.getString("status").orElse(null))
                          .orElse(null)));
    }

    private TimeLimitedItem(
        final String sku,
        final ItemType type,
        final String name,
        final String description,
        final String imageUrl,
        final Long expiredAt,
        final TimeLimitedItemStatus status) {
      this.sku = sku;
      this.type = type;
      this.name = name;
      this.description = description;
      this.imageUrl = imageUrl;
      this.expiredAt = expiredAt;
      this.status = status;
    }
  }

  // endregion TimeLimitedItems types

  // region helper types

  enum ItemType {
    /**
     * Each constant pairs the wire string matched by parse with the PrivonorItemType returned by
     * getPrivonorItemType.
     */
    VIRTUAL_GOOD("virtual_good", PrivonorItemType.VIRTUAL_GOOD),
    VIRTUAL_CURRENCY("virtual_currency", PrivonorItemType.VIRTUAL_CURRENCY);

    private final String value;
    private final PrivonorItemType privonorItemType;

    /**
     * Matches case-insensitively against each constant's wire string, so "VIRTUAL_GOOD" maps to
     * VIRTUAL_GOOD. Null or empty input returns none silently; any other unmatched string logs a
     * warning first, so only unexpected values are reported.
     */
    static Maybe<ItemType> parse(final String value) {
      if (value != null && !value.isEmpty()) {
        for (final ItemType candidate : values()) {
          if (candidate.value.equalsIgnoreCase(value)) {
            return Maybe.of(candidate);
          }
        }
        Logger.warn(
            "[Inventory] Couldn't map `type` to a known item type, leaving it unset (type=%s)",
            value);
      }
      return Maybe.none();
    }

    PrivonorItemType getPrivonorItemType() {
      return privonorItemType;
    }

    ItemType(final String value, final PrivonorItemType privonorItemType) {
      this.value = value;
      this.privonorItemType = privonorItemType;
    }
  }

  enum VirtualItemType {
    CONSUMABLE("consumable"),
    NON_CONSUMABLE("non_consumable"),
    /**
     * The wire value non_renewing_subscription maps to TIME_LIMITED_ITEM, so parse expects that
     * string and not the constant name.
     */
    TIME_LIMITED_ITEM("non_renewing_subscription");

    private final String value;

    /**
     * Same matching rules as ItemType.parse, applied to virtual_item_type values.
     */
    static Maybe<VirtualItemType> parse(final String value) {
      if (value != null && !value.isEmpty()) {
        for (final VirtualItemType candidate : values()) {
          if (candidate.value.equalsIgnoreCase(value)) {
            return Maybe.of(candidate);
          }
        }
        Logger.warn(
            "[Inventory] Couldn't map `virtual_item_type` to a known virtual item type,"
                + " leaving it unset (virtual_item_type=%s)",
            value);
      }
      return Maybe.none();
    }

    VirtualItemType(final String value) {
      this.value = value;
    }
  }

  enum TimeLimitedItemStatus {
    NONE("none"),
    ACTIVE("active"),
    EXPIRED("expired");

    private final String value;

    /**
     * Same matching rules. "none" is a real constant here, so the string none gives
     * Maybe.of(NONE), while a missing status gives Maybe.none().
     */
    static Maybe<TimeLimitedItemStatus> parse(final String value) {
      if (value != null && !value.isEmpty()) {
        for (final TimeLimitedItemStatus candidate : values()) {
          if (candidate.value.equalsIgnoreCase(value)) {
            return Maybe.of(candidate);
          }
        }
        Logger.warn(
            "[Inventory] Couldn't map `status` to a known time-limited item status,"
                + " leaving it unset (status=%s)",
            value);
      }
      return Maybe.none();
    }

    TimeLimitedItemStatus(final String value) {
      this.value = value;
    }
  }

  // endregion helper types

}
