/*
 * Drives a login through XLogin and hands each outcome to a caller's Consumer. Both public entry
 * points build a CompletableFuture whose body runs on the main thread. startInternal initializes
 * XLogin with the Args, then either reuses the stored token or opens a proxy activity that hosts
 * the widget, and completes the future from XLogin callbacks. refreshToken gives the caller's
 * token data to XLogin, asks it to refresh, and can chain into startInternal when that fails. Each
 * public method ends by turning an exceptionally finished future into a Left and scheduling the
 * handler on the main thread.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Entry points for logging in through the Privonor widget. Every XLogin call is posted to the main
 * thread, and results are handed back on the main thread as an Either.
 */
public final class LoginPrivonorWidget {
  /**
   * Controls how startInternal uses the stored token: Silent only reuses it,
   * SilentWithInteractiveFallback reuses it or else opens the widget, and Interactive always opens
   * the widget.
   */
  public enum OpenMode {
    Silent,
    SilentWithInteractiveFallback,
    Interactive,
  }

  /**
   * Immutable settings for one login attempt; each with method returns a changed copy and leaves
   * the receiver as it was.
   */
  public static final class Args {
    private final LoginUuid loginUuid;
    private final OAuth2ClientId oauth2ClientId;
    private final @Nullable LocaleInfo locale;
    private final OpenMode openMode;

    public Args(
        LoginUuid loginUuid,
        OAuth2ClientId oauth2ClientId,
        @Nullable LocaleInfo locale,
        OpenMode openMode
    ) {
      this.loginUuid = loginUuid;
      this.oauth2ClientId = oauth2ClientId;
      this.locale = locale;
      this.openMode = openMode;
    }

    /**
     * Defaults to no locale and SilentWithInteractiveFallback, so a valid stored token is reused
     * and the widget opens only when there is none.
     */
    public Args(LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
      this(
          loginUuid,
          oauth2ClientId,
          null,
          OpenMode.SilentWithInteractiveFallback
      );
    }

    public LoginUuid getLoginUuid() {
      return loginUuid;
    }

    public OAuth2ClientId getOAuth2ClientId() {
      return oauth2ClientId;
    }

    public @Nullable LocaleInfo getLocale() {
      return locale;
    }

    public OpenMode getOpenMode() {
      return openMode;
    }

    public Args withLoginUuid(LoginUuid loginUuid) {
      return new Args(
          loginUuid,
          getOAuth2ClientId(),
          getLocale(),
          getOpenMode()
      );
    }

    public Args withOAuth2ClientId(OAuth2ClientId oauth2ClientId) {
      return new Args(
          getLoginUuid(),
          oauth2ClientId,
          getLocale(),
          getOpenMode()
      );
    }

    public Args withLocale(@Nullable LocaleInfo locale) {
      return new Args(
          getLoginUuid(),
          getOAuth2ClientId(),
          locale,
          getOpenMode()
      );
    }

    public Args withOpenMode(OpenMode openMode) {
      return new Args(
          getLoginUuid(),
          getOAuth2ClientId(),
          getLocale(),
          openMode
      );
    }

    /**
     * Only the login UUID and client ID go into the XLogin configuration; locale and open mode are
     * read later by startInternal.
     */
    LoginConfig toLoginConfig() {
      return AuthUtilsPrivonor.buildLoginConfig(loginUuid, oauth2ClientId);
    }
  }

  /**
   * Runs startInternal and delivers its Either to resultHandler on the main thread. A future that
   * ends with an exception instead of an Either reaches the handler as a Left wrapping that
   * exception under the gave-up message.
   */
  public static void start(
      Context context,
      Args args,
      Consumer<Either<Error, LoginInfo>> resultHandler
  ) {
    final var resultFuture = startInternal(context, args);
    FutureUtils.ifCompleted(
        FutureUtils.recoverAsLeft(
            resultFuture,
            error -> Error.of(error, "Widget login gave up without reporting an outcome")
        ),
        result -> MainThreadScheduler.schedule(() -> resultHandler.accept(result))
    );
  }

