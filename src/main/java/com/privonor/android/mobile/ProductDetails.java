/*
 * Holds one product's catalog data as an immutable value parsed from a JSON string, with nested
 * types for subscription offers and their pricing phases, one-time purchase offers, prices and
 * bundle contents, each parsing its own JSON object. fromFetchedVirtualItem turns a fetched
 * virtual item into JSON of the same shape and passes the resulting text to the constructor, so
 * both entry points share one parsing path and its checks. Any failure on that path comes back as
 * a left BillingResult with ERROR rather than being thrown. Equality and hashing use only the raw
 * JSON text, so two instances parsed from texts that differ in key order or spacing are unequal
 * even when every parsed field matches.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is final and set once in the constructor; the nested objects are built from
 * sub-objects of the same JSON during that single call.
 */
public final class ProductDetails {
    /**
     * The exact text passed to the constructor; equals, hashCode and toString use it as given,
     * without normalising it.
     */
    @NonNull
    private final String jsonString;
    /**
     * Parsed once from jsonString in the constructor; after construction the shown code reads it
     * only in toString.
     */
    @NonNull
    private final JSONObject parsedJson;

    /**
     * Read from the "productId" key; the constructor rejects a missing or empty value, so it is
     * never empty here.
     */
    @NonNull
    private final String productId;
    /**
     * Read from the "type" key and, like productId, never empty; it also decides whether a product
     * without subscription offers gets null or an empty list.
     */
    @NonNull

    private final String productType;
    /**
     * This and the following string fields are read with optString, which gives an empty string
     * rather than null when the key is absent.
     */
    @Nullable
    private final String title;
    @Nullable
    private final String name;
    @Nullable
    private final String description;
    @Nullable
    private final String packageDisplayName;
    @Nullable
    private final String iconUrl;
    /**
     * Read from the "skuDetailsToken" key, not from a key of its own name.
     */
    @Nullable
    private final String productDetailsToken;
    @Nullable
    private final String serializedDocid;
    /**
     * Null only when the product type is SUBS or PLAY_PASS_SUBS and the JSON has no non-empty
     * "subscriptionOfferDetails" array; any other type without offers gets an immutable empty
     * list.
     */
    @Nullable
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;
    /**
     * Filled from the "oneTimePurchaseOfferDetailsList" array when present, else from a single
     * "oneTimePurchaseOfferDetails" object as a one-element list, else null.
     */
    @Nullable
    private final List<OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList;
    /**
     * Null unless the JSON has a "bundleDetails" object; fromFetchedVirtualItem writes one only
     * for items with a bundle type.
     */
    @Nullable
    private final BundleDetails bundleDetails;

    @NonNull
    public String getProductId() {
        return productId;
    }

    @NonNull
    public String getProductType() {
        return productType;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getIconUrl() {
        return iconUrl;
    }

    @Nullable
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        // Returns only the first one-time offer. The result is null both when the list is null and
        // when the array key was present but empty, because findFirst on an empty stream yields
        // nothing.
        return oneTimePurchaseOfferDetailsList != null ? oneTimePurchaseOfferDetailsList.stream().findFirst().orElse(null) : null;
    }

    /**
     * Package-private, unlike the other getters; returns the field itself, which may be null for
     * subscription products without offers.
     */
    @Nullable
    List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    @Nullable
    public String getPackageDisplayName() {
        return packageDisplayName;
    }

    @Nullable
    public BundleDetails getBundleDetails() {
        return bundleDetails;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both rely solely on jsonString, so equal instances always
        // share a hash.
        return jsonString.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Identity short-circuit; otherwise only another ProductDetails can be equal, and the
        // class is final so no subclass takes part.
        if (this == obj) return true;
        if (obj instanceof ProductDetails) {
            // Compares raw text, so {"a":1,"b":2} and {"b":2,"a":1} carry the same data but are
            // unequal.
            return TextUtils.equals(this.jsonString, ((ProductDetails) obj).jsonString);
        }

        return false;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the payload twice, once raw and once parsed; name, description, package name and
        // the one-time and bundle details are not listed as separate entries.
        return "ProductDetails{" +
                "jsonString='" + jsonString + '\'' +
                ", parsedJson=" + parsedJson +
                ", productId='" + productId + '\'' +
                ", productType='" + productType + '\'' +
                ", title='" + title + '\'' +
                ", productDetailsToken='" + productDetailsToken + '\'' +
                ", subscriptionOfferDetails=" + (subscriptionOfferDetails != null ? subscriptionOfferDetails : "n/a") +
                ", iconUrl=" + iconUrl +
                "}";
    }

