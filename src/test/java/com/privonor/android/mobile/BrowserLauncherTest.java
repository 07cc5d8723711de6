/*
 * Tests BrowserLauncher's Custom Tabs and system browser paths under Robolectric. A launch starts
 * ProxyActivity; openProxy waits for that start and builds the proxy, and after that the tests
 * join the launch future for a LaunchSession. The session's opened and closed futures follow the
 * tab's navigation events and the proxy being resumed. For Custom Tabs, installProvider registers
 * FakeCustomTabsService with the shadow package manager and binds it in process, so tests can read
 * the session token and warm-up URL and fire callbacks. Launches work on a shared thread pool
 * while the tests run the main looper.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrowserLauncherTest {
    /**
     * One cached pool shared by every launcher built in these tests.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * The page each test launches; it is also the only URL in the Custom Tabs binding config, and
     * the fake records it as the warm-up URL.
     */
    private static final Uri URL = Uri.parse("https://shop.example/pay");
    /**
     * Package of the fake browser; the tab intent must target this package.
     */
    private static final String PROVIDER = "com.example.browser";

    /** Waits for the ProxyActivity start the library made and runs it, as the platform would. */
    static ActivityController<ProxyActivity> openProxy() {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The start comes from the launcher's work, so the main looper is run until a started
        // activity shows up.
        MainLooperAwait.until(() -> app.peekNextStartedActivity() != null);
        final Intent intent = app.getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), intent.getComponent().getClassName());
        // Building the proxy from the intent the library started gives it whatever extras the
        // launcher put there.
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup();
    }

    private static BrowserLauncher customTabsLauncher(long bindTimeoutMillis) {
        // Only the bind timeout changes between tests; the other arguments stay fixed.
        return BrowserLauncher.forCustomTabs(
                RuntimeEnvironment.getApplication(),
                new CustomTabsBindingConfig(List.of(URL)),
                new CustomTabsLauncherConfig(
                        CustomTabsBinding.BindParams.newBuilder().setTimeoutMillis(bindTimeoutMillis).build(),
                        0xFF112233, null, false),
                EXECUTOR);
    }

    /** Installs a browser's Custom Tabs service, which a bind connects to once the main looper runs. */
    private static FakeCustomTabsService installProvider() {
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName service = new ComponentName(PROVIDER, PROVIDER + ".CustomTabsService");
        // Exported and filtered for the Custom Tabs connection action, so a search for providers
        // finds this package.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service).exported = true;
        shadowOf(app.getPackageManager()).addIntentFilterForService(
                service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        final FakeCustomTabsService fake = new FakeCustomTabsService();
        // A bind for that action on the provider package returns the fake's binder, so the library
        // talks to the fake in process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(PROVIDER),
                service,
                fake.onBind(null));
        return fake;
    }

    private static Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void customTabsLaunchShowsTheTabAboveTheProxyUntilTheUserReturns() {
        final FakeCustomTabsService provider = installProvider();
        // A five-second bind timeout leaves the provider ample time to connect once the looper
        // runs.
        final CompletableFuture<Either<Error, LaunchSession>> result = customTabsLauncher(5_000).launch(newActivity(), URL);

        final ActivityController<ProxyActivity> proxy = openProxy();
        final LaunchSession session = result.join().getRight();
        // The tab is started from the proxy, not from the caller's activity, so it sits above the
        // proxy.
        final Intent tab = shadowOf(proxy.get()).getNextStartedActivity();
        assertEquals(PROVIDER, tab.getPackage());
        assertEquals(URL, tab.getData());
        assertEquals(URL, provider.warmedUpUrl);

        // Fires TAB_SHOWN through the callback the library passed in with its session; that
        // completes the opened future, while the closed future still waits for the user.
        provider.token.getCallback().onNavigationEvent(CustomTabsCallback.TAB_SHOWN, null);
        MainLooperAwait.until(() -> session.getOpenedFuture().isDone());
        assertFalse(session.getClosedFuture().isDone());

        proxy.pause().resume(); // the user comes back from the tab
        // A pause followed by a resume of the proxy means the tab has gone, and that completes the
        // closed future at once.
        assertTrue(session.getClosedFuture().isDone());
        // Takes the proxy through the rest of its lifecycle so no activity is left running into
        // the next test.
        proxy.pause().stop().destroy();
    }

    @Test
    public void customTabsLaunchWithoutAProviderFails() {
        // BrowserUtils keeps a provider list found by an earlier test for the process; refusing the
        // bind makes such a leftover provider as absent as an empty device.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        final CompletableFuture<Either<Error, LaunchSession>> result = customTabsLauncher(5_000).launch(newActivity(), URL);

        MainLooperAwait.until(result::isDone);
        // The launcher returns this exact constant, so it can be compared by identity.
        assertSame(CustomTabsBinding.NO_PROVIDERS_AVAILABLE, result.join().getLeft());
    }

    @Test
    public void customTabsLaunchFailsWhenTheProviderDoesNotConnectInTime() throws Exception {
        installProvider();
        // The connection is posted to the main looper, which this test never runs: the provider
        // never connects.
        final Either<Error, LaunchSession> result =
                customTabsLauncher(50).launch(newActivity(), URL).get(5, TimeUnit.SECONDS);

        assertEquals("Failed to bind a Custom Tabs provider (cause=Binding has timed out)", result.getLeft().message);
        // The provider's service is bound no longer.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void systemBrowserLaunchOpensTheBrowserAboveTheProxyUntilTheUserReturns() {
        final BrowserLauncher launcher = BrowserLauncher.forSystemBrowser(new SystemBrowserLauncherConfig(10), EXECUTOR);
        final CompletableFuture<Either<Error, LaunchSession>> result = launcher.launch(newActivity(), URL);

        final ActivityController<ProxyActivity> proxy = openProxy();
        final LaunchSession session = result.join().getRight();
        // No navigation event is involved here: the session is already opened once the launch has
        // finished.
        assertTrue(session.getOpenedFuture().isDone());
        // The browser is opened from the proxy by a VIEW intent for the URL in the BROWSABLE
        // category.
        final Intent browser = shadowOf(proxy.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(URL, browser.getData());

        proxy.pause().resume(); // the user comes back from the browser
        // Unlike the Custom Tabs case, the test waits for the closed future instead of checking it
        // at once.
        MainLooperAwait.until(() -> session.getClosedFuture().isDone());
        proxy.pause().stop().destroy();
    }

    @Test
    public void secondLaunchWhileOneRunsIsRejected() {
        final BrowserLauncher launcher = BrowserLauncher.forSystemBrowser(new SystemBrowserLauncherConfig(10), EXECUTOR);
        final Activity activity = newActivity();
        final CompletableFuture<Either<Error, LaunchSession>> first = launcher.launch(activity, URL);

        // The second launch on the same launcher fails while the first is still in flight, before
        // that first one's proxy is even built.
        assertEquals("Another launch is already in flight on this launcher",
                launcher.launch(activity, URL).join().getLeft().message);

        final ActivityController<ProxyActivity> proxy = openProxy();
        // Closing the first session and destroying the proxy leave no launch running.
        first.join().getRight().close();
        proxy.pause().stop().destroy();
    }

    /** A browser's Custom Tabs service, in process: it keeps the session it gets and the URL it warms up. */
    private static final class FakeCustomTabsService extends CustomTabsService {
        /**
         * Volatile because the binder calls may arrive on a thread other than the test thread that
         * reads these fields.
         */
        volatile CustomTabsSessionToken token;
        volatile Uri warmedUpUrl;

        @Override
        protected boolean warmup(long flags) {
            // Accepts warm-up without recording anything.
            return true;
        }

        @Override
        protected boolean newSession(CustomTabsSessionToken sessionToken) {
            token = sessionToken;
            return true;
        }

        @Override
        protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
            warmedUpUrl = url;
            return true;
        }

        @Override
        protected Bundle extraCommand(String commandName, Bundle args) {
            // None of the remaining operations is used by these tests, so each one refuses or
            // returns nothing.
            return null;
        }

        @Override
        protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
            return false;
        }

        @Override
        protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
            return false;
        }

        @Override
        protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
            return RESULT_FAILURE_DISALLOWED;
        }

        @Override
        protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
            return false;
        }

        @Override
        protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
            return false;
        }
    }
}