  /**
   * Refreshes the token held in loginInfo through XLogin. Without a refresh token, or when XLogin
   * cannot refresh, the attempt ends in a Left. If fallbackToWidgetIfAutomaticRefreshFails is
   * true, any Left is replaced by a full startInternal run with the same Args; otherwise it is
   * passed on unchanged.
   */
  public static void refreshToken(
      LoginInfo loginInfo,
      Context context,
      Args args,
      boolean fallbackToWidgetIfAutomaticRefreshFails,
      Consumer<Either<Error, LoginInfo>> resultHandler
  ) {
    final var resultFuture = new CompletableFuture<Either<Error, LoginInfo>>();
    // The whole refresh runs on the main thread. The branch without a refresh token completes the
    // future with an error at once and never calls XLogin.
    MainThreadScheduler.schedule(() ->
        OptionalUtils.voidFold(loginInfo.getRefreshToken(), refreshToken -> {
          final var stopWatch = new StartStopWatch();
          try {
            // XLogin is initialized with this call's Args on every refresh, before any token data
            // is handed to it.
            XLogin.init(context, args.toLoginConfig());
            stopWatch.stop(
                false,
                "[RefreshToken] Initialized XLogin",
                Logger::debug
            );
            final var token = loginInfo.getToken().getValue();
            final var nowSecs = ExpiryTime.now().toEpochSecs();
            // Remaining lifetime is measured in seconds from a single captured now. A token with
            // no expiry time gives 0; an expiry 3600 seconds after nowSecs gives 3600.
            final var tokenLifetimeRemainingSecs = token.getExpiryTime(null)
                .map(expiryTime -> expiryTime.toRemainingSecsFrom(nowSecs))
                .orElse(0L);
            Logger.debug(
                "[RefreshToken] Updating token data (remaining_lifetime_secs=%d)",
                tokenLifetimeRemainingSecs
            );
            // XLogin receives the access token, the refresh token and the remaining lifetime
            // before it is asked whether a refresh is possible.
            XLogin.setTokenData(
                token.toString(),
                refreshToken.getValue().toString(),
                tokenLifetimeRemainingSecs
            );
            // When XLogin reports it cannot refresh, the call fails without contacting Privonor.
            if (XLogin.canRefreshToken()) {
              XLogin.refreshToken(new RefreshTokenCallback() {
                @Override
                public void onSuccess() {
                  Logger.debug(
                      "[RefreshToken] Received a success callback from Privonor"
                  );
                  // After a successful refresh, the result is rebuilt from XLogin's current token
                  // rather than from loginInfo, so it carries the new token. It can still be a
                  // Left if no current token is available.
                  resultFuture.complete(makeResultForCurrentToken());
                }

                @Override
                public void onError(Throwable cause, String message) {
                  // The recoverability of the error comes from the thrown cause, while the text
                  // comes from Privonor's message.
                  final var error = Error.of(
                      Recoverability.classifyThrowable(cause),
                      "Received a failure callback from Privonor:\n%s",
                      message
                  );
                  Logger.error(error.withPrefix("[RefreshToken]"));
                  FutureUtils.completeAsLeft(resultFuture, error);
                }
              });
            } else {
              FutureUtils.completeAsError(
                  resultFuture,
                  "The login token cannot be refreshed due to the invalid " +
                      "refresh data"
              );
            }
          } catch (Exception error) {
            // Any exception from init, token reading or the XLogin calls ends the refresh as an
            // error, so the future is never left unfinished.
            Logger.errorD("Failed to refresh the login token", error);
            FutureUtils.completeAsError(
                resultFuture,
                "Failed to refresh the login token",
                error
            );
          }
        }, () ->
            FutureUtils.completeAsError(
                resultFuture,
                "A valid refresh token is required to be able to refresh " +
                    "the login token"
            )
        )
    );
    // Only a Left reaches this function, while a Right passes through. With fallback enabled, the
    // refresh error is dropped and the outcome becomes that of the widget flow, including its own
    // errors.
    final var actualResultFuture = FutureUtils.flatMapLeft(
        resultFuture,
        resultIfFailure -> {
          if (fallbackToWidgetIfAutomaticRefreshFails) {
            return startInternal(context, args);
          } else {
            return FutureUtils.completedAsLeft(resultIfFailure);
          }
        }
    );
    // The handler is posted to the main thread, so it runs there whichever thread completed the
    // future.
    FutureUtils.ifCompleted(
        FutureUtils.recoverAsLeft(
            actualResultFuture,
            error -> Error.of(error, "Login token refresh gave up without reporting an outcome")
        ),
        result -> MainThreadScheduler.schedule(() -> resultHandler.accept(result))
    );
  }

