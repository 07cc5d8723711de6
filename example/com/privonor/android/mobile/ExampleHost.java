package com.privonor.android.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.privonor.android.mobile.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        final long deadline = System.currentTimeMillis() + 120_000;
        while (!activity.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (!activity.isDone()) {
            throw new AssertionError("the example did not finish");
        }
    }
}
