/*
 * Static HTTP calls for device JWT login, social OAuth2 login, order status and details, and
 * update events, each returning a CompletableFuture of Either so that failures arrive as Left
 * values rather than exceptions. Every public method builds an OkHttp Request and catches
 * build-time exceptions into an already completed Left. It then passes the request to sendRequest,
 * which enqueues it on one shared OkHttpClient or on a test override. sendForJson and
 * sendForNoContent read and close the body, turn failed statuses into errors whose recoverability
 * comes from the HTTP code, and hand the parsed JSON to a per-call handler. The social login paths
 * chain these calls, exchanging a provider access token for an auth code and then the code for
 * login info.
 */
package com.privonor.android.mobile;

import android.net.Uri;

import androidx.annotation.VisibleForTesting;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

final class Server {
    /**
     * Holder-class idiom: INSTANCE, and with it the OkHttpClient, is created only when getImpl
     * first touches this class, and JVM class initialisation runs that creation once even if
     * several threads make the first call together.
     */
    private static final class ImplInstanceHolder {
        public static final Impl INSTANCE = new Impl();
    }

    private static final class Impl {
        /**
         * One client shared by every request that has no test override, so its connection pool and
         * dispatcher threads are reused across calls.
         */
        private final OkHttpClient httpClient = new OkHttpClient.Builder().build();

        public Impl() {
        }

        public OkHttpClient getHttpClient() {
            return httpClient;
        }
    }

    /**
     * Carries the authorization code read from the social login_url, so that
     * socialAccessTokenToLoginInfoAsync can hand it from the first OAuth2 step to
     * authCodeToAuthTokenAsync.
     */
    public static final class AuthCode {
        private final String code;

        public AuthCode(final String code) {
            this.code = code;
        }

        public final String getCode() {
            return code;
        }
    }

    /**
     * Upper bound on the payload query parameter of the JWT request; truncateDeviceAuthPayload
     * cuts longer values to this many characters.
     */
    private static final int MAX_DEVICE_AUTH_PAYLOAD_LENGTH = 499;

