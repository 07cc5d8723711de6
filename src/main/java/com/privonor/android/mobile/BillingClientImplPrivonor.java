/*
 * Implements the billing client on top of a web store and the XPayments payment activity. It
 * connects, authenticates, queries products and purchases, creates orders, runs payment flows, and
 * validates or consumes purchases. Every operation reads the volatile connection state, which
 * moves from Disconnected to Connecting, Connected, Authenticated and finally Closed, and writes
 * to it happen under the instance lock. Public calls return at once and do their work as future
 * chains on the thread pool's executor, authenticating on demand through authenticateAsync, then
 * post results to the main thread, where most of them are dropped if the client was closed
 * meanwhile. Payment flows open a proxy activity, start the payment intent with a fixed request
 * code, and when it closes confirm the outcome through retried invoice or order status queries
 * before turning it into purchases.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.privonor.android.login.util.AnalyticsUtils;
import com.privonor.android.payments.CustomDomainConfig;
import com.privonor.android.payments.PayStationDomainConfig;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Billing client backed by the Privonor store and payment pages. All callback results are delivered
 * on the main thread and dropped once the client is closed.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {

  /**
   * Built from the application context in the constructor and handed to each PrivonorEventManager
   * that authenticateAsync creates, so all event managers of this client share one monitor.
   */
  private final FocusMonitor focusMonitor;
  /**
   * Integration settings. authenticateAsync reads the authentication block from it, including the
   * project ID used for order and store managers. It also reads the optional events block, whose
   * presence decides between the event-driven and the inventory purchase manager.
   */
  private final Config.Integration.Privonor integration;

  /**
   * Source of the executor used by every future chain here. endConnection shuts that executor
   * down, which is why startConnection checks isShutdown before registering its completion
   * handler.
   */
  private final ThreadPool threadPool;
  /**
   * Current connection state. Reads go through getBillingConnectionStateInternal without locking,
   * and volatile makes them see the latest write. Writes go through setBillingConnectionState
   * while holding this instance's lock. It starts as Disconnected, and once endConnection sets it
   * to Closed, no code here moves it to another state.
   */
  private volatile IBillingConnectionStatePrivonor connectionState = BillingConnectionStatePrivonor.Disconnected.getInstance();

  /**
   * Shared by all product details queries of this client. assembleQueryProductDetailsResult
   * receives its getOrBuild method to turn each fetched item into ProductDetails.
   */
  private final ProductDetailsMemo productDetailsMemo = new ProductDetailsMemo();
  /**
   * Function that performs the initial authentication. It is package-private and non-final.
   * authenticateAsync reads it each time it starts from the Connected state, so whatever it holds
   * at that moment is what runs.
   */
  volatile AuthenticationCall authenticationCall = AuthenticatorFactory::authenticate;

  BillingClientImplPrivonor(
      Config.Integration.Privonor integration,
      BillingClientImplArgsBase<ConfigWithoutIntegration> args) {

    super(args);

    this.integration = integration;
    this.threadPool = args.getThreadPool();
    // The context is reduced to its application context and cast to Application before the monitor
    // is built. The cast throws if getApplicationContext returns something that is not an
    // Application.
    this.focusMonitor = new FocusMonitor((Application) args.getContext().getApplicationContext());
  }

  /**
   * Starts a payment for a ready-made payment token instead of a product. It returns OK as soon as
   * the work is scheduled, or an error result for a closed client or a flow that is already
   * cancelled. The real outcome reaches the purchases-updated listener later, once authentication,
   * launchTokenPaymentFlow and the server checks have completed the local result future.
   */
  @Override
  public BillingResult launchBillingFlow(Activity activity, BillingFlowTokenParams params) {

    if (getBillingConnectionStateInternal().isClosed()) {
      return BillingResultHelper.SERVICE_DISCONNECTED;
    }

    final ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();
    final ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();
    final ConfigWithoutIntegration.Payments.EventListeners eventListeners = paymentsConfig.getEventListeners();

    // The stopwatch exists only in debug mode. Every timing callback below is guarded by a null
    // check on it, so nothing is timed otherwise.
    final StartStopWatch opWatch = commonConfig.isDebugEnabled() ? new StartStopWatch() : null;
    final boolean sandboxEnabled = commonConfig.isSandboxEnabled();

    final String paymentToken = params.getPaymentToken();
    Logger.debug("[LaunchBillingFlow] Sandbox: " + sandboxEnabled + " Token: " + paymentToken);

    // Builds the message-bearing cancellation error. It is used for an early cancellation and to
    // replace the bare USER_CANCELED result when the outcome is reported, so listeners see which
    // token was cancelled.
    final Supplier<Error> mkErrCanceled = ()
        -> Error.of("Payment flow using token has been cancelled (token=%s)", paymentToken);

    // Early out before doing any heavy-lifting
    final BillingFlowCanceller canceller = params.getCanceller();

    // Checked before any network work. A flow cancelled before launch returns USER_CANCELED
    // directly, and no listener call follows for it.
    if (canceller != null && canceller.isCancelled()) {
      return mkErrCanceled.get().toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
    }

    // Bridges the caller's BillingFlowCanceller to the retry scheduler's canceller: cancelling the
    // flow later calls ac.cancel, which the retried server queries receive as aCanceller. Without
    // a caller canceller, aCanceller is null and retries run unchecked.
    final AsyncRetryScheduler.Canceller aCanceller = Optional.ofNullable(canceller)
        .map(c -> {
          final var ac = new AsyncRetryScheduler.Canceller();
          c.setCallback(ac::cancel);
          return ac;
        })
        .orElse(null);

    // Single completion point of the flow. The left side carries a failure. The right side carries
    // the confirmed invoice plus the purchases built from it, which may be an empty list. The
    // branches in launchTokenPaymentFlow complete it, and the handler registered below turns it
    // into listener calls.
    final CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>> result =
        new CompletableFuture<>();
    // Logs and fails the flow in one step. launchTokenPaymentFlow uses it for exceptions thrown
    // while setting up, starting or concluding the payment activity.
    final Consumer<Error> mkOnError = err -> {
      Logger.errorD(err);
      FutureUtils.completeAsLeft(result, err.toBillingResult());
    };

    // [Authenticate] -> [StartPaymentFlow]
    FutureUtils.ifCompleted(
        FutureUtils.recoverAsLeft(
            authenticateAsync(opWatch != null ? w -> w.stop("[LaunchBillingFlow] Authenticated", m -> Logger.verbose(m)) : null),
            e -> {
              // Turns an exception from the authentication future into an ordinary left result, so
              // launchTokenPaymentFlow receives an Either and handles failure on the main thread.
              final Error err = Error.of(e, "Payment flow could not authenticate (token=%s)", paymentToken);
              Logger.errorD(err);
              return err.toBillingResult();
            },
            threadPool.getExecutorService()),
        authResult -> launchTokenPaymentFlow(result, activity, sandboxEnabled, params, paymentsConfig,
            eventListeners, mkOnError, paymentToken, commonConfig, aCanceller, authResult),
        threadPool.getExecutorService()
    );

    // Reports the outcome once the future completes. The hop to the main thread and the
    // ifNotClosed check keep listeners from being called after endConnection has closed the
    // client.
    FutureUtils.ifCompleted(
        result,
        outcome -> {
          if (opWatch != null) {
            opWatch.stop("[LaunchBillingFlow] Total", m -> Logger.verbose(m));
          }

          scheduleOnMainThread(() ->
              getBillingConnectionStateInternal().ifNotClosed(() -> {
                outcome.voidFold(
                    billingErr -> {
                      // Compares by reference with the shared USER_CANCELED constant. Only that
                      // exact instance is swapped for the token-specific message; cancellation
                      // results built elsewhere with their own message pass through unchanged. The
                      // cancelled listener below checks the response code instead, so it fires in
                      // both cases.
                      final var reportedErr = (billingErr == BillingResultHelper.USER_CANCELED)
                          ? mkErrCanceled.get().toBillingResult(billingErr.getResponseCode())
                          : billingErr;

                      getListener().onPurchasesUpdated(reportedErr, null);
                      if (billingErr.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        if (eventListeners != null && eventListeners.getCancelledListener() != null) {
                          eventListeners.getCancelledListener().onCancelled();
                        }
                      }
                    },
                    invoiceAndPurchases -> {
                      final var invoice = invoiceAndPurchases.first;
                      final var purchases = invoiceAndPurchases.second;

                      // An empty list is still a success. It comes from a completed invoice
                      // without an order ID when purchases-updated is not to be invoked. Only an
                      // info line is logged for it, yet the completed listener below still runs.
                      if (!purchases.isEmpty()) {
                        getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);
                      } else {
                        Logger.info(
                            "[LaunchBillingFlow] Payment was successful, the result came without a valid order ID and will likely be handled on the developer's backend (invoice_id=%d)",
                            invoice.getInvoiceId()
                        );
                      }

                      if (eventListeners != null && eventListeners.getCompletedListener() != null) {
                        eventListeners.getCompletedListener().onCompleted();
                      }
                    }
                );
              }));
        },
        threadPool.getExecutorService()
    );

    // The outcome of the payment itself is delivered through `onPurchasesUpdated`
    return BillingResultHelper.OK;
  }

  /**
   * The token flow once authentication has finished: opens the payment activity on the main thread
   * and completes {@code result} with its outcome.
   */
  void launchTokenPaymentFlow(
      CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>> result,
      Activity activity,
      boolean sandboxEnabled,
      BillingFlowTokenParams params,
      ConfigWithoutIntegration.Payments paymentsConfig,
      ConfigWithoutIntegration.Payments.EventListeners eventListeners,
      Consumer<Error> mkOnError,
      String paymentToken,
      ConfigWithoutIntegration.Common commonConfig,
      AsyncRetryScheduler.Canceller aCanceller,
      Either<BillingResult, AuthPayload> authResult) {
    // The body runs on the main thread, where it opens the proxy activity. Any exception thrown
    // while setting up fails the flow through mkOnError. An authentication failure is passed on
    // unchanged as the flow's result.
    scheduleOnMainThread(() -> {
      try {
        // (MAIN THREAD)
        // Authenticated
        authResult.voidFold(
            authErr -> FutureUtils.completeAsLeft(result, authErr),
            authPayload -> {
              // Builds one intent builder and discards it before the real one is made. Any
              // exception from this step is swallowed, so it never stops the flow.
              Logger.debug("[LaunchBillingFlow] Warming up the payments module..");
              try {
                new XPayments.IntentBuilder(activity)
                    .accessToken(new AccessToken("dummy"))
                    .isSandbox(sandboxEnabled)
                    .setPayStationClosedCallback(wasSuccessful -> {
                    })
                    .build();
              } catch (Exception ignored) {
              }

              // The state is read again because it may have changed while authentication ran on
              // the pool. A client that was disconnected or closed meanwhile fails with a
              // wrong-state result instead of opening the payment.
              final var connectionState = getBillingConnectionStateInternal();
              if (!connectionState.isAuthenticated()) {

                final var err = BillingResult.forWrongState("LaunchBillingFlow",
                    BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState);
                FutureUtils.completeAsLeft(result, err);

                return;
              }

              // Proceed
              {
                // The caller's payment token becomes the access token of the payment page. It is
                // also the key for the invoice status queries that follow.
                final AccessToken paymentAccessToken = new AccessToken(params.getPaymentToken());

                // The configured activity variant may be adjusted for this activity. The adjusted
                // value decides the intent's activity type, the system-browser flag and the TWA
                // image.
                final ConfigWithoutIntegration.Payments.Activity paymentActivity =
                    ActivityUtils.adjustForOptimalActivity(activity, paymentsConfig.getActivity());

                // Present only when a loaded listener is configured. It reacts to the three
                // terminal loading events (finished, failed, aborted) by posting onLoaded to the
                // main thread. It is added when the payment activity starts and removed when the
                // flow fails or closes.
                final Optional<NavigationEventManager.IEventListener> navigationEventListener =
                    Optional.ofNullable(eventListeners)
                        .flatMap(it -> Optional.ofNullable(it.getLoadedListener()))
                        .map(it -> (NavigationEventManager.IEventListener) event -> {
                          if (event instanceof NavigationEvent.LoadingFinished || event instanceof NavigationEvent.LoadingFailed || event instanceof NavigationEvent.LoadingAborted) {
                            scheduleOnMainThread(it::onLoaded);
                          }
                        });

                // A fresh random nonce identifies this flow in PaymentFlowRegistry. It is
                // registered just before the proxy opens and unregistered on failure or when the
                // activity closes.
                final String paymentNonce = UUID.randomUUID().toString();
                // Common failure path. It undoes the registry entry and the navigation listener
                // before failing the result, so a failed launch leaves nothing registered.
                final Consumer<Error> failPaymentFlow = err -> {
                  PaymentFlowRegistry.unregisterPayment(paymentNonce);
                  navigationEventListener.ifPresent(NavigationEventManager::removeListener);
                  mkOnError.accept(err);
                };

                // Registered as NON_TAGGED, while the SKU flow registers TAGGED. This flow neither
                // puts the nonce into a return URL nor allows the __xrn redirect parameter on its
                // intent.
                PaymentFlowRegistry.registerPayment(paymentNonce, PaymentFlowRegistry.NonceType.NON_TAGGED);

                ProxyActivity.open(activity, new ProxyActivity.IListener() {
                  @Override
                  public void onProxyActivityOpened(Either<Error, Activity> launchResult) {
                    try {
                      // Left means the proxy could not provide an activity, which fails the flow.
                      // Right is the activity that hosts the payment page and receives its result.
                      launchResult.voidFold(
                          err -> failPaymentFlow.accept(Error.of("Payment flow never got an activity to run in (token=%s error=%s)", paymentToken, err)),
                          payment -> {
                            Logger.debug("Starting a proxy activity for payment (token=%s activity=%s)", paymentToken, paymentActivity);

                            navigationEventListener.ifPresent(NavigationEventManager::addListener);

                            // The redirect URL is derived from the hosting activity's package.
                            // Only its scheme and host go into the intent, and each only when the
                            // parsed URI has one.
                            final RedirectUrl redirectUrl = makePaymentRedirectUrl(payment, paymentsConfig);
                            final XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(payment)
                                .accessToken(paymentAccessToken)
                                .isSandbox(sandboxEnabled);

                            if (redirectUrl.getUri().getScheme() != null) {
                              intentBuilder.setRedirectUriScheme(redirectUrl.getUri().getScheme());
                            }
                            if (redirectUrl.getUri().getHost() != null) {
                              intentBuilder.setRedirectUriHost(redirectUrl.getUri().getHost());
                            }

                            intentBuilder.setActivityType(ActivityUtils.convActivityToActivityType(paymentActivity));

                            intentBuilder.setForceSystemBrowser(paymentActivity.isSystem());
                            // Only the two known lock constants map to an orientation lock. Any
                            // other value, or none configured, passes null to the builder.
                            intentBuilder.setActivityOrientationLock(
                                Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
                                    .flatMap(it -> {
                                      switch (it) {
                                        case ConfigWithoutIntegration.Payments.ACTIVITY_ORIENTATION_LOCK_PORTRAIT:
                                          return Optional.of(ActivityOrientationLock.PORTRAIT);
                                        case ConfigWithoutIntegration.Payments.ACTIVITY_ORIENTATION_LOCK_LANDSCAPE:
                                          return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                      }
                                      return Optional.<ActivityOrientationLock>empty();
                                    })
                                    .orElse(null)
                            );

                            intentBuilder.setTrustedWebActivityImage(paymentActivity.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage));

                            // Must use RC_PRIVONOR_PAYMENT, because onProxyActivityClosed
                            // rejects any other request code.
                            payment.startActivityForResult(intentBuilder.build(), RC_PRIVONOR_PAYMENT);

                            // The opened listener is posted to the main thread only after
                            // startActivityForResult has been called.
                            if (eventListeners != null && eventListeners.getOpenedListener() != null) {
                              scheduleOnMainThread(() -> eventListeners.getOpenedListener().onOpened());
                            }
                          });
                    } catch (Exception e) {
                      failPaymentFlow.accept(
                          Error.of(e, "Payment flow could not be started (token=%s)", paymentToken));
                    }
                  }

                  // Runs when the proxy activity closes, whether or not a payment result came
                  // back. It decides whether the server must be asked for the invoice status, then
                  // completes the result from that answer.
                  @Override
                  public void onProxyActivityClosed(ProxyActivity.Result proxyActivityResult) {
                    try {
                      // The payment is over, so its nonce is no longer needed
                      PaymentFlowRegistry.unregisterPayment(paymentNonce);

                      // Try to get/query an order through a result
                      boolean needsQueryingByServer = true;
                      // Invoice ID reported by the payment page, if any. When present, the status
                      // query waits for the server to list that invoice instead of accepting any
                      // invoice of the token.
                      Maybe<Long> expectedInvoiceId = Maybe.none();

                      // Handle the result so that we have an indication of what to do next
                      if (proxyActivityResult != null && proxyActivityResult.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                        Logger.debug("Proxy activity received a payment result (resultCode=%d resultData=%s)",
                            proxyActivityResult.getCode(), proxyActivityResult.getData());

                        // A parse failure is only logged. paymentResult stays null, no expected
                        // invoice is derived, and the server query still runs.
                        XPayments.Result paymentResult = null;

                        try {
                          paymentResult = XPayments.Result.fromResultIntent(proxyActivityResult.getData());
                        } catch (Exception e) {
                          Logger.errorD(e,
                              "Failed to parse the payment activity's result for a billing flow with the token (token=%s)",
                              paymentToken);
                        }

                        // The reported invoice ID, if any, is matched against the server's answer
                        expectedInvoiceId = Maybe.ofNullable(paymentResult)
                            .flatMap(PrivonorUtils::extractInvoiceIdFromResult);
                      } else {
                        // Request code mismatch, better bail
                        if (proxyActivityResult != null) {
                          // A result with a foreign request code does not belong to this payment.
                          // The flow fails at once and no server query is made.
                          Logger.errorD(
                              "Payments activity returned an unexpected request code (expected=%d actual=%d token=%s)",
                              RC_PRIVONOR_PAYMENT, proxyActivityResult.getRequestCode(), paymentToken);

                          FutureUtils.completeAsLeft(result,
                              Error.of("Payments activity closed unexpectedly (unexpected request code)")
                                  .toBillingResult());

                          needsQueryingByServer = false;
                        } else {
                          // Just query
                          Logger.errorD("Payments activity closed unexpectedly, checking invoice status with the server (token=%s)..", paymentToken);
                        }
                      }

                      // needsQueryingByServer is true both for a matching result and for a null
                      // proxy result. So this flow confirms every outcome with the server, even
                      // when the page reported success.
                      if (needsQueryingByServer) {
                        final Maybe<Long> queryInvoiceId = expectedInvoiceId;

                        // Retry policy for pending order status queries: the override from the
                        // common retry policies if one is set, otherwise the default profile. The
                        // order details query below reuses the same policy.
                        final AsyncRetryScheduler.RetryPolicy retryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                            commonConfig.getRetryPolicies(),
                            RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                            RetryProfile::getDefault
                        );

                        // Used only when retries run out. The response code is ERROR when
                        // cancellation reasons are enabled, otherwise USER_CANCELED.
                        final Supplier<BillingResult> mkBillingResultOnExhausted = () -> {
                          return Error.of(
                              "Payment flow has failed because invoice status couldn't be queried (expected_invoice_id=%s token=%s)",
                              queryInvoiceId.map(String::valueOf).orElse("n/a"),
                              paymentAccessToken
                          ).toBillingResult(
                              paymentsConfig.isQueryCancellationReasonEnabled()
                                  ? BillingClient.BillingResponseCode.ERROR
                                  : BillingClient.BillingResponseCode.USER_CANCELED
                          );
                        };

                        // An exception thrown by the invoice query is recovered into a left
                        // result. The left branch therefore handles both retry exhaustion and
                        // thrown errors.
                        FutureUtils.voidFold(
                            FutureUtils.recoverAsLeft(
                                queryInvoiceStatusAsync(paymentAccessToken, queryInvoiceId.orElse(null), sandboxEnabled, retryPolicy, aCanceller, mkBillingResultOnExhausted, threadPool),
                                err -> {
                                  final Error queryErr = Error.of(err, "Failed to query the invoice status (token=%s)", paymentToken);
                                  Logger.errorD(queryErr);
                                  return queryErr.toBillingResult();
                                },
                                threadPool.getExecutorService()),
                            err -> {
                              // Exhaustion of retries means that we weren't able to figure out
                              // what happened after the payment result was returned
                              if (err.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                                // USER_CANCELED reaches this point from the exhaustion supplier
                                // when cancellation reasons are disabled, so it is only warned
                                // about. Every other code is logged as an error.
                                Logger.errorD(err.toString());
                              } else {
                                Logger.warnD("Invoice status query failed: %s", err.toString());
                              }

                              FutureUtils.completeAsLeft(result, err);
                            },
                            invoice -> {
                              // Maps the server status to a payment status: DONE becomes
                              // COMPLETED, CANCELED becomes CANCELLED, and anything else becomes
                              // UNKNOWN. UNKNOWN is then handled like a cancellation below.
                              final XPayments.Status invoiceStatus = ((Supplier<XPayments.Status>) () -> {
                                switch (invoice.getStatus()) {
                                  case DONE:
                                    return XPayments.Status.COMPLETED;
                                  case CANCELED:
                                    return XPayments.Status.CANCELLED;
                                  default: {
                                    Logger.debug("Unexpected invoice status: " + invoice.getStatus());
                                    return XPayments.Status.UNKNOWN;
                                  }
                                }
                              }).get();

                              if (invoiceStatus == XPayments.Status.COMPLETED) {
                                // Fetch the completed order to learn which item was bought
                                OptionalUtils.voidFold(invoice.getCompletedOrderId(), orderId -> {
                                  // The order details query is retried with the same policy and
                                  // canceller. Each attempt maps its error to a billing result,
                                  // and a thrown exception is recovered into a left result before
                                  // the fold.
                                  FutureUtils.voidFold(
                                      FutureUtils.recoverAsLeft(
                                          FutureUtils.runWithRetry(
                                              () -> FutureUtils.mapLeft(
                                                  Server.queryOrderDetailsAsync(
                                                      orderId,
                                                      integration.getAuthentication().getProjectId(),
                                                      paymentAccessToken,
                                                      threadPool.getExecutorService()
                                                  ),
                                                  Error::toBillingResult,
                                                  threadPool.getExecutorService()
                                              ),
                                              retryPolicy, aCanceller, threadPool.getExecutorService()),
                                          err -> {
                                            final Error queryErr = Error.of(err,
                                                "Failed to query information for an order (token=%s)",
                                                paymentToken);
                                            Logger.errorD(queryErr);
                                            return queryErr.toBillingResult();
                                          },
                                          threadPool.getExecutorService()),
                                      orderErr -> {
                                        final Error queryErr = Error.of(
                                            "Failed to query information for an order (token=%s):\n  %s",
                                            paymentToken, orderErr.getDebugMessage());
                                        Logger.errorD(queryErr);

                                        FutureUtils.completeAsLeft(result, queryErr.toBillingResult());
                                      },
                                      orderDetails -> OptionalUtils.voidFold(
                                          orderDetails.getItems().stream().findFirst(),
                                          item -> {
                                            // Only the first item of the order becomes a purchase,
                                            // using that item's SKU and quantity and the flow's
                                            // developer payload. The external transaction and
                                            // account fields stay null. The signature comes from
                                            // the invoice and order IDs inside
                                            // createSingleBillingFlowResult.
                                            final var purchaseListResult =
                                                createSingleBillingFlowResult(
                                                    new OrderInfo(
                                                        orderId,
                                                        paymentAccessToken,
                                                        item.getSkuNe(),
                                                        item.getQuantity(),
                                                        params.getDeveloperPayload(),
                                                        null,
                                                        null,
                                                        null,
                                                        paymentActivity
                                                    ),
                                                    invoice.getInvoiceId()
                                                ).mapRight(purchases -> Pair.create(invoice, purchases));

                                            // The Either from createSingleBillingFlowResult is
                                            // used as it is, so a signature or purchase creation
                                            // failure fails the flow. On success the one-element
                                            // list is paired with the invoice.
                                            result.complete(purchaseListResult);
                                          },
                                          () -> {
                                            final Error itemErr = Error.of(
                                                "Payment status doesn't contain the item information (token=%s)",
                                                paymentToken);
                                            Logger.errorD(itemErr);

                                            FutureUtils.completeAsLeft(result, itemErr.toBillingResult());
                                          }),
                                      threadPool.getExecutorService()
                                  );
                                }, () -> {
                                  // There's no order to query, invoking PUS if needed
                                  final var invokePurchasesUpdated = Optional.ofNullable(params.getInvokePurchasesUpdatedIfOrderIdMissingOverride())
                                      .orElse(paymentsConfig.isInvokePurchasesUpdatedIfOrderIdMissing());

                                  // The per-flow override wins over the config flag. When the
                                  // effective value is false, the flow succeeds with an empty
                                  // purchase list, which the outcome handler logs instead of
                                  // reporting.
                                  if (invokePurchasesUpdated) {
                                    final long invoiceId = invoice.getInvoiceId();

                                    // With no order ID, the invoice ID is passed as both signature
                                    // inputs. The purchase then gets -1 as its order ID, quantity
                                    // 1 and no SKU.
                                    UUID signature = Purchase.generateSignature(invoiceId, invoiceId);

                                    if (signature != null) {
                                      final long noOrderId = -1L;
                                      final var maybePurchase = Purchase.create(
                                          null,
                                          1,
                                          Purchase.Origin.LIVE,
                                          System.currentTimeMillis(),
                                          signature,
                                          invoiceId,
                                          noOrderId,
                                          params.getDeveloperPayload(),
                                          null,
                                          null,
                                          null,
                                          null,
                                          null,
                                          null
                                      );

                                      // mapBoth keeps a failure of Purchase.create as the flow's
                                      // error. A success is wrapped in a singleton list paired
                                      // with the invoice.
                                      result.complete(maybePurchase.mapBoth(
                                          Error::toBillingResult,
                                          purchase -> Pair.create(invoice, Collections.singletonList(purchase))
                                      ));
                                    } else {
                                      FutureUtils.completeAsLeft(result,
                                          Error.of("Failed to generate a purchase signature for a customized payment token without an order ID (invoice_id=%d token=%s)",
                                              invoiceId, paymentToken).toBillingResult());
                                    }
                                  } else {
                                    FutureUtils.completeAsRight(result, Pair.create(invoice, Collections.<Purchase>emptyList()));
                                  }
                                });
                              } else {
                                // Invoice ID -1 marks the placeholder that queryInvoiceStatusAsync
                                // builds when the server lists no invoice. The placeholder is
                                // reported as a cancellation, and so is any non-completed invoice
                                // when cancellation reasons are disabled. Example: status CANCELED
                                // with invoice 42 and reasons enabled gives ERROR; the same
                                // invoice with reasons disabled gives USER_CANCELED.
                                if (paymentsConfig.isQueryCancellationReasonEnabled() && invoice.getInvoiceId() != -1L) {
                                  FutureUtils.completeAsLeft(result,
                                      Error.of(
                                          "Payment flow has failed (token=%s status=%s)",
                                          paymentToken,
                                          invoice.getStatus()
                                      )
                                          .toBillingResult(BillingClient.BillingResponseCode.ERROR)
                                  );
                                } else {
                                  FutureUtils.completeAsLeft(result,
                                      Error.of(
                                          "Payment flow has been canceled (token=%s)",
                                          paymentToken
                                      )
                                          .toBillingResult(
                                              BillingClient.BillingResponseCode.USER_CANCELED
                                          )
                                  );
                                }
                              }
                            },
                            threadPool.getExecutorService()
                        );
                      } else if (!result.isDone()) {
                        // Fallback for when no server query was made and nothing has completed the
                        // result yet, so the flow still ends with a failure.
                        Logger.errorD("Payment future was not resolved by any branch (token=%s)", paymentToken);

                        FutureUtils.completeAsLeft(result,
                            Error.of("Payment flow ended in an unexpected state (token=%s)", paymentToken).toBillingResult()
                        );
                      }

                      // The navigation listener is removed here whichever branch ran, since the
                      // page has closed. The server query may still be running in the background.
                      navigationEventListener.ifPresent(NavigationEventManager::removeListener);
                    } catch (Exception e) {
                      failPaymentFlow.accept(
                          Error.of(e, "Payment flow could not be concluded (token=%s)", paymentToken));
                    }
                  }
                });
              }
            });
      } catch (Exception e) {
        // Catches exceptions thrown on the main thread before the proxy was opened, such as one
        // raised while folding the authentication result.
        mkOnError.accept(
            Error.of(e, "Payment flow could not be set up (token=%s)", paymentToken));
      }
    });
  }

  /**
   * Buys one product. After validation it authenticates, creates a store order with retries, opens
   * the payment page for that order, and finally builds purchases from the page's result or from
   * the order status. It returns immediately with OK or a validation error; the outcome arrives
   * through onPurchasesUpdated.
   */
  @Override
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {

    if (getBillingConnectionStateInternal().isClosed()) {
      return BillingResultHelper.SERVICE_DISCONNECTED;
    }

    final var paramList = params.productDetailsParamsList;
    // Exactly one product is accepted. An empty list and a list of two or more each get their own
    // result code, and nothing is scheduled for either.
    if (paramList.isEmpty()) {
      return BillingResultHelper.EMPTY_SKU_LIST;
    }
    if (paramList.size() > 1) {
      return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
    }

    final ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();
    final ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();

    final StartStopWatch opWatch = commonConfig.isDebugEnabled() ? new StartStopWatch() : null;
    final boolean sandboxEnabled = commonConfig.isSandboxEnabled();

    final ProductDetails productDetails = paramList.get(0).getProductDetails();
    // Virtual currency is refused outright here, even though product queries may return it as
    // in-app. The warning points to buying a currency package instead.
    if (BillingClient.ProductType.VIRTUAL_CURRENCY.equals(productDetails.getProductType())) {
      Logger.warn("[LaunchBillingFlow] Rejecting a direct virtual currency purchase (sku=%s); use virtual currency package (a currency bundle) instead.",
          productDetails.getProductId());
      return BillingResultHelper.VIRTUAL_CURRENCY_NOT_PURCHASABLE;
    }

    // The offer lookups run only when debug logging is allowed. A product without a one-time offer
    // logs n/a for price, currency and micros.
    if (Logger.isAllowed(LogLevel.DEBUG)) {
      final Optional<ProductDetails.OneTimePurchaseOfferDetails> offer =
          Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails());

      Logger.debug("[LaunchBillingFlow] Sandbox: %b\n\tSku: %s\n\tPrice: %s\n\tCurrency: %s\n\tPriceMicros: %s",
          sandboxEnabled,
          productDetails.getProductId(),
          offer.map(ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice).orElse("n/a"),
          offer.map(ProductDetails.OneTimePurchaseOfferDetails::getPriceCurrencyCode).orElse("n/a"),
          offer.map(ProductDetails.OneTimePurchaseOfferDetails::getFullPriceAmountMicros).map(String::valueOf).orElse("n/a"));
    }

    final Supplier<Error> mkErrCanceled = ()
        -> Error.of("Payment flow has been cancelled (sku=%s)", productDetails.getProductId());

    // Early out before doing any heavy-lifting
    final BillingFlowCanceller canceller = params.getCanceller();

    if (canceller != null && canceller.isCancelled()) {
      return mkErrCanceled.get().toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
    }

    final AsyncRetryScheduler.Canceller aCanceller = Optional.ofNullable(canceller)
        .map(c -> {
          final var ac = new AsyncRetryScheduler.Canceller();
          c.setCallback(ac::cancel);
          return ac;
        })
        .orElse(null);

    // Created before the order, so createOrderInBackground can put it into the return URL as __xrn
    // and the same value can be registered for this flow.
    final String paymentNonce = UUID.randomUUID().toString();
    final ConfigWithoutIntegration.Payments.EventListeners eventListeners = paymentsConfig.getEventListeners();

    // An empty Optional on the right means the purchase manager finished without anything to
    // report. In that case neither purchases-updated nor the completed listener is called.
    final CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>> result = new CompletableFuture<>();
    final Consumer<Error> mkOnError = err -> {
      Logger.errorD(err);
      FutureUtils.completeAsLeft(result, err.toBillingResult());
    };

    // [Authenticate] -> [CreateOrder]
    final var orderResult = FutureUtils.flatMapRight(
        authenticateAsync(opWatch != null ? w -> w.stop("[LaunchBillingFlow] Authenticated", m -> Logger.verbose(m)) : null),
        authPayload -> createOrderForAuthenticatedState(
            activity,
            paymentsConfig,
            paramList,
            params,
            commonConfig,
            paymentNonce,
            opWatch,
            aCanceller,
            authPayload),
        threadPool.getExecutorService());

    // [CreateOrder] -> [StartPaymentFlow]
    FutureUtils.ifCompleted(
        FutureUtils.recoverAsLeft(
            orderResult,
            e -> {
              // Covers exceptions from both authentication and order creation, since orderResult
              // chains both steps. The message names only the SKU.
              final Error err = Error.of(e, "Payment flow could not create its order (sku=%s)", productDetails.getProductId());
              Logger.errorD(err);
              return err.toBillingResult();
            },
            threadPool.getExecutorService()),
        orderCreationResult -> launchSkuPaymentFlow(
            result,
            eventListeners,
            paymentNonce,
            mkOnError,
            activity,
            sandboxEnabled,
            paymentsConfig,
            commonConfig,
            aCanceller,
            productDetails,
            orderCreationResult),
        threadPool.getExecutorService());

    // Same reporting rules as the token flow, except that an empty Optional produces no callback
    // at all, not even the completed listener.
    FutureUtils.ifCompleted(
        result,
        outcome -> {
          if (opWatch != null) {
            opWatch.stop("[LaunchBillingFlow] Total", m -> Logger.verbose(m));
          }

          scheduleOnMainThread(() ->
              getBillingConnectionStateInternal().ifNotClosed(() -> {
                outcome.voidFold(
                    billingErr -> {
                      final var reportedErr = (billingErr == BillingResultHelper.USER_CANCELED)
                          ? mkErrCanceled.get().toBillingResult(billingErr.getResponseCode())
                          : billingErr;

                      getListener().onPurchasesUpdated(reportedErr, null);
                      if (billingErr.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        if (eventListeners != null && eventListeners.getCancelledListener() != null) {
                          eventListeners.getCancelledListener().onCancelled();
                        }
                      }
                    },
                    maybePurchases -> maybePurchases.ifPresent(purchases -> {
                      getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);

                      if (eventListeners != null && eventListeners.getCompletedListener() != null) {
                        eventListeners.getCompletedListener().onCompleted();
                      }
                    })
                );
              }));
        },
        threadPool.getExecutorService()
    );

    return BillingResultHelper.OK;
  }

  /**
   * Chooses how a paid order becomes purchases. Resolved bundle details are flattened into one
   * purchase per leaf item. Without bundle details, a single purchase of the ordered SKU is built.
   */
  private static Either<BillingResult, List<Purchase>> createBillingFlowResult(
      OrderInfo orderInfo,
      long invoiceId,
      Maybe<ProductDetails.BundleDetails> maybeBundle
  ) {
    return maybeBundle.fold(
        bundle -> createBundleBillingFlowResult(orderInfo, invoiceId, bundle),
        () -> createSingleBillingFlowResult(orderInfo, invoiceId)
    );
  }

  /**
   * One flattened bundle entry: a SKU and the quantity multiplied through every bundle level above
   * it.
   */
  private final static class BundleContentLeaf {
    private final String sku;
    private final int quantity;

    BundleContentLeaf(String sku, int quantity) {
      this.sku = sku;
      this.quantity = quantity;
    }
  }

  // Single item baked into the original Google Play Billing API
  private static Either<BillingResult, List<Purchase>> createSingleBillingFlowResult(
      OrderInfo orderInfo,
      long invoiceId
  ) {
    // Builds one purchase for the ordered SKU and quantity, signed with a signature derived from
    // the invoice and order IDs. A null signature is turned into an exception so the catch below
    // reports it, like any other failure, as a left result naming the SKU, the quantity and both
    // IDs.
    try {
      final UUID signature = Purchase.generateSignature(invoiceId, orderInfo.orderId);
      if (signature != null) {
        return Purchase.createForPrivonor(
            orderInfo.skuNe,
            orderInfo.quantity,
            Purchase.Origin.LIVE,
            System.currentTimeMillis(),
            signature,
            invoiceId,
            orderInfo.orderId,
            orderInfo.developerPayload,
            orderInfo.externalTransactionId,
            orderInfo.obfuscatedAccountId,
            orderInfo.obfuscatedProfileId,
            null,
            null
        ).mapRight(Collections::singletonList);
      } else {
        throw new Exception("Failed to generate a signature for a payment result");
      }
    } catch (Exception e) {
      return Either.left(
          Error.of("Failed to create a payment result (sku=%s quantity=%d invoice_id=%d order_id=%d):\n  %s",
              orderInfo.skuNe,
              orderInfo.quantity,
              invoiceId,
              orderInfo.orderId,
              e.getMessage()).toBillingResult());
    }
  }

  // A bundle is granted as its flattened contents, each leaf becoming a purchase of its own
  private static Either<BillingResult, List<Purchase>> createBundleBillingFlowResult(
      OrderInfo orderInfo,
      long invoiceId,
      ProductDetails.BundleDetails bundle
  ) {
    // The order quantity is the starting multiplier, so buying 2 of a bundle doubles every leaf. A
    // bundle that flattens to nothing fails instead of granting an empty list.
    final List<BundleContentLeaf> leaves = flattenBundleContents(bundle.getContents(), orderInfo.quantity);
    if (leaves.isEmpty()) {
      return Either.left(
          Error.of("Bundle resolved to no content to grant (sku=%s order_id=%d)",
              orderInfo.skuNe,
              orderInfo.orderId).toBillingResult());
    }

    // One signature and one purchase time are shared by all leaf purchases of the order, since
    // they come from the same invoice and order IDs.
    final UUID signature = Purchase.generateSignature(invoiceId, orderInfo.orderId);
    if (signature == null) {
      return Either.left(
          Error.of("Failed to generate a signature for a bundle payment result (sku=%s invoice_id=%d order_id=%d)",
              orderInfo.skuNe,
              invoiceId,
              orderInfo.orderId).toBillingResult());
    }

    final long purchaseTime = System.currentTimeMillis();
    // Each leaf becomes its own purchase. A leaf with a blank SKU yields a left result naming the
    // bundle SKU and the order ID instead of a purchase.
    return ListUtils.collect(
        leaves,
        leaf -> NonEmptyString.of(leaf.sku, () ->
                Error.of("Bundle content has a blank SKU, cannot grant it (bundle_sku=%s order_id=%d)",
                    orderInfo.skuNe, orderInfo.orderId))
            .mapLeft(Error::toBillingResult)
            .flatMapRight(skuNe -> Purchase.createForPrivonor(
                skuNe,
                leaf.quantity,
                Purchase.Origin.LIVE,
                purchaseTime,
                signature,
                invoiceId,
                orderInfo.orderId,
                orderInfo.developerPayload,
                orderInfo.externalTransactionId,
                orderInfo.obfuscatedAccountId,
                orderInfo.obfuscatedProfileId,
                null,
                null
            ))
            .mapRight(Maybe::of)
    );
  }

  /**
   * Flattens depth first. Each item's quantity is multiplied by its parent's; a bundle with
   * contents is expanded recursively, and anything else, including a bundle with no contents,
   * becomes a leaf with its own SKU. Example: parent quantity 2, item A with quantity 3, and a
   * sub-bundle with quantity 2 holding B with quantity 5 give A=6 and B=20, in content order.
   */
  private static List<BundleContentLeaf> flattenBundleContents(List<ProductDetails.ContentItem> contents, int parentQuantity) {
    final List<BundleContentLeaf> out = new ArrayList<>();
    for (final var item : contents) {
      final int totalQuantity = item.getQuantity() * parentQuantity;
      if (item.getType() == ProductDetails.ContentItem.Type.BUNDLE && !item.getContents().isEmpty()) {
        out.addAll(flattenBundleContents(item.getContents(), totalQuantity));
      } else {
        out.add(new BundleContentLeaf(item.getSku(), totalQuantity));
      }
    }

    return out;
  }

  /**
   * Resolves a SKU order after the payment page closed. It waits for a definitive invoice of the
   * order's access token. If that invoice is DONE, it resolves the SKU's bundle composition and
   * builds purchases; any other status becomes a failure whose code depends on
   * queryCancellationReason. Left results are logged at debug level before being returned.
   */
  private static CompletableFuture<Either<BillingResult, List<Purchase>>> queryOrderStatusAsync(
      OrderInfo orderInfo,
      Long expectedInvoiceId,
      boolean sandboxEnabled,
      boolean queryCancellationReason,
      PrivonorPurchaseManager.IBundleContentResolver bundleResolver,
      AsyncRetryScheduler.RetryPolicy retryPolicy,
      AsyncRetryScheduler.Canceller canceller,
      ThreadPool pool
  ) {
    Logger.debug("Requesting order status (order_id=%d sku=%s)..", orderInfo.orderId, orderInfo.skuNe);

    // Used when retries run out. The code is ERROR when cancellation reasons are enabled, otherwise
    // USER_CANCELED.
    final Supplier<BillingResult> mkBillingResultOnExhausted = () -> Error
        .of(
            "Payment flow has failed because order status couldn't be queried "
                + "(order_id=%s sku=%s)",
            orderInfo.orderId,
            orderInfo.skuNe
        ).toBillingResult(
            queryCancellationReason
                ? BillingClient.BillingResponseCode.ERROR
                : BillingClient.BillingResponseCode.USER_CANCELED
        );

    // The expected invoice ID comes from a cancelled page result. Null means any definitive
    // invoice of the token is accepted.
    final CompletableFuture<Either<BillingResult, Server.OrderStatusInfo.Invoice>> invoiceF = queryInvoiceStatusAsync(
        orderInfo.accessToken,
        expectedInvoiceId,
        sandboxEnabled,
        retryPolicy,
        canceller,
        mkBillingResultOnExhausted,
        pool
    );

    return FutureUtils.map(
        FutureUtils.<Either<BillingResult, Server.OrderStatusInfo.Invoice>, Either<BillingResult, List<Purchase>>>flatMap(
            invoiceF,
            invoiceStatusInfo -> {
              try {
                return invoiceStatusInfo.fold(
                    br -> FutureUtils.completed(Either.left(br)),
                    invoice -> {
                      Logger.debug(
                          "Received an order status from the server: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)",
                          invoice.getStatus(),
                          orderInfo.orderId,
                          invoice.getCompletedOrderId().orElse(-1L),
                          orderInfo.skuNe,
                          invoice.getInvoiceId()
                      );

                      // If the order was paid, build a purchase result (bundles are expanded)
                      if (invoice.getStatus() == InvoicesDataResponse.Status.DONE) {
                        // Purchases are built only after the bundle resolver answers. In the SKU
                        // flow the resolver turns lookup errors into no bundle, so the order then
                        // becomes a single purchase.
                        return FutureUtils.map(
                            bundleResolver.resolveBundleContentsAsync(orderInfo.skuNe),
                            maybeBundle -> createBillingFlowResult(orderInfo, invoice.getInvoiceId(), maybeBundle),
                            pool.getExecutorService());
                      } else {
                        // ERROR with the status is used only when cancellation reasons are enabled
                        // and the invoice is real. Otherwise, including for the -1 placeholder,
                        // the result is USER_CANCELED.
                        if (queryCancellationReason && invoice.getInvoiceId() != -1L) {
                          return FutureUtils.completed(Either.left(Error.of(
                              "Payment flow has failed (order_id=%d sku=%s status=%s)",
                              orderInfo.orderId,
                              orderInfo.skuNe,
                              invoice.getStatus()
                          ).toBillingResult(BillingClient.BillingResponseCode.ERROR)));
                        } else {
                          return FutureUtils.completed(Either.left(Error.of(
                              "Payment flow has been canceled (order_id=%d sku=%s)",
                              orderInfo.orderId,
                              orderInfo.skuNe
                          ).toBillingResult(
                              BillingClient.BillingResponseCode.USER_CANCELED
                          )));
                        }
                      }
                    });
              } catch (Exception e) {
                // An exception thrown while folding the invoice becomes a completed left result,
                // so the returned future completes with an Either instead of failing.
                return FutureUtils.completed(Either.left(
                    Error
                        .of(
                            e,
                            "Couldn't build the order status result (order_id=%d sku=%s)",
                            orderInfo.orderId,
                            orderInfo.skuNe
                        )
                        .toBillingResult()
                ));
              }
            },
            pool.getExecutorService()),
        result -> result.mapLeft(br -> {
          Logger.debug(br.toString());

          return br;
        }),
        pool.getExecutorService()
    );
  }

  /**
   * Polls the order status of an access token through AsyncRetryScheduler until one definitive
   * invoice comes back. An attempt terminates on a request failure and tries again while the
   * expected invoice is missing or no invoice is final; otherwise it succeeds with the invoice
   * that selectDefinitiveInvoice picks. When retries run out, resolveExhaustedAgainstOrder may
   * still answer from the last list the server returned.
   */
  static CompletableFuture<Either<BillingResult, Server.OrderStatusInfo.Invoice>> queryInvoiceStatusAsync(
      AccessToken accessToken,
      Long expectedInvoiceId,
      boolean sandboxEnabled,
      AsyncRetryScheduler.RetryPolicy retryPolicy,
      AsyncRetryScheduler.Canceller canceller,
      Supplier<BillingResult> mkBillingResultOnExhausted,
      ThreadPool pool
  ) {
    Logger.debug("Requesting invoice status (access_token=%s expected_invoice_id=%s)..", accessToken.getToken(),
        Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));

    // A null policy falls back to the default retry profile, so callers may pass null.
    final var theRetryPolicy = Optional.ofNullable(retryPolicy).orElseGet(() ->
        AsyncRetryScheduler.RetryPolicy.fromProfile(RetryProfile.getDefault()));

    // Holds the last unfiltered invoice list from any attempt and starts empty. The exhaustion
    // fallback reads it after the retry loop ends.
    final var fetchedInvoices = new AtomicReference<List<Server.OrderStatusInfo.Invoice>>(Collections.emptyList());
    return FutureUtils.map(
        AsyncRetryScheduler.run(
            theRetryPolicy.withOnExhausted(
                () -> {
                  Logger.warnD("Were unable to get a final invoice status after multiple attempts, the order was either unexpectedly canceled or got stuck in processing (access_token=%s expected_invoice_id=%s)",
                      accessToken.getToken(),
                      Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
                  );

                  // The caller's supplier decides the exhausted result, and its code may be ERROR
                  // or USER_CANCELED. Without a supplier, a generic exhaustion error is used.
                  return OptionalUtils.fold(
                      Optional.ofNullable(mkBillingResultOnExhausted),
                      Supplier::get,
                      () -> Error
                          .of("Exhausted all attempts to query actual invoice status (token=%s)", accessToken.getToken())
                          .toBillingResult()
                  );
                }),
            canceller,
            () -> {
              Logger.debug("Trying to acquire invoice status (access_token=%s expected_invoice_id=%s)", accessToken.getToken(),
                  Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));

              // A failed request ends the retry loop at once with a terminate action instead of
              // trying again.
              return FutureUtils.fold(
                  Server.queryOrderStatusAsync(accessToken, sandboxEnabled, pool.getExecutorService()),
                  err -> Either.left(
                      AsyncRetryScheduler.Action.forTerminate(
                          Error.of("Failed to fetch invoice status (access_token=%s expected_invoice_id=%s): '%s'",
                              accessToken.getToken(),
                              Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"),
                              err
                          )
                      )
                  ),
                  orderStatusInfo -> {
                    List<Server.OrderStatusInfo.Invoice> invoices = orderStatusInfo.getInvoices();
                    // Stored before any filtering, so the fallback sees every invoice of the
                    // order, not only those matching the expected ID.
                    fetchedInvoices.set(invoices);

                    // The placeholder has status CANCELED, ID -1 and no completed order. Since
                    // CANCELED counts as definitive, this attempt ends the loop with it.
                    if (invoices.isEmpty()) {
                      // No invoice at all is treated as a cancellation without an invoice ID
                      final Server.OrderStatusInfo.Invoice fakeInvoice = new Server.OrderStatusInfo.Invoice(
                          InvoicesDataResponse.Status.CANCELED,
                          -1L,
                          null
                      );

                      invoices = List.of(fakeInvoice);
                    } else if (expectedInvoiceId != null) {
                      // Example: with expected ID 7, invoices 5 and 6 lead to another attempt,
                      // while invoices 5 and 7 keep only invoice 7 for the selection below.
                      final List<Server.OrderStatusInfo.Invoice> matchingInvoices = invoices.stream()
                          .filter(it -> it.getInvoiceId() == expectedInvoiceId)
                          .collect(Collectors.toList());

                      // The expected invoice isn't reported yet, try again
                      if (matchingInvoices.isEmpty()) {
                        Logger.debug("Expected invoice is not in the order status yet, will query again (expected_invoice_id=%d reported_invoices=%d)",
                            expectedInvoiceId,
                            invoices.size()
                        );

                        return Either.left(AsyncRetryScheduler.Action.forTryAgain());
                      }

                      invoices = matchingInvoices;
                    }

                    // If every remaining invoice is still pending, maybeInvoice is empty and the
                    // attempt asks to try again.
                    final Optional<Server.OrderStatusInfo.Invoice> maybeInvoice = selectDefinitiveInvoice(invoices);

                    // The last known status is that of the invoice with the highest ID. It is
                    // computed only when debug logging is allowed.
                    if (!maybeInvoice.isPresent() && Logger.isAllowed(LogLevel.DEBUG)) {
                      final var lastKnownStatus = invoices.stream()
                          .max(INVOICES_BY_RECENCY)
                          .map(it -> it.getStatus().toString())
                          .orElse("n/a");

                      Logger.debug("Waiting on a definitive invoice status, will attempt to query the status again (token=%s last_known_status=%s)",
                          accessToken.getToken(), lastKnownStatus);
                    }

                    // A found invoice becomes success; an empty Optional becomes a try-again
                    // action for the scheduler.
                    return Either.ofOptional(
                        maybeInvoice,
                        AsyncRetryScheduler.Action::forTryAgain
                    );
                  },
                  pool.getExecutorService()
              );
            }
        ),
        res -> res
            .flatMapLeft(failure -> resolveExhaustedAgainstOrder(failure, accessToken, expectedInvoiceId, fetchedInvoices.get()))
            .mapRight(invoice -> {
              Logger.debug("Received an invoice status: '%s' (completed_order_id=%d invoice_id=%d expected_invoice_id=%s)",
                  invoice.getStatus(),
                  invoice.getCompletedOrderId().orElse(-1L),
                  invoice.getInvoiceId(),
                  Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
              );

              return invoice;
            }),
        pool.getExecutorService());
  }

  /**
   * Keeps invoices whose status is CANCELED or a finished status and picks the best with
   * INVOICES_BY_OUTCOME_THEN_RECENCY. Example: if DONE #3 and CANCELED #9 both pass the filter, #3
   * wins because DONE outranks any ID; between CANCELED #4 and #9, #9 wins. An empty or
   * all-pending list gives an empty Optional.
   */
  private static Optional<Server.OrderStatusInfo.Invoice> selectDefinitiveInvoice(
      List<Server.OrderStatusInfo.Invoice> invoices
  ) {
    return invoices.stream()
        // Only canceled or finished invoices are definitive
        .filter(it ->
            it.getStatus() == InvoicesDataResponse.Status.CANCELED
                || it.getStatus().isFinishedStatus()
        )
        .max(INVOICES_BY_OUTCOME_THEN_RECENCY);
  }

  /**
   * Second chance after the retry loop fails. It can succeed only when the loop was exhausted, an
   * expected invoice ID was given and the last response held invoices. It then chooses among all
   * of those invoices as if no ID had been expected. Aborted, terminated and cancelled loops, and
   * cases without an ID or invoices, return the failure's own billing result.
   */
  private static Either<BillingResult, Server.OrderStatusInfo.Invoice> resolveExhaustedAgainstOrder(
      AsyncRetryScheduler.Failure failure,
      AccessToken accessToken,
      Long expectedInvoiceId,
      List<Server.OrderStatusInfo.Invoice> orderInvoices
  ) {
    if (expectedInvoiceId == null || orderInvoices.isEmpty()) {
      return Either.left(failure.toBillingResult());
    }
    return failure.fold(
        aborted -> Either.left(failure.toBillingResult()),
        exhausted -> OptionalUtils.fold(
            selectDefinitiveInvoice(orderInvoices),
            invoice -> {
              Logger.warn("Expected invoice never appeared in the order, answering from every reported invoice instead (access_token=%s expected_invoice_id=%d reported_invoices=%d)",
                  accessToken.getToken(),
                  expectedInvoiceId,
                  orderInvoices.size()
              );

              return Either.<BillingResult, Server.OrderStatusInfo.Invoice>right(invoice);
            },
            () -> Either.<BillingResult, Server.OrderStatusInfo.Invoice>left(failure.toBillingResult())
        ),
        terminated -> Either.left(failure.toBillingResult()),
        canceled -> Either.left(failure.toBillingResult())
    );
  }

  /**
   * Higher invoice IDs count as more recent, so max with this comparator picks the largest ID.
   */
  private static final Comparator<Server.OrderStatusInfo.Invoice> INVOICES_BY_RECENCY =
      Comparator.comparingLong(Server.OrderStatusInfo.Invoice::getInvoiceId);

  /**
   * Booleans order false before true, so under max an invoice with status DONE beats every other
   * status. Ties are broken by the larger invoice ID.
   */
  private static final Comparator<Server.OrderStatusInfo.Invoice> INVOICES_BY_OUTCOME_THEN_RECENCY =
      Comparator.<Server.OrderStatusInfo.Invoice, Boolean>comparing(
              it -> it.getStatus() == InvoicesDataResponse.Status.DONE)
          .thenComparing(INVOICES_BY_RECENCY);

  /**
   * Request code shared by both payment flows. They start the payment intent with it and treat a
   * closing proxy result as theirs only when its request code equals it.
   */
  private static final int RC_PRIVONOR_PAYMENT = Math.abs(-1881982296);

  /**
   * Maps the feature name to a fixed result without checking the connection or the server. Names
   * not listed give UNKNOWN_FEATURE, and only fff reports OK.
   */
  @Override
  public BillingResult isFeatureSupported(@BillingClient.FeatureType String
      feature) {

    switch (feature) {
      case "subscriptions": {
        return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
      }
      case "subscriptionsUpdate": {
        return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
      }
      case "bbb": {
        return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
      }
      case "fff": {
        return BillingResultHelper.OK;
      }
      case "ggg": {
        return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
      }
      case "jjj": {
        return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
      }
      case "priceChangeConfirmation": {
        return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
      }
      default: {
        return BillingResultHelper.UNKNOWN_FEATURE;
      }
    }
  }

  /// (doc-inherited)
  @Override
  public void acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams,
                                  AcknowledgePurchaseResponseListener listener) {
    // Acknowledgement is not offered. The listener gets NOT_SUPPORTED on the main thread, with no
    // check of the connection state.
    scheduleOnMainThread(() ->
        listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED));
  }

  /// (doc-inherited)
  @Override
  public void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener) {
    // Consumption needs authentication. It decodes the purchase token and delegates to the
    // authenticated state's purchase manager with the consume retry profile. If the client is
    // closed at call time, nothing is done and the listener is not called.
    if (getBillingConnectionStateInternal().isClosed()) {
      return;
    }

    final var commonConfig = getConfig().getCommon();

    final StartStopWatch opWatch = commonConfig.isDebugEnabled() ? new StartStopWatch() : null;
    final var result = FutureUtils.flatMapRight(
        authenticateAsync(
            opWatch != null ? w -> w.stop("[Consume] Authenticated", m -> Logger.verbose(m)) : null
        ),
        authPayload -> {
          // The lock makes the state check and the use of that state's purchase manager atomic
          // with respect to other state changes, such as endConnection, which locks this instance
          // too.
          synchronized (this) {
            final var connectionState = getBillingConnectionStateInternal();
            if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
              final var authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;

              // Parsing yields an error for a malformed token, or an empty Optional when there is
              // nothing to decode. Both end in a left result without calling the purchase manager.
              final var dToken = DecodedPurchaseTokenPrivonor.parse(consumeParams.getPurchaseToken());
              return dToken.fold(
                  err -> FutureUtils.completedAsLeft(err.toBillingResult()),
                  maybeDecodedToken -> OptionalUtils.fold(
                      maybeDecodedToken,
                      dPurchaseToken -> {
                        Logger.debug("[Consume] Decoded a purchase token: (%s)", dPurchaseToken);

                        final var retryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                            commonConfig.getRetryPolicies(),
                            RetryPolicies::getConsumePurchasesRetryProfileOverride,
                            RetryProfile::getDefault
                        );

                        return authenticatedState.getPurchaseManager().consume(
                            authPayload.authenticatorWithToken.authToken,
                            consumeParams,
                            dPurchaseToken,
                            retryPolicy,
                            threadPool,
                            opWatch != null ? w -> w.stop("[Consume] Purchase manager consumption", m -> Logger.verbose(m)) : null
                        );
                      },
                      () ->
                          FutureUtils.<BillingResult, DecodedPurchaseToken>completedAsLeft(
                              Error.of("A valid purchase token is required for consumption")
                                  .toBillingResult()
                          )
                  )
              );
            } else {
              // Outside the authenticated state the call fails with a wrong-state result. The
              // error is logged only while the client is not closed.
              final var err = BillingResult.forWrongState(
                  "Consume", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState
              );
              connectionState.ifNotClosed(()
                  -> Logger.errorD(err.toString()));

              return FutureUtils.completedAsLeft(err);
            }
          }
        },
        threadPool.getExecutorService()
    );

    // On success the listener receives the purchase token that was passed in, not a value from the
    // purchase manager. Nothing is delivered once the client is closed.
    FutureUtils.ifCompleted(result, aResult -> {
      if (opWatch != null) {
        opWatch.stop("[Consume] Total", m -> Logger.verbose(m));
      }

      scheduleOnMainThread(() ->
          getBillingConnectionStateInternal().ifNotClosed(() ->
              aResult.voidFold(
                  err -> {
                    listener.onConsumeResponse(err, null);
                  },
                  consumedToken -> {
                    listener.onConsumeResponse(BillingResultHelper.OK, consumeParams.getPurchaseToken());
                  })));
    }, threadPool.getExecutorService());
  }

  /**
   * Validates a purchase by checking the status of its original order in the Privonor store.
   */
  @Override
  public void validateAsync(ValidateParams validateParams, final ValidateResponseListener listener) {
    // The purchase token must decode and carry an original order ID. The order's status is then
    // queried through the store manager, and PAID or DONE count as valid. A client that is already
    // closed returns silently.
    if (getBillingConnectionStateInternal().isClosed()) {
      return;
    }

    final var commonConfig = getConfig().getCommon();
    final StartStopWatch opWatch = commonConfig.isDebugEnabled() ? new StartStopWatch() : null;
    final var result = FutureUtils.flatMapRight(
        authenticateAsync(opWatch != null
            ? w -> w.stop("[Validate] Authenticated", m -> Logger.verbose(m))
            : null),
        authPayload -> {
          final var connectionState = getBillingConnectionStateInternal();
          if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
            final var purchaseToken = validateParams.getPurchaseToken();
            final var dToken = DecodedPurchaseTokenPrivonor.parse(purchaseToken);

            // Folds the decode result into either an error or an (order ID, decoded token) pair. A
            // token without an original order ID and a token that decodes to nothing each produce
            // their own error.
            final var orderIdWithToken = dToken.flatMapRight(maybeDecodedToken -> OptionalUtils.fold(
                maybeDecodedToken,
                decodedToken -> Either.ofOptional(decodedToken.getOriginalOrderId(), () ->
                        Error.of(
                            "Purchase doesn't have the original order ID associated with it (purchaseToken=%s)",
                            purchaseToken)
                    )
                    .mapRight(originalOrderId -> Pair.create(originalOrderId, decodedToken)),
                () ->
                    Either.left(
                        Error.of("A valid purchase token is required for validation")
                    )));

            return orderIdWithToken.fold(
                err ->
                    FutureUtils.<BillingResult, String>completedAsLeft(
                        err.toBillingResult()
                    ),
                orderIdAndToken -> {
                  final Long orderId = orderIdAndToken.first;
                  final var decodedToken = orderIdAndToken.second;
                  final var authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;

                  final StartStopWatch queryWatch = opWatch != null ? new StartStopWatch() : null;

                  return FutureUtils.map(
                      authenticatedState.getStoreManager().queryOrderStatusAsync(
                          orderId,
                          threadPool.getExecutorService()
                      ),
                      statusOrError -> {
                        if (queryWatch != null) {
                          queryWatch.stop("[Validate] Privonor order status",
                              m -> Logger.verbose(m));
                        }

                        return statusOrError.fold(
                            err -> {

                              // The store error itself is only logged. The listener gets a generic
                              // failure that names the purchase token.
                              Logger.errorD(err);

                              return Either.left(
                                  Error.of("Failed to validate a purchase (purchaseToken=%s)",
                                      purchaseToken).toBillingResult());
                            },
                            maybeStatus -> {
                              // An empty status fails like any status other than PAID or DONE,
                              // with ITEM_NOT_OWNED.
                              if (maybeStatus.contains(it ->
                                  it == StoreApi.OrderStatus.PAID || it == StoreApi.OrderStatus.DONE)) {
                                return Either.right(purchaseToken);
                              } else {
                                return Either.left(
                                    Error.of(
                                        "The specified purchase couldn't be validated (sku=%s originalOrderId=%s)",
                                        decodedToken.getSkuNe(), orderId)
                                        .toBillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED));
                              }
                            });
                      },
                      threadPool.getExecutorService());
                });
          } else {
            // An unauthenticated state yields a wrong-state result, delivered to the listener like
            // any other error unless the client is closed.
            return FutureUtils.completedAsLeft(BillingResult.forWrongState(
                "Validate", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                connectionState));
          }
        },
        threadPool.getExecutorService()
    );

    FutureUtils.ifCompleted(result, aResult -> {
      if (opWatch != null) {
        opWatch.stop("[Validate] Total", m -> Logger.verbose(m));
      }

      scheduleOnMainThread(() ->
          getBillingConnectionStateInternal().ifNotClosed(() -> aResult.voidFold(
                  err -> {
                    listener.onValidateResponse(err, null);
                  },
                  validatedToken -> {
                    listener.onValidateResponse(BillingResultHelper.OK, validatedToken);
                  }))
      );
    }, threadPool.getExecutorService());
  }

  /// (doc-inherited)
  @Override
  public void endConnection() {
    // Tears the client down. A connected or authenticated client has its event manager, store
    // manager and JWT cache shut down before moving to Closed; a client that is only connecting
    // just moves to Closed. The executor is shut down after the lock is released on every call,
    // even when the client was still disconnected or already closed.
    final ExecutorService executorService;

    // The lock is held while reading and switching the state, so no other state change interleaves
    // with the teardown.
    synchronized (this) {
      final var connectionState = getBillingConnectionStateInternal();
      if (!connectionState.isClosed() && !connectionState.isDisconnected()) {
        if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
          // An additional cleanup
          {
            final var authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;

            authenticatedState.getEventManager().ifPresent(PrivonorEventManager::shutdown);
            Logger.debug("Shutdown the event manager..");

            authenticatedState.getStoreManager().shutdown();
            Logger.debug("Shutdown the store manager..");
          }
        }

        // The JWT cache is shut down only when isConnected holds. A Connecting client is switched
        // to Closed without this step.
        if (connectionState.isConnected()) {
          ((BillingConnectionStatePrivonor.IConnected) connectionState).getJWTCache().shutdown();
        }

        setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());
        Logger.debug("Switched to '" + getBillingConnectionStateInternal() + "'");
      }

      executorService = threadPool.getExecutorService();
    }

    // shutdownNow stops the executor from accepting tasks, tries to interrupt running ones and
    // drops queued ones. It runs outside the lock so that no pool work is interrupted while this
    // instance is locked.
    executorService.shutdownNow();
  }

  /// (doc-inherited)
  @Override
  public void getBillingConfigAsync(GetBillingConfigParams getBillingConfigParams,
                                    BillingConfigResponseListener listener) {
    // Billing config is not offered. The listener gets NOT_SUPPORTED and a null config on the main
    // thread.
    scheduleOnMainThread(() ->
        listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null));
  }

  /// (doc-inherited)
  @Override
  public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                       ProductDetailsResponseListener listener) {
    // Queries product details for the requested IDs. It authenticates, fetches the store's virtual
    // items for the unique SKUs, then assembles one entry per requested product and delivers the
    // list on the main thread. A client that is already closed gets no answer.
    if (getBillingConnectionStateInternal().isClosed()) {
      return;
    }

    final var commonConfig = getConfig().getCommon();

    final StartStopWatch opWatch = commonConfig.isDebugEnabled() ? new StartStopWatch() : null;
    // Used for failures of the fetch-and-assemble step. Like every delivery here, it is skipped if
    // the client is closed by the time the main thread runs it.
    final Consumer<Error> mkOnError = err -> {
      Logger.errorD(err);
      scheduleOnMainThread(()
          -> getBillingConnectionStateInternal().ifNotClosed(()
          -> listener.onProductDetailsResponse(err.toBillingResult(), null)));
    };

    // Authenticate on-demand and request virtual items, then assemble the result, pushing the
    // final result to the listener.
    //
    FutureUtils.voidFold(
        FutureUtils.recoverAsLeft(
            authenticateAsync(
                opWatch != null
                    ? w -> w.stop("[QueryProductDetails] Authenticated", m -> Logger.verbose(m))
                    : null
            ),
            err -> {
              final var opErr = Error.of(err, "Product details query gave up (sku_count=%d)",
                  params.getProductList().size());
              Logger.errorD(opErr);
              return opErr.toBillingResult();
            },
            threadPool.getExecutorService()
        ),
        err -> scheduleOnMainThread(() ->
            getBillingConnectionStateInternal().ifNotClosed(()
                -> listener.onProductDetailsResponse(err, null))),
        authPayload -> {
          // Under the lock the state is checked and the fetch is started. Assembly and delivery
          // run later on the pool, after the lock has been released.
          synchronized (this) {
            // Proceed (Authenticated)
            {
              final var connectionState = getBillingConnectionStateInternal();
              if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                final var authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;

                // Collected into a set, so a product ID requested twice is fetched once. Assembly
                // still walks the original request list, one lookup per entry.
                final Set<String> skus = params.getProductList().stream()
                    .map(QueryProductDetailsParams.Product::getProductId)
                    .collect(Collectors.toSet());

                Logger.debug("Fetching virtual items from the server (sku_count=%d)", skus.size());

                // Each SKU maps to an error, an empty Maybe for an unknown SKU, or the fetched
                // item.
                final CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> fetchedItemsFuture =
                    fetchVirtualItemsBySkusAsync(
                        authenticatedState.getStoreManager(),
                        commonConfig,
                        skus,
                        threadPool,
                        opWatch != null
                            ? w -> w.stop("[QueryProductDetails] Fetched virtual items", m -> Logger.verbose(m))
                            : null);

                FutureUtils.ifCompleted(
                    fetchedItemsFuture,
                    res -> {
                      final StartStopWatch assembleWatch = opWatch != null ? new StartStopWatch() : null;

                      // Assembly runs on the pool thread that completed the fetch. The three
                      // config flags decide whether missing products are skipped and whether
                      // bundles and virtual currency may answer an in-app request.
                      final var maybeResult = assembleQueryProductDetailsResult(
                          params,
                          res,
                          commonConfig.isSkipNonExistentProductsOnQuery(),
                          commonConfig.isAllowBundlesAsInApp(),
                          commonConfig.isAllowVirtualCurrencyAsInApp(),
                          productDetailsMemo::getOrBuild
                      );

                      if (assembleWatch != null) {
                        assembleWatch.stop("[QueryProductDetails] Assembled product details", m -> Logger.verbose(m));
                      }

                      if (opWatch != null) {
                        opWatch.stop("[QueryProductDetails] Total", m -> Logger.verbose(m));
                      }

                      scheduleOnMainThread(() ->
                          getBillingConnectionStateInternal().ifNotClosed(() ->
                              maybeResult.voidFold(
                                  err -> listener.onProductDetailsResponse(err, null),
                                  details -> listener.onProductDetailsResponse(BillingResultHelper.OK, details))));
                    },
                    err -> mkOnError.accept(Error.of(err,
                        "Product details fetch or assembly gave up (sku_count=%d)", skus.size())),
                    threadPool.getExecutorService());
              } else {
                // The connection may have been closed between the asynchronous steps
                connectionState.ifNotClosed(
                    () ->
                        Logger.debug(
                            MiscUtils.buildWrongConnectionStateErrorMessage("[QueryProductDetails]",
                                BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                connectionState
                            )
                        )
                );

                // The listener still gets an ERROR result, unless the client is closed by the time
                // the main thread runs it.
                scheduleOnMainThread(() ->
                    getBillingConnectionStateInternal().ifNotClosed(()
                        -> listener.onProductDetailsResponse(BillingResult.create(
                        BillingClient.BillingResponseCode.ERROR, "Failed to create a product details query request"),
                        null)));
              }
            }
          }
        },
        threadPool.getExecutorService()
    );
  }

  /**
   * Resolves every requested product against the fetch results and fails with ITEM_UNAVAILABLE,
   * listing all requested IDs, when none remain. Example: requesting a and b with skipping
   * enabled, where neither exists, leaves an empty list and gives that error. With skipping
   * disabled, a missing product yields its own ITEM_UNAVAILABLE instead.
   */
  private static Either<BillingResult, List<ProductDetails>> assembleQueryProductDetailsResult(
      QueryProductDetailsParams params,
      Map<String, Either<Error, Maybe<FetchedVirtualItem>>> fetchedItemsBySkus,
      boolean skipNonExistent,
      boolean allowBundles,
      boolean allowVirtualCurrency,
      Function<FetchedVirtualItem, Either<BillingResult, ProductDetails>> mkWrapperOnEntry
  ) {
    final List<QueryProductDetailsParams.Product> requestedProducts = params.getProductList();

    return ListUtils.collect(
        requestedProducts, requested -> resolveProduct(
            requested,
            fetchedItemsBySkus,
            skipNonExistent,
            allowBundles,
            allowVirtualCurrency,
            mkWrapperOnEntry
        )
    ).flatMapRight(listOfWrapped -> {
      if (listOfWrapped.isEmpty()) {
        return Either.left(
            Error
                .of(
                    "No requested products could be fetched [%s]",
                    ListUtils.reduceToString(
                        requestedProducts,
                        QueryProductDetailsParams.Product::getProductId
                    )
                )
                .toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
        );
      } else {
        return Either.right(listOfWrapped);
      }
    });
  }

  /// Resolves a single requested product against the fetch outcome for its SKU: returns a match, a non-blocking
  /// notice for a product that isn't available, or a blocking error when it cannot be honoured.
  private static Either<BillingResult, Maybe<ProductDetails>> resolveProduct(
      QueryProductDetailsParams.Product requested,
      Map<String, Either<Error, Maybe<FetchedVirtualItem>>> fetchedItemsBySkus,
      boolean skipNonExistent,
      boolean allowBundles,
      boolean allowVirtualCurrency,
      Function<FetchedVirtualItem, Either<BillingResult, ProductDetails>> mkWrapperOnEntry
  ) {
    // An entry holding an error surfaces that error, and an entry holding no item is unavailable.
    // A missing entry means the fetch reported nothing for the SKU, which is an error whatever
    // skipNonExistent says.
    return Maybe
        .ofNullable(fetchedItemsBySkus.get(requested.getProductId()))
        .fold(
            // Found an entry in the map of results
            fetchOutcome -> fetchOutcome.mapLeft(Error::toBillingResult)
                .flatMapRight(maybeItem -> maybeItem.fold(
                    item -> {
                      final String requestedType = requested.getProductType();
                      // When the item has no type, or one PrivonorItemType cannot parse, the
                      // requested type is assumed, so such an item always matches the request.
                      final String actualType = item.getVirtualItem().getType()
                          .flatMap(PrivonorItemType::parse)
                          .map(PrivonorItemType::getProductType)
                          .orElse(requestedType);

                      if (matchesRequestedProductType(requestedType, actualType, allowBundles, allowVirtualCurrency)) {
                        return mkWrapperOnEntry.apply(item).mapRight(Maybe::of);
                      }

                      return resolveUnavailableProduct(
                          requested, Maybe.of(actualType), skipNonExistent);
                    },
                    () -> resolveUnavailableProduct(requested, Maybe.none(), skipNonExistent)
                )),

            // No outcome was reported for the requested SKU
            () -> Either.left(Error
                .of(
                    "Fetch returned no outcome for the requested product (sku=%s)",
                    requested.getProductId()
                )
                .toBillingResult())
        );
  }

  /// An `inapp` request also matches bundles and virtual currency when these are allowed as in-app products.
  private static boolean matchesRequestedProductType(String requestedType, String actualType,
                                                     boolean allowBundles, boolean allowVirtualCurrency) {
    // Equal types always match. Example: a request for inapp whose actual type is bundle matches
    // only when allowBundles is set, while a request for bundle whose actual type is inapp never
    // matches.
    return actualType.equals(requestedType) ||
        (BillingClient.ProductType.INAPP.equals(requestedType) && (
            (allowBundles && BillingClient.ProductType.BUNDLE.equals(actualType)) ||
                (allowVirtualCurrency && BillingClient.ProductType.VIRTUAL_CURRENCY.equals(actualType))));
  }

  /// Builds the outcome for a product that isn't available as the requested type: a notice that gets filtered out
  /// by the caller when `skipNonExistent` is set, or a blocking error otherwise.
  private static Either<BillingResult, Maybe<ProductDetails>> resolveUnavailableProduct(
      QueryProductDetailsParams.Product requested,
      Maybe<String> actualType,
      boolean skipNonExistent
  ) {
    // The notice names the actual type when it is known, or only the SKU when no item was found.
    final String notice = actualType.fold(
        actual -> StringUtils.format(
            "Requested product is not available as the requested type (sku=%s requested_type=%s actual_type=%s)",
            requested.getProductId(), requested.getProductType(), actual),
        () -> StringUtils.format(
            "Requested product (sku=%s) not available", requested.getProductId())
    );

    // Skipping only logs a warning and returns no product, which the caller leaves out of the
    // list.
    if (skipNonExistent) {
      Logger.warn(notice);
      return Either.right(Maybe.none());
    } else {
      return Either.left(Error.of(notice).toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
    }
  }

  /**
   * Carries the state that made startConnection refuse to start, so the completion handler can
   * choose the reply for a connected, connecting or closed client.
   */
  private static final class WrongConnectionState {
    final IBillingConnectionState connectionState;

    WrongConnectionState(IBillingConnectionState connectionState) {
      this.connectionState = connectionState;
    }
  }

  /// (doc-inherited)
  @Override
  public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams queryPurchaseHistoryParams,
                                        PurchaseHistoryResponseListener listener) {
    // Purchase history is not offered. The listener gets NOT_SUPPORTED and a null list on the main
    // thread.
    scheduleOnMainThread(() ->
        listener.onPurchaseHistoryResponse(
            BillingResultHelper.NOT_SUPPORTED, null));
  }

  /// (doc-inherited)
  @Override
  public void queryPurchasesAsync(QueryPurchasesParams queryPurchasesParams,
                                  PurchasesResponseListener listener) {
    // Returns the owned purchases. Concurrent calls share one query: the pending future is kept in
    // the authenticated state, and a call that finds one waits on it instead of starting another.
    // A client that is already closed gets no answer.
    if (getBillingConnectionStateInternal().isClosed()) {
      return;
    }

    final var commonConfig = getConfig().getCommon();

    final StartStopWatch opWatch = commonConfig.isDebugEnabled() ? new StartStopWatch() : null;
    final var result = FutureUtils.flatMapRight(
        authenticateAsync(
            opWatch != null
                ? w -> w.stop("[QueryPurchases] Authenticated", m -> Logger.verbose(m))
                : null),
        authPayload -> {
          synchronized (this) {
            // Proceed (Authenticated)
            {
              final var connectionState = getBillingConnectionStateInternal();
              if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                final var authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;

                // getPurchases extracts the purchase list from the manager's query result, for
                // both a shared query and a new one.
                return FutureUtils.mapRight(
                    OptionalUtils.fold(
                        authenticatedState.getPurchasesQueryFuture(),
                        it -> {
                          Logger.debug("Found a pending purchases fetch request, waiting on it..");
                          return it;
                        },
                        () -> {
                          Logger.debug("No pending purchases fetch request found, creating a new one..");

                          final var purchasesQuery =
                              authenticatedState.getPurchaseManager()
                                  .query(
                                      authPayload.authenticatorWithToken.authToken,
                                      queryPurchasesParams,
                                      AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                          commonConfig.getRetryPolicies(),
                                          RetryPolicies::getQueryPurchasesRetryProfileOverride,
                                          RetryProfile::getDefault),
                                      threadPool,
                                      opWatch != null ? w -> w.stop("[QueryPurchases] Fetched purchases", m -> Logger.verbose(m)) : null);

                          // Storing the query in the state is what lets later calls find and reuse
                          // it until it completes.
                          setBillingConnectionState(authenticatedState.withPurchasesQueryFutureI(purchasesQuery));

                          // Clears the pending query when it finishes, success or failure, so the
                          // next call starts a fresh one.
                          FutureUtils.ifCompleted(
                              purchasesQuery,
                              res -> {
                                // Remove our pending fetch once finished
                                synchronized (this) {
                                  // The state is re-read under the lock because it may have been
                                  // replaced while the query ran. The pending query is cleared
                                  // only if the current state is authenticated and still holds
                                  // one.
                                  if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                    final var currentState = (BillingConnectionStatePrivonor.IAuthenticated) getBillingConnectionStateInternal();
                                    currentState.getPurchasesQueryFuture().ifPresent(it -> {
                                      Logger.debug("Removing existing pending purchases fetch request");
                                      setBillingConnectionState(currentState.withPurchasesQueryFutureI(null));
                                    });
                                  }
                                }
                              },
                              threadPool.getExecutorService());

                          return purchasesQuery;
                        }),
                    PrivonorPurchaseManager.QueryResult::getPurchases,
                    threadPool.getExecutorService()
                );
              } else {
                final var err = Error.of(
                    MiscUtils.buildWrongConnectionStateErrorMessage("[QueryPurchases]",
                        BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState)
                );
                connectionState.ifNotClosed(()
                    -> Logger.errorD(err));

                return FutureUtils.completedAsLeft(err.toBillingResult());
              }
            }
          }
        },
        threadPool.getExecutorService()
    );

    FutureUtils.ifCompleted(result, aResult -> {
      if (opWatch != null) {
        opWatch.stop("[QueryPurchases] Total", m -> Logger.verbose(m));
      }

      scheduleOnMainThread(() ->
          getBillingConnectionStateInternal().ifNotClosed(() ->
              aResult.voidFold(
                  err -> listener.onQueryPurchasesResponse(err, null),
                  purchases ->
                      listener.onQueryPurchasesResponse(BillingResultHelper.OK, purchases))));
    }, threadPool.getExecutorService());
  }

  /// (doc-inherited)
  @Override
  public void startConnection(BillingClientStateListener listener) {
    // Starts the client. Only a Disconnected client moves to Connecting; it then initialises
    // payment domains, browser settings, the page cache and a JWT cache in the background and
    // becomes Connected. Any other state is answered at once through WrongConnectionState. All
    // listener calls happen on the main thread.
    final var commonConfig = getConfig().getCommon();
    final StartStopWatch opWatch = commonConfig.isDebugEnabled() ? new StartStopWatch() : null;
    // An empty Optional means nothing is reported, because the client was closed while starting.
    // Left means the start was refused because of the current state. Right carries the setup
    // result: an error or the new Connected state.
    final CompletableFuture<Optional<Either<WrongConnectionState, Either<BillingResult, BillingConnectionStatePrivonor.Connected>>>> result =
        new CompletableFuture<>();

    FutureUtils.ifCompleted(result, resultOpt -> {
      resultOpt.ifPresent(resultE -> resultE.voidFold(
          state -> {
            final IBillingConnectionState curConnectionState = state.connectionState;

            if (curConnectionState.isConnected()) {
              Logger.warn("Client is already initialized. No need to re-initialize");

              scheduleOnMainThread(() ->
                  listener.onBillingSetupFinished(
                      BillingResultHelper.OK));
            } else if (curConnectionState.isConnecting()) {
              Logger.warn("Client is already being initialized");

              scheduleOnMainThread(() ->
                  listener.onBillingSetupFinished(
                      BillingResultHelper.ALREADY_CONNECTING));
            } else if (curConnectionState.isClosed()) {
              Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");

              scheduleOnMainThread(() ->
                  listener.onBillingSetupFinished(
                      BillingResultHelper.SERVICE_DISCONNECTED));
            } else {
              // Any other state gets a wrong-state error that names Disconnected as the state
              // required.
              final Error err = Error.of(
                  MiscUtils.buildWrongConnectionStateErrorMessage(
                      "Client initialization has been attempted while in a",
                      BillingConnectionStatePrivonor.Disconnected.getInstance().toString(),
                      curConnectionState
                  )
              );
              Logger.warn(err.toString());
              scheduleOnMainThread(() ->
                  listener.onBillingSetupFinished(err.toBillingResult()));
            }
          },
          setupResult -> scheduleOnMainThread(() -> {
            if (opWatch != null) {
              opWatch.stop("[StartConnection] Total", m -> Logger.verbose(m));
            }

            setupResult.voidFold(
                err -> {
                  // A failed setup tears the client down, leaving it Closed and unable to start
                  // again. The listener hears about the failure afterwards.
                  endConnection();

                  listener.onBillingSetupFinished(err);
                },
                connectedState -> {
                  synchronized (this) {
                    // The Connected state is installed only if the client is still Connecting. If
                    // endConnection ran during setup, the setup result is dropped with a warning.
                    if (getBillingConnectionStateInternal().isConnecting()) {
                      setBillingConnectionState(connectedState);

                      listener.onBillingSetupFinished(BillingResultHelper.OK);

                      // Authenticate in advance if needed
                      if (!commonConfig.isDeferredAuthenticationEnabled()) {
                        // Without deferred authentication, authentication starts right after setup
                        // and its future is discarded. Later calls reuse the authenticated state
                        // it leaves behind.
                        scheduleOnMainThread(() -> authenticateAsync(
                            opWatch != null
                                ? w -> w.stop("[StartConnection] Authenticated", m -> Logger.verbose(m))
                                : null));
                      }
                    } else {
                      // The state changed while initializing (e.g. teardown), the result is discarded
                      Logger.warn(
                          BillingResult.forWrongState("StartConnection",
                              BillingConnectionStatePrivonor.Connecting.getStaticName(),
                              getBillingConnectionStateInternal()).toString());
                    }
                  }
                });
          })));
    // A closed client has shut its pool down; the answer to a closed client still has to go out.
    }, threadPool.getExecutorService().isShutdown() ? null : threadPool.getExecutorService());

    // Trigger initialization
    {
      synchronized (this) {
        final var connectionState = getBillingConnectionStateInternal();
        // The state switches to Connecting under the lock before any async work, so a second
        // startConnection arriving meanwhile gets ALREADY_CONNECTING instead of running a second
        // setup.
        if (connectionState.isDisconnected()) {
          Logger.verbose("Client has started the initialization process (version: %s)", BuildConfig.LIBRARY_VERSION);
          setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());

          // Setup chain on the pool: domain overrides, then browser settings and page cache on the
          // main thread, then JWTCache.create, whose result becomes either a Connected state or an
          // error for the completion handler.
          CompletableFuture.runAsync(() -> {
            synchronized (this) {
              // Checked again on the pool thread because endConnection may have run between
              // scheduling and execution.
              if (getBillingConnectionStateInternal().isConnecting()) {
                // Init payments
                {
                  // Domain overrides apply only when at least one of the production and sandbox
                  // domains is set. The same domain configuration is registered for both page
                  // versions, V3 and V4, with null for a domain that is not set.
                  final var paymentsConfig = getConfig().getPayments();

                  // Set up the custom domain configuration if preset
                  final var domainConfigMaybe = Optional
                      .ofNullable(paymentsConfig.getDomainOverrideConfig())
                      .flatMap(config -> {
                        final var productionDomain = Optional.ofNullable(config.getProductionDomain());
                        final var sandboxDomain = Optional.ofNullable(config.getSandboxDomain());

                        final boolean hasAny = productionDomain.isPresent() || sandboxDomain.isPresent();
                        return OptionalUtils.of(hasAny, () -> Pair.create(productionDomain, sandboxDomain));
                      });

                  // Completed on the main thread after the override is applied, or immediately
                  // when there is none, so the cache setup that follows runs after the domains are
                  // in place.
                  final var domainOverrideCompleted = new CompletableFuture<Void>();

                  OptionalUtils.voidFold(
                      domainConfigMaybe,

                      domains -> {
                        scheduleOnMainThread(() -> {
                          final var domainConfig = PayStationDomainConfig.newBuilder()
                              .setProductionDomain(domains.first.orElse(null))
                              .setSandboxDomain(domains.second.orElse(null))
                              .build();

                          final var customDomainConfig = CustomDomainConfig.newBuilder()
                              .setDomainConfig(XPayments.PayStationVersion.V3, domainConfig)
                              .setDomainConfig(XPayments.PayStationVersion.V4, domainConfig)
                              .build();

                          XPayments.setCustomDomainConfig(customDomainConfig);

                          Logger.debug("Applied domain overrides (production=%s sandbox=%s)",
                              domains.first.orElse("<default>"),
                              domains.second.orElse("<default>")
                          );

                          domainOverrideCompleted.complete(null);
                        });
                      },

                      () -> domainOverrideCompleted.complete(null)
                  );

                  // Set up the cache once the domain override resolves, then create the JWT cache
                  FutureUtils.ifCompleted(
                      FutureUtils.map(
                          FutureUtils.flatMap(
                              domainOverrideCompleted,
                              v -> {
                                // Browser provider settings apply only to the embedded browser
                                // activity. Other activity variants go straight to the cache
                                // setup.
                                final var cacheReady = new CompletableFuture<Void>();

                                // Set up the browser blacklists and PS cache on the main thread
                                scheduleOnMainThread(() -> {
                                  try {
                                    final var payActivity = paymentsConfig.getActivity();
                                    if (payActivity instanceof ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) {
                                      final var embeddedBrowser = (ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) payActivity;

                                      com.privonor.android.payments.ui.utils.BrowserUtils.setUserBlacklistedProviders(embeddedBrowser.getBlacklistedProviders());
                                      com.privonor.android.payments.ui.utils.BrowserUtils.setEmbeddedProviderBlacklistEnabled(embeddedBrowser.isInternalProviderBlacklistEnabled());

                                      com.privonor.android.payments.ui.utils.BrowserUtils.setUserBlacklistedTWAProviders(embeddedBrowser.getBlacklistedTWAProviders());
                                      com.privonor.android.payments.ui.utils.BrowserUtils.setEmbeddedTWAProviderBlacklistEnabled(embeddedBrowser.isInternalTWAProviderBlacklistEnabled());

                                      com.privonor.android.payments.ui.utils.BrowserUtils.setUserProviderWeights(embeddedBrowser.getProviderWeights());

                                      com.privonor.android.payments.ui.utils.BrowserUtils.setUserFallbackToFirstAvailableTWA(embeddedBrowser.isFallbackToFirstAvailableTWAProvider());
                                    }

                                    PayStationCache.Companion.getInstance(getContext());
                                    Logger.debug("Initialized PayStation activity cache");
                                  } catch (Exception e) {
                                    // A cache setup failure is only logged. cacheReady still
                                    // completes, so connecting continues without the cache.
                                    Logger.warn(e, "Failed to initialize the PayStation cache");
                                  }

                                  cacheReady.complete(null);
                                });

                                return cacheReady;
                              },
                              threadPool.getExecutorService()
                          ),
                          v -> JWTCache.create(getContext(), 0, null)
                              .mapBoth(Error::toBillingResult, BillingConnectionStatePrivonor.Connected::new),
                          threadPool.getExecutorService()
                      ),
                      connectedResult -> result.complete(Optional.of(Either.right(connectedResult))),
                      threadPool.getExecutorService()
                  );
                }
              } else {
                // The connection may have been closed in the meantime, nothing is reported then
                result.complete(OptionalUtils.of(!getBillingConnectionStateInternal().isClosed(), () ->
                    Either.right(Either.left(BillingResult.forWrongState(
                        "Connecting",
                        BillingConnectionStatePrivonor.Connecting.getStaticName(),
                        getBillingConnectionStateInternal()))))
                );
              }
            }
          }, threadPool.getExecutorService());
        } else {
          // Any state other than Disconnected is passed to the completion handler, which chooses
          // the reply from it.
          result.complete(Optional.of(Either.left(new WrongConnectionState(connectionState))));
        }
      }
    }
  }

  @Override
  public IBillingConnectionState getBillingConnectionState() {
    return getBillingConnectionStateInternal();
  }

  /**
   * Returns the authentication token obtained through authenticateAsync. A client that is already
   * closed gets no callback, and an authentication failure arrives as the error with a null token.
   */
  @Override
  public void getAuthenticationToken(IAuthenticationTokenCallback callback) {
    if (getBillingConnectionStateInternal().isClosed()) {
      return;
    }

    final var commonConfig = getConfig().getCommon();
    final StartStopWatch opWatch = commonConfig.isDebugEnabled() ? new StartStopWatch() : null;
    final var result = authenticateAsync(
        opWatch != null
            ? w -> w.stop("[GetAuthenticationToken] Authenticated", m -> Logger.verbose(m))
            : null);

    FutureUtils.ifCompleted(result, aResult -> scheduleOnMainThread(() -> aResult.voidFold(
        err -> {
          callback.onAuthenticationTokenReceived(err, null);
        },
        authPayload -> {
          callback.onAuthenticationTokenReceived(BillingResultHelper.OK, authPayload.authenticatorWithToken.authToken);
        })), threadPool.getExecutorService());
  }

  /// NOTE: Must be called while synchronized with this instance
  ///
  private void setBillingConnectionState(IBillingConnectionStatePrivonor connectionState) {
    // Writing the volatile field makes the new state visible to readers at once. Doing writes
    // under the lock keeps read-check-write sequences, such as those in authenticateAsync and
    // queryPurchasesAsync, from interleaving.
    this.connectionState = connectionState;
  }

  /**
   * Unsynchronized read. Callers that act on the result and then write must re-read the state
   * under the lock.
   */
  private IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
    return connectionState;
  }

  /// Authenticates in the Privonor SDK, either constructing a new instance of the subsystem or
  /// re-using the existing one depending on the current connection state. An error is returned
  /// if the client isn't connected yet or is already closed.
  ///
  private CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(
      Consumer<StartStopWatch> watchCompletionCallback
  ) {
    // In both authenticating branches the resulting state's auth future is wrapped: a payload with
    // a new token first initialises analytics, hands the token to the store manager and starts the
    // event manager. The wrapped state is stored, and its future is returned.
    final StartStopWatch watch = watchCompletionCallback != null ? new StartStopWatch() : null;
    final Config.Integration.Privonor.Authentication iAuth = integration.getAuthentication();
    // Authentication retry policy: the authenticate override if configured, otherwise the default
    // profile. It is used for both the first authentication and re-authentication.
    final AsyncRetryScheduler.RetryPolicy authRetryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
        getConfig().getCommon().getRetryPolicies(),
        RetryPolicies::getAuthenticateRetryProfileOverride,
        RetryProfile::getDefault
    );

    // Everything from reading the state to storing the new one happens under the lock, so two
    // concurrent callers cannot both start an initial authentication from Connected.
    synchronized (this) {
      final var connectionState = getBillingConnectionStateInternal();

      final Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> query;
      if (connectionState instanceof BillingConnectionStatePrivonor.Connected) {
        final var connected = (BillingConnectionStatePrivonor.Connected) connectionState;

        // The initial authentication runs through the current authenticationCall with the
        // Connected state's JWT cache, retried with the authentication policy.
        Logger.debug("Performing initial authentication.");

        // Setup base modules
        final var authFuture = FutureUtils.runWithRetry(
            () -> authenticationCall.authenticate(iAuth, getContext(), threadPool, connected.getJWTCache()),
            authRetryPolicy,
            threadPool.getExecutorService()
        );

        // Helpers
        final Optional<Config.Integration.Privonor.Events> eventsOpt
            = Optional.ofNullable(this.integration.getEvents());

        final PrivonorEventManager eventManager;
        final PrivonorPurchaseManager purchaseManager;
        {
          // With events configured, an event manager polls for purchases and the purchase manager
          // pushes them to the purchases-updated listener. Without events, an inventory manager
          // fetches purchases on request.
          if (eventsOpt.isPresent()) {
            final var events = eventsOpt.get();
            Logger.debug(
                "Created an event manager:\n\tDefaultQueryPeriod=%s\n\tQueryPeriodWhenExpecting=%s\n\tHandleExternalFreePurchases=%s\n\tHasCustomListener=%s",
                events.getDefaultQueryPeriod() != null
                    ? events.getDefaultQueryPeriod().getPeriodMillis() + "ms"
                    : "off",
                events.getQueryProfileIfExpectingPurchases() != null
                    ? StringUtils.format(
                    "%dms (timeout=%dms max_tick_count=%s)",
                    events.getQueryProfileIfExpectingPurchases().getPeriod().getPeriodMillis(),
                    events.getQueryProfileIfExpectingPurchases().getTimeoutMillis(),
                    events.getQueryProfileIfExpectingPurchases().getMaxTickCount() > 0
                        ? events.getQueryProfileIfExpectingPurchases().getMaxTickCount()
                        : "n/a"
                )
                    : "off",
                events.isExternalFreePurchaseHandlingEnabled() ? "yes" : "no",
                events.getEventListener() != null);

            eventManager = new PrivonorEventManager(getConfig().getCommon(), focusMonitor, threadPool);

            // A configured default period installs a profile that never expires. Without one, no
            // default polling profile is applied here.
            if (events.getDefaultQueryPeriod() != null) {
              // The default profile never expires
              eventManager.applyQueryProfile(
                  "__internal_default_query_profile__",
                  EventQueryProfile.createInfinite(events.getDefaultQueryPeriod())
              );
            }

            // Purchases found through the event manager are delivered to the listener on the main
            // thread. A failed result is only logged.
            purchaseManager = new PrivonorPurchaseManagerEvents(
                events,

                eventManager,

                AppContext.of(getContext()),

                connected.getJWTCache(),

                result -> {
                  result.voidFold(
                      Logger::error,
                      purchases -> {
                        MainThreadScheduler.schedule(() ->
                            getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases));
                      }
                  );
                }
            );

            // The app's event listener is wrapped: when its onEvent returns true, the wrapper
            // reports CONSUME; when it returns false, the wrapper reports no result.
            if (events.getEventListener() != null) {
              eventManager.addListener(event -> OptionalUtils.of(
                  events.getEventListener().onEvent(event), () -> PrivonorEventManager.ListenerResult.CONSUME)
              );
            }
          } else {
            // Inventory mode fetches purchases in pages of 50. The stop callback reads the state
            // at each page and ends paging once the client is no longer authenticated.
            purchaseManager = new PrivonorPurchaseManagerInventory(
                    50,
                    getConfig().getCommon().isCollapseRestoredMultiUnitPurchases(),
                    (page, limit, tag) -> checkIfAuthenticatedForPagedFetcher(page, limit, getBillingConnectionStateInternal(), tag),
                    new PrivonorInventoryManager(
                        integration.getAuthentication().getProjectId(),
                        makeStoreAnalytics(getConfig().getAnalytics())
                    )
            );

            eventManager = null;
          }

          Logger.debug("Purchase query manager: " + purchaseManager.getClass().getSimpleName());
        }

        // Construct a state representation
        query = Either.right(new BillingConnectionStatePrivonor.Authenticated(
            connected,
            FutureUtils.mapLeft(authFuture, error -> {
              // A failed authentication drops the state from Authenticated back to Connected on
              // the main thread. The next authenticateAsync call then starts a fresh initial
              // authentication instead of reusing the failed future.
              Logger.errorD("Authentication failed: " + error.toString());

              // Defensive reset
              scheduleOnMainThread(() -> {
                synchronized (this) {
                  final var currentState = getBillingConnectionStateInternal();
                  if (currentState.isAuthenticated()) {
                    setBillingConnectionState(
                        ((BillingConnectionStatePrivonor.IAuthenticated) currentState)
                            .toConnected());
                  }
                }
              });
              return error;
            }, threadPool.getExecutorService()),
            eventManager,
            purchaseManager,
            new PrivonorStoreManager(
                integration.getAuthentication().getProjectId(),
                makeStoreAnalytics(getConfig().getAnalytics()),
                getConfig().getCommon().getProductCacheTtlMillis().orElse(null)
            )
        ));
      } else if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
        final var authenticated = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;

        Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");
        final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = authenticated.getAuthFuture();

        // A finished auth future is chained with a re-authentication of its payload, retried with
        // the same policy. If the earlier result was a failure, flatMapRight passes it on without
        // re-authenticating.
        if (authFuture.isDone()) {
          query = Either.right(
              authenticated.withAuthFutureI(FutureUtils.flatMapRight(
                  authFuture,
                  authPayload -> {
                    return FutureUtils.runWithRetry(
                        () -> authPayload.authenticatorWithToken.reauthenticate(getContext(), threadPool),
                        authRetryPolicy,
                        threadPool.getExecutorService()
                    );
                  },
                  threadPool.getExecutorService()
              )));
        } else {
          // An authentication still in flight is shared as it is. It is not wrapped again, so the
          // Privonor initialisation below runs at most once per authentication.
          query = Either.left(authFuture);
        }
      } else {
        // Disconnected, Connecting and Closed clients get a wrong-state error naming Connected as
        // required, and the state is not changed.
        query = Either.left(FutureUtils.completedAsLeft(BillingResult.forWrongState(
            "Authentication", BillingConnectionStatePrivonor.Connected.getStaticName(), connectionState)));
      }

      // Only the right side, a new or re-authenticating state, is wrapped with initialisation and
      // stored. A left future is returned untouched.
      CompletableFuture<Either<BillingResult, AuthPayload>> authResult = query.getLeftOr(authedState -> {
        final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = authedState.getAuthFuture();

        BillingConnectionStatePrivonor.IAuthenticated wrappedState = authedState.withAuthFutureI(FutureUtils.map(
            authFuture,
            either -> {
              return either.flatMapRight(payload -> {
                // Only a payload of type WithNewToken triggers initialisation; a payload of any
                // other type is returned as it is. A failure in analytics setup or in starting the
                // event manager turns the whole auth future into a left result.
                if (payload instanceof AuthPayload.WithNewToken) {
                  final var initResult = initPrivonor((AuthPayload.WithNewToken) payload, getConfig().getAnalytics(),
                      watch != null
                          ? w -> w.stop("[Authentication] Initialized Privonor", m -> Logger.verbose(m))
                          : null
                  );

                  // Update the manager's token
                  authedState.getStoreManager().updateAuthToken(payload.authenticatorWithToken.authToken);

                  // Start the event manager if it exists
                  return initResult.flatMapRight(authPayload -> OptionalUtils.fold(
                      authedState.getEventManager(),
                      eventManager -> eventManager.start(iAuth.getProjectId(), authPayload.authenticatorWithToken.authToken)
                          .mapLeft(Error::toBillingResult),
                      Either::<BillingResult>rightUnit
                  ).mapRight(unit -> authPayload));
                }

                return Either.right(payload);
              });
            },
            threadPool.getExecutorService()
        ));
        setBillingConnectionState(wrappedState);

        return wrappedState.getAuthFuture();
      });

      // The stopwatch callback runs after the auth future completes, on success or failure, and
      // leaves the result unchanged.
      if (watchCompletionCallback != null) {
        authResult = FutureUtils.map(authResult, either -> {
          watchCompletionCallback.accept(watch);
          return either;
        }, threadPool.getExecutorService());
      }

      return authResult;
    } // NOTE: synchronized
  }

  /// Returns an URL that redirects back into the game when processed by the Payments SDK
  static RedirectUrl makePaymentRedirectUrl(
      Context context,
      ConfigWithoutIntegration.Payments paymentsConfig
  ) {
    final String host = "xpayment." + context.getPackageName();

    final Uri redirectUrl = Maybe
        .ofNullable(paymentsConfig.getRedirectUri())
        .orElseGet(() -> Uri.parse("app://" + host));

    if ("app".equals(redirectUrl.getScheme()) &&
        host.equals(redirectUrl.getHost())
    ) {
      return RedirectUrl.forInternal(redirectUrl);
    }

    return RedirectUrl.forCustom(redirectUrl);
  }

  /**
   * (BACKGROUND THREAD) Attempts to create an order in the Privonor store
   *
   * @return either a billing result if an error occurred, or a successfully created order
   * otherwise
   */
  private static CompletableFuture<Either<BillingResult, OrderInfo>> createOrderAsync(
      BillingFlowParams params,
      BillingFlowParams.ProductDetailsParams productDetailsParams,
      Integer quantity,
      Context context,
      AuthenticatorWithToken authenticator,
      ConfigWithoutIntegration.Common commonConfig,
      ConfigWithoutIntegration.Payments paymentsConfig,
      ConfigWithoutIntegration.Payments.Activity payActivity,
      PrivonorStoreManager storeManager,
      ThreadPool threadPool,
      String paymentNonce,
      Consumer<StartStopWatch> watchCompletionCallback
  ) {
    // Moves order creation onto the pool and returns a future that createOrderInBackground
    // completes. An exception thrown there is logged and turned into a left result by onException.
    final StartStopWatch watch = watchCompletionCallback != null ? new StartStopWatch() : null;
    final CompletableFuture<Either<BillingResult, OrderInfo>> result = new CompletableFuture<>();

    final ProductDetails productDetails = productDetailsParams.getProductDetails();

    final Function<Throwable, Error> mkOrderError = err
        -> Error.of(err, "Gave up creating an order (sku=%s)", productDetails.getProductId());

    final Consumer<Throwable> onException = err -> {
      final Error orderErr = mkOrderError.apply(err);
      Logger.errorD(orderErr);

      FutureUtils.completeAsLeft(result, orderErr.toBillingResult());
    };

    CompletableFuture.runAsync(
        () -> createOrderInBackground(
            productDetails,
            context,
            paymentsConfig,
            paymentNonce,
            commonConfig,
            params,
            payActivity,
            quantity,
            storeManager,
            threadPool,
            mkOrderError,
            result,
            watchCompletionCallback,
            watch,
            onException),
        threadPool.getExecutorService()
    );

    return result;
  }

  /**
   * Builds the payment options from config and flow params (return URL, locale, UI, redirect
   * policy, browser type, install source, custom parameters) and asks the store manager to create
   * an order for the SKU. The created order and its access token become the OrderInfo that
   * launchSkuPaymentFlow opens.
   */
  static void createOrderInBackground(ProductDetails productDetails, Context context, ConfigWithoutIntegration.Payments paymentsConfig, String paymentNonce, ConfigWithoutIntegration.Common commonConfig, BillingFlowParams params, ConfigWithoutIntegration.Payments.Activity payActivity, Integer quantity, PrivonorStoreManager storeManager, ThreadPool threadPool, Function<Throwable, Error> mkOrderError, CompletableFuture<Either<BillingResult, OrderInfo>> result, Consumer<StartStopWatch> watchCompletionCallback, StartStopWatch watch, Consumer<Throwable> onException) {
    try {
      Logger.debug("Started creating an order for a product (sku=%s)",
          productDetails.getProductId());

      final RedirectUrl redirectUrl = makePaymentRedirectUrl(context, paymentsConfig);
      final Uri.Builder returnUrlBuilder = redirectUrl.getUri().buildUpon();
      // The nonce is added only to the internal redirect URL, and a custom URI is used unchanged.
      // The SKU flow later allows __xrn through the payment intent's redirect.
      if (redirectUrl.isInternal()) {
        returnUrlBuilder.appendQueryParameter("__xrn", paymentNonce);
      }
      final String returnUrl = returnUrlBuilder.build().toString();

      Logger.debug("Payments redirect URL: " + returnUrl);

      // Locale source: the configured override, otherwise the device locale when fallback is
      // enabled, otherwise none. With none, currency, language and country are all null.
      final Optional<LocaleInfo> maybePrivonorLangAndCountry = OptionalUtils.or(
          commonConfig.getLocaleOverride(),
          () -> OptionalUtils.of(commonConfig.isFallbackToDeviceLocale(), LocaleInfo::getDefault));

      final String sdkCurrency = maybePrivonorLangAndCountry.flatMap(localeInfo ->
                      localeInfo.getCurrencyCode().map(NonEmptyString::getString))
              .orElse(null);
      final String sdkLanguage = maybePrivonorLangAndCountry.map(localeInfo ->
              localeInfo.getLocale().getLanguage()).orElse(null);
      final String sdkCountry = maybePrivonorLangAndCountry.map(localeInfo ->
              localeInfo.getLocale().getCountry()).orElse(null);

      Logger.debug("PayStation settings:\n" +
              "   -> CurrencyCode: %s\n" +
              "   -> Language: %s",
          NonEmptyString.of(sdkCurrency).map(NonEmptyString::toString)
              .orElse("n/a"),
          NonEmptyString.of(sdkLanguage).map(NonEmptyString::toString)
              .orElse("n/a")
      );

      final ConfigWithoutIntegration.Payments.Theme theme = paymentsConfig.getTheme();
      final Optional<Integer> sdkPaymentMethodId = Optional.ofNullable(params.paymentMethodId);
      // A tracking ID that fails to parse is logged and dropped, so the order is still created
      // without it.
      final Optional<StoreApi.TrackingId> sdkTrackingId = NonEmptyString.of(params.trackingId)
          .flatMap(it -> StoreApi.TrackingId.parse(it.getString())
              .fold(err -> {
                Logger.error(err);
                return Optional.<StoreApi.TrackingId>empty();
              }, Optional::of));
      final Map<String, String> sdkCustomParameters = makeCustomParameters(
          paymentsConfig,
          params,
          sdkTrackingId.orElse(null)
      );

      // An explicit close-button setting decides visibility. Without one, the button is shown for
      // every activity except Custom Tabs.
      final StoreApi.PaymentOptions.MobileHeader mobileHeader = StoreApi.PaymentOptions.MobileHeader.getDefault()
          .withCloseButtonShown(
              OptionalUtils.fold(
                  Optional.ofNullable(paymentsConfig.getCloseButton()),
                  close -> close.isVisible(),
                  // Without an explicit setting, the button isn't shown with Custom Tabs
                  () -> !Optional.ofNullable(paymentsConfig.getActivity())
                        .filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs)
                        .isPresent()
              )
          );

      // A desktop header is sent only when the show-logo setting is non-null, and then only to set
      // logo visibility.
      final Optional<StoreApi.PaymentOptions.DesktopHeader> sdkDesktopHeader = Optional.ofNullable(paymentsConfig.isShowLogoEnabled())
          .map(it -> StoreApi.PaymentOptions.DesktopHeader.getDefault().withLogoVisible(it));

      final StoreApi.PaymentOptions.Ui defaultUi = StoreApi.PaymentOptions.Ui.getDefault();
      // A missing theme style falls back to the default UI's theme, whereas a missing size is sent
      // as null.
      final StoreApi.PaymentOptions.Ui sdkUi = defaultUi
          .withSize(
              Optional.ofNullable(theme.getSize())
                  .map(ConfigWithoutIntegration.Payments.Theme::sizeToString)
                  .orElse(null)
          )
          .withTheme(
              Optional.ofNullable(theme.getStyle())
                  .map(ConfigWithoutIntegration.Payments.Theme.Style::toString)
                  .orElseGet(() -> defaultUi.getTheme().orElse(null))
          )
          .withDesktopHeader(sdkDesktopHeader.orElse(null))
          .withMobileHeader(mobileHeader);

      // Defaults when unset: redirect condition ANY and a delay of 3 seconds. Manual redirection
      // is allowed for any status.
      final StoreApi.PaymentOptions.RedirectPolicy sdkRedirectPolicy = StoreApi.PaymentOptions.RedirectPolicy.getDefault()
          .withRedirectConditions(ConfigWithoutIntegration.Payments.redirectConditionToString(
              Optional.ofNullable(paymentsConfig.getRedirectCondition()).orElse(ConfigWithoutIntegration.Payments.REDIRECT_CONDITION_ANY)))
          .withDelay(Optional.ofNullable(paymentsConfig.getRedirectTimeoutSecs()).orElse(3))
          .withStatusForManualRedirection("any")
          .withRedirectButtonCaption(paymentsConfig.getRedirectButtonText());

      final Optional<String> sdkExternalTransactionToken = Optional.ofNullable(params.externalTransactionToken);

      // One of four browser types, chosen by the activity variant after adjustment, tells the page
      // which kind of browser it will run in.
      var sdkPayStationBrowserType = payActivity.fold(
          () -> StoreApi.BrowserType.EXTERNAL,
          () -> StoreApi.BrowserType.WEB_VIEW,
          () -> StoreApi.BrowserType.CUSTOM_TABS,
          ignoredTWAActType -> StoreApi.BrowserType.TRUSTED_WEB_ACTIVITY
      );
      Logger.debug("BrowserType: %s (activity=%s)", sdkPayStationBrowserType,
          payActivity);

      final StoreApi.PaymentOptions.ProjectSettings sdkProjectSettings = StoreApi.PaymentOptions.ProjectSettings.getDefault()
          .withUi(sdkUi)
          .withPaymentMethodId(sdkPaymentMethodId.orElse(null))
          .withReturnUrl(returnUrl)
          .withRedirectPolicy(sdkRedirectPolicy)
          .withExternalId(params.externalTransactionId)
          .withSolution(paymentsConfig.isBuyButtonSolutionEnabled() ? StoreApi.Solution.BUY_BUTTON : null)
          .withSdkTokenSettings(
              StoreApi.PaymentOptions.SdkTokenSettings.getDefault().withBrowserType(sdkPayStationBrowserType))
          .withEmailConsent(paymentsConfig.isEmailCollectionConsentOptInEnabled());

      // Install source detection may find none, in which case none is sent.
      final Maybe<StoreApi.InstallSource> installSource = StoreApi.InstallSource.detect(context);
      Logger.debug("InstallSource: " + installSource.map(StoreApi.InstallSource::getValue).orElse("n/a"));

      final StoreApi.PaymentOptions paymentOptions = StoreApi.PaymentOptions.getDefault()
          .withCurrency(sdkCurrency)
          .withLocale(sdkLanguage)
          .withCountry(sdkCountry)
          .withSandbox(commonConfig.isSandboxEnabled())
          .withCustomParameters(sdkCustomParameters)
          .withTrackingId(sdkTrackingId.orElse(null))
          .withInstallSource(installSource.orElse(null))
          .withProjectSettings(sdkProjectSettings);

      // A null quantity from the product params means 1.
      final int quantityVal = quantity != null
          ? quantity
          : 1;

      final var orderCreationF = storeManager.createOrderBySkuAsync(
          productDetails.getProductId(),
          paymentOptions,
          quantityVal,
          sdkExternalTransactionToken.orElse(null),
          threadPool.getExecutorService()
      );

      final var orderResult = FutureUtils.recoverAsLeft(
          orderCreationF,
          mkOrderError,
          threadPool.getExecutorService()
      );

      FutureUtils.voidFold(
          orderResult,
          err -> {
            // The hint is added only when the error message contains the code checked here. It
            // points the developer to the external transaction ID setting of the item.
            final Optional<String> hint = Optional.of(err.message)
                .flatMap(it -> OptionalUtils.of(it.contains("[0401-2000]"), () -> StringUtils.format(
                    "This might be related to the fact that the item you're trying to purchase has the `Use transaction's external ID` setting enabled in the Publisher Account, but you're not specifying the ID via `%s.%s`, see https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id for more information",
                    "BillingFlowParams", BillingFlowParams.ProductDetailsParams.class.getSimpleName()
                )));

            Logger.error(
                "Failed to create an order on Privonor (sku=%s): %s%s",
                productDetails.getProductId(),
                err,
                hint.map(msg -> " (" + msg + ")").orElse("")
            );

            // The original error's recoverability is copied onto the new error before it becomes
            // the billing result.
            FutureUtils.completeAsLeft(result,
                Error.of("Failed to create order for an item (sku=%s): %s", productDetails.getProductId(), err)
                    .withRecoverability(err.getRecoverability())
                    .toBillingResult()
            );
          },
          orderInfo -> {
            Logger.debug(
                "Successfully created an order on Privonor (sku=%s order_id=%d access_token=%s)",
                productDetails.getProductId(),
                orderInfo.getOrderId(),
                orderInfo.getToken()
            );

            if (watchCompletionCallback != null) {
              watchCompletionCallback.accept(watch);
            }

            // The SKU is checked only after the order exists. A blank product ID fails with
            // ITEM_UNAVAILABLE.
            OptionalUtils.voidFold(
                NonEmptyString.of(productDetails.getProductId()),
                skuNe -> {
                  FutureUtils.completeAsRight(result, new OrderInfo(
                      orderInfo.getOrderId(),
                      new AccessToken(orderInfo.getToken()),
                      skuNe,
                      quantityVal,
                      params.developerPayload,
                      params.externalTransactionId,
                      params.obfuscatedAccountId,
                      params.obfuscatedProfileId,
                      payActivity
                  ));
                },

                () -> {
                  FutureUtils.completeAsLeft(result,
                      BillingResult.create(
                          BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                          "Product doesn't have a valid SKU specified"
                      ));
                });
          },

          threadPool.getExecutorService()

      );
    } catch (Exception e) {
      // Any exception thrown while building the options or starting the request fails the result
      // through onException.
      onException.accept(e);
    }
  }

  /**
   * Fills the reserved keys of CustomParams from config and flow params, then adds the caller's
   * customParameters last, so a caller entry with a reserved key replaces the value set here.
   * Example: developer payload p and custom parameter custom_payload=q send custom_payload=q. A
   * LinkedHashMap keeps the reserved keys first.
   */
  static Map<String, String> makeCustomParameters(
      ConfigWithoutIntegration.Payments paymentsConfig,
      BillingFlowParams params,
      StoreApi.TrackingId sdkTrackingId
  ) {
    // Insertion order is kept, so reserved keys come first in the map sent with the order. Values
    // that NonEmptyString.maybeOf rejects are left out entirely.
    final Map<String, String> sdkCustomParameters = new LinkedHashMap<>();

    NonEmptyString.maybeOf(paymentsConfig.getCustomUserId()).ifSome(v ->
        sdkCustomParameters.put(CustomParams.CUSTOM_USER_ID, v.getString())
    );

    NonEmptyString.maybeOf(paymentsConfig.getAttributionUserId()).ifSome(v ->
        sdkCustomParameters.put(CustomParams.CUSTOM_ID, v.getString())
    );

    NonEmptyString.maybeOf(params.developerPayload).ifSome(v -> sdkCustomParameters.put(CustomParams.CUSTOM_PAYLOAD, v.getString()));

    NonEmptyString.maybeOf(params.obfuscatedAccountId).ifSome(v ->
        sdkCustomParameters.put(CustomParams.CUSTOM_OBFUSCATED_ACCOUNT_ID, v.getString())
    );

    NonEmptyString.maybeOf(params.obfuscatedProfileId).ifSome(v ->
        sdkCustomParameters.put(CustomParams.CUSTOM_OBFUSCATED_PROFILE_ID, v.getString())
    );

    NonEmptyString.maybeOf(params.externalTransactionId).ifSome(v ->
        sdkCustomParameters.put(CustomParams.CUSTOM_EXTERNAL_TRANSACTION_ID, v.getString())
    );

    // The tracking ID is put only when it parsed; an invalid one was already dropped by the
    // caller.
    if (sdkTrackingId != null) {
      sdkCustomParameters.put(CustomParams.CUSTOM_TRACKING_ID, sdkTrackingId.getValue());
    }

    sdkCustomParameters.putAll(params.customParameters);
    return sdkCustomParameters;
  }

  /**
   * Runs on the pool after authentication. It re-checks the state, adjusts the activity for the
   * caller's activity, and creates the order with the create-order retry profile and the flow's
   * canceller, calling createOrderAsync anew for each attempt. Outside the authenticated state it
   * fails with a wrong-state result, logged only while the client is not closed.
   */
  CompletableFuture<Either<BillingResult, OrderInfo>> createOrderForAuthenticatedState(
      Activity activity,
      ConfigWithoutIntegration.Payments paymentsConfig,
      List<BillingFlowParams.ProductDetailsParams> paramList, // Assumes that there is only a single element in the list
      BillingFlowParams params,
      ConfigWithoutIntegration.Common commonConfig,
      String paymentNonce,
      StartStopWatch watch,
      AsyncRetryScheduler.Canceller canceller,
      AuthPayload authPayload
  ) {
    final var connectionState = getBillingConnectionStateInternal();
    if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
      final var authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;

      final var payActivityVariant = paymentsConfig.getActivity();
      final var payActivity = ActivityUtils.adjustForOptimalActivity(activity, payActivityVariant);

      // Create an order and redirect to the activity
      final BillingFlowParams.ProductDetailsParams paramsHead = paramList.get(0); // Guaranteed to be present

      return FutureUtils.runWithRetry(
          () -> createOrderAsync(
              params,
              paramsHead,
              paramsHead.getQuantity(),
              getContext(),
              authPayload.authenticatorWithToken,
              commonConfig,
              paymentsConfig,
              payActivity,
              authenticatedState.getStoreManager(),
              threadPool,
              paymentNonce,
              watch != null
                  ? w -> w.stop("[LaunchBillingFlow] Formed an order", m -> Logger.verbose(m))
                  : null
          ),
          AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(commonConfig.getRetryPolicies(), RetryPolicies::getCreateOrderRetryProfileOverride, RetryProfile::getDefault),
          canceller,
          threadPool.getExecutorService()
      );
    } else {
      final var err = BillingResult.forWrongState("LaunchBillingFlow",
          BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState);
      connectionState.ifNotClosed(() ->
          Logger.errorD(err.toString()));

      return FutureUtils.completedAsLeft(err);
    }
  }

  /// Continues the payment flow on the main thread once the order has been created
  void launchSkuPaymentFlow(
      CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>> result,
      ConfigWithoutIntegration.Payments.EventListeners eventListeners, String paymentNonce, Consumer<Error> mkOnError,
      Activity activity,
      boolean sandboxEnabled,
      ConfigWithoutIntegration.Payments paymentsConfig,
      ConfigWithoutIntegration.Common commonConfig,
      AsyncRetryScheduler.Canceller aCanceller,
      ProductDetails productDetails,
      Either<BillingResult, OrderInfo> orderCreationResult) {

    // On the main thread, this either fails with the order creation error or opens the payment
    // page for the created order. When the page closes, it completes the result from the page's
    // result or from the server's order status.
    scheduleOnMainThread(() -> {
      try {
        // (MAIN THREAD)
        // Order created
        orderCreationResult.voidFold(
            orderErr -> FutureUtils.completeAsLeft(result, orderErr),
            orderInfo -> {
              Logger.debug("Created an order for a product (sku=%s order_id=%d access_token=%s)", orderInfo.skuNe, orderInfo.orderId,
                  orderInfo.accessToken);

              final var connectionState = getBillingConnectionStateInternal();
              if (!connectionState.isAuthenticated()) {

                final var err = BillingResult.forWrongState("LaunchBillingFlow",
                    BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState);
                FutureUtils.completeAsLeft(result, err);

                return;
              }

              // The managers are taken from the state at launch and used later when the page
              // closes, even if the state has changed by then.
              final PrivonorPurchaseManager purchaseManager = ((BillingConnectionStatePrivonor.IAuthenticated) connectionState).getPurchaseManager();
              final PrivonorStoreManager storeManager = ((BillingConnectionStatePrivonor.IAuthenticated) connectionState).getStoreManager();

              final Optional<NavigationEventManager.IEventListener> navigationEventListener = Optional.ofNullable(eventListeners)
                  .flatMap(it -> Optional.ofNullable(it.getLoadedListener()))
                  .map(it -> (NavigationEventManager.IEventListener) event -> {
                    if (event instanceof NavigationEvent.LoadingFinished || event instanceof NavigationEvent.LoadingFailed || event instanceof NavigationEvent.LoadingAborted) {
                      scheduleOnMainThread(it::onLoaded);
                    }
                  });

              final Consumer<Error> failPaymentFlow = err -> {
                PaymentFlowRegistry.unregisterPayment(paymentNonce);
                navigationEventListener.ifPresent(NavigationEventManager::removeListener);
                mkOnError.accept(err);
              };

              // Registered as TAGGED. The same nonce was written into the return URL as __xrn when
              // the order was created.
              PaymentFlowRegistry.registerPayment(paymentNonce, PaymentFlowRegistry.NonceType.TAGGED);

              ProxyActivity.open(activity, new ProxyActivity.IListener() {
                @Override
                public void onProxyActivityOpened(Either<Error, Activity> launchResult) {
                  try {
                    launchResult.voidFold(
                        err -> failPaymentFlow.accept(Error.of("Payment flow never got an activity to run in (sku=%s order_id=%d error=%s)",
                            orderInfo.skuNe, orderInfo.orderId, err)),
                        payment -> {
                          // Uses the activity variant that was adjusted at order creation, not the
                          // configured one, so the page opens in the browser type the order was
                          // created with.
                          ConfigWithoutIntegration.Payments.Activity payActivity = orderInfo.activityType;

                          Logger.debug(
                              "Starting a proxy activity for payment (order_id=%d accessToken=%s activity=%s)",
                              orderInfo.orderId, orderInfo.accessToken, payActivity);

                          navigationEventListener.ifPresent(NavigationEventManager::addListener);

                          final XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(payment)
                              .accessToken(orderInfo.accessToken)
                              .isSandbox(sandboxEnabled);

                          final RedirectUrl redirectUrl = makePaymentRedirectUrl(payment, paymentsConfig);
                          if (redirectUrl.getUri().getScheme() != null) {
                            intentBuilder.setRedirectUriScheme(redirectUrl.getUri().getScheme());
                          }
                          if (redirectUrl.getUri().getHost() != null) {
                            intentBuilder.setRedirectUriHost(redirectUrl.getUri().getHost());
                          }

                          intentBuilder.setActivityType(ActivityUtils.convActivityToActivityType(payActivity));

                          intentBuilder.setForceSystemBrowser(payActivity.isSystem());
                          intentBuilder.setActivityOrientationLock(
                              Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
                                  .flatMap(it -> {
                                    switch (it) {
                                      case ConfigWithoutIntegration.Payments.ACTIVITY_ORIENTATION_LOCK_PORTRAIT:
                                        return Optional.of(ActivityOrientationLock.PORTRAIT);
                                      case ConfigWithoutIntegration.Payments.ACTIVITY_ORIENTATION_LOCK_LANDSCAPE:
                                        return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                    }
                                    return Optional.<ActivityOrientationLock>empty();
                                  })
                                  .orElse(null)
                          );

                          intentBuilder.setTrustedWebActivityImage(payActivity.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage));

                          // Lets the __xrn nonce through the redirect back into the app.
                          intentBuilder.setAllowedRedirectCustomParams(
                              Collections.singletonList("__xrn")
                          );

                          payment.startActivityForResult(intentBuilder.build(), RC_PRIVONOR_PAYMENT);

                          if (eventListeners != null && eventListeners.getOpenedListener() != null) {
                            scheduleOnMainThread(() -> eventListeners.getOpenedListener().onOpened());
                          }
                        });
                  } catch (Exception e) {
                    failPaymentFlow.accept(
                        Error.of(e, "Payment flow could not be started (sku=%s order_id=%d)",
                            orderInfo.skuNe, orderInfo.orderId));
                  }
                }

                @Override
                public void onProxyActivityClosed(ProxyActivity.Result proxyActivityResult) {
                  try {
                    // The payment is over, so its nonce is no longer needed
                    PaymentFlowRegistry.unregisterPayment(paymentNonce);

                    // Bundle resolution for paid orders. A lookup failure is logged and treated as
                    // no bundle, so the purchase is granted as the single SKU instead of failing
                    // the flow.
                    final PrivonorPurchaseManager.IBundleContentResolver bundleResolver = sku ->
                        FutureUtils.map(
                            resolveBundleContentsAsync(storeManager, getConfig().getCommon(), sku, threadPool),
                            either -> either.fold(
                                err -> {
                                  Logger.warn("[BundleExplode] Couldn't resolve a purchased SKU's bundle composition, surfacing it as a single product "
                                      + "(sku=%s error=%s)", sku, err);
                                  return Maybe.<ProductDetails.BundleDetails>none();
                                },
                                maybe -> maybe
                            ),
                            threadPool.getExecutorService()
                        );

                    final AsyncRetryScheduler.RetryPolicy retryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                        commonConfig.getRetryPolicies(),
                        RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                        RetryProfile::getDefault
                    );

                    // Try to get/query an order through a result
                    boolean needsQueryingByServer = true;
                    Long queryInvoiceId = null;
                    // Marks that the completed branch owns completion of the result, so the
                    // fallback below does not fail a flow that the purchase manager is still
                    // finishing.
                    boolean wasHandledByBranch = false;

                    // Handle the result so that we have an indication of what to do next
                    if (proxyActivityResult != null && proxyActivityResult.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                      Logger.debug("Proxy activity received a payment result (resultCode=%d resultData=%s)",
                          proxyActivityResult.getCode(), proxyActivityResult.getData());

                      XPayments.Result paymentResult = null;
                      try {
                        paymentResult = XPayments.Result.fromResultIntent(proxyActivityResult.getData());
                      } catch (Exception e) {
                        Logger.errorD(e,
                            "Failed to parse the payment activity's result for a billing flow (sku=%s order_id=%d)",
                            orderInfo.skuNe, orderInfo.orderId);
                      }

                      if (paymentResult != null) {
                        // If completed, finish the billing flow right away
                        if (paymentResult.getStatus() == XPayments.Status.COMPLETED) {
                          // A completed page result is accepted without a server query. The
                          // purchase manager finishes the flow and builds purchases through
                          // createBillingFlowResult.
                          needsQueryingByServer = false;
                          wasHandledByBranch = true;

                          FutureUtils.ifCompleted(
                              purchaseManager.completeBillingFlow(
                                  paymentResult,
                                  orderInfo,
                                  bundleResolver,
                                  (info, invoiceId, maybeBundle) -> createBillingFlowResult(info, invoiceId, maybeBundle),
                                  threadPool
                              ),
                              optResult -> {
                                // An empty Optional from the purchase manager becomes a successful
                                // empty outcome, which produces no listener callback.
                                result.complete(
                                    optResult.map(it -> it.mapRight(Optional::of)).orElseGet(() -> Either.right(Optional.empty())));

                                Logger.debug(
                                    "Payment activity has closed with `completed` (sku=%s order_id=%d)",
                                    orderInfo.skuNe.toString(), orderInfo.orderId);
                              },
                              err -> {
                                final Error completionErr = Error.of(err, "Failed to complete the billing flow "
                                                + "(sku=%s order_id=%d)",
                                    orderInfo.skuNe, orderInfo.orderId);
                                Logger.errorD(completionErr);

                                FutureUtils.completeAsLeft(result, completionErr.toBillingResult());
                              },
                              threadPool.getExecutorService()
                          );
                        } else if (paymentResult.getStatus() == XPayments.Status.CANCELLED) {
                          // A cancelled page is double-checked with the server. Its invoice ID, if
                          // any, becomes the expected invoice for the status query.
                          queryInvoiceId = PrivonorUtils.extractInvoiceIdFromResult(paymentResult).orElse(null);

                          Logger.debug("Payment activity has closed with `canceled`, but will double-check with the server (sku=%s order_id=%s expected_invoice_id=%s)",
                              orderInfo.skuNe,
                              orderInfo.orderId,
                              Optional.ofNullable(queryInvoiceId).map(String::valueOf).orElse("n/a")
                          );
                        } else {
                          // Any other status, an unparsable result or a missing result all lead to
                          // a server query without an expected invoice ID.
                          Logger.debug("Payment activity has closed with an unknown result (status=%s), will check order status with the server (sku=%s order_id=%d)..",
                              paymentResult.getStatus().toString(), orderInfo.skuNe, orderInfo.orderId);
                        }
                      } else {
                        // No result, ask the server
                        Logger.debug("Payment activity didn't return any result, will check order status with the server (sku=%s order_id=%d)..",
                            orderInfo.skuNe, orderInfo.orderId);
                      }
                    } else {
                      // Request code mismatch, better bail
                      if (proxyActivityResult != null) {
                        Logger.errorD(
                            "Payments activity returned an unexpected request code "
                                + "(expected=%d actual=%d sku=%s order_id=%d)",
                            RC_PRIVONOR_PAYMENT,
                            proxyActivityResult.getRequestCode(),
                            orderInfo.skuNe,
                            orderInfo.orderId
                        );

                        FutureUtils.completeAsLeft(result,
                            Error.of("Payments activity closed unexpectedly (unexpected request code)")
                                .toBillingResult());
                        needsQueryingByServer = false;
                      } else {
                        // Just query
                        Logger.errorD("Payments activity closed unexpectedly, checking order status "
                                + "with the server (sku=%s order_id=%d)..",
                            orderInfo.skuNe, orderInfo.orderId
                        );
                      }
                    }

                    // Handle an order by querying its status, in case the API fails to return
                    // a result that's usable
                    //
                    if (needsQueryingByServer) {
                      // Exceptions from the status query are recovered into a left result. The
                      // outcome is wrapped in Optional.of, so it is always reported.
                      FutureUtils.ifCompleted(
                          FutureUtils.recoverAsLeft(
                              queryOrderStatusAsync(
                                  orderInfo,
                                  queryInvoiceId,
                                  sandboxEnabled,
                                  paymentsConfig.isQueryCancellationReasonEnabled(),
                                  bundleResolver,
                                  retryPolicy,
                                  aCanceller,
                                  threadPool
                              ),
                              err -> {
                                final Error queryErr = Error.of(err, "Failed to query the order status "
                                    + "(sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId);
                                Logger.errorD(queryErr);

                                return queryErr.toBillingResult();
                              },
                              threadPool.getExecutorService()
                          ),
                          orderStatusResult -> {
                            result.complete(orderStatusResult.mapRight(Optional::of));
                          },
                          threadPool.getExecutorService()
                      );
                    } else {
                      if (!wasHandledByBranch && !result.isDone()) {
                        Logger.errorD("Payment future was not resolved by any branch (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId);

                        FutureUtils.completeAsLeft(result,
                            Error.of(
                                "Payment flow ended in an unexpected state (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId).toBillingResult()
                        );
                      }
                    }

                    // The navigation listener is removed once the page has closed, whichever
                    // branch ran; queries started above keep running.
                    navigationEventListener.ifPresent(NavigationEventManager::removeListener);
                  } catch (Exception e) {
                    failPaymentFlow.accept(
                        Error.of(e, "Payment flow could not be concluded (sku=%s order_id=%d)",
                            orderInfo.skuNe, orderInfo.orderId));
                  }
                }
              });
            });
      } catch (Exception e) {
        mkOnError.accept(Error.of(e, "Payment flow could not be set up (sku=%s)",
            productDetails.getProductId()));
      }
    });
  }

  /**
   * Fetches a single SKU and returns its bundle details. The result is none when the SKU is not
   * found or the item is not a bundle, and an error when the fetch or the conversion to
   * ProductDetails fails.
   */
  private static CompletableFuture<Either<BillingResult, Maybe<ProductDetails.BundleDetails>>> resolveBundleContentsAsync(
      PrivonorStoreManager storeManager,
      ConfigWithoutIntegration.Common commonConfig,
      NonEmptyString bundleSku,
      ThreadPool threadPool
  ) {
    final CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> virtualItemsF =
        fetchVirtualItemsBySkusAsync(storeManager, commonConfig, Collections.singleton(bundleSku.getString()), threadPool, null);

    return FutureUtils.map(
        virtualItemsF,
        virtualItemsBySkus -> {
          final Either<Error, Maybe<FetchedVirtualItem>> fetchOutcome = Maybe
              .ofNullable(virtualItemsBySkus.get(bundleSku.getString()))
              .orElseGet(() -> Either.right(Maybe.none()));

          return fetchOutcome
              .mapLeft(Error::toBillingResult)
              .flatMapRight(itemOpt -> itemOpt.fold(
                  fetchedItem -> ProductDetails
                      .fromFetchedVirtualItem(fetchedItem)
                      .mapRight(productDetails -> Maybe.ofNullable(productDetails.getBundleDetails())),
                  () -> Either.<BillingResult, Maybe<ProductDetails.BundleDetails>>right(Maybe.none())
              ));
        },
        threadPool.getExecutorService()
    );
  }

  /**
   * Queries virtual items for the given SKUs with the configured locale, the personalisation and
   * geo-locale flags, and the query-products retry profile.
   */
  private static CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> fetchVirtualItemsBySkusAsync(
      PrivonorStoreManager storeManager,
      ConfigWithoutIntegration.Common commonConfig,
      Set<String> skus,
      ThreadPool threadPool,
      Consumer<StartStopWatch> watchCompletionCallback
  ) {
    final Optional<LocaleInfo> maybePrivonorLangAndCountry = OptionalUtils.or(
        commonConfig.getLocaleOverride(),
        () -> OptionalUtils.of(commonConfig.isFallbackToDeviceLocale(), LocaleInfo::getDefault));

    final String sdkLanguage = maybePrivonorLangAndCountry.map(localeInfo -> localeInfo.getLocale().getLanguage()).orElse(null);
    final String sdkCountry = maybePrivonorLangAndCountry.map(localeInfo -> localeInfo.getLocale().getCountry()).orElse(null);
    // Items per request are clamped to the range 1 to 50, defaulting to 50. Example: a configured
    // 0 gives 1, and 80 gives 50.
    final int limit = Math.max(1, Math.min(50, commonConfig.getMaxItemsPerProductRequest().orElse(50)));
    // 0 is passed when no maximum of parallel requests is configured.
    final int maxParallelRequests = commonConfig.getMaxParallelProductRequests().orElse(0);

    return storeManager.queryVirtualItemsBySkusAsync(
        skus,
        sdkLanguage,
        sdkCountry,
        commonConfig.isFetchPersonalizedProductsOnly(),
        commonConfig.isUseGeoLocaleOnProductQuery(),
        limit,
        maxParallelRequests,
        AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
            commonConfig.getRetryPolicies(),
            RetryPolicies::getQueryProductsRetryProfileOverride,
            RetryProfile::getDefault
        ),
        threadPool.getExecutorService(),
        watchCompletionCallback
    );
  }

  /**
   * Page callback for the inventory manager. It returns true, meaning stop, once the client is no
   * longer authenticated; page and limit are ignored.
   */
  private static boolean checkIfAuthenticatedForPagedFetcher(@SuppressWarnings("unused") int page, @SuppressWarnings("unused") int limit, IBillingConnectionStatePrivonor connectionState, String reason) {
    if (!connectionState.isAuthenticated()) {
      Logger.verbose("[%s] Stopping the fetching process due to the connection state not being '%s' anymore", reason, BillingConnectionStatePrivonor.Authenticated.getStaticName());
      return true;
    }

    return false;
  }

  /**
   * Sets up the analytics values for the login and payments libraries. An exception becomes a left
   * result, which fails the auth future wrapped in authenticateAsync. On success the payload is
   * returned unchanged.
   */
  private static Either<BillingResult, AuthPayload> initPrivonor(
      AuthPayload.WithNewToken payload,
      ConfigWithoutIntegration.Analytics analyticsConfig,
      Consumer<StartStopWatch> watchCompletionCallback
  ) {
    final StartStopWatch watch = watchCompletionCallback != null ? new StartStopWatch() : null;

    try {
      initPrivonorAnalytics(analyticsConfig);
    } catch (Exception e) {
      return Either.left(Error.of(e, "Failed to initialize Privonor subsystems").toBillingResult());
    }

    Logger.verbose("Initialized Privonor subsystems.");
    if (watchCompletionCallback != null) {
      watchCompletionCallback.accept(watch);
    }

    return Either.right(payload);
  }

  /**
   * Analytics identity sent with store requests: sdk name mobile, this library's version, and the
   * engine name and version, each empty when not configured.
   */
  private static PrivonorApiAnalytics makeStoreAnalytics(ConfigWithoutIntegration.Analytics analyticsConfig) {
    return PrivonorApiAnalytics.of("mobile")
        .withSdkVersion(BuildConfig.LIBRARY_VERSION)
        .withGameEngine(
            Optional.ofNullable(analyticsConfig.getGameEngine()).orElse(""))
        .withGameEngineVersion(
            Optional.ofNullable(analyticsConfig.getGameEngineVersion()).orElse(""));
  }

  /**
   * Copies the same four values into the analytics helpers of both the login and the payments
   * library, so both report the same identity.
   */
  private static void initPrivonorAnalytics(ConfigWithoutIntegration.Analytics analyticsConfig) {
    final var analytics = makeStoreAnalytics(analyticsConfig);

    // Store api
    final String sdk = analytics.getSdk();
    final String sdkVersion = analytics.getSdkVersion();
    final String gameEngine = analytics.getGameEngine();
    final String gameEngineVersion = analytics.getGameEngineVersion();

    // AnalyticsUtils[com.privonor.android.login.util]
    AnalyticsUtils.setSdk(sdk);
    AnalyticsUtils.setSdkVersion(sdkVersion);
    AnalyticsUtils.setGameEngine(gameEngine);
    AnalyticsUtils.setGameEngineVersion(gameEngineVersion);

    // AnalyticsUtils[com.privonor.android.payments.util]
    com.privonor.android.payments.util.AnalyticsUtils.setSdk(sdk);
    com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion(sdkVersion);
    com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(gameEngine);
    com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
  }

  /**
   * Shape of the initial authentication call held in authenticationCall.
   */
  @FunctionalInterface
  interface AuthenticationCall {
    CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(
        IAuthentication auth,
        Context context,
        ThreadPool threadPool,
        JWTCache jwtCache
    );
  }

  final static class RedirectUrl {
    private final Uri uri;
    private final boolean internal;

    Uri getUri() {
      return uri;
    }

    boolean isInternal() {
      return internal;
    }

    static RedirectUrl forInternal(Uri uri) {
      return new RedirectUrl(uri, true);
    }

    static RedirectUrl forCustom(Uri uri) {
      return new RedirectUrl(uri, false);
    }

    private RedirectUrl(Uri uri, boolean internal) {
      this.uri = uri;
      this.internal = internal;
    }
  }

  /**
   * Keys of the custom parameters that makeCustomParameters fills. RESERVED_KEY_SETTERS maps each
   * key to the name of the config or builder setter that fills it.
   */
  final static class CustomParams {

    // #region Keys
    final static String CUSTOM_USER_ID = "custom_user_id";
    final static String CUSTOM_PAYLOAD = "custom_payload";
    final static String CUSTOM_OBFUSCATED_ACCOUNT_ID = "custom_oaid";
    final static String CUSTOM_OBFUSCATED_PROFILE_ID = "custom_opid";
    final static String CUSTOM_EXTERNAL_TRANSACTION_ID = "custom_etid";
    final static String CUSTOM_TRACKING_ID = "custom_tid";
    final static String CUSTOM_ID = "custom_id";
    // #endregion

    public final static Map<String, String> RESERVED_KEY_SETTERS = Map.of(
        CUSTOM_USER_ID, "Config.Payments.withCustomUserId",
        CUSTOM_PAYLOAD, "BillingFlowParams.Builder.setDeveloperPayload",
        CUSTOM_OBFUSCATED_ACCOUNT_ID, "BillingFlowParams.Builder.setObfuscatedAccountId",
        CUSTOM_OBFUSCATED_PROFILE_ID, "BillingFlowParams.Builder.setObfuscatedProfileId",
        CUSTOM_EXTERNAL_TRANSACTION_ID, "BillingFlowParams.Builder.setExternalTransactionId",
        CUSTOM_TRACKING_ID, "BillingFlowParams.Builder.setTrackingId",
        CUSTOM_ID, "Config.Payments.withAttributionUserId"
    );
  }
}
