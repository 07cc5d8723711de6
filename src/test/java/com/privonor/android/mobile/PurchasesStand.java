/*
 * Shared fixture for the purchases tests. The constructor starts a stub server for project 123,
 * routes the SDK's HTTP through its client, signs a device user in through the login API and hands
 * that token to XLogin; close() clears the override and stops the server, so it has to run after
 * each test. Purchases are made either directly through the store API (order, buy) or through the
 * billing flow with Robolectric activities. connect builds a BillingClient for the same project
 * and login, and query, consume and validate turn an async listener into a blocking Answer by
 * running MainLooperAwait until the listener fills it in.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.privonor.android.login.XLogin;
import com.privonor.android.payments.ui.ActivityPayStation;
import com.privonor.android.stubserver.PrivonorStubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The stand-in servers with a signed-in user who buys through the store's HTTP API, and a client's calls awaited. */
final class PurchasesStand implements AutoCloseable {
    /**
     * getRight() takes the parsed UUID. The same value serves as the login project ID in the
     * device-login URL, in the XLogin config and in the client's OAuth2 authentication.
     */
    static final LoginUuid LOGIN_UUID = LoginUuid.parse("7b1ba37c-1a63-4c8f-9a3d-5c3ae0a5d0e1").getRight();
    private static final MediaType JSON = MediaType.parse("application/json");

    final Application app = RuntimeEnvironment.getApplication();
    final PrivonorStubServer stub;
    final String accessToken;
    /**
     * Every purchase list that a client built by connect receives through its listener, in arrival
     * order. The listener fails the test on any non-OK result.
     */
    final List<List<Purchase>> updated = new ArrayList<>();

    PurchasesStand(String deviceId) throws Exception {
        // Project 123 matches the store paths and the ProjectId used in connect and in the tests.
        stub = new PrivonorStubServer(123).start();
        // From here on, the SDK's HTTP calls go through the stub's client; close() resets this
        // override.
        Server.setHttpClientOverride(stub.httpClient());
        // The device login answers with a token, which later authorizes store orders as the bearer
        // token.
        accessToken = post("https://login.privonor.com/api/login/device/android?projectId=" + LOGIN_UUID,
                new JSONObject().put("device_id", deviceId), null).getString("token");
        XLogin.init(app, AuthUtilsPrivonor.buildLoginConfig(LOGIN_UUID, OAuth2ClientId.of(42)));
        // No refresh token is held, and the access token expires 3600 seconds from now.
        XLogin.setTokenData(accessToken, null, 3600);
    }

    /** Orders quantity of sku for the signed-in user; returns the order id, unpaid. */
    long order(String sku, int quantity) throws Exception {
        // The order is created on the store but left unpaid; buy, or the stub's markOrderPaid,
        // completes it.
        return post("https://store.privonor.com/api/v2/project/123/payment/item/" + sku,
                new JSONObject().put("quantity", quantity), accessToken).getLong("order_id");
    }

    /** Orders and pays; returns the order id. */
    long buy(String sku, int quantity) throws Exception {
        final long orderId = order(sku, quantity);
        // Only paid orders are expected to show up in the inventory queries the tests make
        // afterwards.
        stub.markOrderPaid(orderId);
        return orderId;
    }