    /**
     * Posts the device name and id as JSON and resolves to the JWT read from the token field of
     * the reply. Only an exact 200 reaches JWT.parse; any other status that still carries a JSON
     * body becomes a Left built by parseErrorResponse with the message given below.
     */
    public static @NonNull CompletableFuture<@NonNull Either<Error, JWT>> requestJWTAsync(
            final @NonNull RequestJWTIdentity jwtIdentity,
            final @NonNull LoginUuid loginUuid,
            final boolean withLogout,
            @Nullable final String payload,
            final @NonNull ExecutorService executor) {
        try {
            final RequestBody body = RequestBody
                    .create(
                            new JSONObject()
                                    .put("device", jwtIdentity.deviceName.name)
                                    .put("device_id", jwtIdentity.deviceId.id).toString(),
                            MediaType.parse("application/json"));
            // Optional only chains the builder steps, and Optional.of never starts empty, so the
            // final get() always has a value. The payload is added only when it is non-null and
            // not blank: null or three spaces add nothing, while " abc " is sent untrimmed, after
            // its length is capped.
            final HttpUrl url = Optional.of(new HttpUrl.Builder())
                    .map(b -> b.scheme("https")
                            .host("login.privonor.com").addPathSegments("api/login/device/android")
                            .addQueryParameter("projectId", loginUuid.toUuid().toString())
                            .addQueryParameter("with_logout", withLogout ? "1" : "0"))
                    .map(b -> Optional.ofNullable(payload)
                            .filter(p -> !p.trim().isEmpty())
                            .map(Server::truncateDeviceAuthPayload)
                            .map(p -> b.addQueryParameter("payload", p))
                            .orElse(b))
                    .map(HttpUrl.Builder::build).get();

            Logger.debug("JWT request url: " + url);

            final Request request = new Request.Builder()
                    .url(url)
                    .post(body).build();
            return sendForJson(request, "RequestJWTAsync", r -> JWT.parse(r.optString("token")),
                    "JWT request failed", executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(Error.of(e, "Failed to request a JWT"));
        }
    }

    /**
     * Resolves to the invoices attached to an access token. It uses the two-argument handler, so
     * the handler sees every status: a 404 whose body still parses as JSON gives an empty invoice
     * list, and every other code, success or not, goes to OrderStatusInfo.parse. A body that is
     * not JSON fails earlier, in sendForJson.
     */
    public static @NonNull CompletableFuture<@NonNull Either<Error, OrderStatusInfo>> queryOrderStatusAsync(
            final @NonNull AccessToken accessToken,
            final boolean useSandbox,
            final @NonNull ExecutorService executor) {
        try {
            // With useSandbox the host becomes "sandbox-secure.privonor.com".
            final String host = (useSandbox ? "sandbox-" : "") + "secure.privonor.com";
            final HttpUrl url = new HttpUrl.Builder().scheme("https")
                    .host(host)
                    .addPathSegments("paystation2/api/payments/status")
                    .addQueryParameter("access_token", accessToken.getToken()).build();
            final Request request = new Request.Builder().url(url).build();
            return sendForJson(request, "GetOrderStatusAsync",
                    (r, j) -> r.code() == 404
                            ? Either.right(new OrderStatusInfo(Collections.emptyList()))
                            : OrderStatusInfo.parse(j),
                    executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the order-status request"));
        }
    }

    /**
     * Result of the order-status query: the invoices that parsed, in the order of the response
     * array.
     */
    public static final class OrderStatusInfo {
        @RequiredArgsConstructor
        public static final class Invoice {
            private final InvoicesDataResponse.Status status;
            private final long invoiceId;
            private final @Nullable Long completedOrderId;

            public InvoicesDataResponse.Status getStatus() {
                return status;
            }

            public long getInvoiceId() {
                return invoiceId;
            }

            public Optional<Long> getCompletedOrderId() {
                return Optional.ofNullable(completedOrderId);
            }

            /**
             * Builds one invoice or a Left. invoice_id is required; optLong falls back to -1 when
             * the field is missing or unparsable, so -1 doubles as the missing marker and a real
             * id of -1 is rejected as well.
             */
            public static Either<Error, Invoice> parse(final JSONObject jsonObject) {
                final long invoiceId = jsonObject.optLong("invoice_id", -1);
                if (invoiceId == -1) {
                    return Either.left(Error.of("Missing or invalid `invoice_id`"));
                }

                // Status codes are 1-based indices into the Status values
                final int statusId = jsonObject.optInt("status", -1);
                // With N Status values, codes 1 to N map to values()[code - 1]. For example,
                // status 1 gives the first constant, while 0, a missing field (-1) or N + 1 all
                // yield null and then a Left.
                final InvoicesDataResponse.Status status = ((statusId >= 1 && statusId <= InvoicesDataResponse.Status.values().length)) ? InvoicesDataResponse.Status.values()[statusId - 1] :
                        null;
                if (status == null) {
                    return Either.left(
                            Error.of("Invalid or missing status value: %s", statusId));
                }

                // order_id is optional: a missing or negative value becomes null, so
                // getCompletedOrderId returns an empty Optional, while 0 is kept as a real id.
                final long completedOrderId = jsonObject.optLong("order_id", -1);
                return Either.right(
                        new Invoice(status, invoiceId,
                                completedOrderId >= 0 ? completedOrderId : null));
            }
        }

        private final List<Invoice> invoices;

        public List<Invoice> getInvoices() {
            return invoices;
        }

        public OrderStatusInfo(final List<Invoice> invoices) {
            this.invoices = invoices;
        }

        /**
         * Returns a Left when invoices_data is absent, is not an array, or is empty. Otherwise
         * invoices that fail Invoice.parse are logged and skipped, so the Right may hold fewer
         * invoices than the array has, or none at all.
         */
        public static Either<Error, OrderStatusInfo> parse(final JSONObject json) {
            try {
                final JSONArray invoicesData = json.optJSONArray("invoices_data");
                if (invoicesData != null && invoicesData.length() != 0) {
                    final List<Invoice> invoices = new ArrayList<>(invoicesData.length());
                    // org.json's getJSONObject throws when an element is not an object; the outer
                    // catch then turns the whole response into a Left instead of skipping that
                    // element.
                    for (int i = 0; i < invoicesData.length(); i++) {
                        final JSONObject invoiceData = invoicesData.getJSONObject(i);
                        if (invoiceData != null) {
                            // Copy of i, because the lambda below can capture only effectively
                            // final locals; the log shows a 1-based position, such as (2/5) for
                            // the second of five.
                            final int index = i;
                            Invoice.parse(invoiceData).voidFold(
                                    e -> Logger.warn(
                                            "Failed to parse an invoice (%d/%d), skipping..", index + 1,
                                            invoicesData.length()), invoices::add);
                        } else {
                            Logger.warn("Invoice is missing (%d/%d), skipping..", i + 1,
                                    invoicesData.length());
                        }
                    }
                    return Either.right(new OrderStatusInfo(invoices));
                } else {
                    return Either.left(Error.of("No invoices found in the response"));
                }
            } catch (final Exception e) {
                return Either.left(Error.of(e, "Error parsing OrderStatusInfo"));
            }
        }
    }

    /**
     * Items of one store order as read by parseJson; this is the result type of
     * queryOrderDetailsAsync.
     */
    static final class OrderDetails {
        @lombok.Getter
        @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
        static final class Item {
            private final NonEmptyString skuNe;
            private final int quantity;
        }

        private final List<Item> items;

        public List<Item> getItems() {
            return items;
        }

        public OrderDetails(final List<Item> items) {
            this.items = items;
        }

        /**
         * Requires content.items to be an array of objects, each with an sku that
         * NonEmptyString.of accepts; quantity defaults to 1 when absent. A missing key, a
         * non-object item or a rejected sku throws, and every failure ends in one Left whose
         * message carries the full JSON text, so one bad item rejects the whole order.
         */
        public static @NonNull Either<Error, OrderDetails> parseJson(
                final @NonNull JSONObject jsonObject) {
            try {
                final JSONArray jsonItems = jsonObject.getJSONObject("content").getJSONArray("items");
                final int nItems = jsonItems.length();
                final ArrayList<Item> items = new ArrayList<>(jsonItems.length());
                for (int i = 0; i < nItems; ++i) {
                    final JSONObject jsonItem = jsonItems.getJSONObject(i);
                    final Optional<NonEmptyString> sku = NonEmptyString.of(jsonItem.getString("sku"));
                    final int quantity = jsonItem.optInt("quantity", 1);
                    if (sku.isPresent()) {
                        items.add(new Item(sku.get(), quantity));
                    } else {
                        throw new Exception(
                                StringUtils.format("Invalid SKU (item_index=%d)", i));
                    }
                }
                return Either.right(new OrderDetails(items));
            } catch (final Exception e) {
                return Either.left(Error
                        .of("Failed to parse order details from JSON:\n%s", jsonObject.toString()));
            }
        }
    }

    /**
     * Fetches the items of one order with a bearer token. Only a 200 is parsed into OrderDetails;
     * any other status that still carries a JSON body gives a Left tagged with the order id, with
     * recoverability taken from the HTTP code.
     */
    public static @NonNull CompletableFuture<@NonNull Either<Error, OrderDetails>> queryOrderDetailsAsync(
            final long orderId,
            final @NonNull ProjectId projectId,
            final @NonNull AccessToken accessToken,
            final @NonNull ExecutorService executor) {
        try {
            final HttpUrl url = new HttpUrl.Builder().scheme("https")
                    .host("store.privonor.com")
                    .addPathSegments(StringUtils
                            .format("api/v2/project/%d/order/%d", projectId.value, orderId))
                    .build();
            final Request request = new Request.Builder().url(url)
                    .addHeader("Authorization", "Bearer " + accessToken.getToken())
                    .build();
            return sendForJson(request, "GetOrderDetailsAsync", (r, j) -> {
                        if (r.code() == 200) {
                            return OrderDetails.parseJson(j);
                        } else {
                            return Either
                                    .left(Error.of("Failed to retrieve order details (order_id=%d)",
                                            orderId).withRecoverability(
                                            Recoverability.fromHttpStatus(r.code())));
                        }
                    },
                    executor);
        } catch (final Exception e) {
            return FutureUtils
                    .completedAsLeft(
                            Error.of(e, "Failed to build the order-details request")
                    );
        }
    }

    /**
     * Fetches the pending events of a project as a raw JSONArray, sending the auth token as a
     * bearer header.
     */
    public static @NonNull CompletableFuture<@NonNull Either<Error, JSONArray>> queryEventsAsync(
            final @NonNull ProjectId projectId,
            final @NonNull AuthToken authToken,
            final @NonNull ExecutorService executor
    ) {
        try {
            final HttpUrl url = new HttpUrl.Builder().scheme("https")
                    .host("getupdate.privonor.com")
                    .addPathSegments("events")
                    .addQueryParameter("project_id", String.valueOf(projectId.value))
                    .build();

            final Request request = new Request.Builder().url(url)
                    .addHeader("Authorization", "Bearer " + authToken.getValue())
                    .build();

            // The handler runs for every status code whose body parsed as JSON. A body without an
            // events array, an error body included, therefore resolves to an empty array rather
            // than a Left; only transport failures and non-JSON bodies fail.
            return sendForJson(request, "QueryEvents", (r, jsonObject) -> {
                try {
                    return Either.<Error, JSONArray>right(jsonObject.getJSONArray("events"));
                } catch (Exception e) {
                    // A missing or malformed event list counts as no events
                    return Either.<Error, JSONArray>right(new JSONArray());
                }
            }, executor);
        } catch (Exception e) {
            return FutureUtils
                    .completedAsLeft(
                            Error.of(e, "Failed to build the events query request")
                    );
        }
    }

    /**
     * Marks one event as processed with an empty POST and resolves to the same eventId. It calls
     * sendRequest directly because the reply body is never parsed; the body is closed here
     * instead, which releases the connection.
     */
    public static @NonNull CompletableFuture<@NonNull Either<Error, Integer>> markEventAsync(
            final @NonNull AuthToken authToken,
            final int eventId,
            final @NonNull ExecutorService executor
    ) {
        try {
            final HttpUrl url = new HttpUrl.Builder().scheme("https")
                    .host("getupdate.privonor.com")
                    .addPathSegments("events")
                    .addPathSegments(String.valueOf(eventId))
                    .addPathSegments("processed")
                    .build();

            final Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(new byte[0]))
                    .addHeader("Authorization", "Bearer " + authToken.getValue())
                    .build();
            return FutureUtils.map(
                    sendRequest(request, "MarkEvent"), result -> result.flatMapRight(response -> {
                        try {
                            if (response.body() != null) {
                                response.body().close();
                            }
                            // Only an exact 200 counts as success; any other code, other 2xx codes
                            // included, gives a Left whose recoverability comes from the status.
                            return response.code() == 200
                                    ? Either.right(eventId)
                                    : Either.left(Error.of(response.toString()).withRecoverability(
                                            Recoverability.fromHttpStatus(response.code())));
                        } catch (Exception e) {
                            Logger.errorD(e, "[%s] Response handling has thrown", "MarkEvent");
                            return Either.left(Error.of(e, "Failed to handle the response"));
                        }
                    }), executor);
        } catch (Exception e) {
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the mark-event request")
            );
        }
    }

