// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.ui.ActivityPayStation (the payment page).
package com.privonor.android.payments.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

/**
 * A plain screen standing in for the payment page; no payment can be made on it. Backing out
 * finishes with RESULT_CANCELED and a CANCELLED result. A payment redirect delivered through
 * onNewIntent (its scheme and host matching the configured redirect, where set) finishes with the
 * result it carries: the "status" query parameter ("done" gives COMPLETED and RESULT_OK,
 * "canceled" gives CANCELLED, anything else UNKNOWN, both with RESULT_CANCELED) and the
 * "invoice_id" query parameter. Emits {@link NavigationEvent.LoadingFinished} once shown.
 */
public final class ActivityPayStation extends Activity {
    private static final String PREFIX = "com.privonor.android.payments.";

    // Extras of the intent XPayments.IntentBuilder builds.
    public static final String EXTRA_ACCESS_TOKEN = PREFIX + "ACCESS_TOKEN";
    public static final String EXTRA_SANDBOX = PREFIX + "SANDBOX";
    public static final String EXTRA_HOST = PREFIX + "HOST";
    public static final String EXTRA_REDIRECT_URI_SCHEME = PREFIX + "REDIRECT_URI_SCHEME";
    public static final String EXTRA_REDIRECT_URI_HOST = PREFIX + "REDIRECT_URI_HOST";
    public static final String EXTRA_ACTIVITY_TYPE = PREFIX + "ACTIVITY_TYPE";
    public static final String EXTRA_FORCE_SYSTEM_BROWSER = PREFIX + "FORCE_SYSTEM_BROWSER";
    public static final String EXTRA_ORIENTATION_LOCK = PREFIX + "ORIENTATION_LOCK";
    public static final String EXTRA_TRUSTED_WEB_ACTIVITY_IMAGE = PREFIX + "TRUSTED_WEB_ACTIVITY_IMAGE";
    public static final String EXTRA_ALLOWED_REDIRECT_CUSTOM_PARAMS = PREFIX + "ALLOWED_REDIRECT_CUSTOM_PARAMS";

    // Extras of the result intent, read by XPayments.Result.fromResultIntent.
    public static final String EXTRA_RESULT_STATUS = PREFIX + "RESULT_STATUS";
    public static final String EXTRA_RESULT_INVOICE_ID = PREFIX + "RESULT_INVOICE_ID";

    @Nullable private static XPayments.PayStationClosedCallback pendingClosedCallback;

    @Nullable private XPayments.PayStationClosedCallback closedCallback;
    private XPayments.Status closingStatus = XPayments.Status.CANCELLED;
    private boolean shown;

    /**
     * Hands the closed callback to the next payment page that opens; null clears it.
     */
    public static synchronized void setPendingClosedCallback(@Nullable XPayments.PayStationClosedCallback callback) {
        pendingClosedCallback = callback;
    }

    @Nullable
    private static synchronized XPayments.PayStationClosedCallback takePendingClosedCallback() {
        final XPayments.PayStationClosedCallback callback = pendingClosedCallback;
        pendingClosedCallback = null;
        return callback;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Without a payment (e.g. a redirect arriving when no payment page is open) there is
        // nothing to show.
        if (intent.getStringExtra(EXTRA_ACCESS_TOKEN) == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            closedCallback = takePendingClosedCallback();
        }

        final ActivityOrientationLock orientationLock =
                (ActivityOrientationLock) intent.getSerializableExtra(EXTRA_ORIENTATION_LOCK);
        if (orientationLock == ActivityOrientationLock.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientationLock == ActivityOrientationLock.LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setResult(RESULT_CANCELED, makeResultIntent(XPayments.Status.CANCELLED, null));

        final TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Payment page (stand-in)\n" + intent.getStringExtra(EXTRA_HOST)
                + (intent.getBooleanExtra(EXTRA_SANDBOX, false) ? " (sandbox)" : "")
                + "\n\nNo payment can be made here. Go back to cancel.");
        setContentView(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!shown) {
            shown = true;
            NavigationEventManager.dispatch(new NavigationEvent.LoadingFinished());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final Uri redirectUri = intent.getData();
        if (redirectUri == null || isFinishing() || !isPaymentRedirect(redirectUri)) {
            return;
        }
        final String statusParam = redirectUri.getQueryParameter("status");
        final XPayments.Status status;
        if (InvoicesDataResponse.Status.DONE.name().equalsIgnoreCase(statusParam)) {
            status = XPayments.Status.COMPLETED;
        } else if (InvoicesDataResponse.Status.CANCELED.name().equalsIgnoreCase(statusParam)) {
            status = XPayments.Status.CANCELLED;
        } else {
            status = XPayments.Status.UNKNOWN;
        }
        closingStatus = status;
        setResult(
                status == XPayments.Status.COMPLETED ? RESULT_OK : RESULT_CANCELED,
                makeResultIntent(status, redirectUri.getQueryParameter("invoice_id"))
        );
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && closedCallback != null) {
            closedCallback.onPayStationClosed(closingStatus == XPayments.Status.COMPLETED);
        }
    }

    private boolean isPaymentRedirect(@NonNull Uri uri) {
        final String scheme = getIntent().getStringExtra(EXTRA_REDIRECT_URI_SCHEME);
        final String host = getIntent().getStringExtra(EXTRA_REDIRECT_URI_HOST);
        return (scheme == null || scheme.equalsIgnoreCase(uri.getScheme()))
                && (host == null || host.equalsIgnoreCase(uri.getHost()));
    }

    @NonNull
    private static Intent makeResultIntent(@NonNull XPayments.Status status, @Nullable String invoiceId) {
        return new Intent()
                .putExtra(EXTRA_RESULT_STATUS, status.name())
                .putExtra(EXTRA_RESULT_INVOICE_ID, invoiceId);
    }
}
