// Stand-in for the library's servers (login, store, pay station status and events), served over
// loopback on 127.0.0.1 and reached through Server.setHttpClientOverride(stub.httpClient()).
package com.privonor.android.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-memory login, store, pay station and events server. It issues signed JWTs, keeps users,
 * orders, invoices, inventories, balances and events, and sells the items of the catalogue
 * resource {@code /catalogue.json}. Orders stay unpaid until {@link #markOrderPaid(long)} is
 * called. The client from {@link #httpClient()} sends every request for the library's hosts to
 * this server and names the asked host in the {@value #HOST_HEADER} header.
 */
public final class PrivonorStubServer implements AutoCloseable {
    private static final String HOST_HEADER = "X-Stub-Host";
    private static final String LOGIN_HOST = "login.privonor.com";
    private static final String STORE_HOST = "store.privonor.com";
    private static final String SECURE_HOST = "secure.privonor.com";
    private static final String SANDBOX_SECURE_HOST = "sandbox-secure.privonor.com";
    private static final String EVENTS_HOST = "getupdate.privonor.com";
    private static final Set<String> HOSTS =
            Set.of(LOGIN_HOST, STORE_HOST, SECURE_HOST, SANDBOX_SECURE_HOST, EVENTS_HOST);
    private static final Set<String> SOCIAL_PROVIDERS = Set.of("babka", "privonor");

    private static final long TOKEN_TTL_SECS = 3600;
    private static final int MAX_PAGE_LIMIT = 50;
    /** Loopback has no geo location; the server places such clients here. */
    private static final String GEO_LOCALE = "en";
    private static final String GEO_COUNTRY = "US";

    // Invoice status numbers as the pay station sends them (1-based).
    private static final int INVOICE_CREATED = 1;
    private static final int INVOICE_DONE = 3;

    private final int projectId;
    private final List<JSONObject> catalogue;
    private final Map<String, JSONObject> catalogueBySku = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final Object lock = new Object();
    private final Map<String, User> users = new HashMap<>();
    private final Map<Long, Order> orders = new HashMap<>();
    private final Map<String, Order> ordersByPaymentToken = new HashMap<>();
    /** The payment request body each order was created with, by order id. */
    private final Map<Long, JSONObject> orderRequests = new HashMap<>();
    private final Map<String, CodeGrant> authCodes = new HashMap<>();
    private final Map<String, CodeGrant> refreshTokens = new HashMap<>();
    private final List<String> requestPaths = new ArrayList<>();
    /** The most items one store items page holds; see {@link #setItemsPageSize(int)}. */
    private volatile int itemsPageSize = MAX_PAGE_LIMIT;
    private long nextOrderId = 1001;
    private long nextInvoiceId = 500001;
    private int nextEventId = 1;

    private HttpServer server;
    private ExecutorService serverExecutor;
    private OkHttpClient httpClient;

    /**
     * @param projectId the store project the server answers for; other project ids get 404.
     */
    public PrivonorStubServer(final int projectId) {
        this.projectId = projectId;
        this.catalogue = loadCatalogue();
        for (final JSONObject item : catalogue) {
            catalogueBySku.put(item.optString("sku"), item);
        }
        random.nextBytes(signingKey);
    }

    /**
     * Binds a free loopback port and builds the client. Returns this, for try-with-resources.
     */
    public PrivonorStubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serverExecutor = Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "privonor-stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(serverExecutor);
        server.createContext("/", this::handle);
        server.start();
        final int port = server.getAddress().getPort();
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    final Request request = chain.request();
                    final String host = request.url().host();
                    // Only the five library hosts are routed. All of them are served by this one
                    // process on one loopback port over plain HTTP. The rewritten URL no longer
                    // names the host, so the host travels in the header that handle reads to
                    // choose a route.
                    if (!HOSTS.contains(host)) {
                        throw new IOException("The stand-in server does not serve this host: " + host);
                    }
                    final HttpUrl url = request.url().newBuilder()
                            .scheme("http").host("127.0.0.1").port(port).build();
                    return chain.proceed(request.newBuilder().url(url).header(HOST_HEADER, host).build());
                })
                .build();
        return this;
    }

    public void stop() {
        if (httpClient != null) {
            httpClient.dispatcher().executorService().shutdown();
            httpClient.connectionPool().evictAll();
            httpClient = null;
        }
        if (server != null) {
            server.stop(0);
            serverExecutor.shutdownNow();
            server = null;
        }
    }

    @Override
    public void close() {
        stop();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The client to hand to Server.setHttpClientOverride. Requests for hosts other than the
     * library's fail with an IOException.
     */
    public OkHttpClient httpClient() {
        return httpClient;
    }

    /**
     * Number of requests received so far whose path starts with pathPrefix, for example
     * "/api/v2/project/123/items" or "/events". The leading slash is optional.
     */
    public int requestCount(final String pathPrefix) {
        final String prefix = pathPrefix.startsWith("/") ? pathPrefix : "/" + pathPrefix;
        synchronized (lock) {
            return (int) requestPaths.stream().filter(p -> p.startsWith(prefix)).count();
        }
    }

    /**
     * Sets the most items one store items page holds (1 to 50, 50 at start): a request asking for
     * more gets a page of this size, with has_more when more items match, as a store whose page
     * cap is smaller than the limit asked answers. Returns this.
     */
    public PrivonorStubServer setItemsPageSize(final int size) {
        if (size < 1 || size > MAX_PAGE_LIMIT) {
            throw new IllegalArgumentException("Page size out of 1.." + MAX_PAGE_LIMIT + ": " + size);
        }
        itemsPageSize = size;
        return this;
    }

    /**
     * The payment request body an order was created with (quantity, sandbox, settings with its
     * return_url, custom_parameters, ...), or null for an unknown order. The pay station sends the
     * buyer to settings.return_url once the payment ends.
     */
    public JSONObject orderRequest(final long orderId) {
        synchronized (lock) {
            return orderRequests.get(orderId);
        }
    }

    /**
     * Completes the payment of an unpaid order: its invoice becomes DONE, the order "done", the
     * bought items are granted (a bundle grants its contents, a currency goes to the balance) and
     * a "payment" event is queued for the buyer. Returns the invoice id.
     */
    public long markOrderPaid(final long orderId) {
        synchronized (lock) {
            final Order order = orders.get(orderId);
            if (order == null) {
                throw new IllegalArgumentException("Unknown order: " + orderId);
            }
            if (!"new".equals(order.status)) {
                throw new IllegalStateException("Order is not unpaid: " + orderId + " (" + order.status + ")");
            }
            order.invoiceStatus = INVOICE_DONE;
            order.status = "done";
            final User user = users.get(order.userId);
            final JSONObject data;
            try {
                final JSONArray lineItems = new JSONArray();
                grant(user, catalogueBySku.get(order.sku), order.quantity, lineItems);
                data = paymentEventData(user, order, lineItems);
            } catch (final JSONException e) {
                throw new IllegalStateException("Failed to build the payment event", e);
            }
            user.events.add(new Event(nextEventId++,
                    Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), data));
            return order.invoiceId;
        }
    }

    /**
     * Queues an event with the given notification data (for example an "order_paid" or any other
     * notification_type) for the buyer of an order. Returns the event id.
     */
    public int queueEvent(final long orderId, final JSONObject data) {
        synchronized (lock) {
            final Order order = orders.get(orderId);
            if (order == null) {
                throw new IllegalArgumentException("Unknown order: " + orderId);
            }
            final Event event = new Event(nextEventId++, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), data);
            users.get(order.userId).events.add(event);
            return event.id;
        }
    }

    /**
     * The "payment" notification PrivonorEvent parses: purchase.order {id, lineitems},
     * transaction.id (the invoice id) and the order's custom parameters.
     */
    private JSONObject paymentEventData(final User user, final Order order, final JSONArray lineItems)
            throws JSONException {
        return new JSONObject()
                .put("notification_type", "payment")
                .put("user", new JSONObject().put("id", user.id))
                .put("purchase", new JSONObject().put("order",
                        new JSONObject().put("id", order.id).put("lineitems", lineItems)))
                .put("transaction", new JSONObject()
                        .put("id", order.invoiceId)
                        .put("project_id", projectId)
                        .put("dry_run", order.sandbox ? 1 : 0))
                .put("custom_parameters", order.customParameters);
    }

    // region Request dispatch

    private void handle(final HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            final String path = exchange.getRequestURI().getRawPath();
            synchronized (lock) {
                requestPaths.add(path);
            }
            final String host = exchange.getRequestHeaders().getFirst(HOST_HEADER);
            final List<String> segments = new ArrayList<>();
            for (final String segment : path.split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            final Call call = new Call(exchange.getRequestMethod(), segments,
                    parseForm(exchange.getRequestURI().getRawQuery()), body,
                    bearerToken(exchange.getRequestHeaders().getFirst("Authorization")));
            if (LOGIN_HOST.equals(host)) {
                reply = routeLogin(call);
            } else if (STORE_HOST.equals(host)) {
                reply = routeStore(call);
            } else if (SECURE_HOST.equals(host) || SANDBOX_SECURE_HOST.equals(host)) {
                call.expect("GET", "paystation2", "api", "payments", "status");
                reply = paymentStatus(call, SANDBOX_SECURE_HOST.equals(host));
            } else if (EVENTS_HOST.equals(host)) {
                reply = routeEvents(call);
            } else {
                throw new HttpError(404, "unknown_host", "Unknown host: " + host);
            }
        } catch (final HttpError e) {
            reply = Reply.json(e.status, errorBody(e.code, e.getMessage()));
        } catch (final JSONException e) {
            reply = Reply.json(422, errorBody("invalid_request", "Malformed JSON: " + e.getMessage()));
        } catch (final RuntimeException e) {
            reply = Reply.json(500, errorBody("internal_error", String.valueOf(e)));
        }

        for (final Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            final byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Reply routeLogin(final Call call) throws JSONException {
        final List<String> s = call.segments;
        if (call.matches("POST", "api", "login", "device", "android")) {
            return deviceLogin(call);
        } else if (call.matches("POST", "api", "oauth2", "token")) {
            return oauth2Token(call);
        } else if (s.size() == 5 && s.get(0).equals("api") && s.get(4).equals("login_with_token")
                && (s.get(1) + "/" + s.get(2)).equals("oauth2/social")) {
            call.expectMethod("POST");
            return oauth2SocialCode(call, s.get(3));
        } else if (s.size() == 4 && s.get(0).equals("api") && s.get(1).equals("social")
                && s.get(3).equals("login_with_token")) {
            call.expectMethod("POST");
            return socialLogin(call, s.get(2));
        } else if (s.size() == 4 && s.get(0).equals("api") && s.get(1).equals("social")
                && s.get(3).equals("refresh_token")) {
            call.expectMethod("POST");
            return socialRefresh(call, s.get(2));
        }
        throw new HttpError(404, "not_found", "No such login endpoint");
    }

    private Reply routeStore(final Call call) throws JSONException {
        final List<String> s = call.segments;
        if (s.size() < 5 || !s.get(0).equals("api") || !s.get(1).equals("v2") || !s.get(2).equals("project")) {
            throw new HttpError(404, "not_found", "No such store endpoint");
        }
        if (!s.get(3).equals(String.valueOf(projectId))) {
            throw new HttpError(404, "project_not_found", "Unknown project: " + s.get(3));
        }
        final String rest = String.join("/", s.subList(4, s.size()));
        if (rest.equals("items")) {
            call.expectMethod("GET");
            return items(call, item -> true);
        } else if (rest.equals("items/virtual_items")) {
            call.expectMethod("GET");
            return items(call, item -> "virtual_good".equals(item.optString("type")));
        } else if (s.size() == 7 && rest.startsWith("payment/item/")) {
            call.expectMethod("POST");
            return createOrder(call, s.get(6));
        } else if (s.size() == 6 && s.get(4).equals("order")) {
            call.expectMethod("GET");
            return order(call, s.get(5));
        } else if (rest.equals("user/inventory/items")) {
            call.expectMethod("GET");
            return inventory(call);
        } else if (rest.equals("user/inventory/item/consume")) {
            call.expectMethod("POST");
            return consume(call);
        } else if (rest.equals("user/virtual_currency_balance")) {
            call.expectMethod("GET");
            return balance(call);
        } else if (rest.equals("user/time_limited_items")) {
            call.expectMethod("GET");
            return timeLimitedItems(call);
        }
        throw new HttpError(404, "not_found", "No such store endpoint: " + rest);
    }

    private Reply routeEvents(final Call call) throws JSONException {
        if (call.matches("GET", "events")) {
            return events(call);
        }
        final List<String> s = call.segments;
        if (s.size() == 3 && s.get(0).equals("events") && s.get(2).equals("processed")) {
            call.expectMethod("POST");
            return markEventProcessed(call, s.get(1));
        }
        throw new HttpError(404, "not_found", "No such events endpoint");
    }

    // endregion

    // region Login host

    private Reply deviceLogin(final Call call) throws JSONException {
        final UUID loginProject = call.uuidParam("projectId");
        final JSONObject body = call.jsonBody();
        final String deviceId = body.optString("device_id", "");
        if (deviceId.isEmpty()) {
            throw new HttpError(422, "invalid_request", "`device_id` is required");
        }
        final String userId = userIdOf("device", loginProject + ":" + deviceId);
        final JSONObject claims = new JSONObject();
        final String payload = call.param("payload");
        if (payload != null) {
            claims.put("payload", payload);
        }
        synchronized (lock) {
            final User user = userOf(userId);
            if ("1".equals(call.param("with_logout"))) {
                // Logging out ends every session issued so far.
                user.generation++;
            }
            return Reply.json(200, new JSONObject().put("token", issueToken(user, claims)));
        }
    }

    private Reply socialLogin(final Call call, final String provider) throws JSONException {
        checkProvider(provider);
        call.uuidParam("projectId");
        final String socialToken = requireAccessToken(call.jsonBody());
        synchronized (lock) {
            final User user = userOf(userIdOf(provider, socialToken));
            return Reply.json(200, new JSONObject()
                    .put("token", issueToken(user, socialClaims(provider, socialToken))));
        }
    }

    private Reply socialRefresh(final Call call, final String provider) throws JSONException {
        checkProvider(provider);
        call.uuidParam("projectId");
        synchronized (lock) {
            // An expired token may be refreshed; only its signature and session must hold.
            final JSONObject claims = verifyToken(call.bearer, true);
            if (claims == null) {
                throw new HttpError(401, "unauthorized", "Missing or invalid token");
            }
            if (!"social".equals(claims.optString("type")) || !provider.equals(claims.optString("provider"))) {
                throw new HttpError(422, "invalid_request", "The token is not a `" + provider + "` social token");
            }
            final User user = users.get(claims.optString("sub"));
            return Reply.json(200, new JSONObject().put("token", issueToken(user,
                    socialClaims(provider, claims.optString("social_access_token")))));
        }
    }

    private Reply oauth2SocialCode(final Call call, final String provider) throws JSONException {
        checkProvider(provider);
        final int clientId = call.intParam("client_id");
        if (!"code".equals(call.param("response_type"))) {
            throw new HttpError(422, "invalid_request", "`response_type` must be `code`");
        }
        final String redirectUri = call.requireParam("redirect_uri");
        final String socialToken = requireAccessToken(call.jsonBody());
        final String code = randomToken();
        synchronized (lock) {
            final User user = userOf(userIdOf(provider, socialToken));
            authCodes.put(code, new CodeGrant(user.id, clientId, redirectUri, socialClaims(provider, socialToken)));
        }
        final String state = call.param("state");
        final String loginUrl = redirectUri + (redirectUri.contains("?") ? "&" : "?")
                + "code=" + encode(code) + (state != null ? "&state=" + encode(state) : "");
        return Reply.json(200, new JSONObject().put("login_url", loginUrl));
    }

    private Reply oauth2Token(final Call call) throws JSONException {
        final Map<String, List<String>> form = parseForm(new String(call.body, StandardCharsets.UTF_8));
        final String grantType = first(form, "grant_type");
        final String clientId = first(form, "client_id");
        synchronized (lock) {
            final CodeGrant grant;
            if ("authorization_code".equals(grantType)) {
                grant = authCodes.remove(String.valueOf(first(form, "code")));
                if (grant == null || !grant.redirectUri.equals(first(form, "redirect_uri"))) {
                    throw new HttpError(400, "invalid_grant", "Unknown or used code, or another redirect_uri");
                }
            } else if ("refresh_token".equals(grantType)) {
                grant = refreshTokens.remove(String.valueOf(first(form, "refresh_token")));
                if (grant == null) {
                    throw new HttpError(400, "invalid_grant", "Unknown or used refresh token");
                }
            } else {
                throw new HttpError(400, "unsupported_grant_type", "Unsupported grant_type: " + grantType);
            }
            if (!String.valueOf(grant.clientId).equals(clientId)) {
                throw new HttpError(400, "invalid_client", "The grant belongs to another client");
            }
            final String refreshToken = randomToken();
            refreshTokens.put(refreshToken, grant);
            return Reply.json(200, new JSONObject()
                    .put("access_token", issueToken(users.get(grant.userId), grant.claims))
                    .put("refresh_token", refreshToken)
                    .put("expires_in", TOKEN_TTL_SECS)
                    .put("token_type", "bearer"));
        }
    }

    private static void checkProvider(final String provider) {
        if (!SOCIAL_PROVIDERS.contains(provider)) {
            throw new HttpError(404, "provider_not_found", "Unknown social provider: " + provider);
        }
    }

    private static String requireAccessToken(final JSONObject body) {
        final String accessToken = body.optString("access_token", "");
        if (accessToken.isEmpty()) {
            throw new HttpError(422, "invalid_request", "`access_token` is required");
        }
        return accessToken;
    }

    private static JSONObject socialClaims(final String provider, final String socialToken) throws JSONException {
        return new JSONObject()
                .put("type", "social")
                .put("provider", provider)
                .put("social_access_token", socialToken);
    }

    // endregion

    // region Store host

    private Reply items(final Call call, final Predicate<JSONObject> filter) throws JSONException {
        if (call.bearer != null) {
            requireUser(call);
        }
        final List<String> skus = call.params("sku[]");
        final List<JSONObject> matching = new ArrayList<>();
        for (final JSONObject item : catalogue) {
            if (filter.test(item) && (skus.isEmpty() || skus.contains(item.optString("sku")))) {
                matching.add(item);
            }
        }
        final int offset = call.intParam("offset", 0);
        final int limit = Math.min(call.pageLimit(), itemsPageSize);
        final JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(matching.size(), offset + limit); i++) {
            page.put(new JSONObject(matching.get(i).toString()));
        }
        final Reply reply = Reply.json(200, new JSONObject()
                .put("has_more", offset + limit < matching.size())
                .put("items", page));
        // Geo headers are sent only when with_geo is "true". They then always carry the fixed
        // GEO_LOCALE and GEO_COUNTRY, whatever the client, because no location is looked up.
        if ("true".equals(call.param("with_geo"))) {
            reply.headers.put("X-User-Locale-Code", GEO_LOCALE);
            reply.headers.put("X-User-Country-Code", GEO_COUNTRY);
        }
        return reply;
    }

    private Reply createOrder(final Call call, final String sku) throws JSONException {
        final JSONObject body = call.jsonBody();
        synchronized (lock) {
            final User user = requireUser(call);
            final JSONObject item = catalogueBySku.get(sku);
            if (item == null) {
                throw new HttpError(404, "item_not_found", "Item not found: " + sku);
            }
            if ("virtual_currency".equals(item.optString("type"))) {
                throw new HttpError(422, "not_purchasable",
                        "A virtual currency is sold only through a currency package: " + sku);
            }
            if (item.optBoolean("is_free") || item.optJSONObject("price") == null) {
                throw new HttpError(422, "not_purchasable", "Item has no real-money price: " + sku);
            }
            final long quantity = body.optLong("quantity", 1);
            if (quantity < 1) {
                throw new HttpError(422, "invalid_request", "`quantity` must be at least 1");
            }
            final JSONObject customParameters = body.optJSONObject("custom_parameters");
            final Order order = new Order(nextOrderId++, nextInvoiceId++, user.id, sku, quantity,
                    body.optBoolean("sandbox", false), randomToken(),
                    customParameters != null ? customParameters : new JSONObject());
            orders.put(order.id, order);
            ordersByPaymentToken.put(order.paymentToken, order);
            orderRequests.put(order.id, body);
            return Reply.json(200, new JSONObject()
                    .put("order_id", order.id)
                    .put("token", order.paymentToken));
        }
    }

    private Reply order(final Call call, final String orderIdText) throws JSONException {
        synchronized (lock) {
            final Order byPaymentToken = ordersByPaymentToken.get(call.bearer);
            final String userId = byPaymentToken != null ? null : requireUser(call).id;
            final Order order = orders.get(parseLongOrMinus1(orderIdText));
            // The payment token reads only its own order, a user only theirs.
            if (order == null || (byPaymentToken != null ? byPaymentToken != order : !order.userId.equals(userId))) {
                throw new HttpError(404, "order_not_found", "Order not found: " + orderIdText);
            }
            final JSONObject price = catalogueBySku.get(order.sku).getJSONObject("price");
            final JSONObject unitPrice = new JSONObject()
                    .put("amount", price.getString("amount"))
                    .put("amount_without_discount", price.optString("amount_without_discount", price.getString("amount")))
                    .put("currency", price.getString("currency"));
            final String total = new BigDecimal(price.getString("amount"))
                    .multiply(BigDecimal.valueOf(order.quantity)).toPlainString();
            return Reply.json(200, new JSONObject()
                    .put("order_id", order.id)
                    .put("status", order.status)
                    .put("content", new JSONObject()
                            .put("price", new JSONObject().put("amount", total).put("currency", price.getString("currency")))
                            .put("is_free", false)
                            .put("items", new JSONArray().put(new JSONObject()
                                    .put("sku", order.sku)
                                    .put("quantity", order.quantity)
                                    .put("is_free", false)
                                    .put("price", unitPrice)))));
        }
    }

    private Reply inventory(final Call call) throws JSONException {
        final int offset = call.intParam("offset", 0);
        final int limit = call.pageLimit();
        synchronized (lock) {
            final User user = requireUser(call);
            final List<Map.Entry<String, Long>> owned = new ArrayList<>();
            for (final Map.Entry<String, Long> entry : user.inventory.entrySet()) {
                if (entry.getValue() > 0) {
                    owned.add(entry);
                }
            }
            final JSONArray page = new JSONArray();
            for (int i = offset; i < Math.min(owned.size(), offset + limit); i++) {
                final JSONObject item = catalogueBySku.get(owned.get(i).getKey());
                page.put(describe(item)
                        .put("instance_id", JSONObject.NULL)
                        .put("quantity", owned.get(i).getValue())
                        .put("virtual_item_type", item.optString("virtual_item_type"))
                        .put("remaining_uses", JSONObject.NULL)
                        .put("groups", new JSONArray())
                        .put("attributes", new JSONArray()));
            }
            return Reply.json(200, new JSONObject().put("items", page));
        }
    }

    private Reply consume(final Call call) throws JSONException {
        final JSONObject body = call.jsonBody();
        final String sku = body.optString("sku", "");
        final long quantity = body.isNull("quantity") ? 1 : body.getLong("quantity");
        synchronized (lock) {
            final User user = requireUser(call);
            final JSONObject item = catalogueBySku.get(sku);
            if (item == null) {
                throw new HttpError(404, "item_not_found", "Item not found: " + sku);
            }
            if (quantity < 1) {
                throw new HttpError(422, "invalid_request", "`quantity` must be at least 1");
            }
            final boolean currency = "virtual_currency".equals(item.optString("type"));
            if (!currency && !"consumable".equals(item.optString("virtual_item_type"))) {
                throw new HttpError(422, "not_consumable", "Item is not consumable: " + sku);
            }
            final Map<String, Long> holdings = currency ? user.balance : user.inventory;
            final long owned = holdings.getOrDefault(sku, 0L);
            if (owned < quantity) {
                throw new HttpError(422, "not_enough_items",
                        "Cannot consume " + quantity + " of " + sku + ", the user has " + owned);
            }
            holdings.put(sku, owned - quantity);
            return Reply.noContent();
        }
    }

    private Reply balance(final Call call) throws JSONException {
        synchronized (lock) {
            final User user = requireUser(call);
            final JSONArray items = new JSONArray();
            for (final JSONObject item : catalogue) {
                if ("virtual_currency".equals(item.optString("type"))) {
                    items.put(describe(item).put("amount", user.balance.getOrDefault(item.getString("sku"), 0L)));
                }
            }
            return Reply.json(200, new JSONObject().put("items", items));
        }
    }

    private Reply timeLimitedItems(final Call call) throws JSONException {
        synchronized (lock) {
            final User user = requireUser(call);
            final JSONArray items = new JSONArray();
            for (final Map.Entry<String, Long> entry : user.inventory.entrySet()) {
                final JSONObject item = catalogueBySku.get(entry.getKey());
                if (entry.getValue() > 0 && "non_renewing_subscription".equals(item.optString("virtual_item_type"))) {
                    items.put(describe(item).put("expired_at", JSONObject.NULL).put("status", "active"));
                }
            }
            return Reply.json(200, new JSONObject().put("items", items));
        }
    }

    private static JSONObject describe(final JSONObject item) throws JSONException {
        return new JSONObject()
                .put("sku", item.getString("sku"))
                .put("type", item.getString("type"))
                .put("name", item.optString("name"))
                .put("description", item.optString("description"))
                .put("image_url", item.optString("image_url"));
    }

    /**
     * Grants quantity of item (a bundle: its contents, multiplied) and appends the line items of
     * the payment event: the item itself, then, for a bundle, each content entry.
     */
    private void grant(final User user, final JSONObject item, final long quantity, final JSONArray lineItems) throws JSONException {
        final String sku = item.getString("sku");
        final String type = item.getString("type");
        lineItems.put(new JSONObject().put("sku", sku).put("quantity", quantity).put("type", type));
        switch (type) {
            case "virtual_good":
                user.inventory.merge(sku, quantity, Long::sum);
                break;
            case "virtual_currency":
                user.balance.merge(sku, quantity, Long::sum);
                break;
            default:
                final JSONArray content = item.getJSONArray("content");
                for (int i = 0; i < content.length(); i++) {
                    final JSONObject entry = content.getJSONObject(i);
                    grant(user, entry, quantity * entry.optLong("quantity", 1), lineItems);
                }
                break;
        }
    }

    // endregion

    // region Pay station and events hosts

    private Reply paymentStatus(final Call call, final boolean sandboxHost) throws JSONException {
        synchronized (lock) {
            final Order order = ordersByPaymentToken.get(call.requireParam("access_token"));
            // Sandbox payments are known only to the sandbox pay station, and the other way round.
            if (order == null || order.sandbox != sandboxHost) {
                throw new HttpError(404, "not_found", "No invoices for this token");
            }
            return Reply.json(200, new JSONObject().put("invoices_data", new JSONArray().put(new JSONObject()
                    .put("invoice_id", order.invoiceId)
                    .put("status", order.invoiceStatus)
                    .put("order_id", order.id))));
        }
    }

    private Reply events(final Call call) throws JSONException {
        if (!String.valueOf(projectId).equals(call.param("project_id"))) {
            throw new HttpError(404, "project_not_found", "Unknown project: " + call.param("project_id"));
        }
        synchronized (lock) {
            final User user = requireUser(call);
            final JSONArray events = new JSONArray();
            for (final Event event : user.events) {
                if (!event.processed) {
                    events.put(new JSONObject()
                            .put("id", event.id)
                            .put("created_at", event.createdAt)
                            .put("data", event.data));
                }
            }
            return Reply.json(200, new JSONObject().put("events", events));
        }
    }

    private Reply markEventProcessed(final Call call, final String eventIdText) throws JSONException {
        synchronized (lock) {
            final User user = requireUser(call);
            for (final Event event : user.events) {
                if (String.valueOf(event.id).equals(eventIdText)) {
                    event.processed = true;
                    return Reply.json(200, new JSONObject());
                }
            }
            throw new HttpError(404, "event_not_found", "Event not found: " + eventIdText);
        }
    }

    // endregion

    // region Users and tokens

    private static String userIdOf(final String kind, final String key) {
        return UUID.nameUUIDFromBytes((kind + ":" + key).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private User userOf(final String userId) {
        return users.computeIfAbsent(userId, User::new);
    }

    private User requireUser(final Call call) throws JSONException {
        synchronized (lock) {
            final JSONObject claims = verifyToken(call.bearer, false);
            if (claims == null) {
                throw new HttpError(401, "unauthorized", "Missing, invalid or expired token");
            }
            return users.get(claims.getString("sub"));
        }
    }

    /**
     * A JWT signed with HS256 by this server: sub (the user id), iat, exp, the user's session
     * generation and the given claims.
     */
    private String issueToken(final User user, final JSONObject extraClaims) throws JSONException {
        final long now = Instant.now().getEpochSecond();
        final JSONObject payload = new JSONObject(extraClaims.toString())
                .put("sub", user.id)
                .put("iat", now)
                .put("exp", now + TOKEN_TTL_SECS)
                .put("gen", user.generation);
        final String unsigned = base64Url(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString())
                + "." + base64Url(payload.toString());
        return unsigned + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sign(unsigned));
    }

    /**
     * The claims of a token this server signed whose user and session are current, or of a
     * JWT-shaped token signed elsewhere that names a user in "sub" (the Login SDK stand-in signs its
     * tokens on the device, with a key this server is not told), else null.
     */
    private JSONObject verifyToken(final String token, final boolean allowExpired) {
        if (token == null) {
            return null;
        }
        final String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            final byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            final boolean ours = MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]));
            final JSONObject claims = new JSONObject(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            final String sub = claims.optString("sub");
            // A token this server did not sign is taken at its word. Its "sub" is looked up, or a
            // new user is made for it, and its "gen" claim is not compared. So a login with
            // with_logout ends only the tokens signed here.
            final User user = ours ? users.get(sub) : sub.isEmpty() ? null : userOf(sub);
            if (user == null || (ours && claims.optInt("gen", -1) != user.generation)) {
                return null;
            }
            if (!allowExpired && claims.getLong("exp") <= Instant.now().getEpochSecond()) {
                return null;
            }
            return claims;
        } catch (final IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private byte[] sign(final String data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (final Exception e) {
            throw new IllegalStateException("HmacSHA256 is unavailable", e);
        }
    }

    private static String base64Url(final String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String randomToken() {
        final byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // endregion

    // region Helpers

    private static List<JSONObject> loadCatalogue() {
        try (InputStream in = PrivonorStubServer.class.getResourceAsStream("/catalogue.json")) {
            if (in == null) {
                throw new IllegalStateException("The catalogue resource /catalogue.json is missing");
            }
            final JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            final List<JSONObject> items = new ArrayList<>(array.length());
            final Set<String> skus = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.getJSONObject(i);
                if (!skus.add(item.getString("sku"))
                        || !Set.of("virtual_good", "virtual_currency", "bundle").contains(item.getString("type"))) {
                    throw new IllegalStateException("Duplicate SKU or unknown type in the catalogue: " + item);
                }
                items.add(item);
            }
            for (final JSONObject item : items) {
                final JSONArray content = item.optJSONArray("content");
                for (int i = 0; content != null && i < content.length(); i++) {
                    if (!skus.contains(content.getJSONObject(i).getString("sku"))) {
                        throw new IllegalStateException("Bundle content is not in the catalogue: " + item);
                    }
                }
            }
            return Collections.unmodifiableList(items);
        } catch (final IOException | JSONException e) {
            throw new IllegalStateException("Failed to load the catalogue", e);
        }
    }

    private static Map<String, List<String>> parseForm(final String text) {
        final Map<String, List<String>> result = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (final String pair : text.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
            final String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private static String first(final Map<String, List<String>> form, final String key) {
        final List<String> values = form.get(key);
        return values == null ? null : values.get(0);
    }

    private static String bearerToken(final String authorization) {
        return authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim()
                : null;
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static long parseLongOrMinus1(final String text) {
        try {
            return Long.parseLong(text);
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    /** The error shape Server.parseErrorResponse reads: {"error": {code, description}}. */
    private static JSONObject errorBody(final String code, final String description) {
        try {
            return new JSONObject().put("error", new JSONObject()
                    .put("code", code)
                    .put("description", description));
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    // region Types

    private static final class Call {
        final String method;
        final List<String> segments;
        final Map<String, List<String>> query;
        final byte[] body;
        final String bearer;

        Call(final String method, final List<String> segments, final Map<String, List<String>> query,
             final byte[] body, final String bearer) {
            this.method = method;
            this.segments = segments;
            this.query = query;
            this.body = body;
            this.bearer = bearer;
        }

        boolean matches(final String expectedMethod, final String... path) {
            if (!segments.equals(List.of(path))) {
                return false;
            }
            expectMethod(expectedMethod);
            return true;
        }

        void expect(final String expectedMethod, final String... path) {
            if (!matches(expectedMethod, path)) {
                throw new HttpError(404, "not_found", "No such endpoint: " + String.join("/", segments));
            }
        }

        void expectMethod(final String expectedMethod) {
            if (!method.equals(expectedMethod)) {
                throw new HttpError(405, "method_not_allowed", method + " is not allowed here");
            }
        }

        String param(final String name) {
            return first(query, name);
        }

        List<String> params(final String name) {
            return query.getOrDefault(name, Collections.emptyList());
        }

        String requireParam(final String name) {
            final String value = param(name);
            if (value == null || value.isEmpty()) {
                throw new HttpError(422, "invalid_request", "`" + name + "` is required");
            }
            return value;
        }

        int intParam(final String name) {
            try {
                return Integer.parseInt(requireParam(name));
            } catch (final NumberFormatException e) {
                throw new HttpError(422, "invalid_request", "`" + name + "` must be an integer");
            }
        }

        int intParam(final String name, final int fallback) {
            return param(name) == null ? fallback : intParam(name);
        }

        int pageLimit() {
            final int limit = intParam("limit", MAX_PAGE_LIMIT);
            if (limit < 1 || limit > MAX_PAGE_LIMIT || intParam("offset", 0) < 0) {
                throw new HttpError(422, "invalid_request",
                        "`limit` must be within 1.." + MAX_PAGE_LIMIT + " and `offset` not negative");
            }
            return limit;
        }

        UUID uuidParam(final String name) {
            try {
                return UUID.fromString(requireParam(name));
            } catch (final IllegalArgumentException e) {
                throw new HttpError(422, "invalid_request", "`" + name + "` must be a UUID");
            }
        }

        JSONObject jsonBody() throws JSONException {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    private static final class Reply {
        final int status;
        final JSONObject body;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Reply(final int status, final JSONObject body) {
            this.status = status;
            this.body = body;
        }

        static Reply json(final int status, final JSONObject body) {
            return new Reply(status, body);
        }

        static Reply noContent() {
            return new Reply(204, null);
        }
    }

    private static final class HttpError extends RuntimeException {
        final int status;
        final String code;

        HttpError(final int status, final String code, final String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    private static final class User {
        final String id;
        /** Bumped by a login with logout; tokens of older generations are refused. */
        int generation;
        /** Virtual goods by SKU, in the order first granted. */
        final Map<String, Long> inventory = new LinkedHashMap<>();
        final Map<String, Long> balance = new LinkedHashMap<>();
        final List<Event> events = new ArrayList<>();

        User(final String id) {
            this.id = id;
        }
    }

    private static final class Order {
        final long id;
        final long invoiceId;
        final String userId;
        final String sku;
        final long quantity;
        final boolean sandbox;
        final String paymentToken;
        final JSONObject customParameters;
        /** "new" until paid, then "done". */
        String status = "new";
        int invoiceStatus = INVOICE_CREATED;

        Order(final long id, final long invoiceId, final String userId, final String sku, final long quantity,
              final boolean sandbox, final String paymentToken, final JSONObject customParameters) {
            this.id = id;
            this.invoiceId = invoiceId;
            this.userId = userId;
            this.sku = sku;
            this.quantity = quantity;
            this.sandbox = sandbox;
            this.paymentToken = paymentToken;
            this.customParameters = customParameters;
        }
    }

    private static final class Event {
        final int id;
        final String createdAt;
        final JSONObject data;
        boolean processed;

        Event(final int id, final String createdAt, final JSONObject data) {
            this.id = id;
            this.createdAt = createdAt;
            this.data = data;
        }
    }

    /** What an authorization code or a refresh token stands for. */
    private static final class CodeGrant {
        final String userId;
        final int clientId;
        final String redirectUri;
        final JSONObject claims;

        CodeGrant(final String userId, final int clientId, final String redirectUri, final JSONObject claims) {
            this.userId = userId;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.claims = claims;
        }
    }

    // endregion
}
