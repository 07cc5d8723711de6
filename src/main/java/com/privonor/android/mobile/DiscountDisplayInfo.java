package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * How a discounted one-time offer is shown: the whole-percent discount and the formatted
 * discounted price.
 */
public final class DiscountDisplayInfo {
    private final int percentageDiscount;
    @NonNull
    private final String formattedPrice;

    private DiscountDisplayInfo(int percentageDiscount, @NonNull String formattedPrice) {
        this.percentageDiscount = percentageDiscount;
        this.formattedPrice = formattedPrice;
    }

    public int getPercentageDiscount() {
        return percentageDiscount;
    }

    @NonNull
    public String getFormattedPrice() {
        return formattedPrice;
    }

    /**
     * Reads the block written by ProductDetails.fromFetchedVirtualItem. Both keys are required; a
     * missing or ill-typed one gives a left value.
     */
    @NonNull
    static Either<Error, DiscountDisplayInfo> parse(@NonNull JSONObject json) {
        try {
            final int percentageDiscount = json.getInt("percentageDiscount");
            final String formattedPrice = json.getString("formattedPrice");
            return Either.right(new DiscountDisplayInfo(percentageDiscount, formattedPrice));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to parse discount display information: %s", json));
        }
    }
}