    /**
     * Sends body as JSON, adds the bearer header only when bearer is non-null, and returns the
     * parsed response body. Any status other than 200 fails the test.
     */
    private JSONObject post(String url, JSONObject body, String bearer) throws Exception {
        final Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON));
        if (bearer != null) {
            request.header("Authorization", "Bearer " + bearer);
        }
        // try-with-resources closes the response once its body has been read.
        try (Response response = stub.httpClient().newCall(request.build()).execute()) {
            assertEquals(200, response.code());
            return new JSONObject(response.body().string());
        }
    }

    BillingClient connect(Config.Integration.Privonor.Events events) {
        return connect(events, null);
    }

    /**
     * common may be null, which is what the one-argument overload passes. events goes into the
     * Privonor integration config next to the OAuth2 authentication.
     */
    BillingClient connect(Config.Integration.Privonor.Events events, Config.Common common) {
        final BillingClient client = BillingClient.newBuilder(app)
                .setListener((result, purchases) -> {
                    assertEquals(BillingClient.BillingResponseCode.OK, result.getResponseCode());
                    updated.add(purchases);
                })
                .setConfig(new Config(new Config.Integration.Privonor(Config.Integration.Privonor.Authentication.forOAuth2(
                        new ProjectId(123), LOGIN_UUID, OAuth2ClientId.of(42)), events), common, null, null))
                .build();
        // startConnection answers through a listener, so its result is held here and the main
        // looper is run until it is set. A non-OK setup then fails the test.
        final AtomicReference<BillingResult> connected = new AtomicReference<>();
        client.startConnection(connected::set);
        MainLooperAwait.until(() -> connected.get() != null);
        assertEquals(BillingClient.BillingResponseCode.OK, connected.get().getResponseCode());
        return client;
    }

    /** Waits until the client has polled the events host twice more, so the events queued so far are in its cache. */
    void awaitPoll() {
        // The wait is relative to the current count. For example, with 5 requests to /events so
        // far, it returns once the count reaches 7.
        final int polls = stub.requestCount("/events");
        MainLooperAwait.until(() -> stub.requestCount("/events") >= polls + 2);
    }

    /** An answer of a listener: its result and value. */
    static final class Answer<T> {
        /**
         * Stays null until the listener runs. The helpers wait on this field, so they set it after
         * value.
         */
        BillingResult result;
        T value;

        /**
         * Throws if called before the listener has set result.
         */
        int code() {
            return result.getResponseCode();
        }
    }

    /** "sku xQuantity origin" of each purchase, comma separated. */
    static String describe(List<Purchase> purchases) {
        // Only the first product of each purchase is written out, followed by its quantity and the
        // wire name of its origin.
        return purchases.stream().map(p -> p.getProducts().get(0) + " x" + p.getQuantity() + " " + p.getOrigin().getWireName())
                .collect(Collectors.joining(", "));
    }

    static Answer<List<Purchase>> query(BillingClient client, String productType) {
        final Answer<List<Purchase>> answer = new Answer<>();
        // The listener sets value before result, since the wait below ends as soon as result is
        // set.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), (r, p) -> {
            answer.value = p;
            answer.result = r;
        });
        MainLooperAwait.until(() -> answer.result != null);
        return answer;
    }

    static Answer<String> consume(BillingClient client, String purchaseToken) {
        final Answer<String> answer = new Answer<>();
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), (r, t) -> {
            // The listener receives the consumed purchase token, which is kept as the value.
            answer.value = t;
            answer.result = r;
        });
        MainLooperAwait.until(() -> answer.result != null);
        return answer;
    }

    static Answer<String> validate(BillingClient client, String purchaseToken) {
        final Answer<String> answer = new Answer<>();
        // Validation works like consume: the listener's token becomes the value, and the wait ends
        // once a result is set.
        client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(purchaseToken).build(), (r, t) -> {
            answer.value = t;
            answer.result = r;
        });
        MainLooperAwait.until(() -> answer.result != null);
        return answer;
    }

    /**
     * Buys one sku through the billing flow: the pay station opens, the order is paid and its
     * redirect closes the pay station COMPLETED, and the app's activity comes back to the front.
     * orderId is the id the stand-in will give the flow's order (it numbers orders from 1001).
     */
    void buyThroughThePayStation(BillingClient client, String sku, long orderId) throws Exception {
        // setup() creates and resumes the host activity from which the billing flow is launched.
        final ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        final List<List<ProductDetails>> details = new ArrayList<>();
        // The flow params need a ProductDetails object, so the details for the SKU are fetched
        // first. The query's result code is not checked.
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP)
                        .build())).build(), (result, list) -> details.add(list));
        MainLooperAwait.until(() -> !details.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(host.get(), BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details.get(0).get(0)).build())).build()).getResponseCode());
        // The launch starts an activity from the host. Its intent is peeked until it appears, then
        // taken to build the ProxyActivity.
        MainLooperAwait.until(() -> shadowOf(host.get()).peekNextStartedActivity() != null);
        final ActivityController<ProxyActivity> proxy =
                Robolectric.buildActivity(ProxyActivity.class, shadowOf(host.get()).getNextStartedActivity()).setup();
        // The proxy starts the pay station for a result, and that same intent builds the
        // ActivityPayStation.
        final ShadowActivity.IntentForResult started = shadowOf(proxy.get()).getNextStartedActivityForResult();
        final ActivityController<ActivityPayStation> payStation =
                Robolectric.buildActivity(ActivityPayStation.class, started.intent).setup();

        // The return URL comes from the settings the SDK sent with its order request. The redirect
        // below appends the payment outcome to it.
        final String returnUrl = stub.orderRequest(orderId).getJSONObject("settings").getString("return_url");
        // Pays the order, then opens PaymentRedirectActivity with the return URL plus status=done
        // and the invoice id, the way a payment redirect would arrive.
        final long invoiceId = stub.markOrderPaid(orderId);
        Robolectric.buildActivity(PaymentRedirectActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(returnUrl + "&status=done&invoice_id=" + invoiceId))).setup();
        // The next intent started, the one caused by the redirect, is delivered to the pay station
        // as a new intent, which is what closes it with COMPLETED.
        payStation.newIntent(shadowOf(host.get()).getNextStartedActivity());
        payStation.pause().stop().destroy();
        // The pay station's result code and intent are fed back to the proxy, as Android would
        // deliver them once the pay station has finished.
        shadowOf(proxy.get()).receiveResult(started.intent, shadowOf(payStation.get()).getResultCode(),
                shadowOf(payStation.get()).getResultIntent());
        proxy.pause().stop().destroy();
        // Pausing and resuming the host brings the app's activity back to the front, which ends
        // the flow.
        host.pause().resume();
    }

    @Override
    public void close() {
        // The override is cleared before the server stops, so later SDK calls do not go to the
        // closed server.
        Server.setHttpClientOverride(null);
        stub.close();
    }
}
