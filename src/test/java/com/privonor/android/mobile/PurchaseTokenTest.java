/*
 * Tests that a purchase token built by Purchase.createForPrivonor decodes back to its SKU,
 * quantity, invoice id and original order id. They also cover how parsing treats foreign and
 * broken tokens, and check that token flow params need a payment token.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Optional;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTokenTest {

    @Test
    public void tokenBuiltByPurchaseParsesBackToItsValues() {
        // The values 77 and 55 come back as the invoice id and the original order id, which pins
        // the order of these arguments.
        final Purchase purchase = Purchase.createForPrivonor(NonEmptyString.maybeOf("sword").get(), 3,
                Purchase.Origin.LIVE, 1_000L, UUID.randomUUID(), 77L, 55L,
                null, null, null, null, null, null).getRight();

        final DecodedPurchaseTokenPrivonor token =
                DecodedPurchaseTokenPrivonor.parse(purchase.getPurchaseToken()).getRight().get();

        assertEquals("sword", token.getSkuNe().getString());
        assertEquals(3, token.getQuantity());
        assertEquals(Optional.of(77L), token.getInvoiceId());
        assertEquals(Optional.of(55L), token.getOriginalOrderId());
    }

    @Test
    public void foreignTokenIsNotOursAndBrokenTokenIsAnError() {
        // A token without this library's prefix parses as a Right holding an empty Optional: not
        // an error, only not one of its own.
        assertFalse(DecodedPurchaseTokenPrivonor.parse("someone-elses-token").getRight().isPresent());
        // The prvt1. prefix marks the token as the library's own, so a body that cannot be decoded
        // is a Left rather than an empty result.
        assertTrue(DecodedPurchaseTokenPrivonor.parse("prvt1.%%%").isLeft());
    }

    @Test
    public void tokenParamsRejectAMissingPaymentToken() {
        // build() throws when no payment token was set.
        assertThrows(IllegalArgumentException.class, () -> BillingFlowTokenParams.newBuilder().build());
    }
}
