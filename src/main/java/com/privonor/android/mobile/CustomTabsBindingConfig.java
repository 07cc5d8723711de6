package com.privonor.android.mobile;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.List;

/** What a Custom Tabs binding does once connected: the URLs it warms up, in this order. */
public final class CustomTabsBindingConfig {
    private final List<Uri> warmupUrls;

    public CustomTabsBindingConfig(@NonNull List<Uri> warmupUrls) {
        this.warmupUrls = warmupUrls;
    }

    @NonNull
    public List<Uri> getWarmupUrls() {
        return warmupUrls;
    }
}
