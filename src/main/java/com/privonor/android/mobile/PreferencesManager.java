/*
 * Opens preference stores: of wraps an AppContext, and open maps a PreferenceStoreId to the
 * app-private SharedPreferences file of the same name, wrapped in a new SharedPreferencesStore.
 * Each call makes new wrappers, and nothing is cached here.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

final class PreferencesManager {

    // MARK: - Constructor

    @NonNull
    public static PreferencesManager of(@NonNull final AppContext appContext) {
        return new PreferencesManager(appContext);
    }

    @NonNull
    public PreferenceStore open(@NonNull final PreferenceStoreId preferenceStoreId) {
        // A secure id only adds a debug log, and only when debug logging is allowed; the storage
        // opened below is the same for both kinds.
        if (preferenceStoreId.isSecure() && Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug("[Preferences] Store '%s' requested secure backing; using plain storage (on-device encryption not enabled in this build).", preferenceStoreId.getName());
        }
        // MODE_PRIVATE limits the file to this app.
        final SharedPreferences prefs = appContext
            .get()
            .getSharedPreferences(preferenceStoreId.getName(), Context.MODE_PRIVATE);
        return new SharedPreferencesStore(prefs);
    }

    // MARK: - Utility

    @NonNull private final AppContext appContext;

    private PreferencesManager(@NonNull final AppContext appContext) {
        this.appContext = appContext;
    }

}
