/*
 * Tests the BillingClient connection lifecycle and the checks its builder makes, under
 * Robolectric, with no server involved. config builds an OAuth2 integration from fixed ids, and
 * AuthenticationTest reuses it. connect registers a listener that records each result together
 * with whether it ran on the main looper, and returns the list so a test can wait on it. The
 * lifecycle test takes one client through a first start, a second start while connecting, a start
 * once ready, close, and a start after close, in that order.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillingClientConnectionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Package-visible so other tests can reuse it: project 123, a fixed login UUID whose parse is
     * assumed to succeed, and OAuth2 client 42.
     */
    static Config config() {
        return new Config(new Config.Integration.Privonor(Config.Integration.Privonor.Authentication.forOAuth2(
                new ProjectId(123),
                LoginUuid.parse("7b1ba37c-1a63-4c8f-9a3d-5c3ae0a5d0e1").getRight(),
                OAuth2ClientId.of(42))));
    }

    private BillingClient client() {
        return BillingClient.newBuilder(app).setListener((result, purchases) -> { }).setConfig(config()).build();
    }

    /** Starts a connection and collects what its listener gets, with the thread it ran on. */
    private static List<BillingResult> connect(BillingClient client, List<Boolean> onMainThread) {
        final List<BillingResult> results = new ArrayList<>();
        client.startConnection(result -> {
            // Compares the current looper with the main looper to record whether the callback ran
            // on the main thread.
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            results.add(result);
        });
        return results;
    }

    @Test
    public void connectsOnTheMainThreadAndCloses() {
        final BillingClient client = client();
        final List<Boolean> onMain = new ArrayList<>();
        final List<BillingResult> first = connect(client, onMain);
        // Started before the first start has answered, so this one gets DEVELOPER_ERROR while the
        // first still ends OK.
        final List<BillingResult> whileConnecting = connect(client, onMain);
        MainLooperAwait.until(() -> !first.isEmpty() && !whileConnecting.isEmpty());

        assertEquals(BillingClient.BillingResponseCode.OK, first.get(0).getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, whileConnecting.get(0).getResponseCode());
        assertTrue(client.isReady());
        // Both callbacks ran on the main thread, the rejected one included.
        assertEquals(List.of(true, true), onMain);

        // Starting a client that is already ready answers OK again.
        final List<BillingResult> onceConnected = connect(client, onMain);
        MainLooperAwait.until(() -> !onceConnected.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.OK, onceConnected.get(0).getResponseCode());

        client.endConnection();
        assertEquals(BillingClient.ConnectionState.CLOSED, client.getConnectionState());
        assertFalse(client.isReady());
        // Once the client is closed, a billing flow is refused with SERVICE_DISCONNECTED even
        // without an activity, and a new start gets the same code instead of reconnecting.
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                client.launchBillingFlow(null, "payment-token", null).getResponseCode());
        final List<BillingResult> afterClose = connect(client, onMain);
        MainLooperAwait.until(() -> !afterClose.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, afterClose.get(0).getResponseCode());
    }

    @Test
    public void builderReportsTheFirstMissingArgument() {
        final List<String> messages = new ArrayList<>();
        final IBillingClientCreateListener listener = new IBillingClientCreateListener() {
            @Override
            public void onBillingClientCreated(BillingClient billingClient) {
                messages.add("created");
            }

            @Override
            public void onBillingClientCreateFailed(BillingResult result) {
                assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, result.getResponseCode());
                messages.add(result.getDebugMessage());
            }
        };
        // Each build leaves out something different. The first lacks both a context and a listener
        // yet reports only the context, so the context is checked first, then the listener, then
        // the config, each reported through onBillingClientCreateFailed.
        BillingClient.newBuilder(null).setConfig(config()).buildAsync(listener);
        BillingClient.newBuilder(app).setConfig(config()).buildAsync(listener);
        BillingClient.newBuilder(app).setListener((r, p) -> { }).buildAsync(listener);
        assertEquals(List.of("A valid Context is required.", "A valid listener for purchase updates is required.",
                "A valid configuration is required."), messages);

        // build reports the same missing config by throwing IllegalArgumentException instead of
        // calling a listener.
        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> BillingClient.newBuilder(app).setListener((r, p) -> { }).build());
        assertEquals("A valid configuration is required.", e.getMessage());
    }

    @Test
    public void answersEachFeature() {
        final BillingClient client = client();
        // Only PRODUCT_DETAILS is supported; every other known feature answers
        // FEATURE_NOT_SUPPORTED and an unknown name answers DEVELOPER_ERROR. The client is never
        // connected, so these answers need no connection.
        final Map<String, Integer> expected = Map.of(
                BillingClient.FeatureType.PRODUCT_DETAILS, BillingClient.BillingResponseCode.OK,
                BillingClient.FeatureType.SUBSCRIPTIONS, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                BillingClient.FeatureType.IN_APP_MESSAGING, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                BillingClient.FeatureType.BILLING_CONFIG, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                "noSuchFeature", BillingClient.BillingResponseCode.DEVELOPER_ERROR);
        // The feature name is the assertion message, so a failure names the entry that differed.
        expected.forEach((feature, code) ->
                assertEquals(feature, (int) code, client.isFeatureSupported(feature).getResponseCode()));
    }
}
