/*
 * Holds immutable settings for a Custom Tabs launcher: the bind params it passes on, two optional
 * colors and whether sharing is on. The colors are stored as nullable boxed integers and handed
 * out as Optional, so a caller can tell an unset color from any int value, zero included.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * Bind params (listeners and timeout) and the look of the tabs a Custom Tabs launcher opens. An
 * unset color leaves the provider's own.
 */
public final class CustomTabsLauncherConfig {
    private final CustomTabsBinding.BindParams bindParams;
    @Nullable private final Integer toolbarColor;
    @Nullable private final Integer navigationBarColor;
    private final boolean shareEnabled;

    /**
     * No value is checked here; bindParams is stored as given, and each color may be any int or
     * null.
     */
    public CustomTabsLauncherConfig(@NonNull CustomTabsBinding.BindParams bindParams,
                                    @Nullable Integer toolbarColor,
                                    @Nullable Integer navigationBarColor,
                                    boolean shareEnabled) {
        this.bindParams = bindParams;
        this.toolbarColor = toolbarColor;
        this.navigationBarColor = navigationBarColor;
        this.shareEnabled = shareEnabled;
    }

    @NonNull
    public CustomTabsBinding.BindParams getBindParams() {
        return bindParams;
    }

    @NonNull
    public Optional<Integer> getToolbarColor() {
        return Optional.ofNullable(toolbarColor);
    }

    @NonNull
    public Optional<Integer> getNavigationBarColor() {
        return Optional.ofNullable(navigationBarColor);
    }

    public boolean isShareEnabled() {
        return shareEnabled;
    }
}
