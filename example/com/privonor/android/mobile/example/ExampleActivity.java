/*
 * Drives the library's public billing API through a fixed sequence of calls and prints each
 * answer. onCreate builds a Config from system properties, queues every call as a Runnable and
 * starts the first one. Each step's callback calls next(), which takes the next Runnable off the
 * queue, so a step only starts once the one before it has answered. The two purchase steps don't
 * advance on their own: the purchases listener does that while the buying flag is set. When the
 * queue is empty, done is set and the activity finishes, which a caller polling isDone waits for.
 */
package com.privonor.android.mobile.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.privonor.android.mobile.BillingClient;
import com.privonor.android.mobile.BillingFlowParams;
import com.privonor.android.mobile.Config;
import com.privonor.android.mobile.ConsumeParams;
import com.privonor.android.mobile.LoginPrivonorWidget;
import com.privonor.android.mobile.LoginUuid;
import com.privonor.android.mobile.OAuth2ClientId;
import com.privonor.android.mobile.ProductDetails;
import com.privonor.android.mobile.ProjectId;
import com.privonor.android.mobile.PurchaseCountry;
import com.privonor.android.mobile.QueryProductDetailsParams;
import com.privonor.android.mobile.QueryPurchasesParams;
import com.privonor.android.mobile.ValidateParams;
import com.privonor.android.mobile.WebShop;
import com.privonor.android.mobile.WebShopParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;

/**
 * What an app using the library does with its public API, one step after another, printing each
 * call and the answer it got. Its input comes from system properties, with defaults in the
 * pom's example profile (see the README).
 */
public class ExampleActivity extends Activity {

    /**
     * Pending steps, run in the order onCreate adds them; next() removes each one as it runs, so
     * no step runs twice.
     */
    private final Deque<Runnable> steps = new ArrayDeque<>();
    /**
     * Created by the first step, so every later step depends on that step having run first.
     */
    private BillingClient client;
    /**
     * Set just before a billing flow is launched; the purchases listener advances the sequence
     * only while it is set and clears it at once, so a purchases update that arrives with no flow
     * pending does not start an extra step.
     */
    private boolean buying;
    /**
     * Volatile because isDone may be read from a thread other than the one that sets it.
     */
    private volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OAuth2 authentication built from the example.projectId, example.loginUuid and
        // example.oauth2ClientId properties; getRight() takes the parsed login UUID as given.
        final Config config = new Config(new Config.Integration.Privonor(Config.Integration.Privonor.Authentication.forOAuth2(
                new ProjectId(Integer.getInteger("example.projectId")),
                LoginUuid.parse(System.getProperty("example.loginUuid")).getRight(),
                OAuth2ClientId.of(Integer.getInteger("example.oauth2ClientId")))));
        print("Config: %s", config);

