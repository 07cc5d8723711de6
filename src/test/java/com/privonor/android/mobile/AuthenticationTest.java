/*
 * Tests how BillingClient gets and renews authentication tokens, under Robolectric and against an
 * in-process stub server. setUp starts the stub and sends Server's HTTP traffic to it before
 * XLogin.init runs. Each test then seeds XLogin with tokens, connects a client and reads what
 * getAuthenticationToken or a store query answers, then counts the stub endpoints that were hit.
 * Most tokens the tests build are unsigned JWTs whose claims pick the case under test: a fresh
 * login, an expired token with an OAuth2 refresh token, social claims, nothing that can renew it,
 * or device authentication. tearDown ends every client that connect built before it clears the
 * override and closes the stub.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import com.privonor.android.login.XLogin;
import com.privonor.android.stubserver.PrivonorStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * Project 123: the stub is started for this id and the inventory path asserted below contains
     * it, so the two must change together.
     */
    private static final ProjectId PROJECT = new ProjectId(123);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A real activity that has been set up, because LoginTest.signIn is handed one to run a login.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every client that connect builds goes here, so tearDown can end each connection even when a
     * test fails part way.
     */
    private final List<BillingClient> clients = new ArrayList<>();
    private PrivonorStubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = new PrivonorStubServer(PROJECT.value).start();
        // tearDown resets this to null so no later test keeps using a stub that has been closed.
        Server.setHttpClientOverride(stub.httpClient());
        // The Login SDK as the app set it up; the tests put tokens into it as a past login left them.
        XLogin.init(app, LoginTest.ARGS.toLoginConfig());
    }

    @After
    public void tearDown() {
        // Connections end before the stub closes, so no client is left talking to a server that
        // has gone away.
        clients.forEach(BillingClient::endConnection);
        Server.setHttpClientOverride(null);
        stub.close();
    }

    private static Config.Integration.Privonor.Authentication oauth2() {
        return Config.Integration.Privonor.Authentication.forOAuth2(
                PROJECT, LoginTest.ARGS.getLoginUuid(), LoginTest.ARGS.getOAuth2ClientId());
    }

    /**
     * Builds a client with a no-op purchases listener, starts it and waits until setup answers;
     * any answer other than OK fails the test here, so callers always get a client that is ready.
     */
    private BillingClient connect(Config config) {
        final BillingClient client = BillingClient.newBuilder(app).setListener((r, p) -> { }).setConfig(config).build();
        clients.add(client);
        final List<BillingResult> setup = new ArrayList<>();
        client.startConnection(setup::add);
        MainLooperAwait.until(() -> !setup.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.OK, setup.get(0).getResponseCode());
        return client;
    }

    /** The answer of getAuthenticationToken: the result and the raw token, or null. */
    private static Object[] token(BillingClient client) {
        // The answer arrives through a callback, so it is collected into a list and the wait runs
        // until the list has an entry; the token becomes its string form so tests compare plain
        // strings.
        final List<Object[]> answers = new ArrayList<>();
        client.getAuthenticationToken((result, token) ->
                answers.add(new Object[]{result, token != null ? token.getValue().toString() : null}));
        MainLooperAwait.until(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /**
     * Reads the response code from the BillingResult stored at index 0 of an answer from token.
     */
    private static int code(Object[] answer) {
        return ((BillingResult) answer[0]).getResponseCode();
    }

    /**
     * Returns the payload claims of a token; getRight assumes the parse succeeded.
     */
    private static JSONObject claims(String token) {
        return DecodedJWT.parse(token).getRight().getJson();
    }

    /**
     * Header alg none plus a literal last segment: only the claims vary. URL-safe Base64 without
     * padding is the encoding JWT segments use.
     */
    private static String jwt(JSONObject claims) {
        final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".unsigned";
    }

    /**
     * Whole seconds, the unit of exp claims; nowSecs() - 60 gives a token that expired one minute
     * ago.
     */
    private static long nowSecs() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void withoutDeferredAuthenticationTheLoginTokenAuthenticatesRightAfterSetupAndStartsEvents() {
        LoginTest.signIn(activity);
        // With deferred authentication off, the client authenticates during setup using the token
        // that signIn left in XLogin.
        connect(new Config(new Config.Integration.Privonor(oauth2(), Config.Integration.Privonor.Events.getDefault()),
                ConfigWithoutIntegration.Common.getDefault().withDeferredAuthenticationEnabled(false), null, null));

        // Nothing but the setup ran: the event manager starts only after a successful authentication.
        MainLooperAwait.until(() -> stub.requestCount("/events") > 0);
    }

    @Test
    public void getAuthenticationTokenAnswersTheTokenOrTheErrorAndNull() {
        final BillingClient client = connect(BillingClientConnectionTest.config());
        // No one has signed in yet, so the first answer is ERROR with a null token.
        final Object[] noLogin = token(client);
        assertEquals(BillingClient.BillingResponseCode.ERROR, code(noLogin));
        assertNull(noLogin[1]);

        final LoginInfo login = LoginTest.signIn(activity);
        final Object[] afterLogin = token(client);
        assertEquals(BillingClient.BillingResponseCode.OK, code(afterLogin));
        // The answer is the exact token the login produced, so a fresh token is handed back
        // without a refresh.
        assertEquals(login.getToken().getValue().toString(), afterLogin[1]);
    }

    @Test
    public void theStoreAcceptsTheTokenTheLoginWidgetIssued() {
        LoginTest.signIn(activity);
        final BillingClient client = connect(BillingClientConnectionTest.config());
        final List<BillingResult> results = new ArrayList<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> results.add(result));
        MainLooperAwait.until(() -> !results.isEmpty());

        assertEquals(BillingClient.BillingResponseCode.OK, results.get(0).getResponseCode());
        // One inventory request for project 123 shows the query reached the store with the
        // signed-in token and came back OK.
        assertEquals(1, stub.requestCount("/api/v2/project/123/user/inventory/items"));
    }

    @Test
    public void anExpiredTokenIsRefreshedThroughOAuth2() {
        final LoginInfo login = LoginTest.signIn(activity);
        // Keeps both tokens from the login but sets the expiry argument to 0, so
        // getAuthenticationToken must renew the token before answering.
        XLogin.setTokenData(login.getToken().getValue().toString(), login.getRefreshToken().get().getValue().toString(), 0);

        final Object[] answer = token(connect(BillingClientConnectionTest.config()));
        assertEquals(BillingClient.BillingResponseCode.OK, code(answer));
        assertEquals(XLogin.getToken(), answer[1]);
        // A different refresh token shows that the OAuth2 refresh ran; an equal sub claim shows
        // the new token is for the same player.
        assertNotEquals(login.getRefreshToken().get().getValue().toString(), XLogin.getRefreshToken());
        assertEquals(claims(login.getToken().getValue().toString()).optString("sub"), claims((String) answer[1]).optString("sub"));
    }

    @Test
    public void anExpiredTokenWithAValidSocialTokenIsTradedAtTheLoginHost() throws Exception {
        // An access token that expired 60 seconds ago, with no refresh token, whose social claims
        // name the babka provider and carry a social token.
        XLogin.setTokenData(jwt(new JSONObject().put("sub", "player-1").put("exp", nowSecs() - 60)
                .put("type", "social").put("provider", "babka").put("social_access_token", "babka-token")), null, 0);

        final Object[] answer = token(connect(BillingClientConnectionTest.config()));
        assertEquals(BillingClient.BillingResponseCode.OK, code(answer));
        assertEquals("babka-token", claims((String) answer[1]).getString("social_access_token"));
        assertEquals(XLogin.getToken(), answer[1]);
        // One call to the social login endpoint and one to the token endpoint: the social token is
        // traded for a new token, and the new token is stored back into XLogin.
        assertEquals(1, stub.requestCount("/api/oauth2/social/babka/login_with_token"));
        assertEquals(1, stub.requestCount("/api/oauth2/token"));
    }

    @Test
    public void aValidTokenWithAnExpiredSocialTokenIsRefreshedAtTheLoginHost() throws Exception {
        // The social token itself expired a minute ago, while the outer token below is still valid
        // for another 600 seconds.
        final String expiredSocialToken = jwt(new JSONObject().put("exp", nowSecs() - 60));
        XLogin.setTokenData(jwt(new JSONObject().put("sub", "player-1").put("exp", nowSecs() + 600)
                .put("type", "social").put("provider", "babka").put("social_access_token", expiredSocialToken)
                .put("social_refresh_token", "babka-refresh")), "oauth2-refresh", 600);

        final Object[] answer = token(connect(BillingClientConnectionTest.config()));
        assertEquals(BillingClient.BillingResponseCode.OK, code(answer));
        assertEquals("player-1", claims((String) answer[1]).getString("sub"));
        assertEquals(XLogin.getToken(), answer[1]);
        // The OAuth2 refresh token is unchanged, so only the social token was renewed, through one
        // call to the social refresh endpoint.
        assertEquals("oauth2-refresh", XLogin.getRefreshToken());
        assertEquals(1, stub.requestCount("/api/social/babka/refresh_token"));
    }

    @Test
    public void anExpiredTokenWithNoWayToRefreshItIsAnError() throws Exception {
        // Expired, with no refresh token and no social claims, so nothing is left that could renew
        // it.
        XLogin.setTokenData(jwt(new JSONObject().put("sub", "player-1").put("exp", nowSecs() - 60)), null, 0);

        final Object[] answer = token(connect(BillingClientConnectionTest.config()));
        assertEquals(BillingClient.BillingResponseCode.ERROR, code(answer));
        assertTrue(((BillingResult) answer[0]).getDebugMessage().contains("must log in again"));
        assertNull(answer[1]);
    }

    @Test
    public void deviceAuthenticationGetsTheTokenFromTheDeviceEndpoint() throws Exception {
        // Exactly 16 characters, the shortest device id that withDeviceId accepts according to the
        // last test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        final RequestJWTIdentity identity = RequestJWTIdentity.withDeviceId(app).getRight();
        // Device authentication carries the payload string "level=7", and the issued token echoes
        // it back in its payload claim.
        final BillingClient client = connect(new Config(new Config.Integration.Privonor(
                Config.Integration.Privonor.Authentication.forDevice(
                        PROJECT, LoginTest.ARGS.getLoginUuid(), identity, false, "level=7"))));

        final Object[] answer = token(client);
        assertEquals(BillingClient.BillingResponseCode.OK, code(answer));
        assertEquals("level=7", claims((String) answer[1]).getString("payload"));
        assertEquals(1, stub.requestCount("/api/login/device/android"));
    }

    @Test
    public void aDeviceIdShorterThan16CharactersIsRefused() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcde");
        // Fifteen characters, one short of the minimum: withDeviceId returns an error on its left
        // side instead of an identity.
        assertEquals("Device ID is too short (min=16)", RequestJWTIdentity.withDeviceId(app).getLeft().message);
    }
}
