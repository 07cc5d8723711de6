package com.privonor.android.mobile;

/**
 * Parameters of a billing configuration request. Such requests are not supported, so they carry
 * nothing.
 */
public final class GetBillingConfigParams {
    GetBillingConfigParams() {
    }
}
