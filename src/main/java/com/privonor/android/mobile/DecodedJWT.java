/*
 * Decodes the payload segment of a JWT-style token and extracts an optional expiry and optional
 * social-login data from it. parse validates the string and splits it on dots, then
 * Base64url-decodes the second segment as UTF-8 JSON and hands it to fromJson. Every failure along
 * the way becomes a left Error. Fields absent from the payload are stored as null and exposed
 * through Maybe getters.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DecodedJWT {
    private final JSONObject json;
    private final ExpiryTime expiryTime;
    private final Social social;

    public JSONObject getJson() {
        return json;
    }

    public Maybe<ExpiryTime> getExpiryTime() {
        return Maybe.ofNullable(expiryTime);
    }

    public Maybe<Social> getSocial() {
        return Maybe.ofNullable(social);
    }

    public static Either<Error, DecodedJWT> parse(String token) {
        Logger.debug("[DecodedJWT] Decoding token");

        // Strings rejected by NonEmptyString fail first. split drops trailing empty strings, so
        // "a." yields one segment and fails the length check, while "a.b" passes with segments[1]
        // = "b".
        return NonEmptyString.of(token, () -> Error.of("Invalid raw token string."))
                .flatMapRight(s -> {
                    String[] segments = s.toString().split("\\.");
                    return Either.ofBoolean(
                        segments.length >= 2,
                        () -> Error.of("Invalid JWT format."),
                        () -> segments
                    );
                })
                .flatMapRight(segments -> {
                    try {
                        // Invalid Base64, or a payload that is not a JSON object, throws here and
                        // is caught below as a left Error.
                        byte[] decodedBytes = Base64.decode(segments[1], Base64.URL_SAFE | Base64.NO_WRAP);
                        JSONObject json = new JSONObject(new String(decodedBytes, StandardCharsets.UTF_8));

                        // Guarded so the key list is built only when debug logging is allowed;
                        // only key names are logged, not their values.
                        if (Logger.isAllowed(LogLevel.DEBUG)) {
                            Logger.debug("[DecodedJWT] Decoded JSON keys: %s", json.names());
                        }

                        return Either.right(fromJson(json));
                    } catch (Exception e) {
                        return Either.left(Error.of(e, "Failed to decode JWT payload."));
                    }
                });
    }

    private DecodedJWT(JSONObject json, ExpiryTime expiryTime, Social social) {
        this.json = json;
        this.expiryTime = expiryTime;
        this.social = social;
    }

    private static DecodedJWT fromJson(JSONObject json) {
        // Social data needs type equal to "social" ignoring case and a provider that parses to
        // BABKA or PRIVONOR. Any other provider, or a missing field, leaves social null.
        Maybe<Social> social = NonEmptyString.maybeOf(json.optString("type"))
                .filter(s -> s.toString().equalsIgnoreCase("social"))
                .flatMap(ignore ->
                    NonEmptyString.maybeOf(json.optString("provider"))
                        .flatMap(s -> LoginUtils.SocialProvider.parse(s.toString()).asMaybeRight())
                        .filter(v -> v == LoginUtils.SocialProvider.BABKA || v == LoginUtils.SocialProvider.PRIVONOR)
                )
                .map(provider -> {
                    // Each token is kept only if TokenValue accepts it. A rejected or missing
                    // token is stored as null without discarding the provider.
                    Maybe<AuthToken> token = TokenValue.of(json.optString("social_access_token"))
                        .asMaybeRight()
                        .map(AuthToken::of);

                    Maybe<AuthRefreshToken> refreshToken = TokenValue.of(json.optString("social_refresh_token"))
                        .asMaybeRight()
                        .map(AuthRefreshToken::of);

                    return new Social(provider, token.orElse(null), refreshToken.orElse(null));
                });

        return new DecodedJWT(
            json,
            parseExpiryTime(json).orElse(null),
            social.orElse(null)
        );
    }

    private static Maybe<ExpiryTime> parseExpiryTime(JSONObject json) {
        // A missing or non-numeric exp yields the -1 default and is filtered out, as is any
        // negative value. An exp of 0 or more is kept; for example, an exp of 3600 becomes
        // ExpiryTime.ofEpochSecs(3600).
        return Maybe.ofNullable(json)
                .map(o -> o.optLong("exp", -1L))
                .filter(l -> l > -1)
                .map(ExpiryTime::ofEpochSecs);
    }

    public static final class Social {
        private final LoginUtils.SocialProvider provider;
        private final AuthToken token;
        private final AuthRefreshToken refreshToken;

        public LoginUtils.SocialProvider getProvider() {
            return provider;
        }

        public Maybe<AuthToken> getToken() {
            return Maybe.ofNullable(token);
        }

        public Maybe<AuthRefreshToken> getRefreshToken() {
            return Maybe.ofNullable(refreshToken);
        }

        private Social(LoginUtils.SocialProvider provider, AuthToken token, AuthRefreshToken refreshToken) {
            this.provider = provider;
            this.token = token;
            this.refreshToken = refreshToken;
        }
    }
}
