package com.privonor.android.mobile;

/**
 * Parameters of acknowledging a purchase. Acknowledgement is not supported, so they carry nothing.
 */
public final class AcknowledgePurchaseParams {
    AcknowledgePurchaseParams() {
    }
}
