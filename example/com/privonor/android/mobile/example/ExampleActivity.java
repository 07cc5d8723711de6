package com.privonor.android.mobile.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privonor.android.mobile.BillingClient;
import com.privonor.android.mobile.Config;
import com.privonor.android.mobile.LoginUuid;
import com.privonor.android.mobile.OAuth2ClientId;
import com.privonor.android.mobile.ProjectId;
import com.privonor.android.mobile.PurchaseCountry;
import com.privonor.android.mobile.WebShop;
import com.privonor.android.mobile.WebShopParams;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * What an app using the library does with its public API, one step after another, printing each
 * call and the answer it got. Its input comes from system properties, with defaults in the
 * pom's example profile (see the README).
 */
public class ExampleActivity extends Activity {

    private final Deque<Runnable> steps = new ArrayDeque<>();
    private BillingClient client;
    private volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Config config = new Config(new Config.Integration.Privonor(Config.Integration.Privonor.Authentication.forOAuth2(
                new ProjectId(Integer.getInteger("example.projectId")),
                LoginUuid.parse(System.getProperty("example.loginUuid")).getRight(),
                OAuth2ClientId.of(Integer.getInteger("example.oauth2ClientId")))));
        print("Config: %s", config);

        steps.add(() -> {
            client = BillingClient.newBuilder(this)
                    .setListener((result, purchases) -> print("onPurchasesUpdated: %s %s", result, purchases))
                    .setConfig(config)
                    .build();
            print("build() -> connection state %d", client.getConnectionState());
            next();
        });
        steps.add(() -> client.startConnection(result -> {
            print("startConnection -> %s, connection state %d, isReady %b",
                    result, client.getConnectionState(), client.isReady());
            next();
        }));
        steps.add(() -> {
            for (final String feature : Arrays.asList(BillingClient.FeatureType.PRODUCT_DETAILS,
                    BillingClient.FeatureType.SUBSCRIPTIONS, BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE,
                    BillingClient.FeatureType.IN_APP_MESSAGING, BillingClient.FeatureType.BILLING_CONFIG,
                    BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY,
                    BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION, "unknownFeature")) {
                print("isFeatureSupported(%s) -> %s", feature, client.isFeatureSupported(feature));
            }
            next();
        });
        steps.add(() -> WebShop.launchBillingFlow(this, WebShopParams.newBuilder()
                .setWebshopUrl(System.getProperty("example.webshopUrl"))
                .setSku(System.getProperty("example.webshopSku"))
                .setUserId(System.getProperty("example.webshopUserId"))
                .setRedirectUrl("app://xpayment." + getPackageName())
                .setPurchaseCountry(PurchaseCountry.deviceDefault())
                .build(), result -> {
                    print("WebShop.launchBillingFlow -> %s", result);
                    next();
                }));
        steps.add(() -> {
            client.endConnection();
            print("endConnection -> connection state %d (CLOSED is %d)",
                    client.getConnectionState(), BillingClient.ConnectionState.CLOSED);
            next();
        });
        next();
    }

    /** Prints every intent the library starts from this activity. */
    @Override
    public void startActivity(Intent intent) {
        print("startActivity -> %s %s", intent.getAction(), intent.getDataString());
        super.startActivity(intent);
    }

    /** Runs the next step, or finishes when none is left. */
    private void next() {
        final Runnable step = steps.poll();
        if (step != null) {
            runOnUiThread(step);
        } else {
            done = true;
            finish();
        }
    }

    public boolean isDone() {
        return done;
    }

    static void print(String format, Object... args) {
        System.out.println("[example] " + String.format(format, args));
    }
}