    /**
     * First step of the OAuth2 social login: sends the provider access token and reads an
     * authorization code from the query of login_url in the reply. A random state goes out with
     * the request and must come back unchanged in that URL; a missing or different state gives a
     * Left and no code. Only a 200 reaches this parsing.
     */
    public static @NonNull CompletableFuture<@NonNull Either<Error, AuthCode>> socialAccessTokenToAuthCodeAsync(
            final LoginUtils.@NonNull SocialProvider socialProvider,
            final @NonNull String accessToken,
            final @NonNull OAuth2ClientId clientId,
            final @NonNull ExecutorService executor
    ) {
        try {
            final String sentState = UUID.randomUUID().toString();
            final HttpUrl url = new HttpUrl.Builder()
                    .scheme("https")
                    .host("login.privonor.com")
                    .addPathSegments("api/oauth2/social")
                    .addPathSegment(socialProvider.getName())
                    .addPathSegments("login_with_token")
                    .addQueryParameter("client_id", String.valueOf(clientId.toInteger()))
                    .addQueryParameter("state", sentState)
                    .addQueryParameter("redirect_uri", "https://login.privonor.com/api/blank")
                    .addQueryParameter("response_type", "code")
                    .addQueryParameter("scope", "offline")
                    .build();
            // org.json removes a key when put receives null, so the posted JSON carries only
            // access_token.
            final JSONObject jsonObject = new JSONObject()
                    .put("access_token", accessToken)
                    .put("access_token_secret", null)
                    .put("openid", null);
            return sendForJson(new Request.Builder()
                            .url(url)
                            .post(RequestBody.create(
                                    jsonObject.toString(), MediaType.parse("application/json")))
                            .build(),
                    "SocialAccessTokenToAuthCode", jr -> {
                        try {
                            // getString throws when login_url is missing, and the catch below
                            // turns that into a Left.
                            final Uri uri = Uri.parse(jr.getString("login_url"));
                            final String echoedState = uri.getQueryParameter("state");
                            if (echoedState == null) {
                                Logger.warn(
                                        "Social login response carried no state echo (sent=%s)",
                                        sentState);
                                return Either.left(Error.of(
                                        "The social token code response carried no state"));
                            } else if (!echoedState.equals(sentState)) {
                                Logger.warn(
                                        "Social login state echo does not match the value sent "
                                                + "(sent=%s echoed=%s)",
                                        sentState, echoedState);
                                return Either.left(Error.of(
                                        "The social token code response state does not match"));
                            } else {
                                Logger.debug("Social login state echo matches the value sent");
                            }
                            // Either.ofNullable turns a missing code parameter into the given
                            // error; a present code is wrapped as AuthCode.
                            return Either.ofNullable(
                                            uri.getQueryParameter("code"),
                                            () -> Error.of("The parsed social token code is invalid"))
                                    .mapRight(AuthCode::new);
                        } catch (Throwable t) {
                            return Either
                                    .left(Error.of(t, "Failed to parse the social token code response"));
                        }
                    }, "Failed to acquire the social token code", executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the social auth-code request"));
        }
    }

    /**
     * Second OAuth2 step: posts the code as a form to the token endpoint and resolves to
     * LoginInfo. OAuth2 expects the same client_id and redirect_uri here as in the authorization
     * request, so both values match socialAccessTokenToAuthCodeAsync.
     */
    public static @NonNull CompletableFuture<@NonNull Either<Error, LoginInfo>> authCodeToAuthTokenAsync(
            final @NonNull AuthCode authCode,
            final @NonNull OAuth2ClientId clientId,
            final @NonNull ExecutorService executor
    ) {
        try {
            final FormBody formBody = new FormBody.Builder()
                    .add("code", authCode.getCode())
                    .add("grant_type", "authorization_code")
                    .add("client_id", String.valueOf(clientId.toInteger()))
                    .add("redirect_uri", "https://login.privonor.com/api/blank")
                    .build();
            final HttpUrl url = new HttpUrl.Builder()
                    .scheme("https")
                    .host("login.privonor.com")
                    .addPathSegments("api/oauth2/token").build();
            return sendForJson(new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build(),
                    "AuthCodeToAuthToken",
                    jsonObject -> {
                        try {
                            // access_token is required: getString throws when it is absent, and
                            // the catch returns a Left.
                            final String authToken = jsonObject.getString("access_token");
                            // refresh_token is optional. A missing field reaches TokenValue.of as
                            // an empty string, and any Left from it becomes an empty Optional
                            // instead of failing the login.
                            final Optional<AuthRefreshToken> refreshToken =
                                    TokenValue.of(jsonObject.optString("refresh_token"))
                                            .mapRight(AuthRefreshToken::of).asRight();
                            // A missing expires_in reads as -1 and means no expiry. For example,
                            // 3600 gives ExpiryTime.ofRelativeSecs(3600), and 0 is still passed on
                            // as a relative expiry.
                            final long ttlSecs = jsonObject.optLong("expires_in", -1);
                            return TokenValue.of(authToken,
                                            (ttlSecs > -1) ? ExpiryTime.ofRelativeSecs(ttlSecs) :
                                                    null)
                                    .mapRight(t -> LoginInfo.create(AuthToken.of(t),
                                            refreshToken.orElse(null)));
                        } catch (final Exception e) {
                            return Either
                                    .left(Error.of(e, "Failed to parse the authentication code to "
                                            + "login information response"));
                        }
                    },
                    "Failed to exchange the authentication code for login information", executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the auth-code exchange request"));
        }
    }

    /**
     * Runs the two OAuth2 steps in order. The exchange function needs the AuthCode from the first
     * step, so the token request is built only after that step yields one.
     */
    public static @NonNull CompletableFuture<@NonNull Either<Error, LoginInfo>> socialAccessTokenToLoginInfoAsync(
            final LoginUtils.@NonNull SocialProvider socialProvider,
            final @NonNull String accessToken,
            final @NonNull OAuth2ClientId clientId,
            final @NonNull ExecutorService executor
    ) {
        return FutureUtils.flatMapRight(
                socialAccessTokenToAuthCodeAsync(socialProvider, accessToken, clientId, executor),
                authCode -> authCodeToAuthTokenAsync(authCode, clientId, executor), executor);
    }

    /**
     * Single-request variant keyed by LoginUuid instead of an OAuth2 client id. The endpoint
     * answers with a token directly, and the LoginInfo is built from that token alone, without a
     * refresh token.
     */
    public static @NonNull CompletableFuture<@NonNull Either<Error, LoginInfo>> socialAccessTokenToLoginInfoAsync(
            final LoginUtils.@NonNull SocialProvider socialProvider,
            final @NonNull String accessToken,
            final @NonNull LoginUuid loginUuid,
            final @NonNull ExecutorService executor
    ) {
        try {
            final HttpUrl url = new HttpUrl.Builder()
                    .scheme("https")
                    .host("login.privonor.com")
                    .addPathSegments("api/social")
                    .addPathSegment(socialProvider.getName())
                    .addPathSegments("login_with_token")
                    .addQueryParameter("projectId", loginUuid.toString())
                    .build();
            final JSONObject jsonObject = new JSONObject()
                    .put("access_token", accessToken)
                    .put("access_token_secret", null)
                    .put("openid", null);
            return sendForJson(new Request.Builder()
                            .url(url)
                            .post(RequestBody.create(
                                    jsonObject.toString(), MediaType.parse("application/json")))
                            .build(),
                    "SocialAccessTokenToAuthCode(JWT)",
                    jr -> {
                        try {
                            // getString throws on a missing token and TokenValue.of can reject the
                            // value; both end as a Left.
                            return Either.<Error, String>right(jr.getString("token"))
                                    .flatMapRight(t -> TokenValue.of(t).mapRight(
                                            v -> LoginInfo.create(AuthToken.of(v))));
                        } catch (Exception e) {
                            return Either.left(Error.of(e, "Failed to parse the social token JWT response"));
                        }
                    }, "Failed to acquire the social token JWT", executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(Error.of(e, "Failed to build the social login-info request"));
        }
    }

    /**
     * Exchanges the current social auth token for a new JWT. The token is sent as a bearer header
     * with an empty JSON object as the body. Only a 200 reaches JWT.parse, and optString passes it
     * an empty string when token is absent.
     */
    public static @NonNull CompletableFuture<@NonNull Either<Error, JWT>> refreshSocialTokenAsync(
            final LoginUtils.@NonNull SocialProvider socialProvider,
            final @NonNull AuthToken authToken,
            final @NonNull LoginUuid loginUuid,
            final @NonNull ExecutorService executor
    ) {
        try {
            final HttpUrl url = new HttpUrl.Builder()
                    .scheme("https")
                    .host("login.privonor.com")
                    .addPathSegments("api/social")
                    .addPathSegment(socialProvider.getName())
                    .addPathSegments("refresh_token")
                    .addQueryParameter("projectId", loginUuid.toString())
                    .build();
            return sendForJson(new Request.Builder()
                            .url(url)
                            .post(
                                    RequestBody.create(
                                            "{}", MediaType.parse("application/json")))
                            .addHeader("Authorization", "Bearer " + authToken.getValue())
                            .build(),
                    "RefreshSocialToken",
                    jr -> JWT.parse(jr.optString("token")),
                    StringUtils.format("Failed to refresh %s social token",
                            socialProvider.getName()),
                    executor);
        } catch (Exception e) {
            return FutureUtils.completedAsLeft(Error
                    .of(e,
                            "Failed to build the social-token refresh request"));
        }
    }

    /**
     * Sends the request asynchronously on the shared client and completes once, with either a
     * classified failure or the raw Response. Every HTTP status, 4xx and 5xx included, arrives as
     * a Right. The body is left open, so each caller must read or close it. Completion happens on
     * OkHttp's callback thread.
     */
    static @NonNull CompletableFuture<@NonNull Either<Error, Response>> sendRequest(
            final @NonNull Request request, final String debugTag) {
        final CompletableFuture<Either<Error, Response>> future = new CompletableFuture<>();
        try {
            getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final @NonNull Call call, final @NonNull IOException e) {
                    Logger.errorD(e, "[%s] Sending a request has failed:\n  -> %s: %s",
                            debugTag,
                            request.method(), request.url().redact());
                    future.complete(Either.left(Error.of(Recoverability.classifyThrowable(e),
                            "Sending a request has failed")));
                }

                @Override
                public void onResponse(final @NonNull Call call, final @NonNull Response response) {
                    Logger.debug(
                            "[%s] Received a response from the request (code=%d):\n  -> %s: %s",
                            debugTag, response.code(), request.method(), request.url().redact());
                    future.complete(Either.right(response));
                }
            });
        } catch (Exception e) {
            Logger.errorD(e, "[%s] Dispatching a request has failed:\n  -> %s: %s", debugTag,
                    request
                            .method(), request.url().redact());
            future.complete(Either.left(Error.of(Recoverability.classifyThrowable(e),
                    "Dispatching a request has failed")));
        }
        return future;
    }

