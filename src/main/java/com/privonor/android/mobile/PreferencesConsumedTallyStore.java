/*
 * Persists a per-project, per-user tally that maps integer keys to sets of strings, stored as one
 * JSON string in the events consume tally preference file. save writes the map as a JSON object
 * whose field names are the decimal keys and whose values are the sets, and load reverses that.
 * Both catch every exception and only log it, so a failed load returns whatever was read so far
 * and a failed save leaves the stored value as it was.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PreferencesConsumedTallyStore implements ConsumedTallyStore {

    // MARK: - ConsumedTallyStore

    @Override
    @NonNull
    public Map<Integer, Set<String>> load(@NonNull final ProjectId projectId, @NonNull final String userLogin) {
        final Map<Integer, Set<String>> tally = new HashMap<>();
        try {
            final String rootKey = makeKey(projectId, userLogin);
            // A missing entry leaves the map empty, unparsable JSON is logged and ignored, and a
            // field name that MiscUtils.parseInt gives no value for is skipped.
            getPreferenceStore()
                .getString(rootKey)
                .ifSome(string -> Json
                    .parse(string)
                    .voidFold(
                        error -> Logger.debug("[ConsumedTally] Failed to parse the stored partial tally, ignoring: %s", error),
                        json -> json.getKeys().forEach(key -> MiscUtils.parseInt(key)
                            .ifSome(intKey -> tally.put(intKey, new HashSet<>(json.getStringList(key))))
                        )
                    )
                );
        } catch (final Exception exception) {
            Logger.debug("[ConsumedTally] Failed to load the partial tally, ignoring: %s", exception);
        }
        // Never null, even after a failure.
        return tally;
    }

    @Override
    public void save(@NonNull final ProjectId projectId, @NonNull final String userLogin, @NonNull final Map<Integer, Set<String>> tally) {
        try {
            final String rootKey = makeKey(projectId, userLogin);
            final PreferenceStore.Editor editor = getPreferenceStore().edit();
            // An empty tally removes the key instead of storing an empty object, so load returns
            // an empty map in both cases.
            if (tally.isEmpty()) {
                editor.remove(rootKey);
            } else {
                final Json root = Json.empty();
                for (final Map.Entry<Integer, Set<String>> entry : tally.entrySet()) {
                    // Keys become decimal strings, e.g. 7 becomes "7", which load turns back into
                    // integers.
                    root.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                // The whole tally for this project and user is rewritten as one string on every
                // save.
                editor.putString(rootKey, root.unwrap().toString());
            }
            editor.apply();
        } catch (final Exception exception) {
            Logger.debug("[ConsumedTally] Failed to save the partial tally, ignoring: %s", exception);
        }
    }

    // MARK: - Constructor

    PreferencesConsumedTallyStore(@NonNull final AppContext appContext) {
        this.appContext = appContext;
    }

    // MARK: - Utility

    @NonNull private final AppContext appContext;

    @NonNull
    private PreferenceStore getPreferenceStore() {
        return PreferencesManager.of(appContext).open(PreferenceStoreId.EVENTS_CONSUME_TALLY);
    }

    @NonNull
    private static String makeKey(@NonNull final ProjectId projectId, @NonNull final String userLogin) {
        // Project value and login joined by a colon, e.g. value 12 and login "user" give
        // "12:user".
        return projectId.value + ":" + userLogin;
    }

}