        // The listener set here receives the outcome of every launchBillingFlow step below.
        steps.add(() -> {
            client = BillingClient.newBuilder(this)
                    .setListener((result, purchases) -> {
                        print("onPurchasesUpdated: %s %s", result, purchases);
                        if (buying) {
                            buying = false;
                            next();
                        }
                    })
                    .setConfig(config)
                    .build();
            print("build() -> connection state %d", client.getConnectionState());
            next();
        });
        // The connection has to be up before any query, so the next step waits for this callback.
        steps.add(() -> client.startConnection(result -> {
            print("startConnection -> %s, connection state %d, isReady %b",
                    result, client.getConnectionState(), client.isReady());
            next();
        }));
        // The callback advances on error as well as on success, so a failed sign-in still lets the
        // later steps run and print their own results.
        steps.add(() -> LoginPrivonorWidget.start(this, new LoginPrivonorWidget.Args(
                LoginUuid.parse(System.getProperty("example.loginUuid")).getRight(),
                OAuth2ClientId.of(Integer.getInteger("example.oauth2ClientId")))
                .withOpenMode(LoginPrivonorWidget.OpenMode.Interactive), login -> {
            login.voidFold(error -> print("LoginPrivonorWidget.start -> error: %s", error), info -> {
                // The exp claim is in seconds since the epoch; multiplying by 1000 gives the
                // milliseconds Date expects, e.g. 1700000000 becomes 1700000000000.
                final JSONObject claims = jwtClaims(info.getToken().getValue().toString());
                print("LoginPrivonorWidget.start -> signed in: user %s, expires %s, refresh token %b",
                        claims.optString("sub"), new Date(claims.optLong("exp") * 1000), info.getRefreshToken().isPresent());
            });
            next();
        }));
        // A null token prints a null user instead of failing.
        steps.add(() -> client.getAuthenticationToken((result, token) -> {
            print("getAuthenticationToken -> %s, user %s", result,
                    token != null ? jwtClaims(token.getValue().toString()).optString("sub") : null);
            next();
        }));
        steps.add(() -> {
            // Entries look like "id:type,id:type"; for example "coins:inapp,pro:subs" yields two
            // products, one per comma-separated entry.
            final String asked = System.getProperty("example.products");
            final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (final String entry : asked.split(",")) {
                final String[] idAndType = entry.split(":");
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(idAndType[0]).setProductType(idAndType[1]).build());
            }
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                    (result, detailsList) -> {
                        print("queryProductDetailsAsync(%s) -> %s", asked, result);
                        final List<String> found = new ArrayList<>();
                        // A null list is treated as empty, so every asked product is then reported
                        // as skipped below.
                        for (final ProductDetails details : detailsList != null ? detailsList : List.<ProductDetails>of()) {
                            found.add(details.getProductId());
                            final ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                            final StringBuilder contents = new StringBuilder();
                            if (details.getBundleDetails() != null) {
                                for (final ProductDetails.ContentItem item : details.getBundleDetails().getContents()) {
                                    // The first item adds the ", contents: " prefix and later ones
                                    // a " + ", e.g. two items give ", contents: 3 x gold + 1 x
                                    // sword".
                                    contents.append(contents.length() == 0 ? ", contents: " : " + ")
                                            .append(item.getQuantity()).append(" x ").append(item.getSku());
                                }
                            }
                            print("  %s [%s] '%s': %s (%d micros %s)%s", details.getProductId(), details.getProductType(),
                                    details.getName(), offer.getFormattedPrice(), offer.getPriceAmountMicros(),
                                    offer.getPriceCurrencyCode(), contents);
                        }
                        // Lists each requested product whose id the answer did not contain.
                        for (final QueryProductDetailsParams.Product product : products) {
                            if (!found.contains(product.getProductId())) {
                                print("  %s [%s]: not in the store, skipped (skipNonExistentProductsOnQuery is on by default)",
                                        product.getProductId(), product.getProductType());
                            }
                        }
                        next();
                    });
        });
        steps.add(() -> {
            // Includes an unknown feature name to show what the client answers for a name it does
            // not know.
            for (final String feature : Arrays.asList(BillingClient.FeatureType.PRODUCT_DETAILS,
                    BillingClient.FeatureType.SUBSCRIPTIONS, BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE,
                    BillingClient.FeatureType.IN_APP_MESSAGING, BillingClient.FeatureType.BILLING_CONFIG,
                    BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY,
                    BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION, "unknownFeature")) {
                print("isFeatureSupported(%s) -> %s", feature, client.isFeatureSupported(feature));
            }
            next();
        });
        // Queues one step per comma-separated example.buy entry; each lambda captures its own
        // entry and its "sku:type" parts.
        for (final String entry : System.getProperty("example.buy").split(",")) {
            final String[] skuAndType = entry.split(":");
            steps.add(() -> client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(
                    QueryProductDetailsParams.Product.newBuilder().setProductId(skuAndType[0])
                            .setProductType(skuAndType[1]).build())).build(), (found, details) -> {
                // Set before launching so that onPurchasesUpdated, called when the user leaves the
                // pay station, runs next().
                buying = true;
                // The outcome comes to onPurchasesUpdated once the user leaves the pay station.
                print("launchBillingFlow(%s) -> %s", entry, client.launchBillingFlow(this, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details.get(0)).build()))
                        .build()));
            }));
        }
        // Launch by payment token; like the steps above it relies on the listener to advance.
        steps.add(() -> {
            buying = true;
            final String token = System.getProperty("example.paymentToken");
            print("launchBillingFlow(token %s) -> %s", token, client.launchBillingFlow(this, token, "example-payload"));
        });
        steps.add(() -> client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> {
            print("queryPurchasesAsync(inapp) -> %s %s", result, purchases);
            // The first purchase; with none, the one the host names (of the order left unpaid above).
            final String token = purchases != null && !purchases.isEmpty()
                    ? purchases.get(0).getPurchaseToken() : System.getProperty("example.purchaseToken");
            // Validate, consume and a second query are chained, each inside the previous callback,
            // so they run in that order and next() is called only after the last one.
            client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(token).build(), (validated, vToken) -> {
                print("validateAsync(%s) -> %s (ITEM_NOT_OWNED is %d)",
                        token, validated, BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
                client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (consumed, cToken) -> {
                    print("consumeAsync(%s) -> %s", token, consumed);
                    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP).build(), (again, left) -> {
                        print("queryPurchasesAsync(inapp) after consuming -> %s %s", again, left);
                        next();
                    });
                });
            });
        }));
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
            // Last step; the state is printed next to CLOSED so the two can be compared.
            client.endConnection();
            print("endConnection -> connection state %d (CLOSED is %d)",
                    client.getConnectionState(), BillingClient.ConnectionState.CLOSED);
            next();
        });
        // Starts the chain: runs the first queued step.
        next();
    }

    /** Prints every intent the library starts from this activity. */
    @Override
    public void startActivity(Intent intent) {
        // Logs the intent, then delegates so the activity is still started.
        print("startActivity -> %s", intent);
        super.startActivity(intent);
    }

    /** The claims of a JWT: its base64url JSON payload. */
    private static JSONObject jwtClaims(String jwt) {
        try {
            // The payload is the second dot-separated part, decoded as URL-safe base64; the
            // checked JSONException is wrapped so callers inside lambdas need no handler.
            return new JSONObject(new String(Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the next step, or finishes when none is left. */
    private void next() {
        // poll() returns null on an empty queue, which ends the sequence.
        final Runnable step = steps.poll();
        if (step != null) {
            // runOnUiThread runs the step at once when already on the UI thread, otherwise posts
            // it there.
            runOnUiThread(step);
        } else {
            // Set before finish() so a poller sees completion however it observes the finishing
            // activity.
            done = true;
            finish();
        }
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Every line carries the "[example]" prefix, the same prefix ExampleHost puts on its failure
     * lines.
     */
    static void print(String format, Object... args) {
        System.out.println("[example] " + String.format(format, args));
    }
}
