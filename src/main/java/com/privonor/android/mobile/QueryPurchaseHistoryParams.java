package com.privonor.android.mobile;

/**
 * Parameters of a purchase history request. Such requests are not supported, so they carry
 * nothing.
 */
public final class QueryPurchaseHistoryParams {
    QueryPurchaseHistoryParams() {
    }
}
