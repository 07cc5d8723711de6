package com.privonor.android.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.privonor.android.login.ui.LoginWidgetActivity;
import com.privonor.android.mobile.example.ExampleActivity;
import com.privonor.android.payments.ui.ActivityPayStation;
import com.privonor.android.stubserver.PrivonorStubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Runs the example under Robolectric, which is the Android host here: it starts the activity and
 * runs the main looper until the example is done. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        final Result result = JUnitCore.runClasses(ExampleHost.class);
        result.getFailures().forEach(f -> System.out.println("[example] failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The device's browser, for the web shop.
        final ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        final ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, filter);

        // The library's servers: the stand-in on loopback.
        final PrivonorStubServer stub = new PrivonorStubServer(Integer.getInteger("example.projectId")).start();
        Server.setHttpClientOverride(stub.httpClient());
        // The purchase token of the order the example leaves unpaid (the stand-in's first order).
        System.setProperty("example.purchaseToken", DecodedPurchaseToken.forPrivonor(
                NonEmptyString.of(System.getProperty("example.buy").split(":")[0]).get(), null, 1001L, 1).deflate().getRight());

        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        final long deadline = System.currentTimeMillis() + 120_000;
        ActivityController<ProxyActivity> proxy = null;
        while (!activity.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The platform's part: start what the library started, and hand results back.
            final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            final String name = started != null && started.getComponent() != null ? started.getComponent().getClassName() : "";
            if (name.equals(ProxyActivity.class.getName())) {
                proxy = Robolectric.buildActivity(ProxyActivity.class, started).setup();
            } else if (name.equals(LoginWidgetActivity.class.getName())) {
                // The user's part: sign in on the login widget.
                final LoginWidgetActivity widget = Robolectric.buildActivity(LoginWidgetActivity.class, started).setup().get();
                widget.setResult(Activity.RESULT_OK);
                widget.finish();
                shadowOf(proxy.get()).receiveResult(started, Activity.RESULT_OK, null);
                proxy.pause().stop().destroy();
            } else if (name.equals(ActivityPayStation.class.getName())) {
                // The user's part: leave the pay station without paying.
                final ActivityController<ActivityPayStation> payStation =
                        Robolectric.buildActivity(ActivityPayStation.class, started).setup();
                payStation.get().onBackPressed();
                payStation.pause().stop().destroy();
                shadowOf(proxy.get()).receiveResult(started, shadowOf(payStation.get()).getResultCode(),
                        shadowOf(payStation.get()).getResultIntent());
                proxy.pause().stop().destroy();
            }
            Thread.sleep(5);
        }
        if (!activity.isDone()) {
            throw new AssertionError("the example did not finish");
        }
    }
}
