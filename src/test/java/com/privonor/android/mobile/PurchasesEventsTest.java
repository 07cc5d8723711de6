/*
 * Tests of purchases delivered through polled events: listing them, consuming them SKU by SKU,
 * validating tokens, changing the poll rate through query profiles, and routing events to
 * listeners. A PurchasesStand built for each test wraps the stub server, the signed-in user and
 * the client helpers; tests place orders on it, wait for a poll, and then query, consume or
 * validate through the client. Consumption state is checked both through later queries and through
 * the stub's count of processed-event requests.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Purchases with events: payment and order_paid events polled from the events host. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesEventsTest {
    /** Polls every 100 ms. */
    private static final Config.Integration.Privonor.Events EVENTS = Config.Integration.Privonor.Events.getDefault()
            .withDefaultQueryPeriod(EventQueryPeriod.ofMillis(100));

    /**
     * A new stand for each test, closed in tearDown.
     */
    private PurchasesStand stand;

    @Before
    public void setUp() throws Exception {
        stand = new PurchasesStand("events-device");
    }

    @After
    public void tearDown() {
        stand.close();
    }

    /** Connects; the first call authenticates, which starts the polling. */
    private BillingClient connect() {
        // The initial query must return an empty list, because nothing has been bought yet.
        final BillingClient client = stand.connect(EVENTS);
        assertEquals(List.of(), query(client));
        return client;
    }

    /**
     * Requires an OK answer for every query, so callers get only the list.
     */
    private List<Purchase> query(BillingClient client) {
        final PurchasesStand.Answer<List<Purchase>> answer = PurchasesStand.query(client, BillingClient.ProductType.INAPP);
        assertEquals(BillingClient.BillingResponseCode.OK, answer.code());
        return answer.value;
    }

    private static String tokenOf(List<Purchase> purchases, String sku) {
        // Picks the first purchase whose products include the SKU; get() throws if there is none.
        return purchases.stream().filter(p -> p.getProducts().contains(sku)).findFirst().get().getPurchaseToken();
    }

    @Test
    public void listsThePurchasesOfPaymentAndOrderPaidEvents() throws Exception {
        final BillingClient client = connect();
        stand.buy("starter_pack", 1);
        final long orderId = stand.order("shield", 1);
        // Queues an order_paid event for the order with invoice 777 and one shield, in addition to
        // the payment event from the bundle purchase above.
        stand.stub.queueEvent(orderId, new JSONObject()
                .put("notification_type", "order_paid")
                .put("order", new JSONObject().put("id", orderId).put("invoice_id", 777))
                .put("items", new JSONArray().put(new JSONObject().put("sku", "shield").put("quantity", 1))));
        stand.awaitPoll();

        // The bundle itself is dropped; its contents are the purchases.
        assertEquals("sword x2 eventsRestore, shield x1 eventsRestore, shield x1 eventsRestore", PurchasesStand.describe(query(client)));
        client.endConnection();
    }

    @Test
    public void consumesEachSkuAndMarksTheEventProcessedOnceAllAre() throws Exception {
        final BillingClient client = connect();
        stand.buy("starter_pack", 1);
        stand.awaitPoll();
        final List<Purchase> purchases = query(client);
        // Both of the bundle's contents come from one event, so its processed endpoint should be
        // called only after both have been consumed.
        final String processed = "/events/" + purchases.get(0).getPurchaseEventId().get() + "/processed";

        final PurchasesStand.Answer<String> sword = PurchasesStand.consume(client, tokenOf(purchases, "sword"));
        assertEquals(BillingClient.BillingResponseCode.OK, sword.code());
        assertEquals(tokenOf(purchases, "sword"), sword.value);
        assertEquals("shield x1 eventsRestore", PurchasesStand.describe(query(client)));
        // After consuming the sword alone, the event must not yet be marked processed.
        assertEquals(0, stand.stub.requestCount(processed));

        assertEquals(BillingClient.BillingResponseCode.OK, PurchasesStand.consume(client, tokenOf(purchases, "shield")).code());
        assertEquals(List.of(), query(client));
        // Consuming the shield completes the event, which is then marked processed exactly once.
        assertEquals(1, stand.stub.requestCount(processed));
        client.endConnection();
    }

    @Test
    public void theConsumedTallySurvivesANewClient() throws Exception {
        final BillingClient first = connect();
        stand.buy("starter_pack", 1);
        stand.awaitPoll();
        assertEquals(BillingClient.BillingResponseCode.OK, PurchasesStand.consume(first, tokenOf(query(first), "sword")).code());
        first.endConnection();

        // A new client for the same user must still list only the shield, so the sword's
        // consumption was not held only by the first client.
        final BillingClient second = stand.connect(EVENTS);
        assertEquals("shield x1 eventsRestore", PurchasesStand.describe(query(second)));
        second.endConnection();
    }

    @Test
    public void consumeRefusesUnknownAndUnparseableTokens() throws Exception {
        final BillingClient client = connect();
        stand.buy("sword", 1);
        stand.awaitPoll();
        // A well-formed token for sword that matches no delivered purchase.
        final String unknown = DecodedPurchaseToken.forPrivonor(NonEmptyString.of("sword").get(), 1L, 2L, 1).deflate().getRight();
        for (String token : List.of(unknown, "prvt1.not-base64-json", "not-a-purchase-token")) {
            final PurchasesStand.Answer<String> answer = PurchasesStand.consume(client, token);
            // The token is used as the assertion message, so a failure shows which of the three
            // inputs was accepted.
            assertEquals(token, BillingClient.BillingResponseCode.ERROR, answer.code());
            assertEquals(null, answer.value);
        }
        // The real purchase must still be listed after the failed consumes.
        assertEquals(1, query(client).size());
        client.endConnection();
    }

    @Test
    public void validatesOnlyPaidOrders() throws Exception {
        final BillingClient client = connect();
        stand.buy("sword", 1);
        stand.awaitPoll();
        final String paid = query(client).get(0).getPurchaseToken();
        final PurchasesStand.Answer<String> ok = PurchasesStand.validate(client, paid);
        assertEquals(BillingClient.BillingResponseCode.OK, ok.code());
        assertEquals(paid, ok.value);

        // A token for an order that was placed but never paid must be refused as ITEM_NOT_OWNED.
        final String unpaid = DecodedPurchaseToken.forPrivonor(NonEmptyString.of("sword").get(), null,
                stand.order("sword", 1), 1).deflate().getRight();
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, PurchasesStand.validate(client, unpaid).code());
        client.endConnection();
    }

    @Test
    public void aProfileAppliedAgainWithALongerPeriodSlowsThePolling() throws Exception {
        // Drives the event manager directly and applies a profile under the same name twice, so
        // the second, with a 60 second period, replaces the 20 ms one.
        final PrivonorEventManager events = new PrivonorEventManager(Config.Common.getDefault(), new FocusMonitor(stand.app), new ThreadPool());
        events.start(new ProjectId(123), AuthToken.of(TokenValue.of(stand.accessToken).getRight()));
        events.applyQueryProfile("profile", EventQueryProfile.createInfinite(EventQueryPeriod.ofMillis(20)));
        stand.awaitPoll();
        events.applyQueryProfile("profile", EventQueryProfile.createInfinite(EventQueryPeriod.ofMillis(60_000)));
        // Waits 300 ms so that polls already under way finish before counting.
        final long settled = System.currentTimeMillis() + 300;
        MainLooperAwait.until(() -> System.currentTimeMillis() > settled); // the polls under way end
        final int polls = stand.stub.requestCount("/events");
        final long later = System.currentTimeMillis() + 500;
        MainLooperAwait.until(() -> System.currentTimeMillis() > later);
        // Over the next 500 ms at most one further poll may occur, which the 20 ms profile would
        // have far exceeded.
        assertTrue(stand.stub.requestCount("/events") <= polls + 1);
        events.shutdown();
    }

    @Test
    public void livePaymentsReachTheUpdatedListenerAndOtherEventsTheConfigListener() throws Exception {
        final List<String> seen = new ArrayList<>();
        // With no default period, polling follows only the profile used while purchases are
        // expected.
        final BillingClient client = stand.connect(Config.Integration.Privonor.Events.getDefault()
                .withDefaultQueryPeriod(null)
                .withQueryProfileIfExpectingPurchases(EventQueryProfile.create(EventQueryPeriod.ofMillis(100), 0, 10_000))
                .withEventListener(event -> {
                    // The listener records each event type and returns the event's consume flag,
                    // which decides whether the event is marked processed.
                    seen.add(event.getJson().optString("notification_type"));
                    return event.getJson().optBoolean("consume");
                }));
        final long order = stand.order("shield", 1);
        // queueEvent returns the event's id, which is used below to count processed requests.
        final int kept = stand.stub.queueEvent(order, new JSONObject().put("notification_type", "kept"));
        final int consumed = stand.stub.queueEvent(order, new JSONObject().put("notification_type", "consumed").put("consume", true));
        stand.buyThroughThePayStation(client, "sword", order + 1);
        // Waits for both the purchase update and the consumed event's processed request, since the
        // two can arrive in either order.
        MainLooperAwait.until(() -> !stand.updated.isEmpty() && stand.stub.requestCount("/events/" + consumed + "/processed") == 1);

        // The pay station's result is not the purchase: it comes from the payment event on the poll.
        assertEquals("sword x1 live", PurchasesStand.describe(stand.updated.get(0)));
        // The test expects the payment event to carry id 3, after the two events queued above.
        assertEquals(3, (int) stand.updated.get(0).get(0).getPurchaseEventId().get());
        assertEquals(List.of("kept", "consumed"), seen);
        // The listener returned false for the kept event, so it must never be marked processed.
        assertEquals(0, stand.stub.requestCount("/events/" + kept + "/processed"));
        client.endConnection();
    }
}
