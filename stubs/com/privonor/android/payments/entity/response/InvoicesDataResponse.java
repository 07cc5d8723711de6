// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.entity.response.InvoicesDataResponse.
package com.privonor.android.payments.entity.response;

/**
 * The invoice list of a payment status answer; only its status values are used.
 */
public final class InvoicesDataResponse {
    private InvoicesDataResponse() { }

    /**
     * Invoice status. The server sends a 1-based status number n that is read as values()[n - 1],
     * so the order is part of the wire format: 1 CREATED, 2 PROCESSING, 3 DONE, 4 CANCELED. Do not
     * reorder.
     */
    public enum Status {
        /** 1: the invoice exists, nothing was paid yet. */
        CREATED(false),
        /** 2: the payment is being processed. */
        PROCESSING(false),
        /** 3: the payment went through. */
        DONE(true),
        /** 4: the payment was cancelled. */
        CANCELED(false);

        private final boolean finished;

        Status(boolean finished) {
            this.finished = finished;
        }

        /**
         * True once the payment was carried out (DONE). CANCELED is final too but not reported
         * here, so callers check it on its own.
         */
        public boolean isFinishedStatus() {
            return finished;
        }
    }
}
