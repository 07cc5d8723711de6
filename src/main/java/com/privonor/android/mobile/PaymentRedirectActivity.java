/*
 * Receives payment redirect URIs, acts on each one and finishes at once, both on first launch and
 * on a new intent. With no active flow, a redirect may relaunch the app. A nonce mismatch against
 * the oldest flow drops the redirect, and a match is forwarded once to ActivityPayStation, with
 * repeats filtered by remembered hashes.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privonor.android.payments.ui.ActivityPayStation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PaymentRedirectActivity extends Activity {
  private static final String INVOICE_ID_KEY_PREFIX = "invoice_id=";
  private static final int MAX_FORWARDED_REDIRECTS = 512;

  /**
   * Remembers at most 512 hashes of forwarded URLs and invoice keys and evicts the oldest inserted
   * entry beyond that, so a very old repeat can be forwarded again.
   */
  private static final Set<Long> forwardedRedirects =
      Collections.newSetFromMap(Collections.synchronizedMap(new LinkedHashMap<Long, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
          return size() > MAX_FORWARDED_REDIRECTS;
        }
      }));

  /**
   * Limits the relaunch to once per process.
   */
  private static volatile boolean relaunchAlreadyHandled = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handleRedirect(getIntent());
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleRedirect(intent);
    finish();
  }

  @SuppressWarnings("deprecation")
  private void handleRedirect(Intent intent) {
    final var redirectUri = intent != null ? intent.getData() : null;
    if (redirectUri == null) {
      return;
    }
    if (redirectUri.isOpaque()) {
      Logger.warnD(
          "Received a non-hierarchical payment flow redirect, ignoring " +
              "(url=%s)",
          redirectUri.toString()
      );
      return;
    }

    final var isRedirectAppRelaunchEnabled =
        PaymentRedirectPreferences.isRedirectAppRelaunchEnabled(this);
    // With relaunch enabled and no flow registered, the redirect is never forwarded. The launch
    // intent starts only if markProcessAlive has not run in this process and no relaunch has
    // happened yet.
    if (
      isRedirectAppRelaunchEnabled &&
          !PaymentFlowRegistry.isPaymentFlowActive()
    ) {
      if (
          !PaymentFlowRegistry.isProcessAlive() &&
              !relaunchAlreadyHandled
      ) {
        relaunchAlreadyHandled = true;
        final var launchIntent =
            getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
          startActivity(launchIntent);
        }
      }
      return;
    }

    // A nonce parameter must equal the oldest flow's nonce, and that flow must be tagged; without
    // the parameter, the oldest flow must be non-tagged.
    final var matchesExpectedNonce =
        Maybe
            .ofNullable(redirectUri.getQueryParameter(
                PaymentFlowRegistry.REDIRECT_NONCE_PARAM
            ))
            .fold(
                PaymentFlowRegistry::hasTaggedActivePayment,
                PaymentFlowRegistry::hasNonTaggedActivePayment
            );
    if (!matchesExpectedNonce) {
      Logger.warnD(
          "Received an unexpected payment flow redirect, ignoring (url=%s)",
          redirectUri.toString()
      );
      if (PaymentFlowRegistry.isPaymentFlowActive()) {
        moveTaskToBack(true);
      }
      return;
    }

    final var redirectUriStr = redirectUri.toString();
    final var invoiceIdMaybe =
        Maybe.ofNullable(redirectUri.getQueryParameter("invoice_id"));
    if (invoiceIdMaybe.isNone()) {
      Logger.warnD(
          "Payment flow redirect carried no invoice ID (url=%s)",
          redirectUriStr
      );
    }
    final var isRedirectNovel = forwardedRedirects.add(
        HashUtils.computeStableHash64(redirectUriStr)
    );
    // Both hashes are added before the check, so an invoice ID is recorded even when its URL was
    // already seen; a redirect without an invoice ID is judged on its URL alone.
    final var isInvoiceIdNovel = invoiceIdMaybe.fold(
        invoiceId -> forwardedRedirects.add(HashUtils.computeStableHash64(
            INVOICE_ID_KEY_PREFIX + invoiceId
        )),
        () -> true
    );
    if (isRedirectNovel && isInvoiceIdNovel) {
      startActivity(new Intent(Intent.ACTION_VIEW)
          .setClassName(this, ActivityPayStation.class.getName())
          .setData(redirectUri)
          .addFlags(
              Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
          )
      );
    }
  }
}
