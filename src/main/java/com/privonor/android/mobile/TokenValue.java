package com.privonor.android.mobile;

import java.util.Optional;

/**
 * Representation of an Privonor token and its optional expiration time.
 * */
public final class TokenValue {
    /**
     * Built only through the factories, which all go through NonEmptyString, so this holds a
     * non-empty string.
     */
    private final String token;
    private final ExpiryTime customExpiryTime;

    /**
     * A null customExpiryTime means the expiry is taken from the token's JWT instead.
     */
    public Optional<ExpiryTime> getCustomExpiryTime() {
        return Optional.ofNullable(customExpiryTime);
    }

    /**
     * @return The token's expiration time.
     */
    public Optional<ExpiryTime> getExpiryTime() {
        // With no cache, the token is parsed again on every call.
        return getExpiryTime(null).toOptional();
    }

    /**
     * Creates a new TokenValue instance with a user-defined expiry time.
     *
     * @param customExpiryTime A custom expiration time.
     * @return A new {@link TokenValue} instance with the provided custom expiry time.
     */
    public TokenValue withCustomExpiryTime(ExpiryTime customExpiryTime) {
        return new TokenValue(this.token, customExpiryTime);
    }

    @Override
    public String toString() {
        // This returns the raw token, so logging a TokenValue writes the token itself.
        return token;
    }

    /**
     * Creates a new {@link TokenValue} from a string.
     *
     * @param tokenValue The token value as a string.
     * @return A right value containing {@link TokenValue}
     * or a left value if the input was invalid.
     */
    public static Either<Error, TokenValue> of(String tokenValue) {
        return of(tokenValue, null);
    }

    /**
     * Creates a new {@link TokenValue} from a string.
     *
     * @param tokenValue The token value as a string.
     * @param customExpiryTime Used when a custom expiry time should be set.
     * @return A right value containing {@link TokenValue}
     * or a left value if the input was invalid.
     */
    public static Either<Error, TokenValue> of(String tokenValue, ExpiryTime customExpiryTime) {
        // Input that NonEmptyString.of rejects becomes a Left. Nothing is thrown.
        return Either.ofOptional(NonEmptyString.of(tokenValue), () -> Error.of("The provided string is either empty or invalid."))
                .mapRight(nes -> of(nes, customExpiryTime));
    }

    static TokenValue of(NonEmptyString tokenValue) {
        return of(tokenValue, null);
    }

    static TokenValue of(NonEmptyString tokenValue, ExpiryTime customExpiryTime) {
        return new TokenValue(tokenValue.toString(), customExpiryTime);
    }

    /**
     * Resolution order: the custom expiry time wins. Otherwise the token is decoded as a JWT,
     * through the cache when one is given, or by a direct parse. A decoding failure gives none,
     * not an error.
     */
    Maybe<ExpiryTime> getExpiryTime(JWTCache jwtCache) {
        return Maybe.fromOptional(getCustomExpiryTime())
                .or(
                        () -> Maybe.ofNullable(jwtCache)
                                .fold(
                                        (cache) -> cache.decode(token),
                                        () -> DecodedJWT.parse(token)
                                )
                                .fold(e -> {
                                            // Only log the decoding failure when debug logging is allowed.
                                            if ( Logger.isAllowed(LogLevel.DEBUG) ) {
                                                Logger.warnD("Failed to decode a JWT: %s", e);
                                            }
                                            return Maybe.none();
                                        },
                                        DecodedJWT::getExpiryTime)
                );
    }

    /**
     * A token with no known expiry, such as an undecodable token with no custom time, counts as
     * not expired.
     */
    boolean isExpired(JWTCache jwtCache) {
        return getExpiryTime(jwtCache).contains(ExpiryTime::isExpired);
    }

    /**
     * Unlike getExpiryTime, this dereferences jwtCache with no null check.
     */
    Either<Error, DecodedJWT> decode(JWTCache jwtCache) {
        return jwtCache.decode(token);
    }

    private TokenValue(String token, ExpiryTime customExpiryTime) {
        this.token = token;
        this.customExpiryTime = customExpiryTime;
    }
}
