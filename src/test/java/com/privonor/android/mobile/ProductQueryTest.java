/*
 * Drives product-detail queries through BillingClient against PrivonorStubServer, reached through
 * the stub's own HTTP client, which counts requests per path. setUp starts the stub for project
 * 123, routes the library's HTTP traffic to it and signs in a device user, so every client built
 * afterwards is authenticated. tearDown ends each client created and removes the override. The
 * query helper waits on the main looper for the listener. The tests then check the returned
 * details, skipping or failing of unavailable products, caching, chunked and paged fetching,
 * locale-dependent prices and retries of store errors.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.privonor.android.login.XLogin;
import com.privonor.android.stubserver.PrivonorStubServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductQueryTest {
    private static final LoginUuid LOGIN_UUID = LoginUuid.parse("7b1ba37c-1a63-4c8f-9a3d-5c3ae0a5d0e1").getRight();
    /**
     * Items path of the default project, used with stub.requestCount to see how many fetches
     * reached the stub.
     */
    private static final String ITEMS = "/api/v2/project/123/items";

    private final Application app = RuntimeEnvironment.getApplication();
    private PrivonorStubServer stub;
    /**
     * Every client built is recorded here so tearDown can end its connection.
     */
    private final List<BillingClient> clients = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Project 123 is the default project passed to connectedClient.
        stub = new PrivonorStubServer(123).start();
        // All library HTTP calls go to the stub until tearDown resets the override with null.
        Server.setHttpClientOverride(stub.httpClient());
        signIn();
    }

    @After
    public void tearDown() {
        clients.forEach(BillingClient::endConnection);
        Server.setHttpClientOverride(null);
        stub.close();
    }

    /** Signs a device user in at the stand-in server and hands its token to the Login SDK. */
    private void signIn() throws Exception {
        // Sent through the stub's client, so this login host is answered by the stub.
        final Request request = new Request.Builder()
                .url("https://login.privonor.com/api/login/device/android?projectId=" + LOGIN_UUID.toUuid())
                .post(RequestBody.create("{\"device\":\"test\",\"device_id\":\"device-1\"}",
                        MediaType.parse("application/json")))
                .build();
        try (Response response = stub.httpClient().newCall(request).execute()) {
            final String token = new JSONObject(response.body().string()).getString("token");
            // XLogin is initialised with the same UUID and client id as the billing config, then
            // given the stub's token, so the billing client can authenticate.
            XLogin.init(app, AuthUtilsPrivonor.buildLoginConfig(LOGIN_UUID, OAuth2ClientId.of(42)));
            XLogin.setTokenData(token, null, 3600);
        }
    }

    private BillingClient connectedClient(int projectId, ConfigWithoutIntegration.Common common) {
        // The purchase listener is a no-op because these tests only query products.
        final BillingClient client = BillingClient.newBuilder(app).setListener((r, p) -> { })
                .setConfig(new Config(new Config.Integration.Privonor(Config.Integration.Privonor.Authentication.forOAuth2(
                        new ProjectId(projectId), LOGIN_UUID, OAuth2ClientId.of(42))), common, null, null))
                .build();
        clients.add(client);
        final List<BillingResult> connected = new ArrayList<>();
        // startConnection answers asynchronously, so wait for it and require OK before the client
        // is used.
        client.startConnection(connected::add);
        MainLooperAwait.until(() -> !connected.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.OK, connected.get(0).getResponseCode());
        return client;
    }

    private BillingClient connectedClient(ConfigWithoutIntegration.Common common) {
        return connectedClient(123, common);
    }

    /**
     * Each argument has the form "id:type", for example "sword:inapp"; the type text goes straight
     * to setProductType.
     */
    private static QueryProductDetailsParams params(String... idAndTypes) {
        final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (final String idAndType : idAndTypes) {
            final String[] parts = idAndType.split(":");
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(parts[0]).setProductType(parts[1]).build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    /** What a query's listener got: the result, the details and whether it ran on the main thread. */
    private static final class Answer {
        BillingResult result;
        List<ProductDetails> details;
        boolean onMainThread;
    }

    private static Answer query(BillingClient client, String... idAndTypes) {
        final Answer answer = new Answer();
        client.queryProductDetailsAsync(params(idAndTypes), (result, details) -> {
            // Records whether the listener ran on the main looper, for the assertion on the
            // delivery thread.
            answer.onMainThread = Looper.myLooper() == Looper.getMainLooper();
            answer.details = details;
            // The result is assigned last because the wait ends as soon as it is non-null.
            answer.result = result;
        });
        MainLooperAwait.until(() -> answer.result != null);
        return answer;
    }

    private static List<String> ids(Answer answer) {
        return answer.details.stream().map(ProductDetails::getProductId).collect(Collectors.toList());
    }

    @Test
    public void listsTheCatalogueProducts() {
        // Asks for one product of each type: in-app, bundle, virtual currency, and an in-app
        // product with a discount.
        final Answer answer = query(connectedClient(ConfigWithoutIntegration.Common.getDefault()),
                "sword:inapp", "starter_pack:bundle", "gold:virtual_currency", "shield:inapp");

        assertEquals(BillingClient.BillingResponseCode.OK, answer.result.getResponseCode());
        assertTrue(answer.onMainThread);
        // Details come back in the requested order.
        assertEquals(List.of("sword", "starter_pack", "gold", "shield"), ids(answer));
        final ProductDetails sword = answer.details.get(0);
        assertEquals("Sword", sword.getName());
        assertEquals("A sharp sword, used up on use.", sword.getDescription());
        assertEquals(BillingClient.ProductType.INAPP, sword.getProductType());
        final ProductDetails.OneTimePurchaseOfferDetails swordOffer = sword.getOneTimePurchaseOfferDetails();
        assertEquals("$1.99", swordOffer.getFormattedPrice());
        // Micros are the price times 1,000,000, so $1.99 gives 1,990,000.
        assertEquals(1_990_000L, swordOffer.getPriceAmountMicros());
        assertEquals("USD", swordOffer.getPriceCurrencyCode());
        assertNull(sword.getBundleDetails());

        final ProductDetails pack = answer.details.get(1);
        assertEquals(BillingClient.ProductType.BUNDLE, pack.getProductType());
        assertEquals("$4.99", pack.getOneTimePurchaseOfferDetails().getFormattedPrice());
        final ProductDetails.BundleDetails bundle = pack.getBundleDetails();
        assertEquals(ProductDetails.BundleDetails.Type.STANDARD, bundle.getBundleType());
        // The total price of the contents is reported apart from the bundle's own $4.99 price.
        assertEquals(8_970_000L, bundle.getTotalContentPrice().getPriceAmountMicros());
        assertEquals(List.of("sword", "shield"), bundle.getContents().stream()
                .map(ProductDetails.ContentItem::getSku).collect(Collectors.toList()));
        // getContent looks up one content item by its SKU.
        assertEquals(2, bundle.getContent("sword").getQuantity());
        assertEquals(ProductDetails.ContentItem.Type.VIRTUAL_GOOD, bundle.getContent("sword").getType());

        assertEquals(BillingClient.ProductType.VIRTUAL_CURRENCY, answer.details.get(2).getProductType());
        assertEquals("$0.10", answer.details.get(2).getOneTimePurchaseOfferDetails().getFormattedPrice());

        final DiscountDisplayInfo shieldDiscount =
                answer.details.get(3).getOneTimePurchaseOfferDetails().getDiscountDisplayInfo();
        assertEquals(20, shieldDiscount.getPercentageDiscount());
        assertEquals("$3.99", shieldDiscount.getFormattedPrice());
    }

    @Test
    public void unavailableProductsAreSkippedOrFailTheQuery() {
        final ConfigWithoutIntegration.Common skipping = ConfigWithoutIntegration.Common.getDefault();
        // Unknown, and known under another type than requested.
        assertEquals(List.of("sword"), ids(query(connectedClient(skipping),
                "nope:inapp", "gold:inapp", "sword:inapp", "starter_pack:inapp")));
        // When no requested product is left, even the default config fails the query with
        // ITEM_UNAVAILABLE.
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                query(connectedClient(skipping), "nope:inapp", "sword:bundle").result.getResponseCode());

        final BillingClient strict = connectedClient(skipping.withSkipNonExistentProductsOnQuery(false));
        for (final String product : List.of("nope:inapp", "gold:inapp")) {
            // With skipping off, one bad product fails the whole query, and details is null rather
            // than partial.
            final Answer answer = query(strict, "sword:inapp", product);
            assertEquals(product, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, answer.result.getResponseCode());
            assertNull(answer.details);
        }

        final BillingClient lenient = connectedClient(skipping.withSkipNonExistentProductsOnQuery(false)
                .withAllowBundlesAsInApp(true).withAllowVirtualCurrencyAsInApp(true));
        final Answer answer = query(lenient, "gold:inapp", "starter_pack:inapp");
        assertEquals(List.of("gold", "starter_pack"), ids(answer));
        assertEquals(BillingClient.ProductType.BUNDLE, answer.details.get(1).getProductType());
    }

    @Test
    public void productsAreCachedForTheirTtl() {
        final BillingClient keeping = connectedClient(ConfigWithoutIntegration.Common.getDefault());
        final ProductDetails first = query(keeping, "sword:inapp", "nope:inapp").details.get(0);
        final ProductDetails again = query(keeping, "sword:inapp", "nope:inapp").details.get(0);
        // The second identical query is served from the cache: it returns the same instance, and
        // only one items request is made, even with the unknown "nope" in the query.
        assertSame(first, again);
        assertEquals(1, stub.requestCount(ITEMS));

        final BillingClient notCaching = connectedClient(ConfigWithoutIntegration.Common.getDefault()
                .withProductCacheTtlMillis(0L));
        query(notCaching, "sword:inapp");
        assertEquals(first, query(notCaching, "sword:inapp").details.get(0));
        assertEquals(3, stub.requestCount(ITEMS));
    }

    @Test
    public void largeQueriesAreChunkedAndDrained() {
        stub.setItemsPageSize(2);
        // Chunks hold at most 3 products and run one at a time, while the stub pages items 2 at a
        // time.
        final BillingClient client = connectedClient(ConfigWithoutIntegration.Common.getDefault()
                .withMaxItemsPerProductRequest(3).withMaxParallelProductRequests(1));

        final Answer answer = query(client, "sword:inapp", "shield:inapp", "gold:virtual_currency",
                "starter_pack:bundle", "gold_pack_100:bundle");

        // The order of the request survives chunking and paging.
        assertEquals(List.of("sword", "shield", "gold", "starter_pack", "gold_pack_100"), ids(answer));
        // A chunk of 3 drained over two pages of at most 2, and a chunk of 2.
        assertEquals(3, stub.requestCount(ITEMS));
    }

    @Test
    public void manyChunksThatAreDoneAtOnceAllComplete() throws Exception {
        // Each supplier returns an already-completed future, so every chunk finishes at once. The
        // test requires all 100,000 chunks, run in a window of 2, to complete within 10 seconds.
        final List<Supplier<CompletableFuture<Integer>>> chunks = new ArrayList<>();
        for (int i = 0; i < 100_000; i++) {
            final int chunk = i;
            chunks.add(() -> CompletableFuture.completedFuture(chunk));
        }
        final List<Integer> results = FutureUtils.windowed(chunks, 2, new ThreadPool().getExecutorService()).get(10, TimeUnit.SECONDS);
        // Results are indexed by chunk, so the last one holds 99,999.
        assertEquals(99_999, (int) results.get(99_999));
    }

    @Test
    public void pricesFollowTheLocaleOverrideUnlessTheStoreGivesAGeoLocale() {
        final ConfigWithoutIntegration.Common german = ConfigWithoutIntegration.Common.getDefault()
                .withLocaleOverride(LocaleInfo.of(Locale.GERMANY));
        // The German locale puts a comma before the decimals and a non-breaking space before the
        // symbol.
        assertEquals("1,99\u00a0$", query(connectedClient(german), "sword:inapp")
                .details.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice());
        // When the store supplies a geo locale, it wins over the override.
        assertEquals("$1.99", query(connectedClient(german.withUseGeoLocaleOnProductQuery(true)), "sword:inapp")
                .details.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice());
    }

    @Test
    public void storeErrorsFailTheQuery() {
        // The stub does not know project 999 and answers 404, which surfaces as ERROR with the
        // status in the debug message.
        final Answer unknownProject = query(connectedClient(999, ConfigWithoutIntegration.Common.getDefault()),
                "sword:inapp");
        assertEquals(BillingClient.BillingResponseCode.ERROR, unknownProject.result.getResponseCode());
        assertTrue(unknownProject.result.getDebugMessage(), unknownProject.result.getDebugMessage().contains("code=404"));
        assertNull(unknownProject.details);
        // Not recoverable, so not retried.
        assertEquals(1, stub.requestCount("/api/v2/project/999/items"));

        final AtomicInteger attempts = new AtomicInteger();
        // The interceptor fails every call before it reaches the network and counts the attempts.
        Server.setHttpClientOverride(stub.httpClient().newBuilder().addInterceptor(chain -> {
            attempts.incrementAndGet();
            throw new IOException("offline");
        }).build());
        // With this retry profile, a query that keeps failing is tried three times in total before
        // it ends in ERROR.
        final BillingClient retrying = connectedClient(ConfigWithoutIntegration.Common.getDefault()
                .withRetryPolicies(RetryPolicies.getDefault().withQueryProductsRetryProfileOverride(RetryProfile.uniform(
                        PositiveInteger.create(3).getRightOrThrow(), PositiveInteger.create(10).getRightOrThrow()))));
        assertEquals(BillingClient.BillingResponseCode.ERROR, query(retrying, "sword:inapp").result.getResponseCode());
        assertEquals(3, attempts.get());
    }

    @Test
    public void anItemWithoutSkuIsDroppedAndAnUnknownTypeFailsToBuild() throws Exception {
        // The item without a sku is dropped while the page is parsed, leaving only the game_key
        // item.
        final StoreApi.VirtualItems page = StoreApi.VirtualItems.parse(Json.of(new JSONObject(
                "{\"has_more\":false,\"items\":[{\"name\":\"No SKU\"},{\"sku\":\"key\",\"type\":\"game_key\"}]}")), null)
                .getRight();
        assertEquals(1, page.getItems().size());

        // game_key is not a type ProductDetails can build from, so it returns an ERROR result
        // instead of throwing.
        final Either<BillingResult, ProductDetails> built =
                ProductDetails.fromFetchedVirtualItem(new FetchedVirtualItem(page.getItems().get(0), null));
        assertEquals(BillingClient.BillingResponseCode.ERROR, built.getLeft().getResponseCode());
    }
}
