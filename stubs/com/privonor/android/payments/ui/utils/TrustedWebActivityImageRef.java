// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef.
package com.privonor.android.payments.ui.utils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * The splash image of a Trusted Web Activity payment page: a drawable resource or an image file
 * (a path on disk or in the assets). Serializable so it travels in the payment page intent.
 */
public final class TrustedWebActivityImageRef implements Serializable {
    private static final long serialVersionUID = 1L;

    @Nullable private final Integer drawableId;
    @Nullable private final String filepath;

    private TrustedWebActivityImageRef(@Nullable Integer drawableId, @Nullable String filepath) {
        this.drawableId = drawableId;
        this.filepath = filepath;
    }

    @NonNull
    public static TrustedWebActivityImageRef forDrawableId(@DrawableRes int drawableId) {
        return new TrustedWebActivityImageRef(drawableId, null);
    }

    @NonNull
    public static TrustedWebActivityImageRef forFilepath(@NonNull String filepath) {
        return new TrustedWebActivityImageRef(null, filepath);
    }
}
