package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/** The image of a Trusted Web Activity splash screen. Only the empty image (none) exists. */
final class CustomTrustedWebActivityImageRef {
    private static final CustomTrustedWebActivityImageRef EMPTY = new CustomTrustedWebActivityImageRef();

    private CustomTrustedWebActivityImageRef() {
    }

    @NonNull
    static CustomTrustedWebActivityImageRef getEmpty() {
        return EMPTY;
    }
}
