package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

final class CurrencyFormatter {

    /**
     * Formats with the device's default locale.
     *
     * @see #format(BigDecimal, String, Locale)
     */
    @NonNull
    public static Optional<String> format(@NonNull final BigDecimal amount, @NonNull final String currencyCode) {
        return format(amount, currencyCode, null);
    }

    /**
     * The amount as a currency string of the locale, with the currency's symbol and its usual
     * number of fraction digits, e.g. 9.99 USD gives "$9.99" in en_US and "9,99 $US" in fr_FR. A
     * null locale means the device default. A currency code that is not ISO 4217 gives empty.
     */
    @NonNull
    public static Optional<String> format(
            @NonNull final BigDecimal amount,
            @NonNull final String currencyCode,
            @Nullable final Locale locale
    ) {
        try {
            final Currency currency = Currency.getInstance(currencyCode);
            final NumberFormat numberFormat =
                    NumberFormat.getCurrencyInstance(locale != null ? locale : Locale.getDefault());
            numberFormat.setCurrency(currency);
            // setCurrency alone keeps the locale currency's digits on some platforms.
            final int fractionDigits = currency.getDefaultFractionDigits();
            if (fractionDigits >= 0) {
                numberFormat.setMinimumFractionDigits(fractionDigits);
                numberFormat.setMaximumFractionDigits(fractionDigits);
            }
            return Optional.of(numberFormat.format(amount));
        } catch (final Exception e) {
            Logger.debug("[CurrencyFormatter] Failed to format an amount (amount=%s currency=%s): %s",
                    amount.toPlainString(), currencyCode, e);
            return Optional.empty();
        }
    }

    private CurrencyFormatter() {
    }
}
