package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Holds the application context only, so keeping it never leaks an activity.
 */
final class AppContext {
    @NonNull private final Context context;

    private AppContext(@NonNull final Context context) {
        this.context = context;
    }

    @NonNull
    public static AppContext of(@NonNull final Context context) {
        return new AppContext(context.getApplicationContext());
    }

    @NonNull
    public Context get() {
        return context;
    }
}
