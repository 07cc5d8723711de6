/*
 * Robolectric tests that run the billing client's purchase flow against a stub HTTP server. Each
 * test signs in, connects, launches a flow, and then plays the host's and the user's parts by
 * building the proxy and pay station activities from the intents the library started. The listener
 * set in connect() records every result and purchase list, and the payment event listeners record
 * their names in firing order. Tests then compare these records with what the stub server
 * received, such as request counts and the stored order body. tearDown ends any connection,
 * removes the HTTP override and closes the stub, so no test sees another's server.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.privonor.android.login.XLogin;
import com.privonor.android.payments.ui.ActivityPayStation;
import com.privonor.android.stubserver.PrivonorStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    /**
     * Fixed project id: it is sent as the device login's projectId query parameter and parsed
     * again into the login config, so both use the same project.
     */
    private static final String LOGIN_UUID = "7b1ba37c-1a63-4c8f-9a3d-5c3ae0a5d0e1";
    /** The stand-in server numbers its orders from 1001. */
    private static final long FIRST_ORDER = 1001;

    private PrivonorStubServer stub;
    private Activity host;
    private BillingClient client;
    private String accessToken;
    /**
     * Names added by the opened, loaded, completed and cancelled listeners, so tests can assert
     * the exact sequence, for example opened, loaded, cancelled.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Filled together with purchases by the same listener call, so index i of each list belongs to
     * the same update.
     */
    private final List<BillingResult> results = new ArrayList<>();
    private final List<List<Purchase>> purchases = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started for project 123, which matches the /project/123/ paths used in
        // createOrderOnTheBackend and in the request counts.
        stub = new PrivonorStubServer(123).start();
        // Sends the library's own HTTP calls to the stub; tearDown resets this to null so a later
        // test cannot reach a closed stub.
        Server.setHttpClientOverride(stub.httpClient());
        signIn();
        // Built with setup() so the activity is resumed; the tests read the activities the library
        // starts from this host.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // client stays null in tests that never call connect(), such as the relaunch test.
        if (client != null) {
            client.endConnection();
        }
        Server.setHttpClientOverride(null);
        stub.close();
    }

    /** Signs the user in on the stand-in server's device login and hands the token to the Login SDK. */
    private void signIn() throws Exception {
        final Request request = new Request.Builder()
                .url("https://login.privonor.com/api/login/device/android?projectId=" + LOGIN_UUID)
                .post(RequestBody.create("{\"device_id\":\"test-device\"}", MediaType.parse("application/json")))
                .build();
        // try-with-resources closes the response after its body has been read.
        try (Response response = stub.httpClient().newCall(request).execute()) {
            // The token is also kept in accessToken, because createOrderOnTheBackend sends it as
            // the bearer credential.
            accessToken = new JSONObject(response.body().string()).getString("token");
            XLogin.init(RuntimeEnvironment.getApplication(), AuthUtilsPrivonor.buildLoginConfig(
                    LoginUuid.parse(LOGIN_UUID).getRight(), OAuth2ClientId.of(42)));
            XLogin.setTokenData(accessToken, null, 3600);
        }
    }

    private void connect() {
        // Overrides only the retries of pending order status queries; the cancelled-flow test
        // counts status requests, so changing these values can change that count.
        final RetryProfile quick = RetryProfile.uniform(
                PositiveInteger.create(2).getRightOrThrow(), PositiveInteger.create(10).getRightOrThrow());
        final Config config = new Config(BillingClientConnectionTest.config().getIntegration(),
                ConfigWithoutIntegration.Common.getDefault().withAllowBundlesAsInApp(true)
                        .withAllowVirtualCurrencyAsInApp(true).withRetryPolicies(
                        RetryPolicies.getDefault().withPendingOrderStatusQueryRetryProfileOverride(quick)),
                ConfigWithoutIntegration.Payments.getDefault().withEventListeners(
                        ConfigWithoutIntegration.Payments.EventListeners.getDefault()
                                .withOpenedListener(() -> events.add("opened"))
                                .withLoadedListener(() -> events.add("loaded"))
                                .withCompletedListener(() -> events.add("completed"))
                                .withCancelledListener(() -> events.add("cancelled"))),
                null);
        client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((result, list) -> {
                    // Purchase updates must arrive on the main thread; this assertion fails the
                    // callback on any other thread.
                    assertTrue(Looper.myLooper() == Looper.getMainLooper());
                    results.add(result);
                    purchases.add(list);
                })
                .setConfig(config)
                .build();
        // startConnection reports asynchronously, so the test waits until the callback has added
        // its result and then requires OK.
        final List<BillingResult> connected = new ArrayList<>();
        client.startConnection(connected::add);
        MainLooperAwait.until(() -> !connected.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.OK, connected.get(0).getResponseCode());
    }

    /** The developer's backend creating an order for the user; returns its payment token. */
    private String createOrderOnTheBackend(String sku) throws Exception {
        // Creates the order as a server would, with the signed-in user's bearer token and a
        // quantity of 1, so signIn must have run first.
        final Request request = new Request.Builder()
                .url("https://store.privonor.com/api/v2/project/123/payment/item/" + sku)
                .header("Authorization", "Bearer " + accessToken)
                .post(RequestBody.create("{\"quantity\":1}", MediaType.parse("application/json")))
                .build();
        try (Response response = stub.httpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getString("token");
        }
    }

    /**
     * Builds the VIEW intent that a browser would deliver to PaymentRedirectActivity for the given
     * URI.
     */
    private static Intent redirect(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Queries a single in-app product and waits for the answer; it throws if the answer's list is
     * empty.
     */
    private ProductDetails product(String sku) {
        final List<List<ProductDetails>> answers = new ArrayList<>();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                        .setProductList(List.of(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build()))
                        .build(),
                (result, list) -> answers.add(list));
        MainLooperAwait.until(() -> !answers.isEmpty());
        return answers.get(0).get(0);
    }

    /**
     * Returns the builder rather than built params, so callers can still add a payload or a
     * canceller.
     */
    private static BillingFlowParams.Builder paramsFor(ProductDetails details) {
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()));
    }

    /** The host's part: runs the proxy activity the library started. */
    private ActivityController<ProxyActivity> openProxy() {
        // getNextStartedActivity removes the proxy intent from the host's queue, so later peeks
        // see only activities started afterwards.
        MainLooperAwait.until(() -> shadowOf(host).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ProxyActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /**
     * The user's part on the pay station (backing out, or a redirect reaching it), then the host's:
     * the pay station's result goes back to the proxy, and both finished activities are destroyed.
     */
    private void closePayStation(ActivityController<ProxyActivity> proxy, Intent redirect) {
        // The proxy starts the pay station for a result; that request is replayed below to hand
        // the pay station's result back.
        final ShadowActivity.IntentForResult started = shadowOf(proxy.get()).getNextStartedActivityForResult();
        // Clears the queue so that, in the redirect case, the next started activity read is the
        // intent the redirect forwarded.
        shadowOf(host).clearNextStartedActivities();
        final ActivityController<ActivityPayStation> payStation =
                Robolectric.buildActivity(ActivityPayStation.class, started.intent).setup();
        // A null redirect models the user backing out of the pay station.
        if (redirect == null) {
            payStation.get().onBackPressed();
        } else {
            // The redirect activity forwards an intent aimed at the pay station, and it is
            // delivered to the open instance through newIntent.
            Robolectric.buildActivity(PaymentRedirectActivity.class, redirect).setup();
            final Intent forwarded = shadowOf(host).getNextStartedActivity();
            assertEquals(ActivityPayStation.class.getName(), forwarded.getComponent().getClassName());
            payStation.newIntent(forwarded);
        }
        // Whether closed by back or by redirect, the pay station must finish itself.
        assertTrue(payStation.get().isFinishing());
        payStation.pause().stop().destroy();
        // Feeds the pay station's result code and data to the proxy as onActivityResult would,
        // after which the proxy must finish as well.
        shadowOf(proxy.get()).receiveResult(started.intent, shadowOf(payStation.get()).getResultCode(),
                shadowOf(payStation.get()).getResultIntent());
        assertTrue(proxy.get().isFinishing());
        proxy.pause().stop().destroy();
    }

    @Test
    public void closingThePayStationOnAnUnpaidOrderEndsCancelled() throws Exception {
        connect();
        final BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product("sword")).setQuantity(2).build()))
                .setDeveloperPayload("payload").setObfuscatedAccountId("account").setObfuscatedProfileId("profile")
                .setTrackingId("0123456789abcdef0123456789ABCDEF").addCustomParameter("level", "7")
                .build();
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(host, params).getResponseCode());
        // The order is never marked paid, so backing out must end as USER_CANCELED with a null
        // purchase list.
        closePayStation(openProxy(), null);

        MainLooperAwait.until(() -> !results.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, results.get(0).getResponseCode());
        assertNull(purchases.get(0));
        assertEquals(List.of("opened", "loaded", "cancelled"), events);
        // Two status requests are expected when the unpaid flow closes; this count follows the
        // quick retry profile set in connect().
        assertEquals(2, stub.requestCount("/paystation2/api/payments/status"));

        final JSONObject order = stub.orderRequest(FIRST_ORDER);
        assertEquals(2, order.getInt("quantity"));
        // The whole JSON string is compared, so key order matters; Android's org.json keeps
        // insertion order, which pins the order in which the library adds these keys.
        assertEquals("{\"custom_payload\":\"payload\",\"custom_oaid\":\"account\",\"custom_opid\":\"profile\","
                        + "\"custom_tid\":\"0123456789abcdef0123456789ABCDEF\",\"level\":\"7\"}",
                order.getJSONObject("custom_parameters").toString());
        // The return URL is the app scheme plus the package name, and its __xrn parameter is what
        // the redirect tests match against the active flow.
        assertTrue(order.getJSONObject("settings").getString("return_url")
                .startsWith("app://xpayment.com.privonor.android.mobile?__xrn="));
    }

    @Test
    public void paidBundleIsDeliveredAsItsContents() throws Exception {
        connect();
        client.launchBillingFlow(host, paramsFor(product("starter_pack")).setDeveloperPayload("payload").build());
        final ActivityController<ProxyActivity> proxy = openProxy();
        // The order is marked paid while the pay station is still open, so the status check after
        // the back press finds it paid and the result is OK.
        final long invoiceId = stub.markOrderPaid(FIRST_ORDER);
        closePayStation(proxy, null);

        MainLooperAwait.until(() -> !results.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.OK, results.get(0).getResponseCode());
        assertEquals(List.of("opened", "loaded", "completed"), events);
        final List<Purchase> bought = purchases.get(0);
        // The starter_pack bundle is delivered as its contents: sword with quantity 2 and shield
        // with quantity 1, and the payload is kept on the first purchase.
        assertEquals(List.of(List.of("sword"), List.of("shield")),
                List.of(bought.get(0).getProducts(), bought.get(1).getProducts()));
        assertEquals(List.of(2, 1), List.of(bought.get(0).getQuantity(), bought.get(1).getQuantity()));
        assertEquals("payload", bought.get(0).getDeveloperPayload());
        // The purchase token decodes back to the SKU, the invoice id returned by markOrderPaid,
        // and the order number FIRST_ORDER.
        final DecodedPurchaseTokenPrivonor token =
                DecodedPurchaseTokenPrivonor.parse(bought.get(0).getPurchaseToken()).getRight().get();
        assertEquals("sword", token.getSkuNe().getString());
        assertEquals(Optional.of(invoiceId), token.getInvoiceId());
        assertEquals(Optional.of(FIRST_ORDER), token.getOriginalOrderId());
    }

    @Test
    public void tokenFlowDeliversThePaidOrder() throws Exception {
        connect();
        // The payment token comes from an order created outside the client, and the client
        // launches the pay station for it directly.
        final String paymentToken = createOrderOnTheBackend("shield");
        assertEquals(BillingClient.BillingResponseCode.OK,
                client.launchBillingFlow(host, paymentToken, "payload").getResponseCode());
        final ActivityController<ProxyActivity> proxy = openProxy();
        final long invoiceId = stub.markOrderPaid(FIRST_ORDER);
        closePayStation(proxy, null);

        MainLooperAwait.until(() -> !results.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.OK, results.get(0).getResponseCode());
        final Purchase purchase = purchases.get(0).get(0);
        assertEquals(List.of("shield"), purchase.getProducts());
        assertEquals("payload", purchase.getDeveloperPayload());
        assertEquals(Optional.of(invoiceId),
                DecodedPurchaseTokenPrivonor.parse(purchase.getPurchaseToken()).getRight().get().getInvoiceId());
        assertEquals(List.of("opened", "loaded", "completed"), events);
    }

    @Test
    public void tokenFlowOnAnUnpaidOrderEndsCancelled() throws Exception {
        connect();
        // Same token flow built through BillingFlowTokenParams instead of the token-and-payload
        // overload.
        final BillingFlowTokenParams params = BillingFlowTokenParams.newBuilder()
                .setPaymentToken(createOrderOnTheBackend("sword")).build();
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(host, params).getResponseCode());
        closePayStation(openProxy(), null);

        MainLooperAwait.until(() -> !results.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, results.get(0).getResponseCode());
        assertEquals(List.of("opened", "loaded", "cancelled"), events);
    }

    @Test
    public void redirectOfTheActiveFlowFinishesThePayStationWithItsResult() throws Exception {
        connect();
        client.launchBillingFlow(host, paramsFor(product("sword")).build());
        final ActivityController<ProxyActivity> proxy = openProxy();
        final long invoiceId = stub.markOrderPaid(FIRST_ORDER);
        final String returnUrl = stub.orderRequest(FIRST_ORDER).getJSONObject("settings").getString("return_url");
        // The return URL already carries a query string, so status and invoice_id are appended
        // with an ampersand.
        closePayStation(proxy, redirect(returnUrl + "&status=done&invoice_id=" + invoiceId));

        MainLooperAwait.until(() -> !results.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.OK, results.get(0).getResponseCode());
        assertEquals(List.of("sword"), purchases.get(0).get(0).getProducts());
        assertEquals(List.of("opened", "loaded", "completed"), events);
        // The result must be taken from the redirect's parameters, with no pay station status
        // request sent to the stub.
        assertEquals(0, stub.requestCount("/paystation2"));
    }

    @Test
    public void redirectWithoutTheFlowsNonceIsNotForwarded() throws Exception {
        connect();
        client.launchBillingFlow(host, paramsFor(product("sword")).build());
        // peek leaves the proxy intent queued, so it can be read below after the redirects.
        MainLooperAwait.until(() -> shadowOf(host).peekNextStartedActivity() != null);
        final String redirect = "app://xpayment.com.privonor.android.mobile?status=done&invoice_id=1";
        // One redirect carries a different __xrn and one carries none; neither matches the flow,
        // so neither may forward to the pay station.
        Robolectric.buildActivity(PaymentRedirectActivity.class, redirect(redirect + "&__xrn=other")).setup();
        Robolectric.buildActivity(PaymentRedirectActivity.class, redirect(redirect)).setup();

        final Intent proxyIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), proxyIntent.getComponent().getClassName());
        // Only the proxy was started, which shows that both redirects were dropped.
        assertNull(shadowOf(host).peekNextStartedActivity());
        // Closes the flow normally so the client can end its connection cleanly in tearDown.
        closePayStation(Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup(), null);
    }

    @Test
    public void redirectRelaunchesAnAppWhoseProcessDiedOnlyWhenEnabled() {
        final String pkg = RuntimeEnvironment.getApplication().getPackageName();
        final ComponentName launcher = new ComponentName(pkg, "com.example.Launcher");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity for the app's package so that a relaunch has a target to
        // resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        final Intent redirect = redirect("app://xpayment." + pkg + "?status=done&invoice_id=1");

        // Runs once with relaunch off and once with it on; a new client is built each time so the
        // flag comes from that client's config.
        for (boolean relaunch : new boolean[] {false, true}) {
            BillingClient.newBuilder(host).setListener((r, p) -> { })
                    .setConfig(new Config(BillingClientConnectionTest.config().getIntegration(), null,
                            ConfigWithoutIntegration.Payments.getDefault().withRedirectAppRelaunch(relaunch), null))
                    .build();
            // The process died while the user was paying: a new one starts for the redirect.
            ReflectionHelpers.setStaticField(PaymentFlowRegistry.class, "processAlive", false);
            Robolectric.buildActivity(PaymentRedirectActivity.class, redirect).setup();
            final Intent started = shadowOf(host).getNextStartedActivity();
            // With relaunch on, the redirect must start the launcher; with it off, nothing is
            // started.
            assertEquals(relaunch ? launcher : null, started != null ? started.getComponent() : null);
        }
        // A further redirect, with processAlive not reset in between, starts nothing.
        Robolectric.buildActivity(PaymentRedirectActivity.class, redirect).setup();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void launchIsRefusedUpFront() throws Exception {
        connect();
        final ProductDetails sword = product("sword");
        final BillingFlowParams.ProductDetailsParams swordParams =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(sword).build();
        // An empty product list is refused when the params are built, before any launch.
        assertThrows(IllegalArgumentException.class,
                () -> BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of()).build());
        // Each refusal comes back as the return value of launchBillingFlow: two products, an
        // unusable product, a canceller already cancelled, and a closed connection.
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, client.launchBillingFlow(host,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(swordParams, swordParams)).build())
                .getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                client.launchBillingFlow(host, paramsFor(product("gold")).build()).getResponseCode());
        final BillingFlowCanceller canceller = new BillingFlowCanceller();
        canceller.cancel();
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED,
                client.launchBillingFlow(host, paramsFor(sword).setCanceller(canceller).build()).getResponseCode());
        client.endConnection();
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                client.launchBillingFlow(host, paramsFor(sword).build()).getResponseCode());

        // Idling the main looper runs any queued callbacks, so the empty results show that
        // refusals never reach the purchases listener and no order request reached the store.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertEquals(0, stub.requestCount("/api/v2/project/123/payment"));
    }

    @Test
    public void orderTheStoreRefusesIsReported() throws Exception {
        connect();
        // The product is built straight from JSON rather than queried, so its SKU is unknown to
        // the stub and the store refuses the order.
        final ProductDetails retired = ProductDetails.fromFetchedVirtualItem(new FetchedVirtualItem(
                StoreApi.VirtualItem.parse(Json.of(new JSONObject("{\"sku\":\"retired_sword\",\"type\":\"virtual_good\","
                        + "\"name\":\"Old sword\",\"price\":{\"amount\":\"1.00\",\"amount_without_discount\":\"1.00\","
                        + "\"currency\":\"USD\"}}"))).getRight(), null)).getRight();
        client.launchBillingFlow(host, paramsFor(retired).build());

        MainLooperAwait.until(() -> !results.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.ERROR, results.get(0).getResponseCode());
        // The debug message is passed as the assertion's message, so a failure shows what was
        // actually returned.
        assertTrue(results.get(0).getDebugMessage(), results.get(0).getDebugMessage().contains("item_not_found"));
        // The order fails before any activity is started, so no proxy is started.
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
