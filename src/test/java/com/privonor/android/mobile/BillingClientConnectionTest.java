package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientConnectionTest {

    static Config config() {
        return new Config(new Config.Integration.Privonor(Config.Integration.Privonor.Authentication.forOAuth2(
                new ProjectId(123),
                LoginUuid.parse("7b1ba37c-1a63-4c8f-9a3d-5c3ae0a5d0e1").getRight(),
                OAuth2ClientId.of(42))));
    }

    @Test
    public void connectsAndCloses() {
        final Application app = RuntimeEnvironment.getApplication();
        final BillingClient client = BillingClient.newBuilder(app)
                .setListener((result, purchases) -> { })
                .setConfig(config())
                .build();
        final List<BillingResult> results = new ArrayList<>();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                results.add(result);
            }
        });
        MainLooperAwait.until(() -> !results.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.OK, results.get(0).getResponseCode());
        assertTrue(client.isReady());
        client.endConnection();
        assertEquals(BillingClient.ConnectionState.CLOSED, client.getConnectionState());
    }
}