    /**
     * Throws JSONException when the text is not a JSON object or a required nested value is
     * missing or mistyped, and IllegalArgumentException when the product id or type is empty.
     */
    ProductDetails(@NonNull String json) throws IllegalArgumentException, JSONException {
        this.jsonString = json;
        parsedJson = new JSONObject(json);

        // optString yields an empty string for an absent key, so the isEmpty checks below cover
        // both a missing and an empty value.
        productId = parsedJson.optString("productId");
        productType = parsedJson.optString("type");
        // Both checks run before any other field or nested object is read, so invalid input fails
        // early; when id and type are both empty, the id message is the one thrown.
        if (TextUtils.isEmpty(productId)) {
            throw new IllegalArgumentException("Product id cannot be empty");
        }
        if (TextUtils.isEmpty(productType)) {
            throw new IllegalArgumentException("Product type cannot be empty");
        }

        title = parsedJson.optString("title");
        // title and name are separate keys; fromFetchedVirtualItem fills both from the item's
        // name.
        name = parsedJson.optString("name");
        description = parsedJson.optString("description");
        packageDisplayName = parsedJson.optString("packageDisplayName");
        iconUrl = parsedJson.optString("iconUrl");

        productDetailsToken = parsedJson.optString("skuDetailsToken");
        serializedDocid = parsedJson.optString("serializedDocid");
        final JSONArray subscriptionOfferDetailsJsonArray =
                parsedJson.optJSONArray("subscriptionOfferDetails");
        // Each array entry must be a JSON object: getJSONObject throws otherwise, and
        // SubscriptionOfferDetails throws when an entry lacks "offerIdToken" or "pricingPhases",
        // either of which aborts the whole constructor.
        if (subscriptionOfferDetailsJsonArray != null &&
                subscriptionOfferDetailsJsonArray.length() > 0) {
            // Starts at capacity 8 and trimToSize below shrinks the backing array to the entry
            // count, for example 3 offers leave room for exactly 3.
            final ArrayList<SubscriptionOfferDetails> list = new ArrayList<>(8);
            for (int i = 0; i < subscriptionOfferDetailsJsonArray.length(); i++) {
                list.add(new SubscriptionOfferDetails(subscriptionOfferDetailsJsonArray.getJSONObject(i)));
            }
            list.trimToSize();
            subscriptionOfferDetails = list;
        } else {
            // Reached when the array is absent or empty. A SUBS or PLAY_PASS_SUBS product then
            // gets null, while every other type gets an empty list.
            subscriptionOfferDetails = productType.equals(BillingClient.ProductType.SUBS) ||
                            productType.equals(BillingClient.ProductType.PLAY_PASS_SUBS) ?
                    null : Collections.emptyList();
        }

        final JSONArray oneTimePurchaseOfferDetailsJsonArray =
                parsedJson.optJSONArray("oneTimePurchaseOfferDetailsList");
        // The array key takes precedence: if it is present, even as an empty array, the
        // single-object key is not consulted, and an empty array leaves an empty list rather than
        // null.
        if (oneTimePurchaseOfferDetailsJsonArray != null) {
            final ArrayList<OneTimePurchaseOfferDetails> list = new ArrayList<>(8);
            for (int i = 0; i < oneTimePurchaseOfferDetailsJsonArray.length(); i++) {
                // Unlike PricingPhases, a non-object entry is not skipped; getJSONObject throws
                // and the constructor fails.
                list.add(new OneTimePurchaseOfferDetails(oneTimePurchaseOfferDetailsJsonArray.getJSONObject(i)));
            }
            list.trimToSize();
            this.oneTimePurchaseOfferDetailsList = list;
        } else {
            final JSONObject oneTimePurchaseOfferDetailsJson =
                    parsedJson.optJSONObject("oneTimePurchaseOfferDetails");
            if (oneTimePurchaseOfferDetailsJson != null) {
                // Wraps the single-object form, which fromFetchedVirtualItem writes, in an
                // immutable one-element list.
                this.oneTimePurchaseOfferDetailsList = Collections.singletonList(new OneTimePurchaseOfferDetails(oneTimePurchaseOfferDetailsJson));
            } else {
                // Neither key present: the field stays null and getOneTimePurchaseOfferDetails
                // returns null.
                this.oneTimePurchaseOfferDetailsList = null;
            }
        }

        final JSONObject bundleDetailsJson =
                parsedJson.optJSONObject("bundleDetails");
        // BundleDetails parses the bundle type, optional total price and content tree of this
        // object.
        bundleDetails = bundleDetailsJson != null ? new BundleDetails(bundleDetailsJson) : null;
    }

