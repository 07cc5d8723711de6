/*
 * Stores and reads one boolean flag for app relaunch on payment redirect: persist writes it to the
 * payment-redirect preference store, and isRedirectAppRelaunchEnabled checks the manifest metadata
 * first and falls back to that stored value.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

final class PaymentRedirectPreferences {

    /**
     * Read from the application's manifest metadata, where it overrides whatever persist has
     * stored.
     */
    public static final String META_DATA_KEY = "com.privonor.android.PAYMENT_REDIRECT_RELAUNCH_ENABLED";

    // MARK: - Setup

    public static void persist(final Context context, final boolean isEnabled) {
        PreferencesManager.of(AppContext.of(context))
            .open(PreferenceStoreId.PAYMENT_REDIRECT)
            .edit()
            .putBoolean(KEY_APP_RELAUNCH_ENABLED, isEnabled)
            .apply();
    }

    /**
     * A present metadata key decides the answer, so persist has no effect then; a missing package
     * name or absent key falls through to the stored preference, and an unset preference yields
     * false.
     */
    public static boolean isRedirectAppRelaunchEnabled(final Context context) {
        try {
            final Bundle metaData = context
                .getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData;

            if ((metaData != null) && metaData.containsKey(META_DATA_KEY)) {
                return metaData.getBoolean(META_DATA_KEY, false);
            }
        } catch (PackageManager.NameNotFoundException ignored) {}

        return PreferencesManager.of(AppContext.of(context))
            .open(PreferenceStoreId.PAYMENT_REDIRECT)
            .getBoolean(KEY_APP_RELAUNCH_ENABLED)
            .orElse(false);
    }

    // MARK: - Constants

    private static final String KEY_APP_RELAUNCH_ENABLED = "app_relaunch_on_redirect_enabled";

}
