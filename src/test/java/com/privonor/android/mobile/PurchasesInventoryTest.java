/*
 * Tests how the billing client reads and spends the signed-in user's store inventory. setUp gives
 * each test a fresh PurchasesStand, which starts a stub server and signs a device user in, and
 * tearDown closes it so its HTTP client override does not carry into the next test. Purchases are
 * ordered and paid straight through the store API, then read back with queryPurchasesAsync and
 * compared as describe() strings. One test drives PrivonorPurchaseManagerInventory directly to
 * check paging and interruption, and another checks that three unsupported calls answer
 * FEATURE_NOT_SUPPORTED.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.ResponseBody;

/** Purchases without events: the user's inventory and virtual currency balance on the store. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesInventoryTest {
    /**
     * Path of the store's inventory endpoint. The interceptor edits only responses on this path,
     * and the paging test counts requests to it.
     */
    private static final String INVENTORY = "/api/v2/project/123/user/inventory/items";

    private PurchasesStand stand;

    @Before
    public void setUp() throws Exception {
        // A new stub server is started for each test, so the request counts asserted later include
        // only this test's traffic.
        stand = new PurchasesStand("inventory-device");
    }

    @After
    public void tearDown() {
        stand.close();
    }

    @Test
    public void listsOwnedItemsAndPositiveBalances() throws Exception {
        // connect(null) passes no events config and no common config, and it returns only after
        // startConnection has answered OK.
        final BillingClient client = stand.connect(null);
        // Before any purchase, an INAPP query comes back with an empty list.
        assertEquals(List.of(), PurchasesStand.query(client, BillingClient.ProductType.INAPP).value);
        // The store lists gold with a balance of 0, which is left out.
        assertEquals(List.of(), PurchasesStand.query(client, BillingClient.ProductType.VIRTUAL_CURRENCY).value);

        // One order for two swords, which later comes back as two separate purchases.
        stand.buy("sword", 2);
        stand.buy("shield", 1);
        stand.buy("gold_pack_100", 1);

        final PurchasesStand.Answer<List<Purchase>> goods = PurchasesStand.query(client, BillingClient.ProductType.INAPP);
        assertEquals(BillingClient.BillingResponseCode.OK, goods.code());
        // The two-unit sword order is split into two one-unit purchases, listed before the shield
        // in the order they were bought, and each purchase has origin inventoryRestore.
        // gold_pack_100 does not appear among the INAPP goods.
        assertEquals("sword x1 inventoryRestore, sword x1 inventoryRestore, shield x1 inventoryRestore", PurchasesStand.describe(goods.value));
        // The one gold_pack_100 purchase shows up under VIRTUAL_CURRENCY as 100 units of gold, not
        // as an item.
        assertEquals("gold x100 inventoryRestore",
                PurchasesStand.describe(PurchasesStand.query(client, BillingClient.ProductType.VIRTUAL_CURRENCY).value));
        client.endConnection();
    }

    @Test
    public void consumesTheQuantityOnTheStore() throws Exception {
        final BillingClient client = stand.connect(null);
        stand.buy("sword", 1);
        stand.buy("gold_pack_100", 1);
        // Each query here holds exactly one purchase, so get(0) is the token of the sword or of
        // the gold balance that was just bought.
        final String sword = PurchasesStand.query(client, BillingClient.ProductType.INAPP).value.get(0).getPurchaseToken();
        final String gold = PurchasesStand.query(client, BillingClient.ProductType.VIRTUAL_CURRENCY).value.get(0).getPurchaseToken();

        final PurchasesStand.Answer<String> consumed = PurchasesStand.consume(client, sword);
        assertEquals(BillingClient.BillingResponseCode.OK, consumed.code());
        // A successful consume answers with the token that was consumed.
        assertEquals(sword, consumed.value);
        // Consuming the gold token removes the whole balance of 100 at once: the currency query
        // below is empty.
        assertEquals(BillingClient.BillingResponseCode.OK, PurchasesStand.consume(client, gold).code());
        assertEquals(List.of(), PurchasesStand.query(client, BillingClient.ProductType.INAPP).value);
        assertEquals(List.of(), PurchasesStand.query(client, BillingClient.ProductType.VIRTUAL_CURRENCY).value);

        // The sword is no longer owned, so the store refuses it.
        assertEquals(BillingClient.BillingResponseCode.ERROR, PurchasesStand.consume(client, sword).code());
        client.endConnection();
    }

    @Test
    public void splitsUnitsUnlessCollapsedOrAtTheSplitCap() throws Exception {
        // Three shields and 150 swords are bought before connecting, so the very first query
        // already sees them.
        stand.buy("shield", 3);
        stand.buy("sword", 150);
        final BillingClient split = stand.connect(null);
        // By default the 3-shield order is split into three one-unit purchases. The 150-sword
        // order stays a single purchase of 150, because, as the test name puts it, it is at the
        // split cap.
        assertEquals("shield x1 inventoryRestore, shield x1 inventoryRestore, shield x1 inventoryRestore, sword x150 inventoryRestore",
                PurchasesStand.describe(PurchasesStand.query(split, BillingClient.ProductType.INAPP).value));
        split.endConnection();

        // withCollapseRestoredMultiUnitPurchases(true) turns splitting off, so each item comes
        // back as one purchase carrying its full quantity.
        final BillingClient collapsed = stand.connect(null, Config.Common.getDefault().withCollapseRestoredMultiUnitPurchases(true));
        assertEquals("shield x3 inventoryRestore, sword x150 inventoryRestore",
                PurchasesStand.describe(PurchasesStand.query(collapsed, BillingClient.ProductType.INAPP).value));
        collapsed.endConnection();
    }

    @Test
    public void collapsingSkipsAnItemListedWithNoUnits() throws Exception {
        stand.buy("sword", 1);
        // The store lists the first item of each page a second time, with a quantity of 0.
        Server.setHttpClientOverride(stand.stub.httpClient().newBuilder().addInterceptor(chain -> {
            final Response response = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().equals(INVENTORY)) {
                return response;
            }
            try {
                // The body can be read only once with string(), so a new ResponseBody is built
                // below from the edited JSON.
                final JSONObject body = new JSONObject(response.body().string());
                final JSONArray items = body.getJSONArray("items");
                if (items.length() > 0) {
                    // The first item is copied through its JSON text before quantity is set to 0,
                    // so the original entry keeps its quantity of 1.
                    items.put(new JSONObject(items.getJSONObject(0).toString()).put("quantity", 0));
                }
                return response.newBuilder().body(ResponseBody.create(body.toString(), response.body().contentType())).build();
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, the checked exception an OkHttp
                // interceptor is allowed to throw.
                throw new IOException(e);
            }
        }).build());
        final BillingClient collapsed = stand.connect(null, Config.Common.getDefault().withCollapseRestoredMultiUnitPurchases(true));
        // With collapsing on, the zero-quantity duplicate adds no purchase, and only the real
        // sword x1 remains.
        assertEquals("sword x1 inventoryRestore",
                PurchasesStand.describe(PurchasesStand.query(collapsed, BillingClient.ProductType.INAPP).value));
        collapsed.endConnection();
    }

    @Test
    public void pagesToTheEndUnlessInterrupted() throws Exception {
        stand.buy("sword", 1);
        stand.buy("shield", 1);
        // getRight() is the successful side of the Either that TokenValue.of returns for the
        // stand's access token.
        final AuthToken token = AuthToken.of(TokenValue.of(stand.accessToken).getRight());
        final PrivonorInventoryManager inventory = new PrivonorInventoryManager(new ProjectId(123), PrivonorApiAnalytics.of("test"));
        // The pool and the retry policy (forConstant(1, 0)) are passed to query for its
        // asynchronous work.
        final ThreadPool pool = new ThreadPool();
        final QueryPurchasesParams inapp = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

        // One item a page: two full pages, then an empty one ends paging.
        final Either<BillingResult, PrivonorPurchaseManager.QueryResult> all = new PrivonorPurchaseManagerInventory(1, false,
                (offset, limit, tag) -> false, inventory)
                .query(token, inapp, AsyncRetryScheduler.RetryPolicy.forConstant(1, 0), pool, null).get(10, TimeUnit.SECONDS);
        // The purchases from all pages are joined in page order.
        assertEquals("sword x1 inventoryRestore, shield x1 inventoryRestore", PurchasesStand.describe(all.getRight().getPurchases()));
        // The stub's count is cumulative, and the second run's expected count below builds on this
        // 3.
        assertEquals(3, stand.stub.requestCount(INVENTORY));

        // Interrupted before the second page: the first page is kept as a success.
        final Either<BillingResult, PrivonorPurchaseManager.QueryResult> first = new PrivonorPurchaseManagerInventory(1, false,
                (offset, limit, tag) -> offset > 0, inventory)
                .query(token, inapp, AsyncRetryScheduler.RetryPolicy.forConstant(1, 0), pool, null).get(10, TimeUnit.SECONDS);
        // The sword from the first page is still returned on the success side.
        assertEquals("sword x1 inventoryRestore", PurchasesStand.describe(first.getRight().getPurchases()));
        // The interrupt check is true for offset 1 only, so paging stops before the second page
        // and this run adds only one request (3 + 1 = 4).
        assertEquals(4, stand.stub.requestCount(INVENTORY));
    }

    @Test
    public void unsupportedCallsAnswerNotSupported() throws Exception {
        final BillingClient client = stand.connect(null);
        final List<Integer> codes = new ArrayList<>();
        // The params are built with their constructors, and each listener only records the
        // response code it gets.
        client.acknowledgePurchase(new AcknowledgePurchaseParams(), r -> codes.add(r.getResponseCode()));
        client.getBillingConfigAsync(new GetBillingConfigParams(), (r, c) -> codes.add(r.getResponseCode()));
        client.queryPurchaseHistoryAsync(new QueryPurchaseHistoryParams(), (r, h) -> codes.add(r.getResponseCode()));
        // The listeners answer asynchronously, so the main looper is run until all three have
        // recorded a code.
        MainLooperAwait.until(() -> codes.size() == 3);
        final int notSupported = BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
        assertEquals(List.of(notSupported, notSupported, notSupported), codes);
        client.endConnection();
    }
}
