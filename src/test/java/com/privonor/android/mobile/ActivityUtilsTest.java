/*
 * Checks under Robolectric how ActivityUtils behaves when one installed service answers only the
 * custom tabs connection action: it should pick custom tabs. Both an explicit default image and no
 * image should resolve to the same default trusted web activity image object.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;

import androidx.browser.customtabs.CustomTabsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTest {
    @Test
    public void fallsBackToCustomTabsWhenNoBrowserCanShowATrustedWebActivity() {
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName service = new ComponentName("com.example.browser", "com.example.browser.CustomTabsService");
        // The service is added and given the custom tabs connection filter before the lookup, so
        // the package manager can find it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(
                service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

        assertTrue(ActivityUtils.adjustForOptimalActivity(app, null).isCustomTabs());
        // assertSame checks identity, so the default image must be one shared object rather than
        // an equal copy.
        assertSame(ActivityUtils.getDefaultTrustedWebActivityImage(), ActivityUtils.convertTWAActivityToImage(
                ConfigWithoutIntegration.Payments.Activity.forTrustedWebActivityWithImage(
                        ConfigWithoutIntegration.Payments.Activity.TrustedWebActivity.Image.forDefault())));
        // No image configured shows the default splash image too.
        assertSame(ActivityUtils.getDefaultTrustedWebActivityImage(), ActivityUtils.convertTWAActivityToImage(
                ConfigWithoutIntegration.Payments.Activity.forTrustedWebActivity()));
    }
}
