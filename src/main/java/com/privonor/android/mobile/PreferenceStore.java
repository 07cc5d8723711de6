package com.privonor.android.mobile;

/**
 * A key-value store of small values. An absent key reads as none.
 */
interface PreferenceStore {
    Maybe<String> getString(String key);

    Maybe<Long> getLong(String key);

    Maybe<Boolean> getBoolean(String key);

    boolean contains(String key);

    Editor edit();

    /**
     * Changes are queued and take effect together on apply.
     */
    interface Editor {
        Editor putString(String key, String value);

        Editor putLong(String key, long value);

        Editor putBoolean(String key, boolean value);

        Editor remove(String key);

        Editor clear();

        void apply();
    }
}
