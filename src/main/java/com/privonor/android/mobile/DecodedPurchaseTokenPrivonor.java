package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Purchase token of a Privonor purchase. The token string is {@link #TOKEN_PREFIX} followed by the
 * URL-safe, unpadded Base64 of a JSON object with the SKU, the quantity and, when known, the
 * invoice id and the original order id.
 */
final class DecodedPurchaseTokenPrivonor extends DecodedPurchaseToken {
    /**
     * Marks a string as a Privonor token. A string without it is not ours, which parse reports as
     * empty rather than as an error.
     */
    private static final String TOKEN_PREFIX = "prvt1.";

    private static final String KEY_SKU = "sku";
    private static final String KEY_QUANTITY = "quantity";
    private static final String KEY_INVOICE_ID = "invoiceId";
    private static final String KEY_ORIGINAL_ORDER_ID = "originalOrderId";

    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    @NonNull
    private final NonEmptyString skuNe;
    @Nullable
    private final Long invoiceId;
    @Nullable
    private final Long originalOrderId;
    private final int quantity;

    DecodedPurchaseTokenPrivonor(
            @NonNull NonEmptyString skuNe,
            @Nullable Long invoiceId,
            @Nullable Long originalOrderId,
            int quantity
    ) {
        this.skuNe = skuNe;
        this.invoiceId = invoiceId;
        this.originalOrderId = originalOrderId;
        this.quantity = quantity;
    }

    /**
     * Right(empty) for a string that is not a Privonor token (null and empty included). Left for a
     * string that carries the prefix but does not decode.
     */
    @NonNull
    static Either<Error, Optional<DecodedPurchaseTokenPrivonor>> parse(@Nullable String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX)) {
            return Either.right(Optional.empty());
        }
        try {
            final byte[] bytes = Base64.decode(token.substring(TOKEN_PREFIX.length()), BASE64_FLAGS);
            final JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));

            final Optional<NonEmptyString> skuNe = NonEmptyString.of(json.optString(KEY_SKU));
            if (!skuNe.isPresent()) {
                return Either.left(Error.of("Purchase token has no SKU (token=%s)", token));
            }
            // getInt throws when the quantity is missing or not numeric, which lands in the catch.
            final int quantity = json.getInt(KEY_QUANTITY);
            final Long invoiceId = json.has(KEY_INVOICE_ID) ? json.getLong(KEY_INVOICE_ID) : null;
            final Long originalOrderId = json.has(KEY_ORIGINAL_ORDER_ID) ? json.getLong(KEY_ORIGINAL_ORDER_ID) : null;

            return Either.right(Optional.of(new DecodedPurchaseTokenPrivonor(skuNe.get(), invoiceId, originalOrderId, quantity)));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to decode a purchase token (token=%s)", token));
        }
    }

    @NonNull
    @Override
    NonEmptyString getSkuNe() {
        return skuNe;
    }

    /** Empty for a free purchase. */
    @NonNull
    Optional<Long> getInvoiceId() {
        return Optional.ofNullable(invoiceId);
    }

    @NonNull
    Optional<Long> getOriginalOrderId() {
        return Optional.ofNullable(originalOrderId);
    }

    int getQuantity() {
        return quantity;
    }

    @NonNull
    @Override
    Either<Error, String> deflate() {
        try {
            final JSONObject json = new JSONObject()
                    .put(KEY_SKU, skuNe.getString())
                    .put(KEY_QUANTITY, quantity);
            // Absent ids are left out, so parse reads them back as absent.
            if (invoiceId != null) {
                json.put(KEY_INVOICE_ID, invoiceId.longValue());
            }
            if (originalOrderId != null) {
                json.put(KEY_ORIGINAL_ORDER_ID, originalOrderId.longValue());
            }
            return Either.right(TOKEN_PREFIX + Base64.encodeToString(
                    json.toString().getBytes(StandardCharsets.UTF_8), BASE64_FLAGS));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to encode a purchase token (sku=%s)", skuNe));
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "DecodedPurchaseTokenPrivonor{" +
                "sku=" + skuNe +
                ", quantity=" + quantity +
                ", invoiceId=" + invoiceId +
                ", originalOrderId=" + originalOrderId +
                '}';
    }
}
