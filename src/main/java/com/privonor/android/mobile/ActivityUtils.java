/*
 * Chooses how the payment UI is shown on the device and works out its splash image.
 * adjustForOptimalActivity starts from the configured activity, or the lazily built default when
 * none is configured. It converts that activity to an ActivityType with convActivityToActivityType
 * and asks BrowserUtils which type the device can use. It then maps that answer back to an
 * activity, keeping a configured TWA so its own settings survive. convertTWAActivityToImage turns
 * a TWA's image setting into a TrustedWebActivityImageRef, falling back to the shared default
 * splash drawable.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;

import java.util.Optional;

public final class ActivityUtils {
    //region Const
    private static final class DefaultActivityHolder {
        @NonNull
        public static final ConfigWithoutIntegration.Payments.Activity INSTANCE = ConfigWithoutIntegration.Payments.Activity.forTrustedWebActivity();
    }
    /**
     * Same lazy holder for the default splash image ref, shared by
     * getDefaultTrustedWebActivityImage and both fallbacks in convertTWAActivityToImage.
     */
    private static final class DefaultTrustedWebActivityRefHolder {
        @NonNull
        public static final TrustedWebActivityImageRef INSTANCE = TrustedWebActivityImageRef.forDrawableId(R.drawable.privonor_mobile_twa_splash);
    }
    //endregion

    //region Functions
    //region Accessor
    @NonNull
    public static ConfigWithoutIntegration.Payments.Activity getDefaultActivity() {
        return DefaultActivityHolder.INSTANCE;
    }
    @NonNull
    public static TrustedWebActivityImageRef getDefaultTrustedWebActivityImage() {
        return DefaultTrustedWebActivityRefHolder.INSTANCE;
    }
    //endregion
    //region Functional
    /**
     * it's possible that the configured activity is not applicable in the current device (e.g. TWA probably isn't supported),
     * we have to fall back to an alternative then.
     */
    @NonNull
    public static ConfigWithoutIntegration.Payments.Activity adjustForOptimalActivity(
            @NonNull Context appContext,
            @Nullable ConfigWithoutIntegration.Payments.Activity configuredActivity
    ) {
        // A null configuration means the default, which is a trusted web activity, so it still
        // goes through the device check below.
        if (null == configuredActivity) {
            configuredActivity = ActivityUtils.getDefaultActivity();
        }
        // Only non-system activities are checked against the device; a system activity is returned
        // exactly as configured.
        if (!configuredActivity.isSystem()) {
            final ActivityType preferredNonSystemActivityType = ActivityUtils.convActivityToActivityType(configuredActivity);
            ActivityType deducedActivityType;
            try {
                deducedActivityType = com.privonor.android.payments.ui.utils.BrowserUtils.deduceActivityType(appContext, preferredNonSystemActivityType);
            } catch (Exception ex) {
                // Any exception while deducing falls back to WEB_VIEW, which the switch below then
                // turns into a plain WebView activity.
                deducedActivityType = ActivityType.WEB_VIEW;
                Logger.errorD(
                        "Failed to deduce an activity type on the preferred configuration, falling back to `%s` (type=%s activity=%s)",
                        deducedActivityType, preferredNonSystemActivityType, configuredActivity
                );
            }
            // The deduced type wins: WEB_VIEW and CUSTOM_TABS replace the configuration with a
            // fresh activity of that kind, so a configured TWA on a device where deduction yields
            // CUSTOM_TABS becomes forCustomTabs().
            switch (deducedActivityType) {
                case WEB_VIEW:
                    configuredActivity = ConfigWithoutIntegration.Payments.Activity.forWebView();
                    break;
                case CUSTOM_TABS:
                    configuredActivity = ConfigWithoutIntegration.Payments.Activity.forCustomTabs();
                    break;
                case TRUSTED_WEB_ACTIVITY:
                    // TWA was deduced but not configured: fall back to the default activity
                    if (!configuredActivity.isTrustedWebActivity()) {
                        configuredActivity = ActivityUtils.getDefaultActivity();
                    }
                    break;
                // Any other deduced type leaves the configured activity unchanged.
                default:
                    // NOP: ignore
            }
        }
        return configuredActivity;
    }

    @Nullable
    public static ActivityType convActivityToActivityType(@NonNull ConfigWithoutIntegration.Payments.Activity configuredActivity) {
        // The first fold branch maps to null, hence @Nullable; adjustForOptimalActivity only calls
        // this after its isSystem check.
        return configuredActivity.fold(
                () -> null,
                () -> ActivityType.WEB_VIEW,
                () -> ActivityType.CUSTOM_TABS,
                (ignored) -> ActivityType.TRUSTED_WEB_ACTIVITY
        );
    }

    /**
     * A drawable-id image becomes a drawable ref and a file-path image becomes a file ref; the
     * image fold's third case also yields the default.
     */
    @NonNull
    public static TrustedWebActivityImageRef convertTWAActivityToImage(@NonNull ConfigWithoutIntegration.Payments.Activity.TrustedWebActivity twaActivity) {
        // With no image configured, or the default one, the result is the default splash image.
        return Optional
                .ofNullable(twaActivity.getImage())
                .map(image -> image.fold(
                        id -> TrustedWebActivityImageRef.forDrawableId(id.getId()),
                        path -> TrustedWebActivityImageRef.forFilepath(path.getPath()),
                        ActivityUtils::getDefaultTrustedWebActivityImage
                ))
                .orElseGet(ActivityUtils::getDefaultTrustedWebActivityImage);
    }
    //endregion
    //endregion
}
