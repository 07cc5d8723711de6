// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.ui.utils.CustomTabsHelper.
package com.privonor.android.payments.ui.utils;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsSession;

/**
 * Custom Tabs support types.
 */
public final class CustomTabsHelper {
    private CustomTabsHelper() { }

    /**
     * A Custom Tabs session kept for reuse (see
     * {@link com.privonor.android.payments.caching.PayStationCache}).
     */
    public static final class CustomTabsSessionHolder {
        private final CustomTabsSession session;

        public CustomTabsSessionHolder(@NonNull CustomTabsSession session) {
            this.session = session;
        }

        @NonNull
        public CustomTabsSession getSession() {
            return session;
        }
    }
}
