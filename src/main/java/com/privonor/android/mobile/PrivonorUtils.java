package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import com.privonor.android.payments.XPayments;

/**
 * Helpers for reading the payments SDK's results.
 */
final class PrivonorUtils {
    private PrivonorUtils() {
    }

    /**
     * The invoice id the payment page reported. None when it reported no id, or one that is not a
     * positive number.
     */
    @NonNull
    static Maybe<Long> extractInvoiceIdFromResult(@NonNull XPayments.Result result) {
        final String rawInvoiceId = result.getInvoiceId();
        final Maybe<Long> invoiceId = MiscUtils.parseLong(rawInvoiceId).filter(id -> id > 0L);
        if (invoiceId.isNone() && rawInvoiceId != null) {
            Logger.debug("Payment result carries an invalid invoice ID (invoice_id=%s status=%s)",
                    rawInvoiceId, result.getStatus());
        }
        return invoiceId;
    }
}
