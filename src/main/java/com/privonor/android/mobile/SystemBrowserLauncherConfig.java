package com.privonor.android.mobile;

/**
 * How long after the user returns from the system browser the launch session stays open before it
 * counts as closed.
 */
public final class SystemBrowserLauncherConfig {
    private final long returnTimeoutMillis;

    public SystemBrowserLauncherConfig(long returnTimeoutMillis) {
        this.returnTimeoutMillis = returnTimeoutMillis;
    }

    public long getReturnTimeoutMillis() {
        return returnTimeoutMillis;
    }
}