    /**
     * Builds a JSON object with the keys the constructor reads, filled from the virtual item, then
     * parses its text with the constructor. Every exception thrown while building or parsing is
     * caught and returned on the left; the right holds the parsed product.
     */
    static Either<BillingResult, ProductDetails> fromFetchedVirtualItem(@NonNull FetchedVirtualItem fetchedVirtualItem) {
        final StoreApi.VirtualItem virtualItem = fetchedVirtualItem.getVirtualItem();
        // A missing locale becomes null and is passed on as is to CurrencyFormatter.format and
        // serializePriceBlock.
        final Locale locale = fetchedVirtualItem.getLocale().orElse(null);
        try {
            // JSONObject.put with a null value removes the key instead of storing JSON null, so
            // each orElse(null) below leaves that key absent and the constructor reads an empty
            // string or no object for it.
            final JSONObject json = new JSONObject()
                    .put("productId", virtualItem.getSku())
                    .put("type", virtualItem.getType()
                            .flatMap(type -> PrivonorItemType.parse(type)
                                    .map(PrivonorItemType::getProductType)
                                    .or(() -> {
                                        // An unknown type is only logged here; the "type" key then
                                        // stays absent, so the constructor's empty-type check
                                        // throws and the whole item ends as a left ERROR result.
                                        Logger.debug(String.format("Encountered a unknown virtual item type: %s (sku=%s)", type, virtualItem.getSku()));
                                        return Maybe.none();
                                    })
                            )
                            .orElse(null))
                    .put("title", virtualItem.getName().orElse(null))
                    .put("name", virtualItem.getName().orElse(null))
                    .put("description", virtualItem.getDescription().orElse(null))
                    .put("packageDisplayName", null)
                    .put("iconUrl", virtualItem.getImageUrl().orElse(null))
                    .put("skuDetailsToken", null)
                    .put("serializedDocid", null)
                    .put("oneTimePurchaseOfferDetails",
                            virtualItem.getPrice()
                                    .toOptional()
                                    .flatMap(price -> {
                                        // Any exception while building the price block is logged
                                        // and becomes an empty Optional, which leaves
                                        // "oneTimePurchaseOfferDetails" out and makes the
                                        // orElseGet fallback below run as well.
                                        try {
                                            // formattedPrice is the amount without discount in the
                                            // item's currency, or "n/a" when either value is
                                            // missing or formatting yields nothing.
                                            // priceAmountMicros also comes from the amount without
                                            // discount, while fullPriceMicros comes from
                                            // getAmount; toPlainString writes both without
                                            // exponent notation.
                                            return Optional.of(new JSONObject()
                                                    .put("formattedPrice",
                                                            price.getAmountWithoutDiscount()
                                                                    .toOptional()
                                                                    .flatMap(amount -> price.getCurrency()
                                                                            .toOptional()
                                                                            .flatMap(currency -> CurrencyFormatter.format(amount, currency, locale)))
                                                                    .orElse("n/a"))
                                                    .put("priceAmountMicros", price.getAmountWithoutDiscount().map(amount -> BigDecimalUtils.toMicros(amount).toPlainString())
                                                            .orElse(null))
                                                    .put("priceCurrencyCode",
                                                            price.getCurrency()
                                                                    .orElse(null))
                                                    .put("fullPriceMicros",
                                                            price.getAmount()
                                                                    .map(amount -> BigDecimalUtils.toMicros(amount).toPlainString())
                                                                    .orElse(null))
                                                    // The offer token is the hex hash of the hashes of the item's catalog fields
                                                    .put("offerIdToken", Optional.of(new ArrayList<Integer>(8))
                                                            .map(offerIdTokens -> {
                                                                // Fields are appended in a fixed order and the token
                                                                // is the List.hashCode of this list, which folds
                                                                // each element as 31 × h + e; reordering these calls
                                                                // or adding a field changes the token of every item.
                                                                ListUtils.appendHashIfNotNull(offerIdTokens, virtualItem.getSku());
                                                                ListUtils.appendHashIfNotNull(offerIdTokens, virtualItem.getType().orElse(null));
                                                                ListUtils.appendHashIfNotNull(offerIdTokens, virtualItem.getVirtualItemType().orElse(null));
                                                                // The limits lambda gathers its fields into a
                                                                // separate integer list handed to ListUtils with the
                                                                // limits object; the per-user and recurrent-schedule
                                                                // levels nest the same way one step deeper.
                                                                ListUtils.appendHashIfNotNullAsList(offerIdTokens, virtualItem.getLimits().orElse(null), limits -> {
                                                                    final ArrayList<Integer> limitTokens = new ArrayList<>(1);
                                                                    ListUtils.appendHashIfNotNullAsList(limitTokens, limits.getPerUser().orElse(null),
                                                                            perUserLimits -> {
                                                                                final ArrayList<Integer> perUserTokens = new ArrayList<>(3);

                                                                                ListUtils.appendHashIfNotNull(perUserTokens, perUserLimits.getAvailable());
                                                                                ListUtils.appendHashIfNotNull(perUserTokens, perUserLimits.getTotal());
                                                                                ListUtils.appendHashIfNotNullAsList(perUserTokens, perUserLimits.getRecurrentSchedule().orElse(null),
                                                                                        recurrentSchedule -> {
                                                                                            final ArrayList<Integer> recurrentScheduleTokens = new ArrayList<>(2);
                                                                                            ListUtils.appendHashIfNotNull(recurrentScheduleTokens, recurrentSchedule.getIntervalType().orElse(null));
                                                                                            ListUtils.appendHashIfNotNull(recurrentScheduleTokens, recurrentSchedule.getResetNextDate());
                                                                                            return recurrentScheduleTokens;
                                                                                        });
                                                                                return perUserTokens;
                                                                            });
                                                                    return limitTokens;
                                                                });
                                                                // Free status is part of the token, so the same item
                                                                // marked free and marked paid feeds different values
                                                                // into the list.
                                                                ListUtils.appendHashIfNotNull(offerIdTokens, virtualItem.isFree());
                                                                ListUtils.appendHashIfNotNullAsList(offerIdTokens, virtualItem.getPrice().orElse(null),
                                                                        itemPrice -> {
                                                                            final ArrayList<Integer> priceTokens = new ArrayList<>(3);
                                                                            ListUtils.appendHashIfNotNull(priceTokens, itemPrice.getAmount().orElse(null));
                                                                            ListUtils.appendHashIfNotNull(priceTokens, itemPrice.getAmountWithoutDiscount().orElse(null));
                                                                            ListUtils.appendHashIfNotNull(priceTokens, itemPrice.getCurrency().orElse(null));
                                                                            return priceTokens;
                                                                        });
                                                                ListUtils.appendHashIfNotNullList(offerIdTokens, virtualItem.getVirtualPrices(),
                                                                        virtualPrice -> {
                                                                            final ArrayList<Integer> virtualPriceTokens = new ArrayList<>(4);
                                                                            ListUtils.appendHashIfNotNull(virtualPriceTokens, virtualPrice.getSku().orElse(null));
                                                                            ListUtils.appendHashIfNotNull(virtualPriceTokens, virtualPrice.getType().orElse(null));
                                                                            ListUtils.appendHashIfNotNull(virtualPriceTokens, virtualPrice.isDefault().orElse(null));
                                                                            ListUtils.appendHashIfNotNullAsList(virtualPriceTokens, virtualPrice.getCalculatedPrice().orElse(null),
                                                                                    calculatedPrice -> {
                                                                                        final ArrayList<Integer> calculatedPriceTokens = new ArrayList<>(2);
                                                                                        ListUtils.appendHashIfNotNull(calculatedPriceTokens, calculatedPrice.getAmount().orElse(null));
                                                                                        ListUtils.appendHashIfNotNull(calculatedPriceTokens, calculatedPrice.getAmountWithoutDiscount().orElse(null));
                                                                                        return calculatedPriceTokens;
                                                                                    });
                                                                            // A virtual price with no non-null fields gives an
                                                                            // empty Optional instead of hashing the empty list,
                                                                            // whose List.hashCode is always 1.
                                                                            return !virtualPriceTokens.isEmpty() ? Optional.of(virtualPriceTokens.hashCode()) : Optional.empty();
                                                                        });
                                                                ListUtils.appendHashIfNotNull(offerIdTokens, virtualItem.getAttributesJson().orElse(null));
                                                                ListUtils.appendHashIfNotNullList(offerIdTokens, virtualItem.getPromotions(),
                                                                        promotion -> {
                                                                            final ArrayList<Integer> promotionTokens = new ArrayList<>(6);
                                                                            ListUtils.appendHashIfNotNull(promotionTokens, promotion.getDateStart().orElse(null));
                                                                            ListUtils.appendHashIfNotNull(promotionTokens, promotion.getDateEnd().orElse(null));
                                                                            ListUtils.appendHashIfNotNull(promotionTokens, promotion.getDiscount().flatMap(StoreApi.VirtualItem.Promotion.Discount::getPercent).orElse(null));
                                                                            ListUtils.appendHashIfNotNull(promotionTokens, promotion.getDiscount().flatMap(StoreApi.VirtualItem.Promotion.Discount::getValue).orElse(null));
                                                                            ListUtils.appendHashIfNotNull(promotionTokens, promotion.getBonusJson().orElse(null));
                                                                            ListUtils.appendHashIfNotNull(promotionTokens, promotion.getLimitsJson().orElse(null));
                                                                            // Same rule as for virtual prices: a promotion whose
                                                                            // six fields are all null yields an empty Optional
                                                                            // rather than the constant 1 of an empty list.
                                                                            return !promotionTokens.isEmpty() ? Optional.of(promotionTokens.hashCode()) : Optional.empty();
                                                                        });
                                                                ListUtils.appendHashIfNotNullAsList(offerIdTokens, virtualItem.getInventoryOption().orElse(null),
                                                                        inventoryOption -> {
                                                                            final ArrayList<Integer> inventoryOptionTokens = new ArrayList<>(2);
                                                                            // The consumable contributes only the HashUtils hash
                                                                            // of its usage count, not a list of its own fields.
                                                                            ListUtils.appendHashIfNotNull(inventoryOptionTokens,
                                                                                    inventoryOption.getConsumable()
                                                                                            .orElse(null),
                                                                                    consumable -> HashUtils.computeHashIfNotNull(consumable.getUsagesCount().orElse(null)));
                                                                            ListUtils.appendHashIfNotNull(inventoryOptionTokens, inventoryOption.getExpirationPeriodJson().orElse(null));
                                                                            return inventoryOptionTokens;
                                                                        });
                                                                // %x prints the int in lowercase hex without leading
                                                                // zeros, treating negatives as unsigned: a hash of
                                                                // 255 gives "ff" and -1 gives "ffffffff", so tokens
                                                                // are one to eight characters long.
                                                                final String offerIdToken = String.format("%x", offerIdTokens.hashCode());
                                                                Logger.debug("sku=" + virtualItem.getSku() + " offerIdToken=" + offerIdToken);
                                                                return offerIdToken;
                                                            })
                                                            .orElse(null))
                                                    .put("discountDisplayInfo", price.getAmount()
                                                            .toOptional()
                                                            .flatMap(amount -> price.getAmountWithoutDiscount()
                                                                    .toOptional()
                                                                    .filter(amountWithoutDiscount -> amountWithoutDiscount.compareTo(BigDecimal.ZERO) > 0)
                                                                    .flatMap(amountWithoutDiscount -> price.getCurrency()
                                                                            .toOptional()
                                                                            .flatMap(currency -> CurrencyFormatter.format(amount, currency))
                                                                            .flatMap(formattedPrice -> {
                                                                                // The discount is a whole percent. The ratio
                                                                                // amount × 100 / amountWithoutDiscount is rounded
                                                                                // HALF_DOWN to a whole number. For example, 7.49
                                                                                // against 9.99 gives 749 / 9.99 = 74.97, which
                                                                                // becomes 75, so the discount is 25. A
                                                                                // discounted amount above the undiscounted one would
                                                                                // give a negative result, so it is clamped to 0.
                                                                                final long percentDiscount =
                                                                                        Math.max(0L, 100L - amount.multiply(BigDecimal.valueOf(100L))
                                                                                                .divide(amountWithoutDiscount, 0, RoundingMode.HALF_DOWN)
                                                                                                .intValue());
                                                                                // The discount is computed only when the amount
                                                                                // without discount is above zero, which keeps the
                                                                                // division from dividing by zero, and its price is
                                                                                // formatted with the two-argument
                                                                                // CurrencyFormatter.format, without the user locale.
                                                                                try {
                                                                                    return Optional.of(new JSONObject()
                                                                                            .put("percentageDiscount", percentDiscount)
                                                                                            .put("formattedPrice", formattedPrice));
                                                                                } catch (Exception e) {
                                                                                    // A failure here is logged and leaves only
                                                                                    // "discountDisplayInfo" out; the rest of the price
                                                                                    // block is kept.
                                                                                    Logger.errorD(String.format(Locale.getDefault(),
                                                                                            "Failed to serialize discount information (sku=%s)", virtualItem.getSku()), e);
                                                                                    return Optional.empty();
                                                                                }
                                                                            })))
                                                            .orElse(null)));
                                        } catch (Exception e) {
                                            // Reached when building the price block throws; the
                                            // empty result makes the orElseGet below run too, so
                                            // such an item also logs as free or as lacking a
                                            // price.
                                            Logger.errorD(String.format(Locale.getDefault(),
                                                    "Failed to parse virtual item's pricing (sku=%s)", virtualItem.getSku()), e);
                                            return Optional.empty();
                                        }
                                    })
                                    .orElseGet(() -> {
                                        // No price block: a free item logs at debug level, any
                                        // other at error level; either way null leaves the
                                        // one-time offer key out, so
                                        // getOneTimePurchaseOfferDetails returns null for this
                                        // product.
                                        if (virtualItem.isFree()) {
                                            Logger.debug(StringUtils.format("Virtual item is free, no real-money price (sku=%s)", virtualItem.getSku()));
                                        } else {
                                            Logger.error(StringUtils.format("Virtual item doesn't have a price (sku=%s)", virtualItem.getSku()));
                                        }
                                        return null;
                                    }));

            // Bundle details are written only for items with a bundle type; its text is stored
            // unchanged and later mapped case-insensitively by BundleDetails.Type.fromCatalogType.
            final String bundleType = virtualItem.getBundleType().orElse(null);
            if (bundleType != null) {
                final JSONObject bundleDetailsJson = new JSONObject()
                        .put("bundleType", bundleType);

                final StoreApi.VirtualItem.Price totalContentPrice = virtualItem.getTotalContentPrice().orElse(null);
                if (totalContentPrice != null) {
                    // serializePriceBlock returns null without amount or currency, in which case
                    // totalContentPrice is left out and BundleDetails sees null.
                    final JSONObject totalContentPriceJson = serializePriceBlock(totalContentPrice, locale);
                    if (totalContentPriceJson != null) {
                        bundleDetailsJson.put("totalContentPrice", totalContentPriceJson);
                    }
                }

                // The contents array is always written, even when empty, and each entry recurses
                // through serializeContentItem.
                final JSONArray contentJsonArray = new JSONArray();
                for (StoreApi.VirtualItem.Content content : virtualItem.getContent()) {
                    contentJsonArray.put(serializeContentItem(content, locale));
                }
                bundleDetailsJson.put("contents", contentJsonArray);

                // Attached under "bundleDetails", the key the constructor hands to BundleDetails.
                json.put("bundleDetails", bundleDetailsJson);
            }

            // Re-parsing the built text applies the constructor's checks, so a missing sku or type
            // surfaces here as an IllegalArgumentException and ends in the catch below.
            return Either.right(new ProductDetails(json.toString()));
        } catch (Exception e) {
            // Any failure while building or parsing becomes a left result with ERROR instead of
            // propagating. The item's sku is included in the message.
            return Either.left(BillingResult.create(BillingClient.BillingResponseCode.ERROR,
                    String.format("Failed to parse a virtual item (sku=%s)", virtualItem.getSku()), e));
        }
    }

