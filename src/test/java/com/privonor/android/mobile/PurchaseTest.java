package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Name-based UUID, so every call gives the same signature and two purchases built from the
     * same arguments can compare equal.
     */
    private static final UUID SIGNATURE = UUID.nameUUIDFromBytes(new byte[] {1});

    /**
     * getRightOrThrow makes the test throw if creation fails.
     */
    private static Purchase create(Purchase.Origin origin, Long orderId, int quantity, long purchaseTime,
                                   String accountId, String profileId) {
        return Purchase.create("sku", quantity, origin, purchaseTime, SIGNATURE, orderId, null, null, "",
                accountId, profileId, null, null, "token").getRightOrThrow();
    }

    @Test
    public void numericOrderIdIsReadBackAsText() {
        final Purchase purchase = create(Purchase.Origin.LIVE, 42L, 2, 1_000L, null, null);
        // A numeric order id of 42 is read back as the text "42".
        assertEquals("42", purchase.getOrderId());
        assertFalse(purchase.isFree());
        assertEquals(Collections.singletonList("sku"), purchase.getProducts());
        assertEquals(SIGNATURE.toString(), purchase.getSignature());
    }

    @Test
    public void freeUnlessOrderedOrRestoredFromInventory() {
        // LIVE and EVENTS_RESTORE purchases with no order id are free, while INVENTORY_RESTORE is
        // not free even without one.
        assertTrue(create(Purchase.Origin.LIVE, null, 1, 1L, null, null).isFree());
        final Purchase fromEvents = create(Purchase.Origin.EVENTS_RESTORE, null, 1, 1L, null, null);
        assertTrue(fromEvents.isFree());
        assertTrue(fromEvents.isRestored());
        assertFalse(create(Purchase.Origin.INVENTORY_RESTORE, null, 1, 1L, null, null).isFree());
    }

    @Test
    public void omittedFieldsReadAsDefaults() {
        // Quantity 0 reads back as 1, and empty account and profile strings give no
        // AccountIdentifiers at all.
        final Purchase purchase = create(Purchase.Origin.LIVE, null, 0, 0L, "", "");
        assertEquals(1, purchase.getQuantity());
        assertEquals(0L, purchase.getPurchaseTime());
        assertFalse(purchase.isAcknowledged());
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.getPurchaseState());
        assertNull(purchase.getExternalTransactionId());
        assertNull(purchase.getAccountIdentifiers());
        assertTrue(purchase.getPurchaseEventId().isNone());
    }

    @Test
    public void accountIdentifiersKeepTheOneIdPresent() {
        // With only a profile id given, an identifiers object is still returned, with a null
        // account id.
        final AccountIdentifiers ids = create(Purchase.Origin.LIVE, null, 1, 1L, null, "profile").getAccountIdentifiers();
        assertNull(ids.getObfuscatedAccountId());
        assertEquals("profile", ids.getObfuscatedProfileId());
    }

    @Test
    public void nullSignatureIsALeft() {
        // A null signature is reported as a Left rather than thrown.
        assertTrue(Purchase.create("sku", 1, Purchase.Origin.LIVE, 1L, null, null, null, null, null, null, null,
                null, null, "token").isLeft());
    }

    @Test
    public void equalityNeedsSameJsonAndSignature() {
        final Purchase a = create(Purchase.Origin.LIVE, 1L, 1, 1L, null, null);
        assertEquals(a, create(Purchase.Origin.LIVE, 1L, 1, 1L, null, null));
        // Equal arguments apart from a random signature are enough to make the purchases unequal.
        assertFalse(a.equals(Purchase.create("sku", 1, Purchase.Origin.LIVE, 1L, UUID.randomUUID(), 1L, null, null,
                "", null, null, null, null, "token").getRightOrThrow()));
    }
}
