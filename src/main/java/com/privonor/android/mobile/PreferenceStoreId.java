/*
 * Names each preference file the app opens and records whether it asked for secure backing.
 * PreferencesManager turns the name into a SharedPreferences file and only logs the secure flag.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

final class PreferenceStoreId {

    // MARK: - Constants

    static final PreferenceStoreId AUTH = secure("PRIVONOR_LOGIN");

    /**
     * Opened by PaymentRedirectPreferences for its relaunch flag.
     */
    static final PreferenceStoreId PAYMENT_REDIRECT = plain("com.privonor.android.mobile.payment_redirect");

    static final PreferenceStoreId TWA_SPLASH = plain("splashImagePrefs");

    /**
     * Backs PreferencesConsumedTallyStore, which keeps one entry per project and user in this
     * file.
     */
    static final PreferenceStoreId EVENTS_CONSUME_TALLY = plain("com.privonor.android.mobile.events_consume_tally");

    // MARK: - Public

    public String getName() {
        return name;
    }

    /**
     * Read by PreferencesManager.open, which logs when this is true but still opens the same
     * storage.
     */
    public boolean isSecure() {
        return secure;
    }

    // MARK: - Private

    @NonNull private final String name;
    private final boolean secure;

    // MARK: - Utility

    private static PreferenceStoreId plain(final String name) {
        return new PreferenceStoreId(name, false);
    }

    private static PreferenceStoreId secure(final String name) {
        return new PreferenceStoreId(name, true);
    }

    /**
     * The constructor and both factories are private, so the four constants are the only
     * instances.
     */
    private PreferenceStoreId(final String name, final boolean secure) {
        this.name = name;
        this.secure = secure;
    }

}
