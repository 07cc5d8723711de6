package com.privonor.android.mobile;

import java.util.Optional;

/**
 * Base of the states in {@link BillingConnectionStatePrivonor}. The checks go by the concrete
 * state: Connected and Authenticated both count as connected.
 */
abstract class IBillingConnectionStatePrivonor implements IBillingConnectionState {
    @Override
    public boolean isDisconnected() {
        return this instanceof BillingConnectionStatePrivonor.Disconnected;
    }

    @Override
    public boolean isConnecting() {
        return asConnecting().isPresent();
    }

    @Override
    public boolean isConnected() {
        return this instanceof BillingConnectionStatePrivonor.IConnected;
    }

    @Override
    public boolean isClosed() {
        return this instanceof BillingConnectionStatePrivonor.Closed;
    }

    public boolean isAuthenticated() {
        return this instanceof BillingConnectionStatePrivonor.IAuthenticated;
    }

    /**
     * Runs the action at once, on the calling thread, unless this state is Closed.
     */
    public void ifNotClosed(Runnable action) {
        if (!isClosed()) {
            action.run();
        }
    }

    public abstract Optional<BillingConnectionStatePrivonor.Connecting> asConnecting();
}
