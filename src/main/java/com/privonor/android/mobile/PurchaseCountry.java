/*
 * Models a closed choice of three cases: no country, the device's default, or a given locale. The
 * private constructor keeps every subclass inside this class, and the first two cases are shared
 * singletons. Callers branch with fold, where each case calls only the handler that matches it and
 * returns that handler's value.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The country a web shop purchase is made in: none, the device's default locale, or an explicit
 * locale.
 */
public abstract class PurchaseCountry {
    private PurchaseCountry() {
    }

    @NonNull
    public static PurchaseCountry none() {
        // The same instance on every call, so identity comparison works for this case.
        return None.INSTANCE;
    }

    @NonNull
    public static PurchaseCountry deviceDefault() {
        return DeviceDefault.INSTANCE;
    }

    @NonNull
    public static PurchaseCountry of(@NonNull LocaleInfo localeInfo) {
        // Each call makes a new Explicit, and equals is not overridden, so two Explicit objects
        // for the same locale are not equal.
        return new Explicit(localeInfo);
    }

    /**
     * Only one argument is invoked, so the other two may be costly or have side effects. The
     * Explicit handler receives the instance itself and can read its locale from it.
     */
    public abstract <T> T fold(@NonNull Supplier<T> none,
                               @NonNull Supplier<T> deviceDefault,
                               @NonNull Function<Explicit, T> explicit);

    public static final class None extends PurchaseCountry {
        static final None INSTANCE = new None();

        private None() {
        }

        @Override
        public <T> T fold(@NonNull Supplier<T> none,
                          @NonNull Supplier<T> deviceDefault,
                          @NonNull Function<Explicit, T> explicit) {
            return none.get();
        }
    }

    public static final class DeviceDefault extends PurchaseCountry {
        static final DeviceDefault INSTANCE = new DeviceDefault();

        private DeviceDefault() {
        }

        @Override
        public <T> T fold(@NonNull Supplier<T> none,
                          @NonNull Supplier<T> deviceDefault,
                          @NonNull Function<Explicit, T> explicit) {
            return deviceDefault.get();
        }
    }

    public static final class Explicit extends PurchaseCountry {
        private final LocaleInfo localeInfo;

        private Explicit(@NonNull LocaleInfo localeInfo) {
            this.localeInfo = localeInfo;
        }

        @NonNull
        public LocaleInfo getLocaleInfo() {
            return localeInfo;
        }

        @Override
        public <T> T fold(@NonNull Supplier<T> none,
                          @NonNull Supplier<T> deviceDefault,
                          @NonNull Function<Explicit, T> explicit) {
            return explicit.apply(this);
        }
    }
}
