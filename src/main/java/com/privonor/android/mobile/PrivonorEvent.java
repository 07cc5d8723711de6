/*
 * Turns raw notification JSON into typed events and, for payments, into purchase records. parse
 * reads notification_type and hands the JSON to the parser for that type. Each parser returns an
 * Error on the left or an event on the right instead of throwing, and unknown types become Custom.
 * An order_paid event is parsed by briefly rewriting its JSON into the payment layout, running the
 * payment parser on it, restoring the JSON and wrapping the resulting Payment in OrderPaid.
 * Payment.toPurchases then splits a payment into one purchase per non-bundle item, all sharing one
 * signature.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PrivonorEvent {
    public int getId() {
        return id;
    }

    public long getCreatedAtMillis() {
        return createdAtMillis;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Set once by the parser that built the event and passed through unchanged to every subclass.
     */
    private final int id;
    private final long createdAtMillis;
    /**
     * The raw event object, kept by reference. For order_paid events it is the same object that
     * was briefly reshaped, so after parsing it holds the transient order.lineitems or
     * purchase.order entries only where the cleanup leaves them.
     */
    private final JSONObject json;

    /**
     * Package-private, so events are only built by the parsers in this class and by code in the
     * same package.
     */
    PrivonorEvent(int id, long createdAtMillis, JSONObject json) {
        this.id = id;
        this.createdAtMillis = createdAtMillis;
        this.json = json;
    }

    // Parsing
    static Either<Error, PrivonorEvent> parse(int id, long createdAtMillis, JSONObject json) {
        // Only JSONException is caught here, because each type-specific parser catches its own
        // failures and returns them as a left value.
        try {
            // Lower-casing with the root locale makes "PAYMENT" and "Payment" match the cases
            // below. A missing notification_type throws and ends up as a left Error.
            final String type = json.getString("notification_type").toLowerCase(Locale.ROOT);
            Logger.debug(String.format(Locale.getDefault(), "Parsing event (id=%d type=%s): %s", id, type, json));
            switch (type) {
                case "payment":
                    // A payment without an order object is not an error. fold flattens
                    // Either<PaymentMangled, Payment> so both outcomes come back as a plain event
                    // on the right.
                    return parseEventPayment(id, createdAtMillis, json)
                            .mapRight(ev -> ev.fold(
                                    mangled -> mangled,
                                    payment -> payment
                            ));
                case "order_paid":
                    // mapRight(ev -> ev) only widens OrderPaid to PrivonorEvent so the types of
                    // the switch branches agree.
                    return parseEventOrderPaid(id, createdAtMillis, json)
                            .mapRight(ev -> ev);
                case "refund":
                    return parseEventRefund(id, createdAtMillis, json)
                            .mapRight(ev -> ev);
                default:
                    // Any unrecognised type is accepted as Custom with its JSON untouched, so this
                    // path never yields an Error.
                    return Either.right(new Custom(id, createdAtMillis, json));
            }
        } catch (JSONException e) {
            return Either.left(Error.of(e, "Failed to parse an event (id=%d):\n%s", id, json.toString()));
        }
    }

    static Either<Error, Either<PaymentMangled, Payment>> parseEventPayment(int id, long createdAtMillis, JSONObject json) {
        try {
            final JSONObject purchase = json.getJSONObject("purchase");
            // order is the only optional field checked before any required lookup. A payload
            // lacking it becomes PaymentMangled even if transaction or lineitems are also absent.
            final JSONObject order = purchase.optJSONObject("order");
            if (order == null)
                return Either.right(Either.left(new PaymentMangled(id, createdAtMillis, json)));

            // From here on, every missing required field throws and is reported as a left Error by
            // the catch below.
            final JSONObject transaction = json.getJSONObject("transaction");
            final JSONArray lineitems = order.getJSONArray("lineitems");
            final long orderId = order.getLong("id");
            // -1 is the sentinel for an absent transaction id, so a transaction id that really is
            // -1 is also treated as no invoice.
            Long invoiceId = transaction.optLong("id", -1);
            if (invoiceId == -1)
                invoiceId = null;

            final List<Payment.Item> items = new ArrayList<>(lineitems.length());
            for (int i = 0; i < lineitems.length(); i++) {
                final JSONObject item = lineitems.getJSONObject(i);
                // A blank or missing SKU aborts the whole event rather than skipping that item.
                // The same holds for a zero or negative quantity below.
                final Maybe<NonEmptyString> sku = NonEmptyString.maybeOf(item.getString("sku"));
                if (!sku.isSome())
                    throw new Exception(String.format(Locale.getDefault(), "Item has an invalid SKU (%d/%d)", i + 1, lineitems.length()));
                final int quantity = item.getInt("quantity");
                if (quantity <= 0)
                    throw new Exception(StringUtils.format("Item has an invalid quantity (%d/%d; sku=%s)", i + 1, lineitems.length(), sku.get()));

                // Type is optional and defaults to an empty string. toPurchases later drops items
                // whose type is "bundle".
                final String type = item.optString("type", "");
                items.add(new Payment.Item(sku.get(), quantity, type));
            }
            // An event needs at least one item because items.get(0) becomes the primary item
            // below.
            if (items.isEmpty())
                throw new Exception("No items found");

            final Map<String, String> customParameters = new HashMap<>();
            final JSONObject customParametersJson = json.optJSONObject("custom_parameters");
            if (customParametersJson != null) {
                // Only entries whose values read as non-empty strings are kept, so
                // customParameters never holds empty values.
                final Function<String, String> get = name -> NonEmptyString.of(customParametersJson.optString(name))
                        .map(NonEmptyString::toString).orElse(null);
                customParametersJson.keys().forEachRemaining(name -> {
                    final String value = get.apply(name);
                    if (value != null)
                        customParameters.put(name, value);
                });
            }

            // The first item is stored apart as the primary item and the rest keep their order
            // here. Payment.getAllItems puts them back together in the original sequence.
            final List<Payment.Item> additionalItems = items.stream().skip(1).collect(Collectors.toList());
            // The free flag in this log line is simply invoiceId == null, so it is true for
            // payments without a transaction id.
            Logger.debug(String.format(Locale.getDefault(), "Payment event (id=%d order_id=%d invoice_id=%s free=%b items=[%s])\n%s", id, orderId,
                    invoiceId != null ? invoiceId : "n/a", invoiceId == null,
                    ListUtils.reduceToString(items, item -> item.getSku() + " x" + item.getQuantity() + " (" + item.getType() + ")", ", "),
                    String.join("\n", customParameters.entrySet().stream()
                            .map(entry -> "\t" + entry.getKey() + "=" + entry.getValue())
                            .collect(Collectors.joining()))));
            // The explicit type witness is needed because the nested right(...) on its own cannot
            // fix the outer left type as Error.
            return Either.<Error, Either<PaymentMangled, Payment>>right(
                    Either.right(new Payment(id, createdAtMillis, json, items.get(0), additionalItems, orderId, invoiceId, customParameters)));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to parse a `payment` event (id=%d):\n%s", id, json));
        }
    }

    static Either<Error, OrderPaid> parseEventOrderPaid(int id, long createdAtMillis, JSONObject json) {
        try {
            final JSONObject order;
            final JSONArray lineitems;
            final JSONObject transaction;
            final JSONObject purchase;
            // The event JSON is temporarily reshaped into the `payment` layout; the runnable undoes it
            final Either<Error, Pair<JSONObject, Runnable>> prepared;
            // Two input shapes are accepted. With a billing object, its purchase and transaction
            // are lifted to the top level. Without one, both are built from the order and the
            // top-level items.
            final JSONObject billing = json.optJSONObject("billing");
            if (billing != null) {
                purchase = billing.getJSONObject("purchase");
                transaction = billing.getJSONObject("transaction");
                lineitems = json.getJSONArray("items");
                order = json.getJSONObject("order");
                // These put calls change the caller's JSON in place. The runnable stored in
                // prepared removes the added top-level keys and order.lineitems once parsing is
                // done.
                order.put("lineitems", lineitems);
                purchase.put("order", order);
                json.put("purchase", purchase);
                json.put("transaction", transaction);
                prepared = Either.right(Pair.create(json, (Runnable)() -> {
                    try {
                        json.remove("purchase");
                        json.remove("transaction");
                        order.remove("lineitems");
                    } catch (Exception e) {
                        Logger.errorD(Error.of(e, "Failed to remove transient JSON fields"));
                    }
                }));
            } else {
                order = json.getJSONObject("order");
                final long orderId = order.getLong("id");
                // The invoice id comes from order.invoice_id in this shape. It is copied into
                // transaction.id only when present, so the payment parser sees it as missing and
                // stores null.
                final long invoiceId = order.optLong("invoice_id", -1);
                lineitems = json.getJSONArray("items");

                // A fresh order object is built, so only id and lineitems reach the payment
                // parser, and the caller's order is not changed.
                final JSONObject paymentOrder = new JSONObject();
                paymentOrder.put("id", orderId);
                paymentOrder.put("lineitems", lineitems);
                purchase = new JSONObject();
                purchase.put("order", paymentOrder);
                transaction = new JSONObject();
                if (invoiceId != -1)
                    transaction.put("id", invoiceId);
                json.put("purchase", purchase);
                json.put("transaction", transaction);

                prepared = Either.right(Pair.create(json, (Runnable)() -> {
                    try {
                        json.remove("purchase");
                        json.remove("transaction");
                    } catch (Exception e) {
                        Logger.errorD(Error.of(e, "Failed to remove transient JSON fields"));
                    }
                }));
            }

            // The payment parser catches its own exceptions and returns normally, so the cleanup
            // below runs after it for both success and failure results.
            return prepared.flatMapRight(pair -> {
                final Either<Error, OrderPaid> result = parseEventPayment(id, createdAtMillis, pair.first)
                        .flatMapRight(ev -> ev.mapLeft(mangled -> Error.of("Failed to convert 'order_paid' event into 'payment' (id=%d):\n%s",
                                id, json)))
                        .mapRight(OrderPaid::new);
                // Restores the JSON before returning. The resulting events keep a reference to
                // this same object, so they see the restored layout.
                pair.second.run();
                return result;
            });
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to parse an `order_paid` event (id=%d):\n%s", id, json));
        }
    }

    /**
     * Refunds are stricter than payments: order and transaction.id are both required, so a missing
     * invoice id fails instead of becoming null.
     */
    static Either<Error, Refund> parseEventRefund(int id, long createdAtMillis, JSONObject json) {
        try {
            final JSONObject purchase = json.getJSONObject("purchase");
            final JSONObject transaction = json.getJSONObject("transaction");
            final JSONObject order = purchase.getJSONObject("order");
            final JSONArray lineitems = order.getJSONArray("lineitems");
            final long orderId = order.getLong("id");

            final long invoiceId = transaction.getLong("id");

            final List<Refund.Item> items = new ArrayList<>(lineitems.length());
            for (int i = 0; i < lineitems.length(); i++) {
                final JSONObject item = lineitems.getJSONObject(i);
                final Optional<NonEmptyString> sku = NonEmptyString.of(item.getString("sku"));
                if (!sku.isPresent())
                    throw new Exception(String.format(Locale.getDefault(), "Item has an invalid SKU (%d/%d)", i + 1, lineitems.length()));
                final int quantity = item.getInt("quantity");
                if (quantity <= 0)
                    throw new Exception(String.format(Locale.getDefault(), "Item has an invalid quantity (%d/%d; sku=%s)", i + 1, lineitems.length(), sku));

                // Refund items carry no type, so no bundle filtering applies to them.
                items.add(new Refund.Item(sku.get(), quantity));
            }
            if (items.isEmpty())
                throw new Exception("No items found");

            final Map<String, String> customParameters = new HashMap<>();
            // Custom parameters are read as in the payment parser, keeping only non-empty string
            // values.
            final JSONObject customParametersJson = json.optJSONObject("custom_parameters");
            if (customParametersJson != null) {
                final Function<String, String> get = name -> NonEmptyString.of(customParametersJson.optString(name))
                        .map(NonEmptyString::toString).orElse(null);
                customParametersJson.keys().forEachRemaining(name -> {
                    final String value = get.apply(name);
                    if (value != null)
                        customParameters.put(name, value);
                });
            }

            final List<Refund.Item> additionalItems = items.stream().skip(1).collect(Collectors.toList());
            Logger.debug(String.format(Locale.getDefault(), "Refund event (id=%d order_id=%d invoice_id=%d sku=%s quantity=%d)\n%s", id, orderId, invoiceId,
                    items.get(0).getSku(), items.get(0).getQuantity(),
                    String.join("\n", customParameters.entrySet().stream()
                            .map(entry -> "\t" + entry.getKey() + "=" + entry.getValue())
                            .collect(Collectors.joining()))));
            // As with payments, the first item is the primary one and the rest follow as
            // additional items.
            return Either.right(new Refund(id, createdAtMillis, json, items.get(0), additionalItems, orderId, invoiceId, customParameters));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to parse a `refund` event (id=%d):\n%s", id, json));
        }
    }

    public static final class Payment extends PrivonorEvent {
        public Item getItem() {
            return item;
        }
        public List<Item> getAdditionalItems() {
            return additionalItems;
        }
        /**
         * Builds a new list on each call with the primary item first, for example [item, a2, a3]
         * for two additional items.
         */
        public List<Item> getAllItems() {
            return ListUtils.concat(Collections.singletonList(item), additionalItems);
        }

        public long getOrderId() {
            return orderId;
        }
        public Optional<Long> getInvoiceId() {
            return Optional.ofNullable(invoiceId);
        }
        public Map<String, String> getCustomParams() {
            return customParams;
        }
        
        private final Item item;
        private final List<Item> additionalItems;
        private final long orderId;
        /**
         * Boxed so that null can mean no invoice id. getInvoiceId exposes that as an empty
         * Optional.
         */
        private final Long invoiceId;
        private final Map<String, String> customParams;

        private Payment(int id, long createdAtMillis, JSONObject json, Item item, List<Item> additionalItems, long orderId, Long invoiceId, Map<String, String> customParams) {
            super(id, createdAtMillis, json);
            this.item = item;
            this.additionalItems = additionalItems;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
            this.customParams = customParams;
        }

        /**
         * Turns this payment into one Purchase per non-bundle item. Every purchase gets the same
         * signature, creation time, invoice id, order id and custom fields, and only SKU and
         * quantity differ.
         */
        Either<Error, List<Purchase>> toPurchases(Purchase.Origin origin) {
            final String customPayload;
            final String customEtid;
            final String customOaid;
            final String customOpid;
            final String customTid;
            if (!customParams.isEmpty()) {
                // A missing key yields null, so each custom field is either a non-empty string or
                // null, never empty.
                final Function<String, String> get = name -> customParams.getOrDefault(name, null);
                customPayload = get.apply("custom_payload");
                customEtid = get.apply("custom_etid");
                customOaid = get.apply("custom_oaid");
                customOpid = get.apply("custom_opid");
                customTid = get.apply("custom_tid");
            } else {
                customPayload = null;
                customEtid = null;
                customOaid = null;
                customOpid = null;
                customTid = null;
            }

            // Without an invoice id, the signature falls back to the int hash of all SKUs joined,
            // widened to long. For SKUs "a" and "b" that is "ab".hashCode() = 97*31 + 98 = 3105.
            // Bundle items count toward this hash because the filtering happens later.
            final UUID signature = Purchase.generateSignature(getInvoiceId().orElseGet(() -> (long)getAllItems().stream()
                    // fallback when invoice_id is missing: hash of the concatenated SKUs
                    .map(item -> item.getSku()).collect(Collectors.joining()).hashCode()), getOrderId());
            // A null signature makes the whole event fail, and no purchases are produced.
            if (signature == null)
                return Either.left(Error.of("Failed to generate a signature for purchase event (id=%d invoice_id=%s order_id=%d)",
                        getId(), getInvoiceId().map(String::valueOf).orElse("n/a"), getOrderId()));

            // Bundle nodes are dropped; every remaining content item becomes its own purchase
            final List<Item> contentItems = getAllItems().stream()
                    .filter(it -> !"bundle".equalsIgnoreCase(it.getType()))
                    .collect(Collectors.toList());
            // For example, a payment whose only items are bundles gets here and is reported as an
            // Error instead of producing an empty list.
            if (contentItems.isEmpty()) {
                return Either.left(Error.of("Purchase event carries no content items after dropping bundle nodes (id=%d invoice_id=%s order_id=%d item_count=%d)",
                        getId(), getInvoiceId().map(String::valueOf).orElse("n/a"), getOrderId(), getAllItems().size()));
            }

            // The level check avoids building the multi-line item dump when debug output is off.
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.debug("[PaymentEvent] Exploding purchase event into %d content purchase(s) (event_id=%d invoice_id=%s order_id=%d signature=%s):\n%s",
                        contentItems.size(), getId(), getInvoiceId().map(String::valueOf).orElse("n/a"), getOrderId(), signature,
                        ListUtils.reduceToString(contentItems,
                                it -> "\t" + it.getSku() + " x" + it.getQuantity() + " (" + it.getType() + ")",
                                "\n"));
            }
            // Each per-item result keeps only the debug message of a failure. The list of results
            // is then combined by Either.merge into a single outcome.
            return Either.merge(contentItems.stream()
                    .map(item -> Purchase.createForPrivonor(
                        item.skuNe, item.getQuantity(), origin,
                        getCreatedAtMillis(), signature,
                        getInvoiceId().orElse(null), getOrderId(),
                        customPayload, customEtid, customOaid, customOpid, customTid, getId())
                        .mapLeft(err -> Error.of(err.getDebugMessage())))
                    .collect(Collectors.toList()));
        }

        public static final class Item {
            /**
             * Package-private so toPurchases can pass the validated non-empty SKU on without
             * wrapping the string again.
             */
            final NonEmptyString skuNe;
            public String getSku() {
                return skuNe.getString();
            }

            public int getQuantity() {
                return quantity;
            }

            public String getType() {
                return type;
            }

            private final int quantity;

            private final String type;

            Item(NonEmptyString skuNe, int quantity, String type) {
                this.skuNe = skuNe;
                this.quantity = quantity;
                this.type = type;
            }
        }
    }

    /**
     * Stands for a payment notification that has a purchase but no order. It keeps only the base
     * fields and raw JSON, and parse returns it as a success.
     */
    public static final class PaymentMangled extends PrivonorEvent {
        PaymentMangled(int id, long createdAtMillis, JSONObject json) {
            super(id, createdAtMillis, json);
        }
    }

    /**
     * Wraps the Payment parsed from a reshaped order_paid event. Every accessor and toPurchases
     * delegate to it, so both share item, order, invoice and custom-parameter data.
     */
    public static final class OrderPaid extends PrivonorEvent {
        public Payment.Item getItem() {
            return event.getItem();
        }
        public List<Payment.Item> getAdditionalItems() {
            return event.getAdditionalItems();
        }
        public long getOrderId() {
            return event.getOrderId();
        }
        public Optional<Long> getInvoiceId() {
            return event.getInvoiceId();
        }
        public Map<String, String> getCustomParams() {
            return event.getCustomParams();
        }

        Either<Error, List<Purchase>> toPurchases(Purchase.Origin origin) {
            return event.toPurchases(origin);
        }

        Payment getEvent() {
            return event;
        }

        private final Payment event;

        OrderPaid(Payment event) {
            // id, creation time and JSON are copied from the wrapped payment, so both report the
            // same identity and the same JSON object.
            super(event.getId(), event.getCreatedAtMillis(), event.getJson());
            this.event = event;
        }
    }

    public static final class Refund extends PrivonorEvent {
        /**
         * Holds a SKU that the refund parser has checked to be non-empty and a quantity it has
         * checked to be positive.
         */
        public static final class Item {
            final NonEmptyString skuNe;
            public String getSku() {
                return skuNe.getString();
            }
            public int getQuantity() {
                return quantity;
            }
            private final int quantity;

            Item(NonEmptyString skuNe, int quantity) {
                this.skuNe = skuNe;
                this.quantity = quantity;
            }
        }

        public Item getItem() {
            return item;
        }
        public List<Item> getAdditionalItems() {
            return additionalItems;
        }
        public long getOrderId() {
            return orderId;
        }
        /**
         * A primitive long because parseEventRefund requires transaction.id, so a refund always
         * has an invoice id.
         */
        public long getInvoiceId() {
            return invoiceId;
        }
        public Map<String, String> getCustomParams() {
            return customParams;
        }

        private final Item item;
        private final List<Item> additionalItems;
        private final long orderId;
        private final long invoiceId;
        private final Map<String, String> customParams;

        private Refund(int id, long createdAtMillis, JSONObject json, Item item, List<Item> additionalItems, long orderId, long invoiceId, Map<String, String> customParams) {
            super(id, createdAtMillis, json);
            this.item = item;
            this.additionalItems = additionalItems;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
            this.customParams = customParams;
        }
    }

    /**
     * Wraps any notification type that parse does not recognise and keeps only the raw JSON for
     * callers to read.
     */
    public static final class Custom extends PrivonorEvent {
        Custom(int id, long createdAtMillis, JSONObject json) {
            super(id, createdAtMillis, json);
        }

        @Override
        public String toString() {
            // "?" is printed when the JSON has no notification_type.
            return StringUtils.format("PrivonorEvent.Custom(id=%d type=%s json=%s)",
                    getId(), getJson().optString("notification_type", "?"), getJson());
        }
    }
}