    /**
     * Core JSON path. A transport Left passes through unchanged; otherwise parseResponseBody reads
     * and closes the body, and the JSON goes to handler together with the Response for every
     * status code. A body that fails to parse keeps its plain error on a 2xx status but otherwise
     * gets recoverability from the HTTP code; for example, a 503 HTML page becomes a Left
     * classified by 503. Exceptions from handler become a Left.
     */
    static <T> @NonNull CompletableFuture<@NonNull Either<Error, T>> sendForJson(
            final @NonNull Request request, final String debugTag,
            final @NonNull BiFunction<@NonNull Response, @NonNull JSONObject,
                    @NonNull Either<Error, T>>
                    handler,
            final @NonNull ExecutorService executor) {
        return FutureUtils.map(sendRequest(request, debugTag), result -> result.flatMapRight(
                response -> parseResponseBody(response, debugTag).fold(
                        e -> response.isSuccessful()
                                ? Either.left(e)
                                : Either.left(e.withRecoverability(
                                Recoverability.fromHttpStatus(response.code()))), json -> {
                            try {
                                return handler.apply(response, json);
                            } catch (Exception e) {
                                Logger.errorD(e, "[%s] Response handler has thrown", debugTag);
                                return Either.left(Error.of(e, "Failed to handle the response"));
                            }
                        })),
                executor);
    }

