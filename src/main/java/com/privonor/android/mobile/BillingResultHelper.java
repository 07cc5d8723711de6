/*
 * Holds shared, ready-made BillingResult instances that are created once when the class is
 * initialised and then returned to callers. None of them has a throwable, and none is recoverable,
 * because each one comes from the two-argument create. Because the same instance is handed out
 * every time, a caller can test for one of these results by reference. That test fails for a
 * result with the same code that was built somewhere else. Feature gaps use FEATURE_NOT_SUPPORTED,
 * while wrong input from the caller uses DEVELOPER_ERROR.
 */
package com.privonor.android.mobile;

import com.privonor.android.mobile.BillingClient.BillingResponseCode;

/**
 * Shared results. Callers compare some of them by identity (USER_CANCELED).
 */
final class BillingResultHelper {

    /**
     * The private constructor means the class holds only static fields and no instances.
     */
    private BillingResultHelper() { }

    static final BillingResult OK = BillingResult.create(BillingResponseCode.OK, "");
    static final BillingResult SERVICE_DISCONNECTED = BillingResult.create(
            BillingResponseCode.SERVICE_DISCONNECTED, "The client is closed; create a new instance");
    /**
     * Callers compare against this exact instance, so a user cancellation has to be reported with
     * this object, not with a new create(USER_CANCELED, ...).
     */
    static final BillingResult USER_CANCELED = BillingResult.create(
            BillingResponseCode.USER_CANCELED, "The user canceled");
    static final BillingResult NOT_SUPPORTED = BillingResult.create(
            BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported");
    /**
     * An empty product list is treated as the caller's mistake, so it is DEVELOPER_ERROR and not a
     * missing feature.
     */
    static final BillingResult EMPTY_SKU_LIST = BillingResult.create(
            BillingResponseCode.DEVELOPER_ERROR, "The product list is empty");
    static final BillingResult MULTI_ITEM_PURCHASES_UNSUPPORTED = BillingResult.create(
            BillingResponseCode.FEATURE_NOT_SUPPORTED, "Only one product per billing flow is supported");
    static final BillingResult VIRTUAL_CURRENCY_NOT_PURCHASABLE = BillingResult.create(
            BillingResponseCode.DEVELOPER_ERROR, "Virtual currency cannot be bought directly; buy a virtual currency package");
    static final BillingResult ALREADY_CONNECTING = BillingResult.create(
            BillingResponseCode.DEVELOPER_ERROR, "The client is already connecting");
    static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = BillingResult.create(
            BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscriptions are not supported");
    static final BillingResult SUBSCRIPTIONS_UPDATE_UNSUPPORTED = BillingResult.create(
            BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscription updates are not supported");
    static final BillingResult INAPP_MESSAGES_UNSUPPORTED = BillingResult.create(
            BillingResponseCode.FEATURE_NOT_SUPPORTED, "In-app messages are not supported");
    static final BillingResult BILLING_CONFIG_UNSUPPORTED = BillingResult.create(
            BillingResponseCode.FEATURE_NOT_SUPPORTED, "Billing config is not supported");
    static final BillingResult ALTERNATE_BILLING_UNSUPPORTED = BillingResult.create(
            BillingResponseCode.FEATURE_NOT_SUPPORTED, "Alternative billing is not supported");
    static final BillingResult PRICE_CHANGE_CONFIRMATION_UNSUPPORTED = BillingResult.create(
            BillingResponseCode.FEATURE_NOT_SUPPORTED, "Price change confirmation is not supported");
    /**
     * An unrecognised feature name is DEVELOPER_ERROR, unlike the known but unsupported features
     * above, which get FEATURE_NOT_SUPPORTED.
     */
    static final BillingResult UNKNOWN_FEATURE = BillingResult.create(
            BillingResponseCode.DEVELOPER_ERROR, "Unknown feature");
}
