/*
 * Bridges the XLogin SDK's OAuth tokens and the AUTH preference store. The getters read the raw
 * access and refresh tokens from XLogin and parse them through parseRawToken, turning any parse
 * error into an empty Maybe; the access token also takes XLogin's expire time. writeToPrefs and
 * clearPrefs store or remove the token, refresh token and expiry under three fixed keys.
 * buildLoginConfig makes the OAuth LoginConfig.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;

import java.util.function.Supplier;

final class AuthUtilsPrivonor {
    //region Const
    static final long NO_EXPIRY_EPOCH_SECS = -1L;

    /**
     * Keys within the AUTH store; writeToPrefs and clearPrefs must use the same three.
     */
    private static final String KEY_ACCESS_TOKEN = "oauthAccessToken";
    private static final String KEY_REFRESH_TOKEN = "oauthRefreshToken";
    private static final String KEY_EXPIRE = "oauthExpire";

    //endregion

    //region Functions
    //region Accessor
    public static Maybe<AuthToken> getCurrentToken() {
        // XLogin's expire time, when present, is read as epoch seconds and replaces the token's
        // own expiry; it is fetched only if the raw token parses.
        String token = XLogin.getToken();
        return parseRawToken(
                token,
                () -> Maybe
                        .ofNullable(XLogin.getTokenExpireTime())
                        .map(ExpiryTime::ofEpochSecs)
        )
                .asMaybeRight()
                .map(AuthToken::of)
                ;
    }

    public static Maybe<AuthRefreshToken> getCurrentRefreshToken() {
        // The refresh token gets no expiry override.
        final String refToken = XLogin.getRefreshToken();
        return parseRawToken(
                refToken,
                null
        ).asMaybeRight().map(AuthRefreshToken::of);
    }
    //endregion
    //region Functional
    public static void writeToPrefs(
            @NonNull Context context,
            @NonNull AuthToken accessToken,
            @Nullable AuthRefreshToken refreshToken,
            @NonNull JWTCache jwtCache
    ) {
        // The stored expiry is the access token's expiry from jwtCache in epoch seconds, or
        // NO_EXPIRY_EPOCH_SECS (-1) when none is known.
        final PreferenceStore.Editor editor = PreferencesManager
                .of(AppContext.of(context))
                .open(PreferenceStoreId.AUTH)
                .edit()
                .putString(
                        KEY_ACCESS_TOKEN,
                        accessToken.getValue().toString()
                )
                .putLong(
                        KEY_EXPIRE,
                        accessToken
                                .getValue()
                                .getExpiryTime(jwtCache)
                                .map(ExpiryTime::toEpochSecs)
                                .orElse(AuthUtilsPrivonor.NO_EXPIRY_EPOCH_SECS)
                );
        // A missing refresh token removes the stored one, so an older refresh token is not left
        // next to a new access token.
        if (null != refreshToken) {
            editor.putString(KEY_REFRESH_TOKEN, refreshToken.getValue().toString());
        } else {
            editor.remove(KEY_REFRESH_TOKEN);
        }
        editor.apply();
    }

    public static void clearPrefs(@NonNull Context context) {
        // Removes all three keys, including an expiry stored as -1.
        PreferencesManager
                .of(AppContext.of(context))
                .open(PreferenceStoreId.AUTH)
                .edit()
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .remove(KEY_EXPIRE)
                .apply();
    }
    //endregion
    //region Builder
    public static LoginConfig buildLoginConfig(@NonNull LoginUuid loginUuid, @NonNull OAuth2ClientId oauthClientId) {
        // The login UUID becomes the project id, and the client id is passed as an integer.
        return new LoginConfig.OauthBuilder()
                .setProjectId(loginUuid.toString())
                .setOauthClientId(oauthClientId.toInteger())
                .build();
    }

    public static LoginConfig buildLoginConfig(@NonNull Config.Integration.Privonor.Authentication.ForOAuth2 authentication) {
        return buildLoginConfig(authentication.getLoginUuid(), authentication.getOAuth2ClientId());
    }
    //endregion
    //region Parsing
    private static Either<Error, TokenValue> parseRawToken(
            @Nullable String rawToken,
            @Nullable Supplier<Maybe<ExpiryTime>> customExpiryTimeFactory
    ) {
        // The expiry factory is invoked only when TokenValue.of yields a right value; if the
        // factory gives nothing, the parsed value is returned unchanged.
        return TokenValue
                .of(rawToken)
                .mapRight((value) -> Maybe
                        .ofNullable(customExpiryTimeFactory)
                        .flatMap(Supplier::get)
                        .fold(
                                value::withCustomExpiryTime,
                                () -> value
                        )
                );
    }
    //endregion
    //endregion
}