    /**
     * Unlike the one-time offer block, this uses getAmount rather than the amount without
     * discount. Amount and currency are both required; missing either returns null so callers skip
     * the key.
     */
    @Nullable
    private static JSONObject serializePriceBlock(@NonNull StoreApi.VirtualItem.Price price,
                                                  @Nullable Locale userLocale) throws JSONException {
        final BigDecimal amount = price.getAmount().orElse(null);
        final String currencyCode = price.getCurrency().orElse(null);
        if (amount != null && currencyCode != null) {
            // Formatting falls back to "n/a" when CurrencyFormatter gives nothing; micros go out
            // as a plain decimal string, as in the one-time offer block.
            return new JSONObject()
                    .put("formattedPrice", CurrencyFormatter.format(amount, currencyCode, userLocale)
                            .orElse("n/a"))
                    .put("priceAmountMicros", BigDecimalUtils.toMicros(amount).toPlainString())
                    .put("priceCurrencyCode", currencyCode);
        } else {
            return null;
        }
    }

    /**
     * Writes a content entry in the shape ContentItem reads, recursing into nested content so the
     * JSON tree mirrors the item's content tree at any depth.
     */
    @NonNull
    private static JSONObject serializeContentItem(@NonNull StoreApi.VirtualItem.Content content,
                                                   @Nullable Locale userLocale) throws JSONException {
        // Optional fields that are missing are left out, since put drops null values; ContentItem
        // then reads the text fields as empty strings.
        final JSONObject contentItemJson = new JSONObject()
                .put("sku", content.getSku())
                .put("type", content.getType().orElse(null))
                .put("name", content.getName().orElse(null))
                .put("description", content.getDescription().orElse(null))
                .put("iconUrl", content.getImageUrl().orElse(null))
                .put("quantity", content.getQuantity());

        // A price lacking amount or currency is dropped, so ContentItem ends with a null price.
        final StoreApi.VirtualItem.Price price = content.getPrice().orElse(null);
        if (price != null) {
            final JSONObject priceJson = serializePriceBlock(price, userLocale);
            if (priceJson != null) {
                contentItemJson.put("price", priceJson);
            }
        }

        final List<StoreApi.VirtualItem.Content> nestedContent = content.getContent();
        // The "contents" key is written only when nested content exists; ContentItem treats its
        // absence as an empty list.
        if (!nestedContent.isEmpty()) {
            JSONArray nestedContentJsonArray = new JSONArray();
            for (StoreApi.VirtualItem.Content nestedContentItem : nestedContent) {
                nestedContentJsonArray.put(serializeContentItem(nestedContentItem, userLocale));
            }

            contentItemJson.put("contents", nestedContentJsonArray);
        }

        return contentItemJson;
    }

