/*
 * Checks PaymentFlowRegistry, a static registry of active payment flows, each with a nonce and a
 * tagged or non-tagged type. The queries look only at the oldest registered flow, and
 * unregistering a nonce removes each flow registered under it. The state is static and shared by
 * all tests, so the @After hook unregisters both nonces used here, and one test's flows cannot
 * leak into the next.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PaymentFlowRegistryTest {
    @After
    public void unregisterAll() {
        PaymentFlowRegistry.unregisterPayment("a");
        PaymentFlowRegistry.unregisterPayment("b");
    }

    @Test
    public void taggedFlowMatchesOnlyItsOwnNonce() {
        // A tagged flow matches the tagged query only for its own nonce and never counts as
        // non-tagged.
        PaymentFlowRegistry.registerPayment("a", PaymentFlowRegistry.NonceType.TAGGED);
        assertTrue(PaymentFlowRegistry.isPaymentFlowActive());
        assertTrue(PaymentFlowRegistry.hasTaggedActivePayment("a"));
        assertFalse(PaymentFlowRegistry.hasTaggedActivePayment("b"));
        assertFalse(PaymentFlowRegistry.hasNonTaggedActivePayment());
    }

    @Test
    public void onlyTheOldestFlowIsConsulted() {
        PaymentFlowRegistry.registerPayment("a", PaymentFlowRegistry.NonceType.NON_TAGGED);
        PaymentFlowRegistry.registerPayment("b", PaymentFlowRegistry.NonceType.TAGGED);
        // The non-tagged flow "a" is oldest, so the later tagged flow "b" is hidden until "a" is
        // gone.
        assertTrue(PaymentFlowRegistry.hasNonTaggedActivePayment());
        assertFalse(PaymentFlowRegistry.hasTaggedActivePayment("b"));

        PaymentFlowRegistry.unregisterPayment("a");
        assertTrue(PaymentFlowRegistry.hasTaggedActivePayment("b"));
        assertFalse(PaymentFlowRegistry.hasNonTaggedActivePayment());
    }

    @Test
    public void unregisterRemovesEveryFlowWithTheNonce() {
        PaymentFlowRegistry.registerPayment("a", PaymentFlowRegistry.NonceType.NON_TAGGED);
        // Registering the same nonce twice creates two entries, and one unregister call clears
        // both.
        PaymentFlowRegistry.registerPayment("a", PaymentFlowRegistry.NonceType.NON_TAGGED);
        PaymentFlowRegistry.unregisterPayment("a");
        assertFalse(PaymentFlowRegistry.isPaymentFlowActive());
        assertFalse(PaymentFlowRegistry.hasNonTaggedActivePayment());
    }
}
