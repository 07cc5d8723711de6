package com.privonor.android.mobile;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;

/**
 * Keeps decoded JWTs keyed by their raw token, so a token that is checked repeatedly (expiry,
 * social claims, user ID) is decoded once. Only successful decodes are kept. The cache is emptied
 * when the system asks the app to trim memory. Thread-safe.
 */
final class JWTCache {
    @NonNull
    private final Context appContext;
    private final int maxEntries;
    @Nullable
    private final Long ttlMillis;

    private final Object lock = new Object();
    /**
     * In access order, so the first entry is the least recently used one.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    private boolean isShutdown = false;

    private final ComponentCallbacks2 memoryCallbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
            clear();
        }

        @Override
        public void onLowMemory() {
            clear();
        }

        @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig) {
        }
    };

    /**
     * @param maxEntries How many decoded tokens are kept; the least recently used one is dropped
     *                   first. 0 means no limit.
     * @param ttlMillis  How long a decoded token is kept; null keeps it until it is dropped for
     *                   space.
     * @return Left for a negative limit or time to live, or when the memory callbacks cannot be
     * registered.
     */
    static Either<Error, JWTCache> create(@NonNull Context context, int maxEntries, @Nullable Long ttlMillis) {
        if (maxEntries < 0) {
            return Either.left(Error.of("Invalid JWT cache size (max_entries=%d)", maxEntries));
        }
        if (ttlMillis != null && ttlMillis < 0) {
            return Either.left(Error.of("Invalid JWT cache time to live (ttl_millis=%d)", ttlMillis));
        }

        try {
            final JWTCache cache = new JWTCache(context.getApplicationContext(), maxEntries, ttlMillis);
            cache.appContext.registerComponentCallbacks(cache.memoryCallbacks);
            return Either.right(cache);
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to create the JWT cache"));
        }
    }

    /**
     * Decodes the token's payload, from the cache when it holds the token. After shutdown the
     * token is decoded every time.
     */
    Either<Error, DecodedJWT> decode(String token) {
        synchronized (lock) {
            final Entry entry = token != null ? entries.get(token) : null;
            if (entry != null) {
                if (!entry.isExpired(ttlMillis)) {
                    return Either.right(entry.jwt);
                }
                entries.remove(token);
            }
        }

        final Either<Error, DecodedJWT> result = DecodedJWT.parse(token);

        result.ifRight(jwt -> {
            synchronized (lock) {
                if (!isShutdown) {
                    entries.put(token, new Entry(jwt, System.currentTimeMillis()));
                    if (maxEntries > 0 && entries.size() > maxEntries) {
                        entries.remove(entries.keySet().iterator().next());
                    }
                }
            }
        });

        return result;
    }

    /**
     * Drops all entries and stops listening for memory trims. Later decodes are not cached.
     */
    void shutdown() {
        synchronized (lock) {
            if (isShutdown) {
                return;
            }
            isShutdown = true;
            entries.clear();
        }
        appContext.unregisterComponentCallbacks(memoryCallbacks);
    }

    private void clear() {
        synchronized (lock) {
            entries.clear();
        }
    }

    private JWTCache(@NonNull Context appContext, int maxEntries, @Nullable Long ttlMillis) {
        this.appContext = appContext;
        this.maxEntries = maxEntries;
        this.ttlMillis = ttlMillis;
    }

    private static final class Entry {
        @NonNull
        final DecodedJWT jwt;
        final long storedAtMillis;

        boolean isExpired(@Nullable Long ttlMillis) {
            return ttlMillis != null && System.currentTimeMillis() - storedAtMillis >= ttlMillis;
        }

        Entry(@NonNull DecodedJWT jwt, long storedAtMillis) {
            this.jwt = jwt;
            this.storedAtMillis = storedAtMillis;
        }
    }
}
