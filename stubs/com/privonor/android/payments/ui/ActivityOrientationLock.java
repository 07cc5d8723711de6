// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.ui.ActivityOrientationLock.
package com.privonor.android.payments.ui;

/**
 * Screen orientation the payment page is locked to.
 */
public enum ActivityOrientationLock {
    PORTRAIT,
    LANDSCAPE,
}
