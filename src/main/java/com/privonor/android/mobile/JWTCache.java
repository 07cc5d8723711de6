package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;

/**
 * Keeps decoded JWTs keyed by their raw token, so a token that is checked repeatedly (expiry,
 * social claims, user ID) is decoded once. Only successful decodes are kept. Thread-safe.
 */
final class JWTCache {
    private final int maxEntries;
    @Nullable
    private final Long ttlMillis;

    private final Object lock = new Object();
    /**
     * In access order, so the first entry is the least recently used one.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    private boolean isShutdown = false;

    /**
     * @param maxEntries How many decoded tokens are kept; the least recently used one is dropped
     *                   first. 0 means no limit.
     * @param ttlMillis  How long a decoded token is kept; null keeps it until it is dropped for
     *                   space.
     * @return Left for a negative limit or time to live.
     */
    static Either<Error, JWTCache> create(@NonNull Context context, int maxEntries, @Nullable Long ttlMillis) {
        if (maxEntries < 0) {
            return Either.left(Error.of("Invalid JWT cache size (max_entries=%d)", maxEntries));
        }
        if (ttlMillis != null && ttlMillis < 0) {
            return Either.left(Error.of("Invalid JWT cache time to live (ttl_millis=%d)", ttlMillis));
        }
        return Either.right(new JWTCache(maxEntries, ttlMillis));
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
     * Drops all entries. Later decodes are not cached.
     */
    void shutdown() {
        synchronized (lock) {
            isShutdown = true;
            entries.clear();
        }
    }

    private JWTCache(int maxEntries, @Nullable Long ttlMillis) {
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
