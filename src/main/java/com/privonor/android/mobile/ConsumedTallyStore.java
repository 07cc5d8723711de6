package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;

/**
 * Durable record of the SKUs already consumed from partly consumed purchase events, scoped by
 * project and user. Maps event ids to the consumed SKUs of that event.
 */
interface ConsumedTallyStore {
    @NonNull
    static ConsumedTallyStore of(@NonNull AppContext appContext) {
        return new PreferencesConsumedTallyStore(appContext);
    }

    /**
     * Never throws; a missing or unreadable tally gives an empty map.
     */
    @NonNull
    Map<Integer, Set<String>> load(@NonNull ProjectId projectId, @NonNull String userLogin);

    /**
     * Replaces the stored tally for the project and user. Never throws.
     */
    void save(@NonNull ProjectId projectId, @NonNull String userLogin, @NonNull Map<Integer, Set<String>> tally);
}
