package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

/**
 * A language and country, with the currency used in that country.
 */
public final class LocaleInfo {
    @NonNull
    private final Locale locale;
    @Nullable
    private final NonEmptyString currencyCode;

    /**
     * The device's current default locale.
     */
    public static LocaleInfo getDefault() {
        return of(Locale.getDefault());
    }

    /**
     * The currency is the one of the locale's country; a locale without a country, or with a
     * country that has no ISO 4217 currency, has none.
     */
    public static LocaleInfo of(@NonNull Locale locale) {
        NonEmptyString currencyCode;
        try {
            final Currency currency = Currency.getInstance(locale);
            currencyCode = currency != null ? NonEmptyString.of(currency.getCurrencyCode()).orElse(null) : null;
        } catch (IllegalArgumentException e) {
            // Thrown for a missing or unsupported country code.
            currencyCode = null;
        }
        return new LocaleInfo(locale, currencyCode);
    }

    @NonNull
    public Locale getLocale() {
        return locale;
    }

    Optional<NonEmptyString> getCurrencyCode() {
        return Optional.ofNullable(currencyCode);
    }

    /**
     * The locale as "language_COUNTRY" (for example "en_US"), or the language alone when there is
     * no country.
     */
    @NonNull
    @Override
    public String toString() {
        return locale.getCountry().isEmpty()
                ? locale.getLanguage()
                : locale.getLanguage() + "_" + locale.getCountry();
    }

    private LocaleInfo(@NonNull Locale locale, @Nullable NonEmptyString currencyCode) {
        this.locale = locale;
        this.currencyCode = currencyCode;
    }
}
