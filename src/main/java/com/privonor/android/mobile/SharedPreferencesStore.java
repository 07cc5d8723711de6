/*
 * Adapts Android SharedPreferences to PreferenceStore. Each typed read checks contains first, so
 * an absent key comes back as Maybe.none rather than a default value. Writes go through a wrapped
 * SharedPreferences.Editor that chains calls and ends with apply.
 */
package com.privonor.android.mobile;

import android.content.SharedPreferences;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * {@link SharedPreferences}-backed {@link PreferenceStore} implementation.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class SharedPreferencesStore implements PreferenceStore {
    private final SharedPreferences prefs;

    @Override
    public Maybe<String> getString(final String key) {
        // A key that is present but holds a null string passes through Maybe.ofNullable instead of
        // turning into a default.
        return prefs.contains(key) ? Maybe.ofNullable(prefs.getString(key, null)) : Maybe.none();
    }

    @Override
    public Maybe<Long> getLong(final String key) {
        // The contains check stops the 0L fallback from being reported as a stored value.
        return Maybe.when(prefs.contains(key), () -> prefs.getLong(key, 0L));
    }

    @Override
    public Maybe<Boolean> getBoolean(final String key) {
        return Maybe.when(prefs.contains(key), () -> prefs.getBoolean(key, false));
    }

    @Override
    public boolean contains(final String key) {
        return prefs.contains(key);
    }

    @Override
    public Editor edit() {
        return new SharedPreferencesEditor(prefs.edit());
    }

    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    private static final class SharedPreferencesEditor implements Editor {
        private final SharedPreferences.Editor editor;

        @Override
        public Editor putString(final String key, final String value) {
            editor.putString(key, value);
            return this;
        }

        @Override
        public Editor putLong(final String key, final long value) {
            editor.putLong(key, value);
            return this;
        }

        @Override
        public Editor putBoolean(final String key, final boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        @Override
        public Editor remove(final String key) {
            editor.remove(key);
            return this;
        }

        @Override
        public Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public void apply() {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background; nothing put on this editor is visible before it is called.
            editor.apply();
        }
    }
}
