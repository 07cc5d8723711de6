// Stand-in for the outside Login SDK, written from this library's calls; replaces its
// com.privonor.android.login.XLogin.
package com.privonor.android.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;
import com.privonor.android.login.ui.LoginWidgetActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Login entry point. Tokens are issued on the device, not by a login server: an access token is a
 * JWT (header.payload.signature, base64url without padding) whose payload holds "sub" (the user
 * ID, a random UUID chosen at sign-in and kept across refreshes), "exp" and "iat" (epoch seconds)
 * and "client_id"; it is signed with HMAC-SHA256 keyed by the login project ID. The refresh token
 * is an opaque random string.
 *
 * <p>Tokens live in the SharedPreferences file "PRIVONOR_LOGIN", the same file and keys the host
 * library writes: "oauthAccessToken", "oauthRefreshToken" and "oauthExpire" (epoch seconds, -1 for
 * no known expiry). Every call except {@link #init} needs a prior init; callbacks are invoked on
 * the calling thread before the call returns.
 */
public final class XLogin {
    /**
     * Request code the widget activity is started with; {@link #finishAuthWithPrivonorWidget}
     * accepts only this one.
     */
    private static final int RC_LOGIN_WIDGET = 31001;

    private static final String PREFS_NAME = "PRIVONOR_LOGIN";
    private static final String KEY_ACCESS_TOKEN = "oauthAccessToken";
    private static final String KEY_REFRESH_TOKEN = "oauthRefreshToken";
    private static final String KEY_EXPIRE = "oauthExpire";
    private static final long NO_EXPIRY = -1L;

    /**
     * Lifetime of issued access tokens.
     */
    private static final long TOKEN_LIFETIME_SECS = 3600L;

    private static final Object lock = new Object();
    private static Context appContext;
    private static LoginConfig config;

    private XLogin() { }

    public static void init(@NonNull Context context, @NonNull LoginConfig loginConfig) {
        synchronized (lock) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            config = loginConfig;
        }
    }

    @Nullable
    public static String getToken() {
        final SharedPreferences prefs = prefsOrNull();
        return prefs != null ? prefs.getString(KEY_ACCESS_TOKEN, null) : null;
    }

    @Nullable
    public static String getRefreshToken() {
        final SharedPreferences prefs = prefsOrNull();
        return prefs != null ? prefs.getString(KEY_REFRESH_TOKEN, null) : null;
    }

    /**
     * @return the access token's expiry in epoch seconds, or null when there is no token or its
     * expiry is unknown
     */
    @Nullable
    public static Long getTokenExpireTime() {
        final SharedPreferences prefs = prefsOrNull();
        if (prefs == null || !prefs.contains(KEY_ACCESS_TOKEN) || !prefs.contains(KEY_EXPIRE)) {
            return null;
        }
        final long expire = prefs.getLong(KEY_EXPIRE, NO_EXPIRY);
        return expire == NO_EXPIRY ? null : expire;
    }

    /**
     * Replaces the held tokens; the access token expires remainingSecs from now. A null refresh
     * token removes the held one.
     */
    public static void setTokenData(@NonNull String accessToken, @Nullable String refreshToken, long remainingSecs) {
        store(accessToken, refreshToken, nowSecs() + remainingSecs);
    }

    public static boolean canRefreshToken() {
        final String refreshToken = getRefreshToken();
        return refreshToken != null && !refreshToken.isEmpty();
    }

    /**
     * Issues a new access token for the same user (new "exp") and a new refresh token. Fails when
     * no refresh token is held or the held access token names no user.
     */
    public static void refreshToken(@NonNull RefreshTokenCallback callback) {
        final LoginConfig loginConfig = configOrNull();
        if (loginConfig == null) {
            callback.onError(new IllegalStateException("XLogin is not initialized"), "XLogin is not initialized");
            return;
        }
        if (!canRefreshToken()) {
            callback.onError(new IllegalStateException("No refresh token"), "No refresh token is held");
            return;
        }
        final String userId = readUserId(getToken());
        if (userId == null) {
            callback.onError(new IllegalStateException("No user in the access token"),
                    "The held access token names no user");
            return;
        }
        try {
            issueTokens(loginConfig, userId);
        } catch (GeneralSecurityException | JSONException e) {
            callback.onError(e, "Failed to issue a token");
            return;
        }
        callback.onSuccess();
    }

    /**
     * Opens the login widget from the given activity with startActivityForResult and
     * {@link #RC_LOGIN_WIDGET}; its result goes to {@link #finishAuthWithPrivonorWidget}. The
     * stand-in widget has one language, so the locale is not used.
     */
    public static void startAuthWithPrivonorWidget(
            @NonNull Activity activity,
            @NonNull StartPrivonorWidgetAuthCallback callback,
            @Nullable String locale
    ) {
        if (configOrNull() == null) {
            callback.onError(new IllegalStateException("XLogin is not initialized"), "XLogin is not initialized");
            return;
        }
        try {
            activity.startActivityForResult(new Intent(activity, LoginWidgetActivity.class), RC_LOGIN_WIDGET);
        } catch (ActivityNotFoundException e) {
            callback.onError(e, "The login widget activity is not declared");
            return;
        }
        callback.onAuthStarted();
    }

    /**
     * RESULT_OK from the widget signs a new user in (a new user ID) and stores the issued tokens;
     * RESULT_CANCELED reports a cancellation.
     */
    public static void finishAuthWithPrivonorWidget(
            @NonNull Activity activity,
            int requestCode,
            int resultCode,
            @Nullable Intent data,
            @NonNull FinishPrivonorWidgetAuthCallback callback
    ) {
        final LoginConfig loginConfig = configOrNull();
        if (loginConfig == null) {
            callback.onAuthError(new IllegalStateException("XLogin is not initialized"), "XLogin is not initialized");
            return;
        }
        if (requestCode != RC_LOGIN_WIDGET) {
            callback.onAuthError(new IllegalArgumentException("Unexpected request code " + requestCode),
                    "The result is not from the login widget");
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onAuthCancelled();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onAuthError(new IllegalStateException("Unexpected result code " + resultCode),
                    "The login widget returned an unexpected result");
            return;
        }
        try {
            issueTokens(loginConfig, UUID.randomUUID().toString());
        } catch (GeneralSecurityException | JSONException e) {
            callback.onAuthError(e, "Failed to issue a token");
            return;
        }
        callback.onAuthSuccess();
    }

    private static void issueTokens(@NonNull LoginConfig loginConfig, @NonNull String userId)
            throws GeneralSecurityException, JSONException {
        final long now = nowSecs();
        final long exp = now + TOKEN_LIFETIME_SECS;
        final JSONObject header = new JSONObject()
                .put("alg", "HS256")
                .put("typ", "JWT");
        final JSONObject payload = new JSONObject()
                .put("sub", userId)
                .put("iat", now)
                .put("exp", exp)
                .put("client_id", loginConfig.getOauthClientId());
        final String signingInput = base64Url(header.toString().getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(loginConfig.getProjectId().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        final String signature = base64Url(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
        store(signingInput + "." + signature, UUID.randomUUID().toString(), exp);
    }

    /**
     * The "sub" claim of an access token, or null when the token is missing or unreadable.
     */
    @Nullable
    private static String readUserId(@Nullable String accessToken) {
        if (accessToken == null) {
            return null;
        }
        final String[] parts = accessToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            final byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP);
            final String sub = new JSONObject(new String(json, StandardCharsets.UTF_8)).optString("sub");
            return sub.isEmpty() ? null : sub;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static void store(@NonNull String accessToken, @Nullable String refreshToken, long expireEpochSecs) {
        final SharedPreferences prefs = prefsOrNull();
        if (prefs == null) {
            throw new IllegalStateException("XLogin is not initialized");
        }
        final SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putLong(KEY_EXPIRE, expireEpochSecs);
        if (refreshToken != null) {
            editor.putString(KEY_REFRESH_TOKEN, refreshToken);
        } else {
            editor.remove(KEY_REFRESH_TOKEN);
        }
        editor.apply();
    }

    @Nullable
    private static SharedPreferences prefsOrNull() {
        synchronized (lock) {
            return appContext != null ? appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
        }
    }

    @Nullable
    private static LoginConfig configOrNull() {
        synchronized (lock) {
            return config;
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static long nowSecs() {
        return System.currentTimeMillis() / 1000L;
    }
}
