// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.ui.ActivityType.
package com.privonor.android.payments.ui;

/**
 * How the payment page is shown.
 */
public enum ActivityType {
    WEB_VIEW,
    CUSTOM_TABS,
    TRUSTED_WEB_ACTIVITY,
}