  /**
   * Returns at once with an unfinished future. All work is posted to the main thread, and one of
   * the branches below completes the future later. The context must be an Activity, because the
   * proxy activity is opened from it and the widget result is finished against it.
   */
  static CompletableFuture<Either<Error, LoginInfo>> startInternal(
      Context context,
      Args args
  ) {
    final var resultFuture = new CompletableFuture<Either<Error, LoginInfo>>();
    MainThreadScheduler.schedule(() -> {
      final var stopWatch = new StartStopWatch();
      if (context instanceof Activity) {
        try {
          final var activity = (Activity) context;
          XLogin.init(context, args.toLoginConfig());
          stopWatch.stop(false, "Initialized XLogin", Logger::debug);
          final var shouldOpenWidget =
              switch (args.getOpenMode()) {
                case Silent, SilentWithInteractiveFallback -> {
                  // A usable stored token finishes the attempt as a Right without showing any UI.
                  // The value is empty when makeResultForCurrentToken returns a Left.
                  final var resultIfSuccessOpt = makeResultForCurrentToken().asRight();
                  if (resultIfSuccessOpt.isPresent()) {
                    FutureUtils.completeAsRight(
                        resultFuture,
                        resultIfSuccessOpt.get()
                    );
                    yield false;
                  }
                  // With no stored token, Silent ends here with an error, while
                  // SilentWithInteractiveFallback yields true and goes on to open the widget.
                  final var continueIfFailure =
                      args.getOpenMode() == OpenMode.SilentWithInteractiveFallback;
                  if (!continueIfFailure) {
                    FutureUtils.completeAsError(
                        resultFuture,
                        "Were unable to login silently as no valid login " +
                            "information was present"
                    );
                  }
                  yield continueIfFailure;
                }
                case Interactive -> true;
              };
          // When this is false, the switch has already completed the future, so nothing else
          // happens.
          if (shouldOpenWidget) {
            // The proxy activity hosts the widget. Once the activity is open, the widget is
            // started inside it. When it closes, its request code, result code and data are passed
            // to XLogin to finish the login.
            ProxyActivity.open(activity, new ProxyActivity.IListener() {
              @Override
              public void onProxyActivityOpened(
                  Either<Error, Activity> result
              ) {
                result.voidFold(error -> {
                  stopWatch.stop(
                      false,
                      "Failed to open a proxy activity for authentication " +
                          "widget",
                      Logger::debug
                  );
                  // If the proxy activity cannot be opened, its Error becomes the result and the
                  // widget is never started.
                  FutureUtils.completeAsLeft(resultFuture, error);
                }, proxyActivity -> {
                  stopWatch.stop(
                      false,
                      "Opened a proxy activity for authentication widget",
                      Logger::debug
                  );
                  // A null locale in Args is passed to XLogin as a null string; otherwise the
                  // LocaleInfo's toString form is used.
                  final var localeString = Optional.ofNullable(args.getLocale())
                      .map(localeInfo -> localeInfo.toString())
                      .orElse(null);
                  XLogin.startAuthWithPrivonorWidget(
                      proxyActivity,
                      new StartPrivonorWidgetAuthCallback() {
                        @Override
                        public void onAuthStarted() {
                          // Opening the widget only logs progress; the future stays open until the
                          // proxy activity closes or an error is reported.
                          Logger.verbose(
                              "Authentication widget has been successfully " +
                                  "opened."
                          );
                          stopWatch.stop(
                              false,
                              "Opened an authentication widget",
                              Logger::debug
                          );
                        }

                        @Override
                        public void onError(
                            Throwable cause,
                            String message
                        ) {
                          FutureUtils.completeAsError(
                              resultFuture,
                              String.format(
                                  Locale.getDefault(),
                                  "Failed to open authentication widget (%s)",
                                  message
                              ),
                              cause
                          );
                        }
                      },
                      localeString
                  );
                });
              }

              @Override
              public void onProxyActivityClosed(
                  ProxyActivity.Result proxyActivityResult
              ) {
                stopWatch.stop(
                    false,
                    "Closed the authentication widget's proxy activity",
                    Logger::debug
                );
                // A null result means the proxy activity closed with nothing to hand back, so
                // XLogin is not asked to finish and the attempt fails.
                if (proxyActivityResult != null) {
                  // The finish call gets the caller's activity, while the start call got the proxy
                  // activity.
                  XLogin.finishAuthWithPrivonorWidget(
                      activity,
                      proxyActivityResult.getRequestCode(),
                      proxyActivityResult.getCode(),
                      proxyActivityResult.getData(),
                      new FinishPrivonorWidgetAuthCallback() {
                        @Override
                        public void onAuthSuccess() {
                          Logger.verbose(
                              "Authentication using the widget has been " +
                                  "successful."
                          );
                          stopWatch.stop(
                              false,
                              "Authentication widget succeeded",
                              Logger::debug
                          );
                          // As with refresh, success reads the token XLogin now holds, so the
                          // Right contains the newly issued token.
                          resultFuture.complete(makeResultForCurrentToken());
                        }

                        @Override
                        public void onAuthCancelled() {
                          Logger.verbose(
                              "Authentication via the widget has been canceled."
                          );
                          stopWatch.stop(
                              false,
                              "Authentication widget cancelled",
                              Logger::debug
                          );
                          FutureUtils.completeAsError(
                              resultFuture,
                              "Authentication using the widget has been canceled."
                          );
                        }

                        @Override
                        public void onAuthError(Throwable cause, String message) {
                          stopWatch.stop(
                              false,
                              "Authentication widget failed",
                              Logger::debug
                          );
                          FutureUtils.completeAsError(
                              resultFuture,
                              String.format(
                                  Locale.getDefault(),
                                  "Authentication using the widget has failed " +
                                      "(%s).",
                                  message
                              ),
                              cause
                          );
                        }
                      }
                  );
                } else {
                  stopWatch.stop(
                      false,
                      "Authentication widget's proxy activity closed without " +
                          "a result",
                      Logger::debug
                  );
                  FutureUtils.completeAsError(
                      resultFuture,
                      "Authentication using the widget was closed without " +
                          "producing a result."
                  );
                }
              }
            });
          }
        } catch (Exception error) {
          // Exceptions thrown while initializing XLogin, reading the token or opening the proxy
          // activity are caught here, so the future still completes.
          Logger.errorD(
              "Failed to start a proxy activity for the authentication widget.",
              error
          );
          FutureUtils.completeAsError(
              resultFuture,
              "Failed to start a proxy activity for the authentication " +
                  "widget.",
              error
          );
        }
      } else {
        // A context that is not an Activity fails at once, without initializing XLogin.
        Logger.errorD(
            "Failed to open the authentication widget due to the passed " +
                "context not being a valid activity."
        );
        FutureUtils.completeAsError(
            resultFuture,
            "Failed to open the authentication widget due to the passed " +
                "context not being a valid activity."
        );
      }
    });
    return resultFuture;
  }

  /**
   * Builds the result from XLogin's current state. A missing access token gives a Left with an
   * invalid-token error, while a missing refresh token still gives a Right, with a null refresh
   * token.
   */
  private static Either<Error, LoginInfo> makeResultForCurrentToken() {
    return Either
        .ofMaybe(
            AuthUtilsPrivonor.getCurrentToken(),
            () -> Error.of("Authentication token is invalid")
        )
        .mapRight(accessToken -> {
          final var refreshToken = AuthUtilsPrivonor.getCurrentRefreshToken().orElse(null);
          return LoginInfo.create(accessToken, refreshToken);
        });
  }
}