    /**
     * One subscription offer. Construction fails unless the object has "offerIdToken" and a
     * "pricingPhases" array, both read with throwing getters; the other keys are optional.
     */
    final static class SubscriptionOfferDetails {
        @NonNull
        private final String basePlanId;
        @Nullable
        private final String offerId;
        @NonNull
        private final String offerToken;
        @NonNull
        private final PricingPhases pricingPhases;
        @Nullable
        private final InstallmentPlanDetails installmentPlanDetails;
        @NonNull
        private final List<String> offerTags;

        @NonNull
        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }

        @NonNull
        public String getBasePlanId() {
            return basePlanId;
        }

        @Nullable
        public String getOfferId() {
            return offerId;
        }

        @NonNull
        public String getOfferToken() {
            return offerToken;
        }

        @NonNull
        public List<String> getOfferTags() {
            return offerTags;
        }

        SubscriptionOfferDetails(JSONObject json) throws JSONException {
            basePlanId = json.optString("basePlanId");
            // offerId becomes null when NonEmptyString.maybeOf yields nothing, unlike basePlanId,
            // which keeps optString's empty string for a missing key.
            offerId = NonEmptyString.maybeOf(json.optString("offerId"))
                    .map(NonEmptyString::toString)
                    .orElse(null);
            // The offer token is read from "offerIdToken", the same key name the one-time offer
            // uses.
            offerToken = json.getString("offerIdToken");
            pricingPhases = new PricingPhases(json.getJSONArray("pricingPhases"));

            final JSONObject installmentPlanDetailsJson =
                    json.optJSONObject("installmentPlanDetails");
            installmentPlanDetails =
                    installmentPlanDetailsJson != null ? new InstallmentPlanDetails(installmentPlanDetailsJson) : null;

            final JSONArray offerTagsJsonArray = json.optJSONArray("offerTags");
            // An absent or empty tag array gives an immutable empty list, so getOfferTags never
            // returns null.
            if (offerTagsJsonArray != null && offerTagsJsonArray.length() > 0) {
                final ArrayList<String> list = new ArrayList<>(8);
                for (int i = 0; i < offerTagsJsonArray.length(); i++) {
                    list.add(offerTagsJsonArray.getString(i));
                }
                list.trimToSize();
                this.offerTags = list;
            } else {
                this.offerTags = Collections.emptyList();
            }
        }
    }

    /**
     * Source-retained IntDef: it only lets lint check ints annotated with RecurrenceMode and is
     * gone at runtime, so values parsed from JSON are not checked against it.
     */
    @IntDef({ProductDetails.RecurrenceMode.INFINITE_RECURRING,
            ProductDetails.RecurrenceMode.FINITE_RECURRING,
            ProductDetails.RecurrenceMode.NON_RECURRING})
    @Retention(RetentionPolicy.SOURCE)
    @interface RecurrenceMode {
        /**
         * Indicates that the subscription renews after each billing period infinitely.
         */
        int INFINITE_RECURRING = 1;
        /**
         * Indicates the number of billing periods for which the subscription renews.
         */
        int FINITE_RECURRING = 2;
        /**
         * Indicates a non-recurring billing period.
         */
        int NON_RECURRING = 3;
    }

    /**
     * Wraps the phase list of one subscription offer; the list is never null.
     */
    final static class PricingPhases {
        @NonNull
        private final List<PricingPhase> pricingPhases;

        @NonNull
        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhases;
        }

        /**
         * Null or empty input gives an immutable empty list. Entries that are not JSON objects are
         * skipped rather than failing, so [{…}, 5, {…}] yields two phases.
         */
        private PricingPhases(@Nullable JSONArray json) {
            if (json != null && json.length() > 0) {
                ArrayList<PricingPhase> list = new ArrayList<>(8);
                for (int i = 0; i < json.length(); i++) {
                    JSONObject item = json.optJSONObject(i);
                    if (item == null) continue;
                    list.add(new PricingPhase(item));
                }
                list.trimToSize();
                this.pricingPhases = list;
            } else {
                this.pricingPhases = Collections.emptyList();
            }
        }
    }

    /**
     * One pricing period of a subscription offer; every key is optional and missing ones fall back
     * to empty strings or zero.
     */
    final static class PricingPhase {
        @NonNull
        private final String billingPeriod;
        @NonNull
        private final String priceCurrencyCode;
        @NonNull
        private final String formattedPrice;
        private final long priceAmountMicros;
        @ProductDetails.RecurrenceMode
        private final int recurrenceMode;
        private final int billingCycleCount;

        public int getBillingCycleCount() {
            return billingCycleCount;
        }

        @ProductDetails.RecurrenceMode
        public int getRecurrenceMode() {
            return recurrenceMode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        @NonNull
        public String getBillingPeriod() {
            return billingPeriod;
        }

        @NonNull
        public String getFormattedPrice() {
            return formattedPrice;
        }

        @NonNull
        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        private PricingPhase(@NonNull JSONObject json) {
            billingPeriod = json.optString("billingPeriod");
            priceCurrencyCode = json.optString("priceCurrencyCode");
            formattedPrice = json.optString("formattedPrice");
            // optLong gives 0 for a missing key or one it cannot read as a number, so a zero price
            // and a missing price look the same.
            priceAmountMicros = json.optLong("priceAmountMicros");
            // recurrenceMode is 0 when the key is absent, which is none of the three
            // RecurrenceMode constants.
            recurrenceMode = json.optInt("recurrenceMode");
            billingCycleCount = json.optInt("billingCycleCount");
        }
    }

    /**
     * A price attached to a bundle total or to a content item, holding the values read from its
     * JSON object.
     */
    public final static class Price {
        @NonNull
        private final String formattedPrice;
        private final long priceAmountMicros;
        @NonNull
        private final String priceCurrencyCode;

        @NonNull
        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        @NonNull
        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        @NonNull
        @Override
        public String toString() {
            return "Price{" +
                    "formattedPrice='" + formattedPrice + '\'' +
                    ", priceAmountMicros=" + priceAmountMicros +
                    ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                    '}';
        }

        Price(@NonNull JSONObject json) {
            formattedPrice = json.optString("formattedPrice");
            // The micros value is read by BigDecimalUtils.fromJsonStringAsLong; on an error result
            // the error is logged and the amount becomes 0.
            priceAmountMicros =
                    BigDecimalUtils.fromJsonStringAsLong(json, "priceAmountMicros")
                            .getRightOr((error) -> {
                                Logger.error(error);
                                return 0L;
                            });
            priceCurrencyCode = json.optString("priceCurrencyCode");
        }
    }

    /**
     * One one-time purchase offer; missing keys give empty strings, zero or null rather than
     * failing the constructor.
     */
    public final static class OneTimePurchaseOfferDetails {
        @NonNull
        private final String formattedPrice;
        private final long priceAmountMicros;
        @NonNull
        private final String priceCurrencyCode;
        @Nullable
        private final String offerIdToken;
        @Nullable
        private final String offerId;
        @NonNull
        private final List<String> offerTags;
        /**
         * Null when "fullPriceMicros" is absent or unreadable; getFullPriceAmountMicros then falls
         * back to priceAmountMicros.
         */
        @Nullable
        private final Long fullPriceAmountMicros;
        @Nullable
        private final DiscountDisplayInfo discountDisplayInfo;
        @Nullable
        private final ValidTimeWindow validTimeWindow;
        @Nullable
        private final LimitedQuantityInfo limitedQuantityInfo;
        @Nullable
        private final PreorderDetails preorderDetails;

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        @NonNull
        public String getFormattedPrice() {
            return formattedPrice;
        }

        @NonNull
        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        @Nullable
        public String getOfferIdToken() {
            return offerIdToken;
        }

        @Nullable
        public String getOfferId() {
            return offerId;
        }

        public long getFullPriceAmountMicros() {
            // Example: with priceAmountMicros 7490000 and no full price this returns 7490000; with
            // fullPriceMicros 9990000 it returns 9990000.
            return fullPriceAmountMicros != null ? fullPriceAmountMicros : getPriceAmountMicros();
        }

        @Nullable
        public DiscountDisplayInfo getDiscountDisplayInfo() {
            return discountDisplayInfo;
        }

        OneTimePurchaseOfferDetails(JSONObject json) throws JSONException {
            formattedPrice = json.optString("formattedPrice");
            // On an error result from BigDecimalUtils.fromJsonStringAsLong the error is logged and
            // 0 is used, so 0 can stand for either a free price or unreadable input.
            priceAmountMicros =
                    BigDecimalUtils.fromJsonStringAsLong(json, "priceAmountMicros")
                            .getRightOr((error) -> {
                                Logger.error(error);
                                return 0L;
                            });
            priceCurrencyCode = json.optString("priceCurrencyCode");
            // optString gives an empty string, not null, for an absent key, so offerIdToken and
            // offerId are empty rather than null in that case; fromFetchedVirtualItem never writes
            // "offerId".
            offerIdToken = json.optString("offerIdToken");
            offerId = json.optString("offerId");

            final JSONArray offerTagsJsonArray = json.optJSONArray("offerTags");
            if (offerTagsJsonArray != null && offerTagsJsonArray.length() > 0) {
                final ArrayList<String> list = new ArrayList<>(8);
                for (int i = 0; i < offerTagsJsonArray.length(); i++) {
                    list.add(offerTagsJsonArray.getString(i));
                }
                list.trimToSize();
                this.offerTags = list;
            } else {
                this.offerTags = Collections.emptyList();
            }
            // Unlike priceAmountMicros, an error here is not logged; the field just becomes null.
            fullPriceAmountMicros =
                    BigDecimalUtils.fromJsonStringAsLong(json, "fullPriceMicros")
                            .getRightOr((Long) null);
            // DiscountDisplayInfo.parse returns an Either; a parse error is logged and leaves the
            // field null, the same as an absent "discountDisplayInfo" object.
            discountDisplayInfo =
                    Optional.ofNullable(json.optJSONObject("discountDisplayInfo"))
                            .flatMap((discountDisplayInfoJson) ->
                                    DiscountDisplayInfo.parse(discountDisplayInfoJson)
                                            .fold((error) -> {
                                                Logger.error(error);
                                                return Optional.empty();
                                            }, Optional::of))
                            .orElse(null);

            final JSONObject validTimeWindowJson = json.optJSONObject("validTimeWindow");
            validTimeWindow = validTimeWindowJson != null ? new ValidTimeWindow(validTimeWindowJson) : null;

            final JSONObject limitedQuantityInfoJson = json.optJSONObject("limitedQuantityInfo");
            limitedQuantityInfo = limitedQuantityInfoJson != null ? new LimitedQuantityInfo(limitedQuantityInfoJson) : null;

            final JSONObject preorderDetailsJson = json.optJSONObject("preorderDetails");
            preorderDetails = preorderDetailsJson != null ? new PreorderDetails(preorderDetailsJson) : null;
        }
    }

    /**
     * One entry of a bundle, possibly holding nested entries of the same type read from a
     * "contents" array.
     */
    public final static class ContentItem {
        @NonNull
        private final String sku;
        @NonNull
        private final Type type;
        @Nullable
        private final String name;
        @Nullable
        private final String description;
        @Nullable
        private final String iconUrl;
        private final int quantity;
        @Nullable
        private final Price price;
        @NonNull
        private final List<ContentItem> contents;

        @NonNull
        public String getSku() {
            return sku;
        }

        @NonNull
        public Type getType() {
            return type;
        }

        @Nullable
        public String getName() {
            return name;
        }

        @Nullable
        public String getDescription() {
            return description;
        }

        @Nullable
        public String getIconUrl() {
            return iconUrl;
        }

        public int getQuantity() {
            return quantity;
        }

        @Nullable
        public Price getPrice() {
            return price;
        }

        @NonNull
        public List<ContentItem> getContents() {
            return contents;
        }

        @NonNull
        @Override
        public String toString() {
            return "ContentItem{" +
                    "sku='" + sku + '\'' +
                    ", type=" + type +
                    ", name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", iconUrl='" + iconUrl + '\'' +
                    ", quantity=" + quantity +
                    ", price=" + price +
                    '}';
        }

        ContentItem(@NonNull JSONObject json) throws JSONException {
            sku = json.optString("sku");
            // Maps the catalog type through ContentItem.Type, so an unrecognised or missing type
            // becomes UNKNOWN rather than failing.
            type = Type.fromCatalogType(json.optString("type"));
            name = json.optString("name");
            description = json.optString("description");
            iconUrl = json.optString("iconUrl");
            // Defaults to 1 when the key is absent or cannot be read as a number.
            quantity = json.optInt("quantity", 1);

            final JSONObject priceJson = json.optJSONObject("price");
            price = priceJson != null ? new Price(priceJson) : null;

            final JSONArray contentsJson = json.optJSONArray("contents");
            // Nested entries recurse through this constructor and a non-object element throws; the
            // result is unmodifiable, and an absent or empty array gives an immutable empty list.
            if (contentsJson != null && contentsJson.length() > 0) {
                final ArrayList<ContentItem> list = new ArrayList<>(contentsJson.length());
                for (int i = 0; i < contentsJson.length(); i++) {
                    list.add(new ContentItem(contentsJson.getJSONObject(i)));
                }
                list.trimToSize();
                contents = Collections.unmodifiableList(list);
            } else {
                contents = Collections.emptyList();
            }
        }

        /**
         * Each constant except UNKNOWN is tied to one PrivonorItemType; UNKNOWN holds null and is
         * the fallback of fromCatalogType.
         */
        public enum Type {
            VIRTUAL_GOOD(PrivonorItemType.VIRTUAL_GOOD),
            VIRTUAL_CURRENCY(PrivonorItemType.VIRTUAL_CURRENCY),
            BUNDLE(PrivonorItemType.BUNDLE),
            UNKNOWN(null);

            @Nullable
            private final PrivonorItemType privonorItemType;

            /**
             * A type maps only through an exact PrivonorItemType match. An unparsable type, or one
             * that matches none of the three constants, gives UNKNOWN.
             */
            @NonNull
            static Type fromCatalogType(@Nullable String type) {
                return PrivonorItemType.parse(type)
                        .fold((privonorItemType) -> {
                            for (Type value : values()) {
                                if (value.privonorItemType == privonorItemType) {
                                    return value;
                                }
                            }

                            return UNKNOWN;
                        }, () -> UNKNOWN);
            }

            Type(@Nullable PrivonorItemType privonorItemType) {
                this.privonorItemType = privonorItemType;
            }
        }
    }

    /**
     * Contents of a bundle item: its type, an optional total price of the contents and the
     * top-level content entries.
     */
    public final static class BundleDetails {
        @NonNull
        private final Type bundleType;
        @Nullable
        private final Price totalContentPrice;
        @NonNull
        private final List<ContentItem> contents;

        @NonNull
        public Type getBundleType() {
            return bundleType;
        }

        @Nullable
        public Price getTotalContentPrice() {
            return totalContentPrice;
        }

        @NonNull
        public List<ContentItem> getContents() {
            return contents;
        }

        /**
         * Linear search of the top-level entries only; nested contents are not searched, the first
         * entry with an equal sku wins when skus repeat, and null comes back when none match.
         */
        @Nullable
        public ContentItem getContent(@NonNull String sku) {
            for (ContentItem contentItem : contents) {
                if (contentItem.getSku().equals(sku)) {
                    return contentItem;
                }
            }

            return null;
        }

        @NonNull
        @Override
        public String toString() {
            return "BundleDetails{" +
                    "bundleType=" + bundleType +
                    ", totalContentPrice=" + totalContentPrice +
                    ", contents=" + contents +
                    '}';
        }

        BundleDetails(@NonNull JSONObject json) throws JSONException {
            // A missing bundle type reaches fromCatalogType as an empty string and maps to
            // UNKNOWN.
            bundleType = Type.fromCatalogType(json.optString("bundleType"));

            final JSONObject totalContentPriceJson = json.optJSONObject("totalContentPrice");
            totalContentPrice = totalContentPriceJson != null ? new Price(totalContentPriceJson) : null;

            final JSONArray contentsJson = json.optJSONArray("contents");
            // Same rule as ContentItem: entries become ContentItem trees in an unmodifiable list,
            // and an absent or empty array gives an immutable empty list.
            if (contentsJson != null && contentsJson.length() > 0) {
                final ArrayList<ContentItem> list = new ArrayList<>(contentsJson.length());
                for (int i = 0; i < contentsJson.length(); i++) {
                    list.add(new ContentItem(contentsJson.getJSONObject(i)));
                }
                list.trimToSize();
                contents = Collections.unmodifiableList(list);
            } else {
                contents = Collections.emptyList();
            }
        }

        /**
         * Catalog bundle types, with UNKNOWN for any text that matches none of the other three.
         */
        public enum Type {
            STANDARD,
            VIRTUAL_CURRENCY_PACKAGE,
            PARTNER_SIDE_CONTENT,
            UNKNOWN;

            @NonNull
            static Type fromCatalogType(@Nullable String type) {
                // Matching ignores case, so "Standard" and "STANDARD" both give STANDARD; a null
                // type matches nothing, since equalsIgnoreCase returns false for null, and yields
                // UNKNOWN.
                if ("standard".equalsIgnoreCase(type)) {
                    return STANDARD;
                } else if ("virtual_currency_package".equalsIgnoreCase(type)) {
                    return VIRTUAL_CURRENCY_PACKAGE;
                } else if ("partner_side_content".equalsIgnoreCase(type)) {
                    return PARTNER_SIDE_CONTENT;
                }

                return UNKNOWN;
            }
        }
    }
}
