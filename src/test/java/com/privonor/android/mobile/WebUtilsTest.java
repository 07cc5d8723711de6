/*
 * Tests WebUtils.openUrl, which adds query parameters to a URL, opens it in a trusted web activity
 * started for a result by ProxyActivity, and passes that activity's result code and data to a
 * callback. It fails with an error when the context it is given is not an activity.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebUtilsTest {
    @Test
    public void opensTheUrlInATrustedWebActivityAboveTheProxyAndReportsItsResult() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Either<Error, WebUtils.QueryResult>> results = new ArrayList<>();
        // user-id is appended after the existing x=1 with an ampersand, and its space is encoded
        // as %20.
        WebUtils.openUrl(activity, "https://shop.example/pay?x=1", List.of(WebUtils.QueryParam.of("user-id", "u 7")), results::add);

        // The proxy hosting the trusted web activity is obtained from
        // BrowserLauncherTest.openProxy, and its next started-for-result intent is the one that
        // carries the URL.
        final ActivityController<ProxyActivity> proxy = BrowserLauncherTest.openProxy();
        final ShadowActivity.IntentForResult twa = shadowOf(proxy.get()).getNextStartedActivityForResult();
        assertEquals("https://shop.example/pay?x=1&user-id=u%207", twa.intent.getDataString());

        final Intent data = new Intent().putExtra("status", "done");
        // Delivers RESULT_OK with a status extra to the proxy, as the finished web activity would.
        // openUrl then reports both the code and the data unchanged.
        shadowOf(proxy.get()).receiveResult(twa.intent, Activity.RESULT_OK, data);
        MainLooperAwait.until(() -> !results.isEmpty());
        final WebUtils.QueryResult result = results.get(0).getRight();
        assertEquals(Activity.RESULT_OK, result.getCode());
        assertEquals("done", result.getData().getStringExtra("status"));
        proxy.pause().stop().destroy();
    }

    @Test
    public void openingFromAContextThatIsNotAnActivityFails() {
        final List<Either<Error, WebUtils.QueryResult>> results = new ArrayList<>();
        // An Application context is not an activity and cannot start an activity for a result, so
        // the call fails without needing a browser.
        WebUtils.openUrl(RuntimeEnvironment.getApplication(), "https://shop.example/pay", null, results::add);

        MainLooperAwait.until(() -> !results.isEmpty());
        assertEquals("The supplied context is not an activity", results.get(0).getLeft().message);
    }
}
