/*
 * Runs the login flow end to end under Robolectric. LoginPrivonorWidget.start and refreshToken
 * deliver an Either of error or LoginInfo to a callback. Each test collects those into a list and
 * drives the main looper until one arrives. finishWidget plays the platform and the user: it takes
 * the proxy activity the library started, completes the login widget that proxy opened, and
 * returns the widget's result to the proxy. The tests cover interactive sign-in, cancellation, a
 * context that is not an activity, silent login with and without a stored token, and refresh with
 * and without a refresh token.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privonor.android.login.ui.LoginWidgetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Shared arguments: a fixed login UUID and client id 42. Tests change only the open mode,
     * through withOpenMode. The default mode, used where ARGS is passed unchanged, falls back to
     * the widget.
     */
    static final LoginPrivonorWidget.Args ARGS = new LoginPrivonorWidget.Args(
            LoginUuid.parse("7b1ba37c-1a63-4c8f-9a3d-5c3ae0a5d0e1").getRight(), OAuth2ClientId.of(42));

    /**
     * JUnit builds a new test instance for each test method, so every test gets a freshly set-up
     * activity that acts as the caller starting the proxy.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Plays the platform and the user: runs the ProxyActivity the library started from starter,
     * lets the user finish the login widget it opened with resultCode, and hands the widget's
     * result back to the proxy.
     */
    static void finishWidget(Activity starter, int resultCode) {
        // The library starts the proxy only after work it posts back to the main thread, so wait
        // until an intent is queued before taking it.
        MainLooperAwait.until(() -> shadowOf(starter).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so the later assertNull checks
        // see only activities started after this point.
        final ActivityController<ProxyActivity> proxy =
                Robolectric.buildActivity(ProxyActivity.class, shadowOf(starter).getNextStartedActivity()).setup();
        // Setting up the proxy has made it launch the widget. That intent is reused both to build
        // the widget and to route its result back to the proxy.
        final Intent opened = shadowOf(proxy.get()).getNextStartedActivity();
        final LoginWidgetActivity widget = Robolectric.buildActivity(LoginWidgetActivity.class, opened).setup().get();
        widget.setResult(resultCode);
        widget.finish();
        // Delivers the widget's code and data to the proxy as an activity result for the intent it
        // started.
        shadowOf(proxy.get()).receiveResult(opened, shadowOf(widget).getResultCode(), shadowOf(widget).getResultIntent());
        // Runs the proxy through the rest of its lifecycle once it has the result.
        proxy.pause().stop().destroy();
    }

    /**
     * Returns the first result delivered. Callbacks run on the main thread, so waiting means
     * driving the main looper; MainLooperAwait fails the test if nothing comes within its
     * deadline.
     */
    private static Either<Error, LoginInfo> await(List<Either<Error, LoginInfo>> results) {
        MainLooperAwait.until(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * A successful interactive sign-in through the widget, used as the starting point for the
     * refresh tests.
     */
    static LoginInfo signIn(Activity activity) {
        final List<Either<Error, LoginInfo>> results = new ArrayList<>();
        LoginPrivonorWidget.start(activity, ARGS.withOpenMode(LoginPrivonorWidget.OpenMode.Interactive), results::add);
        finishWidget(activity, Activity.RESULT_OK);
        return await(results).getRight();
    }

    private static String claim(AuthToken token, String name) {
        // Reads one named claim from the JSON payload of the decoded access token.
        return DecodedJWT.parse(token.getValue().toString()).getRight().getJson().optString(name);
    }

    @Test
    public void interactiveLoginSignsInThroughTheWidget() {
        final LoginInfo info = signIn(activity);

        // A subject is present, the access token has not expired and a refresh token exists, so
        // the widget produced a complete login.
        assertFalse(claim(info.getToken(), "sub").isEmpty());
        assertFalse(info.getToken().getValue().getExpiryTime().get().isExpired());
        assertTrue(info.getRefreshToken().isPresent());
    }

    @Test
    public void cancelledWidgetAndNonActivityContextAreErrors() {
        final List<Either<Error, LoginInfo>> cancelled = new ArrayList<>();
        LoginPrivonorWidget.start(activity, ARGS.withOpenMode(LoginPrivonorWidget.OpenMode.Interactive), cancelled::add);
        finishWidget(activity, Activity.RESULT_CANCELED);
        assertEquals("Authentication using the widget has been canceled.", await(cancelled).getLeft().message);

        final List<Either<Error, LoginInfo>> noActivity = new ArrayList<>();
        // The application context is not an Activity, so start reports an error through the
        // callback instead of opening anything.
        LoginPrivonorWidget.start(RuntimeEnvironment.getApplication(), ARGS, noActivity::add);
        assertTrue(await(noActivity).getLeft().message.contains("not being a valid activity"));
    }

    @Test
    public void silentUsesOnlyTheStoredTokenAndTheFallbackOpensTheWidget() {
        final List<Either<Error, LoginInfo>> nothingStored = new ArrayList<>();
        LoginPrivonorWidget.start(activity, ARGS.withOpenMode(LoginPrivonorWidget.OpenMode.Silent), nothingStored::add);
        // Nothing has been stored yet, so silent mode fails without opening the widget.
        assertTrue(await(nothingStored).getLeft().message.startsWith("Were unable to login silently"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        final List<Either<Error, LoginInfo>> fallback = new ArrayList<>();
        // Default mode opens the widget. Afterwards, silent mode returns this same token and
        // starts no activity, so the login was kept.
        LoginPrivonorWidget.start(activity, ARGS, fallback::add);
        finishWidget(activity, Activity.RESULT_OK);
        final String token = await(fallback).getRight().getToken().getValue().toString();

        final List<Either<Error, LoginInfo>> stored = new ArrayList<>();
        LoginPrivonorWidget.start(activity, ARGS.withOpenMode(LoginPrivonorWidget.OpenMode.Silent), stored::add);
        assertEquals(token, await(stored).getRight().getToken().getValue().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refreshIssuesANewTokenForTheSameUser() {
        final LoginInfo info = signIn(activity);

        final List<Either<Error, LoginInfo>> results = new ArrayList<>();
        // The false argument keeps refresh from falling back to the widget, so a new token here
        // comes from the refresh token alone.
        LoginPrivonorWidget.refreshToken(info, activity, ARGS, false, results::add);
        final LoginInfo refreshed = await(results).getRight();

        assertEquals(claim(info.getToken(), "sub"), claim(refreshed.getToken(), "sub"));
        // The subject stays the same while the refresh token changes.
        assertNotEquals(info.getRefreshToken().get().getValue().toString(),
                refreshed.getRefreshToken().get().getValue().toString());
    }

    @Test
    public void refreshWithoutARefreshTokenFailsOrFallsBackToTheWidget() {
        // LoginInfo.create from an access token alone gives info with no refresh token.
        final LoginInfo withoutRefresh = LoginInfo.create(signIn(activity).getToken());

        final List<Either<Error, LoginInfo>> failed = new ArrayList<>();
        // With the fallback flag false, a missing refresh token is an error, and no widget is
        // opened.
        LoginPrivonorWidget.refreshToken(withoutRefresh, activity, ARGS, false, failed::add);
        assertTrue(await(failed).getLeft().message.startsWith("A valid refresh token is required"));

        final List<Either<Error, LoginInfo>> fallback = new ArrayList<>();
        // With the flag true and interactive mode, refresh falls back to the widget, which
        // finishWidget then completes.
        LoginPrivonorWidget.refreshToken(withoutRefresh, activity,
                ARGS.withOpenMode(LoginPrivonorWidget.OpenMode.Interactive), true, fallback::add);
        finishWidget(activity, Activity.RESULT_OK);
        // The widget login gives a different subject, so the fallback ran a new sign-in rather
        // than reusing the old token.
        assertNotEquals(claim(withoutRefresh.getToken(), "sub"), claim(await(fallback).getRight().getToken(), "sub"));
    }
}