    /**
     * Form for handlers that only care about success: exactly 200 reaches handler, and any other
     * status with a JSON body, 201 and 204 included, becomes a Left through parseErrorResponse
     * carrying failureMessage.
     */
    static <T> @NonNull CompletableFuture<@NonNull Either<Error, T>> sendForJson(
            final @NonNull Request request,
            final String debugTag,
            final @NonNull Function<@NonNull JSONObject, @NonNull Either<Error, T>> handler,
            final String failureMessage,
            final @NonNull ExecutorService executor) {
        return sendForJson(request, debugTag, (r, j) -> {
            if (r.code() == 200) {
                return handler.apply(j);
            } else {
                return Either.left(parseErrorResponse(j, failureMessage, r.code()));
            }
        }, executor);
    }

    /**
     * For calls whose success reply carries nothing useful. A 2xx closes the body and yields Unit
     * without parsing it. Otherwise the body is parsed only to enrich the error: JSON goes through
     * parseErrorResponse, and anything else gives failureMessage followed by (code=N). Both carry
     * recoverability from the status.
     */
    static @NonNull CompletableFuture<@NonNull Either<Error, Unit>> sendForNoContent(
            final @NonNull Request request,
            final String debugTag,
            final String failureMessage,
            final @NonNull ExecutorService executor
    ) {
        return FutureUtils.map(sendRequest(request, debugTag), result -> result.flatMapRight(
                response -> {
                    try {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                response.body().close();
                            }
                            return Either.rightUnit();
                        } else {
                            return Either.left(parseResponseBody(response, debugTag).fold(e -> Error
                                            .of("%s (code=%d)", failureMessage, response.code())
                                            .withRecoverability(
                                                    Recoverability.fromHttpStatus(response.code())),
                                    json -> parseErrorResponse(json, failureMessage, response.code())));
                        }
                    } catch (Exception e) {
                        Logger.errorD(e, "[%s] Response handling has thrown", debugTag);
                        return Either.left(Error.of(e, "Failed to handle the response"));
                    }
                }), executor);

    }

    /**
     * Reads the body fully and closes it, so it can run only once per Response. A null body is a
     * Left. An empty or non-JSON body, or a top-level JSON array, makes the JSONObject constructor
     * throw and also ends as a Left.
     */
    static Either<Error, JSONObject> parseResponseBody(
            final Response response,
            final String debugTag) {
        try {
            if (response.body() != null) {
                final String strBody = response.body().string();
                Logger.debug("[%s] Response body received (length=%d)", debugTag, strBody.length());
                response.body().close();
                return Either.right(new JSONObject(strBody));
            } else {
                Logger.errorD("[%s] Response is empty", debugTag);
                return Either.left(Error.of("Response body is missing"));
            }
        } catch (Exception e) {
            Logger.errorD(e, "[%s] Failed to parse response body:\n%s", debugTag, e.getMessage());
            return Either.left(Error.of(e, "Failed to parse response body"));
        }
    }

    /**
     * Builds the error text from failureMessage, the status and, when present, the error object of
     * the body. For example, message X, code 401 and {"error":{"code":"c1"}} give X (code=401)
     * followed by lines code=c1, description=n/a and details=n/a; without an error object only X
     * (code=401) remains.
     */
    static Error parseErrorResponse(
            final @NonNull JSONObject jsonObject,
            final String failureMessage,
            final int code) {
        return Error.of(
                        "%s (code=%d)%s",
                        failureMessage,
                        code,
                        Optional.ofNullable(jsonObject.optJSONObject("error"))
                                .map(e -> StringUtils.format(
                                        ":\n  code=%s\n  description=%s\n  details=%s\n",
                                        e.optString("code", "n/a"),
                                        e.optString("description", "n/a"),
                                        e.optString("details", "n/a")
                                ))
                                .orElse("")
                )
                .withRecoverability(Recoverability.fromHttpStatus(code));
    }

    /**
     * Test hook that replaces the shared client; it is volatile, so a value set on one thread is
     * seen by requests started on other threads.
     */
    @VisibleForTesting
    private static volatile OkHttpClient httpClientOverride;

    @VisibleForTesting
    static void setHttpClientOverride(@Nullable final OkHttpClient httpClient) {
        Server.httpClientOverride = httpClient;
    }

    private static OkHttpClient getHttpClient() {
        // Read once into a local, so the null check and the return use the same value even if the
        // override changes in between. A null override falls back to the lazily created shared
        // client.
        final OkHttpClient override = Server.httpClientOverride;
        if (override != null) {
            return override;
        }
        return getImpl().getHttpClient();
    }

    private static Impl getImpl() {
        return ImplInstanceHolder.INSTANCE;
    }

    /**
     * Keeps the first MAX_DEVICE_AUTH_PAYLOAD_LENGTH characters and logs a warning. For example, a
     * 600-character payload is sent as its first 499 characters, and a 499-character payload is
     * sent unchanged.
     */
    private static String truncateDeviceAuthPayload(final String payload) {
        if (payload.length() <= MAX_DEVICE_AUTH_PAYLOAD_LENGTH) {
            return payload;
        }
        Logger.warn(
                "JWT request payload is too long, truncating (length=%d limit=%d)",
                payload.length(),
                MAX_DEVICE_AUTH_PAYLOAD_LENGTH
        );
        return payload.substring(0, MAX_DEVICE_AUTH_PAYLOAD_LENGTH);
    }
}
