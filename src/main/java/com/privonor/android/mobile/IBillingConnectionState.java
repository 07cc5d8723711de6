package com.privonor.android.mobile;

/**
 * Connection state of a billing implementation, as reported to {@link BillingClient}.
 */
interface IBillingConnectionState {
    boolean isDisconnected();

    boolean isConnecting();

    boolean isConnected();

    boolean isClosed();
}
