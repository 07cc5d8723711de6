package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;
import androidx.browser.trusted.splashscreens.SplashScreenParamKey;
import androidx.browser.trusted.splashscreens.SplashScreenVersion;
import androidx.core.content.ContextCompat;

/**
 * Opens a URL in a Trusted Web Activity for a result, so the result reaches the launching
 * activity's onActivityResult with the request code.
 */
final class CustomTrustedWebActivity {
    private static final class InstanceHolder {
        static final CustomTrustedWebActivity INSTANCE = new CustomTrustedWebActivity();
    }

    @NonNull
    static CustomTrustedWebActivity getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A TWA needs a session bound to the provider. Without one the URL opens as a plain Custom
     * Tab. Start failures (no browser) are thrown to the caller.
     */
    void launch(@NonNull Request request, @Nullable CustomTabsSession session) {
        final SplashScreen splashScreen = request.splashScreen;
        final Bundle splashScreenParams = new Bundle();
        splashScreenParams.putString(SplashScreenParamKey.KEY_VERSION, SplashScreenVersion.V1);
        splashScreenParams.putInt(
            SplashScreenParamKey.KEY_BACKGROUND_COLOR,
            ContextCompat.getColor(request.activity, splashScreen.colorRes)
        );
        splashScreenParams.putInt(SplashScreenParamKey.KEY_SCALE_TYPE, splashScreen.scaleType.ordinal());
        splashScreenParams.putInt(SplashScreenParamKey.KEY_FADE_OUT_DURATION_MS, splashScreen.fadeMillis);

        final TrustedWebActivityIntentBuilder builder = new TrustedWebActivityIntentBuilder(Uri.parse(request.url))
            .setSplashScreenParams(splashScreenParams);
        final Intent intent = session != null
            ? builder.build(session).getIntent()
            : builder.buildCustomTabsIntent().intent.setData(builder.getUri());
        Logger.debug("[CustomTrustedWebActivity] Launching (trusted=%b request_code=%d)", session != null, request.requestCode);
        request.activity.startActivityForResult(intent, request.requestCode);
    }

    static final class Request {
        final Activity activity;
        final String url;
        final int requestCode;
        final SplashScreen splashScreen;

        Request(@NonNull Activity activity, @NonNull String url, int requestCode, @NonNull SplashScreen splashScreen) {
            this.activity = activity;
            this.url = url;
            this.requestCode = requestCode;
            this.splashScreen = splashScreen;
        }
    }

    /**
     * Sent to the browser as the TWA splash screen params. The browser shows a splash only for an
     * image transferred to it, so with the empty image it shows none.
     */
    static final class SplashScreen {
        final CustomTrustedWebActivityImageRef image;
        final ImageView.ScaleType scaleType;
        @ColorRes final int colorRes;
        final int fadeMillis;

        SplashScreen(@NonNull CustomTrustedWebActivityImageRef image,
                     @NonNull ImageView.ScaleType scaleType,
                     @ColorRes int colorRes,
                     int fadeMillis) {
            this.image = image;
            this.scaleType = scaleType;
            this.colorRes = colorRes;
            this.fadeMillis = fadeMillis;
        }
    }
}
