/*
 * Tests WebShop.launchBillingFlow, which validates its arguments, builds the web shop URL, opens
 * it with an ACTION_VIEW intent and reports the outcome to a callback as an Either. A test that
 * needs a browser first registers one with the shadow package manager. Without one, the callback
 * gets an error and no activity is started.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WebShopTest {
    /**
     * A JUnit instance is created for each test, so every test gets its own resumed activity and
     * its own result list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Either<Error, Void>> results = new ArrayList<>();

    /**
     * Registers an activity that answers VIEW intents for https links in the DEFAULT and BROWSABLE
     * categories, so the shop URL resolves to it.
     */
    private void installBrowser() {
        final ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void opensTheWebShopInABrowser() {
        installBrowser();
        WebShop.launchBillingFlow(activity, WebShopParams.newBuilder()
                .setWebshopUrl("https://shop.example/")
                .setSku("gems 100")
                .setUserId("u7")
                .setRedirectUrl("app://back")
                .setPurchaseCountry(PurchaseCountry.of(LocaleInfo.of(Locale.GERMANY)))
                .build(), results::add);

        // The result reaches the callback asynchronously, so the main looper is run until it
        // arrives.
        MainLooperAwait.until(() -> !results.isEmpty());
        assertTrue(results.get(0).isRight());
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The query parameters follow the shop URL in this order. user-id, purchase-sku and
        // redirect-url are percent-encoded: the space in the SKU becomes %20, and the redirect's
        // colon and slashes become %3A and %2F. utm_content is fixed to buy_button, and
        // Locale.GERMANY gives the country DE.
        assertEquals("https://shop.example/?user-id=u7&purchase-sku=gems%20100&redirect-url=app%3A%2F%2Fback"
                + "&utm_content=buy_button&purchase-country=DE", opened.getDataString());
    }

    @Test
    public void theFirstEmptyValueIsAnError() {
        installBrowser();
        // Both the SKU and the user ID are empty here, and only the SKU, which is checked first,
        // is reported.
        WebShop.launchBillingFlow(activity, "https://shop.example/", "", "", "app://back", results::add);

        MainLooperAwait.until(() -> !results.isEmpty());
        assertEquals("Webshop SKU is invalid", results.get(0).getLeft().message);
    }

    @Test
    public void withoutABrowserTheWebShopCannotOpen() {
        WebShop.launchBillingFlow(activity, "https://shop.example/", "gems", "u7", "app://back", results::add);

        MainLooperAwait.until(() -> !results.isEmpty());
        assertTrue(results.get(0).getLeft().message.startsWith("Tried to open the URL, but there's no browser available"));
        // No intent was started, because no activity can handle it.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
