// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.XPayments.
package com.privonor.android.payments;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.ActivityPayStation;
import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;

import java.util.ArrayList;
import java.util.List;

/**
 * Payments entry point: builds the intent that opens the payment page ({@link ActivityPayStation})
 * and reads its result back.
 */
public final class XPayments {
    private static final String DEFAULT_PRODUCTION_DOMAIN = "secure.privonor.com";
    private static final String DEFAULT_SANDBOX_DOMAIN = "sandbox-secure.privonor.com";

    /**
     * The payment page version the stand-in page stands in for; it picks the domain override.
     */
    private static final PayStationVersion PAGE_VERSION = PayStationVersion.V4;

    @Nullable private static volatile CustomDomainConfig customDomainConfig;

    private XPayments() { }

    public enum Status {
        COMPLETED,
        CANCELLED,
        UNKNOWN,
    }

    public enum PayStationVersion {
        V3,
        V4,
    }

    /**
     * Told when the payment page closes, with whether it closed on a completed payment.
     */
    public interface PayStationClosedCallback {
        void onPayStationClosed(boolean wasSuccessful);
    }

    /**
     * Replaces the payment page domains; null restores the defaults. Applies to intents built
     * afterwards.
     */
    public static void setCustomDomainConfig(@Nullable CustomDomainConfig config) {
        customDomainConfig = config;
    }

    @NonNull
    public static IntentBuilder createIntentBuilder(@NonNull Context context) {
        return new IntentBuilder(context);
    }

    @NonNull
    private static String resolveHost(boolean sandbox) {
        final CustomDomainConfig config = customDomainConfig;
        final PayStationDomainConfig domains = config != null ? config.getDomainConfig(PAGE_VERSION) : null;
        final String override = domains == null ? null
                : sandbox ? domains.getSandboxDomain() : domains.getProductionDomain();
        if (override != null) {
            return override;
        }
        return sandbox ? DEFAULT_SANDBOX_DOMAIN : DEFAULT_PRODUCTION_DOMAIN;
    }

    public static final class IntentBuilder {
        private final Context context;
        @Nullable private AccessToken accessToken;
        private boolean sandbox;
        @Nullable private PayStationClosedCallback closedCallback;
        @Nullable private String redirectUriScheme;
        @Nullable private String redirectUriHost;
        @Nullable private ActivityType activityType;
        private boolean forceSystemBrowser;
        @Nullable private ActivityOrientationLock orientationLock;
        @Nullable private TrustedWebActivityImageRef trustedWebActivityImage;
        @Nullable private ArrayList<String> allowedRedirectCustomParams;

        public IntentBuilder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public IntentBuilder accessToken(@NonNull AccessToken accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        @NonNull
        public IntentBuilder isSandbox(boolean sandbox) {
            this.sandbox = sandbox;
            return this;
        }

        @NonNull
        public IntentBuilder setPayStationClosedCallback(@Nullable PayStationClosedCallback callback) {
            this.closedCallback = callback;
            return this;
        }

        @NonNull
        public IntentBuilder setRedirectUriScheme(@Nullable String scheme) {
            this.redirectUriScheme = scheme;
            return this;
        }

        @NonNull
        public IntentBuilder setRedirectUriHost(@Nullable String host) {
            this.redirectUriHost = host;
            return this;
        }

        @NonNull
        public IntentBuilder setActivityType(@Nullable ActivityType activityType) {
            this.activityType = activityType;
            return this;
        }

        @NonNull
        public IntentBuilder setForceSystemBrowser(boolean forceSystemBrowser) {
            this.forceSystemBrowser = forceSystemBrowser;
            return this;
        }

        @NonNull
        public IntentBuilder setActivityOrientationLock(@Nullable ActivityOrientationLock orientationLock) {
            this.orientationLock = orientationLock;
            return this;
        }

        @NonNull
        public IntentBuilder setTrustedWebActivityImage(@Nullable TrustedWebActivityImageRef image) {
            this.trustedWebActivityImage = image;
            return this;
        }

        @NonNull
        public IntentBuilder setAllowedRedirectCustomParams(@Nullable List<String> params) {
            this.allowedRedirectCustomParams = params != null ? new ArrayList<>(params) : null;
            return this;
        }

        /**
         * The explicit intent for {@link ActivityPayStation}, to be started with
         * startActivityForResult. The closed callback goes to the next payment page that opens.
         *
         * @throws IllegalStateException when no access token was set
         */
        @NonNull
        public Intent build() {
            if (accessToken == null) {
                throw new IllegalStateException("An access token is required to open the payment page");
            }
            final Intent intent = new Intent(context, ActivityPayStation.class)
                    .putExtra(ActivityPayStation.EXTRA_ACCESS_TOKEN, accessToken.getToken())
                    .putExtra(ActivityPayStation.EXTRA_SANDBOX, sandbox)
                    .putExtra(ActivityPayStation.EXTRA_HOST, resolveHost(sandbox))
                    .putExtra(ActivityPayStation.EXTRA_REDIRECT_URI_SCHEME, redirectUriScheme)
                    .putExtra(ActivityPayStation.EXTRA_REDIRECT_URI_HOST, redirectUriHost)
                    .putExtra(ActivityPayStation.EXTRA_ACTIVITY_TYPE, activityType)
                    .putExtra(ActivityPayStation.EXTRA_FORCE_SYSTEM_BROWSER, forceSystemBrowser)
                    .putExtra(ActivityPayStation.EXTRA_ORIENTATION_LOCK, orientationLock)
                    .putExtra(ActivityPayStation.EXTRA_TRUSTED_WEB_ACTIVITY_IMAGE, trustedWebActivityImage)
                    .putStringArrayListExtra(ActivityPayStation.EXTRA_ALLOWED_REDIRECT_CUSTOM_PARAMS, allowedRedirectCustomParams);
            ActivityPayStation.setPendingClosedCallback(closedCallback);
            return intent;
        }
    }

    /**
     * The outcome the payment page closed with.
     */
    public static final class Result {
        @NonNull private final Status status;
        @Nullable private final String invoiceId;

        private Result(@NonNull Status status, @Nullable String invoiceId) {
            this.status = status;
            this.invoiceId = invoiceId;
        }

        @NonNull
        public Status getStatus() {
            return status;
        }

        /**
         * The invoice ID as the payment redirect carried it, or null when none was reported.
         */
        @Nullable
        public String getInvoiceId() {
            return invoiceId;
        }

        /**
         * Reads the payment page's result intent. A missing intent or status gives UNKNOWN.
         */
        @NonNull
        public static Result fromResultIntent(@Nullable Intent data) {
            if (data == null) {
                return new Result(Status.UNKNOWN, null);
            }
            Status status = Status.UNKNOWN;
            final String statusName = data.getStringExtra(ActivityPayStation.EXTRA_RESULT_STATUS);
            if (statusName != null) {
                for (final Status candidate : Status.values()) {
                    if (candidate.name().equals(statusName)) {
                        status = candidate;
                    }
                }
            }
            return new Result(status, data.getStringExtra(ActivityPayStation.EXTRA_RESULT_INVOICE_ID));
        }
    }
}
