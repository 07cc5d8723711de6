/*
 * Holds the models and HTTP calls for a store backend: immutable payment options that become an
 * order-creation body, parsers that turn catalog and order responses into value objects, and an
 * Api class that sends the requests. Every options type follows one pattern. It has a private
 * constructor, a lazily built default instance, and with* methods that copy all fields into a
 * mutable ProxyState, change one field and build a new instance, so earlier instances never
 * change. Catalog queries build URLs from optional filters and parse successful bodies with
 * VirtualItems.parse. Order calls post PaymentOptions.toRequestJson and read back an order id and
 * token, or a status. Exceptions raised while a request is being built come back as Left values in
 * already-completed futures instead of being thrown.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Serves only as a namespace for the nested types; the private constructor prevents instances.
 */
final class StoreApi {

    private StoreApi() {}

    /**
     * Only getValue() is serialized, under the "solution" key of the project settings JSON, so
     * renaming a constant does not change the wire format.
     */
    enum Solution {
        BUY_BUTTON("buy_button");
        private final String value;
        String getValue() { return value; }
        Solution(String value) { this.value = value; }
    }

    /**
     * Each constant carries the wire string written to sdk.browser_type by
     * SdkTokenSettings.toJson; only getValue() reaches the request, never the constant's name.
     */
    enum BrowserType {
        EXTERNAL("system_browser"),
        WEB_VIEW("webview"),
        CUSTOM_TABS("custom_tabs"),
        TRUSTED_WEB_ACTIVITY("trusted_web_activity");

        private final String value;
        String getValue() { return value; }
        BrowserType(String value) { this.value = value; }
    }

    /**
     * Top-level immutable options for an order request. Every field except sandbox,
     * customParameters and projectSettings may be null, and the getters wrap those nullable fields
     * in Maybe so that null never reaches callers.
     */
    static final class PaymentOptions {
        /**
         * Theme identifier used as the default Ui theme; it is sent through unchanged and carries
         * no meaning inside this class.
         */
        private static final String DEFAULT_THEME = "63295aab2e47fab76f7708e3";
        /**
         * Written twice per request: as user.mobile_app.platform by toRequestJson and as
         * sdk.platform by SdkTokenSettings.toJson.
         */
        private static final String PLATFORM = "android";

        private final String currency;
        private final String locale;
        private final String country;
        private final boolean sandbox;
        /**
         * Never null in instances built here. The default is an empty map, and both
         * custom-parameter setters store a fresh LinkedHashMap, so toRequestJson can call
         * isEmpty() without a null check.
         */
        private final Map<String, String> customParameters;
        private final TrackingId trackingId;
        private final InstallSource installSource;
        private final ProjectSettings projectSettings;

        Maybe<String> getCurrency() { return Maybe.ofNullable(currency); }
        Maybe<String> getLocale() { return Maybe.ofNullable(locale); }
        Maybe<String> getCountry() { return Maybe.ofNullable(country); }
        boolean isSandbox() { return sandbox; }
        /**
         * Hands out a read-only view, so callers cannot change an instance's entries and must go
         * through withCustomParameter or withCustomParameters instead.
         */
        Map<String, String> getCustomParameters() { return Collections.unmodifiableMap(customParameters); }
        Maybe<TrackingId> getTrackingId() { return Maybe.ofNullable(trackingId); }
        Maybe<InstallSource> getInstallSource() { return Maybe.ofNullable(installSource); }
        ProjectSettings getProjectSettings() { return projectSettings; }

        /**
         * Each setter returns a new instance through copyWith and leaves this one unchanged, which
         * lets the shared default instance be used as a base without copying it first.
         */
        PaymentOptions withCurrency(String currency) { return copyWith(s -> s.currency = currency); }
        PaymentOptions withLocale(String locale) { return copyWith(s -> s.locale = locale); }
        PaymentOptions withCountry(String country) { return copyWith(s -> s.country = country); }
        PaymentOptions withSandbox(boolean sandbox) { return copyWith(s -> s.sandbox = sandbox); }
        /**
         * Copies the current map before putting, for two reasons: the default map is
         * Collections.emptyMap(), which throws on put, and writing into the shared map would also
         * change the instance this copy came from. Putting a key that already exists replaces its
         * value.
         */
        PaymentOptions withCustomParameter(String key, String value) {
            return copyWith(s -> {
                final Map<String, String> params = new LinkedHashMap<>(s.customParameters);
                params.put(key, value);
                s.customParameters = params;
            });
        }
        /**
         * Replaces all entries with a copy of the given map, so later changes to the caller's map
         * do not leak in; passing null fails in the LinkedHashMap constructor.
         */
        PaymentOptions withCustomParameters(Map<String, String> parameters) {
            return copyWith(s -> s.customParameters = new LinkedHashMap<>(parameters));
        }
        PaymentOptions withTrackingId(TrackingId trackingId) { return copyWith(s -> s.trackingId = trackingId); }
        PaymentOptions withInstallSource(InstallSource installSource) { return copyWith(s -> s.installSource = installSource); }
        PaymentOptions withProjectSettings(ProjectSettings settings) { return copyWith(s -> s.projectSettings = settings); }
        /**
         * Passes the current project settings to fn and stores the result. fn must return a
         * non-null value, because toRequestJson and withBrowserType call methods on the stored
         * settings.
         */
        PaymentOptions withProjectSettings(Function<ProjectSettings, ProjectSettings> fn) {
            return withProjectSettings(fn.apply(projectSettings));
        }
        /**
         * Walks down options, then project settings, then Ui, and rebuilds each level. Every call
         * therefore creates three new objects and leaves the old chain untouched.
         */
        PaymentOptions withUi(Function<Ui, Ui> fn) {
            return withProjectSettings(ps -> ps.withUi(fn));
        }
        /**
         * For example, getDefault().withTheme("t") builds a Ui with theme "t", a ProjectSettings
         * holding it and a PaymentOptions holding that; the default instances keep their original
         * theme.
         */
        PaymentOptions withTheme(String theme) { return withUi(ui -> ui.withTheme(theme)); }
        /**
         * Reads the current SDK settings before replacing browserType, so any external transaction
         * token already set is kept.
         */
        PaymentOptions withBrowserType(BrowserType browserType) {
            return withProjectSettings(ps -> ps.withSdkTokenSettings(ps.getSdk().withBrowserType(browserType)));
        }

        /**
         * Builds the order-creation body. Quantity is written unchecked, and the token argument
         * applies only to this body; it is never stored in this instance.
         */
        JSONObject toRequestJson(long quantity, String externalTransactionToken) {
            // A non-null token overrides the token in a derived copy of the settings. A null token
            // keeps whatever token the stored settings already hold and does not clear it.
            final ProjectSettings effectiveProjectSettings =
                externalTransactionToken != null
                    ? projectSettings.withSdkTokenSettings(
                        projectSettings.getSdk().withExternalTransactionToken(externalTransactionToken))
                    : projectSettings;

            // install_source is added only after detection or an explicit withInstallSource;
            // otherwise mobile_app carries just the platform.
            final Json mobileApp = Json.empty()
                .put("platform", PLATFORM);
            if (installSource != null) {
                mobileApp.put("install_source", installSource.getValue());
            }
            final Json user = Json.empty()
                .put("mobile_app", mobileApp);
            // The tracking id is nested as user.tracking_id.value instead of being a plain string.
            if (trackingId != null) {
                user.put("tracking_id", Json.empty().put("value", trackingId.getValue()));
            }

            // With the defaults and quantity 1 this yields sandbox true, quantity 1, settings
            // holding the default ui and sdk objects, and user.mobile_app.platform "android".
            // currency, locale and country go through putIfNonNull, while sandbox and quantity are
            // always written.
            final Json payload = Json.empty()
                .putIfNonNull("currency", currency)
                .putIfNonNull("locale", locale)
                .putIfNonNull("country", country)
                .put("sandbox", sandbox)
                .put("quantity", quantity)
                .put("settings", effectiveProjectSettings.toJson())
                .put("user", user);
            // The custom_parameters object appears only when at least one entry exists, and its
            // entries are copied one by one in map iteration order.
            if (!customParameters.isEmpty()) {
                final Json params = Json.empty();
                for (Map.Entry<String, String> entry : customParameters.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
                payload.put("custom_parameters", params);
            }
            return payload.unwrap();
        }

        /**
         * The default options have sandbox set to true, so a caller that passes no options, such
         * as createOrderBySkuAsync given null, produces a sandbox request.
         */
        static PaymentOptions getDefault() { return DefaultInstanceHolder.INSTANCE; }

        /**
         * Shared copy step: snapshot every field, let fn change some of them, then build a new
         * instance. Nested objects are shared by reference, which is sound only because they are
         * immutable too.
         */
        private PaymentOptions copyWith(Consumer<ProxyState> fn) {
            final ProxyState state = new ProxyState(this);
            fn.accept(state);
            return state.toPaymentOptions();
        }

        private PaymentOptions(
            String currency,
            String locale,
            String country,
            boolean sandbox,
            Map<String, String> customParameters,
            TrackingId trackingId,
            InstallSource installSource,
            ProjectSettings projectSettings
        ) {
            this.currency = currency;
            this.locale = locale;
            this.country = country;
            this.sandbox = sandbox;
            this.customParameters = customParameters;
            this.trackingId = trackingId;
            this.installSource = installSource;
            this.projectSettings = projectSettings;
        }

        /**
         * Mutable scratch copy that exists only inside copyWith. Its field list must match the
         * constructor exactly, or a with* call would silently drop a field.
         */
        private static final class ProxyState {
            String currency;
            String locale;
            String country;
            boolean sandbox;
            Map<String, String> customParameters;
            TrackingId trackingId;
            InstallSource installSource;
            ProjectSettings projectSettings;

            ProxyState(PaymentOptions options) {
                this.currency = options.currency;
                this.locale = options.locale;
                this.country = options.country;
                this.sandbox = options.sandbox;
                this.customParameters = options.customParameters;
                this.trackingId = options.trackingId;
                this.installSource = options.installSource;
                this.projectSettings = options.projectSettings;
            }

            PaymentOptions toPaymentOptions() {
                return new PaymentOptions(
                    currency,
                    locale,
                    country,
                    sandbox,
                    customParameters,
                    trackingId,
                    installSource,
                    projectSettings
                );
            }
        }

        /**
         * Initialization-on-demand holder: the JVM builds INSTANCE on the first getDefault call
         * and guarantees that this runs once and is thread-safe.
         */
        private static final class DefaultInstanceHolder {
            static final PaymentOptions INSTANCE = new PaymentOptions(
                null,
                null,
                null,
                true,
                Collections.emptyMap(),
                null,
                null,
                ProjectSettings.getDefault()
            );
        }

        /**
         * Settings object serialized under the "settings" key. ui and sdk always hold values in
         * the default, and the remaining fields are optional.
         */
        static final class ProjectSettings {
            private final Ui ui;
            /**
             * Boxed so that "not set" (null, key left out) stays distinct from an id of 0.
             */
            private final Integer paymentMethodId;
            private final String returnUrl;
            private final RedirectPolicy redirectPolicy;
            private final String externalId;
            private final Solution solution;
            private final SdkTokenSettings sdk;
            /**
             * Three states: null leaves the key out, while true or false is written explicitly.
             */
            private final Boolean emailConsent;

            Ui getUi() { return ui; }
            Maybe<Integer> getPaymentMethodId() { return Maybe.ofNullable(paymentMethodId); }
            Maybe<String> getReturnUrl() { return Maybe.ofNullable(returnUrl); }
            Maybe<RedirectPolicy> getRedirectPolicy() { return Maybe.ofNullable(redirectPolicy); }
            Maybe<String> getExternalId() { return Maybe.ofNullable(externalId); }
            Maybe<Solution> getSolution() { return Maybe.ofNullable(solution); }
            SdkTokenSettings getSdk() { return sdk; }
            Maybe<Boolean> isEmailConsentEnabled() { return Maybe.ofNullable(emailConsent); }

            ProjectSettings withUi(Ui ui) { return copyWith(s -> s.ui = ui); }
            /**
             * Applies fn to the current Ui, so partial changes such as withTheme keep the other Ui
             * fields.
             */
            ProjectSettings withUi(Function<Ui, Ui> fn) { return withUi(fn.apply(ui)); }
            ProjectSettings withPaymentMethodId(Integer id) { return copyWith(s -> s.paymentMethodId = id); }
            ProjectSettings withReturnUrl(String url) { return copyWith(s -> s.returnUrl = url); }
            ProjectSettings withRedirectPolicy(RedirectPolicy policy) { return copyWith(s -> s.redirectPolicy = policy); }
            ProjectSettings withExternalId(String id) { return copyWith(s -> s.externalId = id); }
            ProjectSettings withSolution(Solution solution) { return copyWith(s -> s.solution = solution); }
            ProjectSettings withSdkTokenSettings(SdkTokenSettings sdk) { return copyWith(s -> s.sdk = sdk); }
            /**
             * Takes a primitive boolean, so once consent is set it cannot be reset to "not set"
             * through this method.
             */
            ProjectSettings withEmailConsent(boolean enabled) { return copyWith(s -> s.emailConsent = enabled); }

            /**
             * Calls ui.toJson() and sdk.toJson() unconditionally, so both must be non-null;
             * replacing either with null makes serialization throw.
             */
            Json toJson() {
                final Json json = Json.empty()
                    .put("ui", ui.toJson())
                    .put("sdk", sdk.toJson());
                // The Integer id is widened to long before it is written under "payment_method".
                if (paymentMethodId != null) json.put("payment_method", paymentMethodId.longValue());
                json.putIfNonNull("return_url", returnUrl);
                if (redirectPolicy != null) json.put("redirect_policy", redirectPolicy.toJson());
                json.putIfNonNull("external_id", externalId);
                if (solution != null) json.put("solution", solution.getValue());
                // Sent under a key that differs from the field name; keep the string if the field
                // is renamed.
                if (emailConsent != null) json.put("collect_partner_event_email_consent", emailConsent.booleanValue());
                return json;
            }

            static ProjectSettings getDefault() { return DefaultInstanceHolder.INSTANCE; }

            /**
             * Same snapshot-modify-rebuild step as PaymentOptions.copyWith, using this class's own
             * ProxyState.
             */
            private ProjectSettings copyWith(Consumer<ProxyState> fn) {
                final ProxyState state = new ProxyState(this);
                fn.accept(state);
                return state.toProjectSettings();
            }

            private ProjectSettings(
                Ui ui,
                Integer paymentMethodId,
                String returnUrl,
                RedirectPolicy redirectPolicy,
                String externalId,
                Solution solution,
                SdkTokenSettings sdk,
                Boolean emailConsent
            ) {
                this.ui = ui;
                this.paymentMethodId = paymentMethodId;
                this.returnUrl = returnUrl;
                this.redirectPolicy = redirectPolicy;
                this.externalId = externalId;
                this.solution = solution;
                this.sdk = sdk;
                this.emailConsent = emailConsent;
            }

            private static final class ProxyState {
                Ui ui;
                Integer paymentMethodId;
                String returnUrl;
                RedirectPolicy redirectPolicy;
                String externalId;
                Solution solution;
                SdkTokenSettings sdk;
                Boolean emailConsent;

                ProxyState(ProjectSettings ps) {
                    this.ui = ps.ui;
                    this.paymentMethodId = ps.paymentMethodId;
                    this.returnUrl = ps.returnUrl;
                    this.redirectPolicy = ps.redirectPolicy;
                    this.externalId = ps.externalId;
                    this.solution = ps.solution;
                    this.sdk = ps.sdk;
                    this.emailConsent = ps.emailConsent;
                }

                ProjectSettings toProjectSettings() {
                    return new ProjectSettings(
                        ui,
                        paymentMethodId,
                        returnUrl,
                        redirectPolicy,
                        externalId,
                        solution,
                        sdk,
                        emailConsent
                    );
                }
            }

            /**
             * Only ui and sdk start with values, taken from their own defaults; every optional key
             * is left out of the JSON.
             */
            private static final class DefaultInstanceHolder {
                static final ProjectSettings INSTANCE = new ProjectSettings(
                    Ui.getDefault(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    SdkTokenSettings.getDefault(),
                    null
                );
            }
        }

        /**
         * Display settings serialized under settings.ui, with headers nested one level deeper.
         */
        static final class Ui {
            private final String size;
            private final String theme;
            /**
             * Boxed so that "not set" leaves gp_quick_payment_button out, while true and false are
             * written explicitly.
             */
            private final Boolean googlePayQuickPaymentButtonEnabled;
            private final DesktopHeader desktopHeader;
            private final MobileHeader mobileHeader;

            Maybe<String> getSize() { return Maybe.ofNullable(size); }
            Maybe<String> getTheme() { return Maybe.ofNullable(theme); }
            Maybe<Boolean> isGooglePayQuickPaymentButtonEnabled() { return Maybe.ofNullable(googlePayQuickPaymentButtonEnabled); }
            Maybe<DesktopHeader> getDesktopHeader() { return Maybe.ofNullable(desktopHeader); }
            Maybe<MobileHeader> getMobileHeader() { return Maybe.ofNullable(mobileHeader); }

            Ui withSize(String size) { return copyWith(s -> s.size = size); }
            Ui withTheme(String theme) { return copyWith(s -> s.theme = theme); }
            Ui withGooglePayQuickPaymentButtonEnabled(Boolean enabled) {
                return copyWith(s -> s.googlePayQuickPaymentButtonEnabled = enabled);
            }
            Ui withDesktopHeader(DesktopHeader header) { return copyWith(s -> s.desktopHeader = header); }
            Ui withMobileHeader(MobileHeader header) { return copyWith(s -> s.mobileHeader = header); }

            /**
             * Builds the JSON from the nullable fields; a header that is present ends up as
             * {"desktop": {"header": {...}}} or the matching "mobile" form.
             */
            Json toJson() {
                final Json json = Json.empty()
                    .putIfNonNull("size", size)
                    .putIfNonNull("theme", theme);
                if (googlePayQuickPaymentButtonEnabled != null) {
                    json.put("gp_quick_payment_button", googlePayQuickPaymentButtonEnabled.booleanValue());
                }
                if (desktopHeader != null) {
                    json.put("desktop", Json.empty().put("header", desktopHeader.toJson()));
                }
                if (mobileHeader != null) {
                    json.put("mobile", Json.empty().put("header", mobileHeader.toJson()));
                }
                return json;
            }

            static Ui getDefault() { return DefaultInstanceHolder.INSTANCE; }

            private Ui copyWith(Consumer<ProxyState> fn) {
                final ProxyState state = new ProxyState(this);
                fn.accept(state);
                return state.toUi();
            }

            private Ui(
                String size,
                String theme,
                Boolean googlePayQuickPaymentButtonEnabled,
                DesktopHeader desktopHeader,
                MobileHeader mobileHeader
            ) {
                this.size = size;
                this.theme = theme;
                this.googlePayQuickPaymentButtonEnabled = googlePayQuickPaymentButtonEnabled;
                this.desktopHeader = desktopHeader;
                this.mobileHeader = mobileHeader;
            }

            private static final class ProxyState {
                String size;
                String theme;
                Boolean googlePayQuickPaymentButtonEnabled;
                DesktopHeader desktopHeader;
                MobileHeader mobileHeader;

                ProxyState(Ui ui) {
                    this.size = ui.size;
                    this.theme = ui.theme;
                    this.googlePayQuickPaymentButtonEnabled = ui.googlePayQuickPaymentButtonEnabled;
                    this.desktopHeader = ui.desktopHeader;
                    this.mobileHeader = ui.mobileHeader;
                }

                Ui toUi() {
                    return new Ui(
                        size,
                        theme,
                        googlePayQuickPaymentButtonEnabled,
                        desktopHeader,
                        mobileHeader
                    );
                }
            }

            private static final class DefaultInstanceHolder {
                /**
                 * The default Ui has no size, uses DEFAULT_THEME, turns the quick payment button
                 * on and has no headers; headers are sent only after withDesktopHeader or
                 * withMobileHeader.
                 */
                static final Ui INSTANCE = new Ui(null, PaymentOptions.DEFAULT_THEME, true, null, null);
            }
        }

        /**
         * Every field is primitive or has a default, so a header writes all seven keys each time
         * it is serialized.
         */
        static final class DesktopHeader {
            private static final boolean DEFAULT_VISIBLE = true;
            private static final boolean DEFAULT_VISIBLE_LOGO = true;
            private static final boolean DEFAULT_VISIBLE_NAME = true;
            private static final boolean DEFAULT_VISIBLE_PURCHASE = true;
            private static final String DEFAULT_TYPE = "normal";
            private static final boolean DEFAULT_CLOSE_BUTTON = true;
            private static final String DEFAULT_CLOSE_BUTTON_ICON = "cross";

            private final boolean visible;
            private final boolean visibleLogo;
            private final boolean visibleName;
            private final boolean visiblePurchase;
            private final String type;
            private final boolean closeButton;
            private final String closeButtonIcon;

            boolean isVisible() { return visible; }
            boolean isLogoVisible() { return visibleLogo; }
            boolean isNameVisible() { return visibleName; }
            boolean isPurchaseVisible() { return visiblePurchase; }
            String getType() { return type; }
            boolean isCloseButtonShown() { return closeButton; }
            String getCloseButtonIcon() { return closeButtonIcon; }

            DesktopHeader withVisible(boolean visible) { return copyWith(s -> s.visible = visible); }
            DesktopHeader withLogoVisible(boolean visible) { return copyWith(s -> s.visibleLogo = visible); }
            DesktopHeader withNameVisible(boolean visible) { return copyWith(s -> s.visibleName = visible); }
            DesktopHeader withPurchaseVisible(boolean visible) {
                return copyWith(s -> s.visiblePurchase = visible);
            }
            DesktopHeader withType(String type) { return copyWith(s -> s.type = type); }
            DesktopHeader withCloseButtonShown(boolean shown) { return copyWith(s -> s.closeButton = shown); }
            DesktopHeader withCloseButtonIcon(String icon) { return copyWith(s -> s.closeButtonIcon = icon); }

            /**
             * Writes each key unconditionally; a null type or icon set through a setter is passed
             * to put as it is.
             */
            Json toJson() {
                return Json.empty()
                    .put("is_visible", visible)
                    .put("visible_logo", visibleLogo)
                    .put("visible_name", visibleName)
                    .put("visible_purchase", visiblePurchase)
                    .put("type", type)
                    .put("close_button", closeButton)
                    .put("close_button_icon", closeButtonIcon);
            }

            /**
             * Starting point for building a header: the Ui default holds none, so callers attach
             * getDefault(), adjusted as needed, through withDesktopHeader.
             */
            static DesktopHeader getDefault() { return DefaultInstanceHolder.INSTANCE; }

            private DesktopHeader copyWith(Consumer<ProxyState> fn) {
                final ProxyState state = new ProxyState(this);
                fn.accept(state);
                return state.toDesktopHeader();
            }

            private DesktopHeader(
                boolean visible,
                boolean visibleLogo,
                boolean visibleName,
                boolean visiblePurchase,
                String type,
                boolean closeButton,
                String closeButtonIcon
            ) {
                this.visible = visible;
                this.visibleLogo = visibleLogo;
                this.visibleName = visibleName;
                this.visiblePurchase = visiblePurchase;
                this.type = type;
                this.closeButton = closeButton;
                this.closeButtonIcon = closeButtonIcon;
            }

            private static final class ProxyState {
                boolean visible;
                boolean visibleLogo;
                boolean visibleName;
                boolean visiblePurchase;
                String type;
                boolean closeButton;
                String closeButtonIcon;

                ProxyState(DesktopHeader header) {
                    this.visible = header.visible;
                    this.visibleLogo = header.visibleLogo;
                    this.visibleName = header.visibleName;
                    this.visiblePurchase = header.visiblePurchase;
                    this.type = header.type;
                    this.closeButton = header.closeButton;
                    this.closeButtonIcon = header.closeButtonIcon;
                }

                DesktopHeader toDesktopHeader() {
                    return new DesktopHeader(
                        visible,
                        visibleLogo,
                        visibleName,
                        visiblePurchase,
                        type,
                        closeButton,
                        closeButtonIcon
                    );
                }
            }

            private static final class DefaultInstanceHolder {
                static final DesktopHeader INSTANCE = new DesktopHeader(
                    DEFAULT_VISIBLE,
                    DEFAULT_VISIBLE_LOGO,
                    DEFAULT_VISIBLE_NAME,
                    DEFAULT_VISIBLE_PURCHASE,
                    DEFAULT_TYPE,
                    DEFAULT_CLOSE_BUTTON,
                    DEFAULT_CLOSE_BUTTON_ICON
                );
            }
        }

        /**
         * Unlike the desktop header, the mobile default hides the close button.
         */
        static final class MobileHeader {
            private static final boolean DEFAULT_CLOSE_BUTTON = false;
            private static final String DEFAULT_CLOSE_BUTTON_ICON = "cross";

            private final boolean closeButton;
            private final String closeButtonIcon;

            boolean isCloseButtonShown() { return closeButton; }
            String getCloseButtonIcon() { return closeButtonIcon; }

            MobileHeader withCloseButtonShown(boolean shown) {
                return copyWith(s -> s.closeButton = shown);
            }
            MobileHeader withCloseButtonIcon(String icon) {
                return copyWith(s -> s.closeButtonIcon = icon);
            }

            /**
             * Writes both keys every time.
             */
            Json toJson() {
                return Json.empty()
                    .put("close_button", closeButton)
                    .put("close_button_icon", closeButtonIcon);
            }

            static MobileHeader getDefault() { return DefaultInstanceHolder.INSTANCE; }

            private MobileHeader copyWith(Consumer<ProxyState> fn) {
                final ProxyState state = new ProxyState(this);
                fn.accept(state);
                return state.toMobileHeader();
            }

            private MobileHeader(boolean closeButton, String closeButtonIcon) {
                this.closeButton = closeButton;
                this.closeButtonIcon = closeButtonIcon;
            }

            private static final class ProxyState {
                boolean closeButton;
                String closeButtonIcon;

                ProxyState(MobileHeader header) {
                    this.closeButton = header.closeButton;
                    this.closeButtonIcon = header.closeButtonIcon;
                }

                MobileHeader toMobileHeader() {
                    return new MobileHeader(closeButton, closeButtonIcon);
                }
            }

            private static final class DefaultInstanceHolder {
                static final MobileHeader INSTANCE = new MobileHeader(
                    DEFAULT_CLOSE_BUTTON,
                    DEFAULT_CLOSE_BUTTON_ICON
                );
            }
        }

        /**
         * Redirect behaviour sent under settings.redirect_policy, and only after a policy has been
         * set on the project settings.
         */
        static final class RedirectPolicy {
            private final String redirectConditions;
            /**
             * A primitive int, so the default of 0 is always written; no state leaves the delay
             * out.
             */
            private final int delay;
            private final String statusForManualRedirection;
            private final String redirectButtonCaption;

            Maybe<String> getRedirectConditions() { return Maybe.ofNullable(redirectConditions); }
            int getDelay() { return delay; }
            Maybe<String> getStatusForManualRedirection() { return Maybe.ofNullable(statusForManualRedirection); }
            Maybe<String> getRedirectButtonCaption() { return Maybe.ofNullable(redirectButtonCaption); }

            RedirectPolicy withRedirectConditions(String value) {
                return copyWith(s -> s.redirectConditions = value);
            }
            RedirectPolicy withDelay(int delay) { return copyWith(s -> s.delay = delay); }
            RedirectPolicy withStatusForManualRedirection(String value) {
                return copyWith(s -> s.statusForManualRedirection = value);
            }
            RedirectPolicy withRedirectButtonCaption(String caption) {
                return copyWith(s -> s.redirectButtonCaption = caption);
            }

            /**
             * delay is always written, and the three string fields go through putIfNonNull.
             */
            Json toJson() {
                return Json.empty()
                    .put("delay", delay)
                    .putIfNonNull("redirect_conditions", redirectConditions)
                    .putIfNonNull("status_for_manual_redirection", statusForManualRedirection)
                    .putIfNonNull("redirect_button_caption", redirectButtonCaption);
            }

            static RedirectPolicy getDefault() { return DefaultInstanceHolder.INSTANCE; }

            private RedirectPolicy copyWith(Consumer<ProxyState> fn) {
                final ProxyState state = new ProxyState(this);
                fn.accept(state);
                return state.toRedirectPolicy();
            }

            private RedirectPolicy(String redirectConditions, int delay, String statusForManualRedirection, String redirectButtonCaption) {
                this.redirectConditions = redirectConditions;
                this.delay = delay;
                this.statusForManualRedirection = statusForManualRedirection;
                this.redirectButtonCaption = redirectButtonCaption;
            }

            private static final class ProxyState {
                String redirectConditions;
                int delay;
                String statusForManualRedirection;
                String redirectButtonCaption;

                ProxyState(RedirectPolicy rp) {
                    this.redirectConditions = rp.redirectConditions;
                    this.delay = rp.delay;
                    this.statusForManualRedirection = rp.statusForManualRedirection;
                    this.redirectButtonCaption = rp.redirectButtonCaption;
                }

                RedirectPolicy toRedirectPolicy() {
                    return new RedirectPolicy(
                        redirectConditions,
                        delay,
                        statusForManualRedirection,
                        redirectButtonCaption
                    );
                }
            }

            private static final class DefaultInstanceHolder {
                static final RedirectPolicy INSTANCE = new RedirectPolicy(null, 0, null, null);
            }
        }

        /**
         * SDK-specific settings serialized under settings.sdk. Both fields start as null in the
         * default.
         */
        static final class SdkTokenSettings {
            private final String externalTransactionToken;
            private final BrowserType browserType;

            Maybe<String> getExternalTransactionToken() { return Maybe.ofNullable(externalTransactionToken); }
            Maybe<BrowserType> getBrowserType() { return Maybe.ofNullable(browserType); }

            SdkTokenSettings withExternalTransactionToken(String token) {
                return copyWith(s -> s.externalTransactionToken = token);
            }
            SdkTokenSettings withBrowserType(BrowserType browserType) {
                return copyWith(s -> s.browserType = browserType);
            }

            /**
             * "platform" is fixed and always present, and browser_type is added only when a
             * browser type was chosen.
             */
            Json toJson() {
                final Json json = Json.empty()
                    .put("platform", PLATFORM)
                    .putIfNonNull("external_transaction_token", externalTransactionToken);
                if (browserType != null) {
                    json.put("browser_type", browserType.getValue());
                }
                return json;
            }

            static SdkTokenSettings getDefault() { return DefaultInstanceHolder.INSTANCE; }

            private SdkTokenSettings copyWith(Consumer<ProxyState> fn) {
                final ProxyState state = new ProxyState(this);
                fn.accept(state);
                return state.toSdkTokenSettings();
            }

            private SdkTokenSettings(String externalTransactionToken, BrowserType browserType) {
                this.externalTransactionToken = externalTransactionToken;
                this.browserType = browserType;
            }

            private static final class ProxyState {
                String externalTransactionToken;
                BrowserType browserType;

                ProxyState(SdkTokenSettings settings) {
                    this.externalTransactionToken = settings.externalTransactionToken;
                    this.browserType = settings.browserType;
                }

                SdkTokenSettings toSdkTokenSettings() {
                    return new SdkTokenSettings(externalTransactionToken, browserType);
                }
            }

            private static final class DefaultInstanceHolder {
                static final SdkTokenSettings INSTANCE = new SdkTokenSettings(null, null);
            }
        }
    }

    /**
     * Wraps a tracking id that has passed validation; the private constructor means parse is the
     * only way to create one.
     */
    static final class TrackingId {
        /**
         * Anchored on both ends, so the whole string must be exactly 32 ASCII letters or digits,
         * with no separators or surrounding whitespace.
         */
        private static final Pattern VALID_PATTERN = Pattern.compile("^[a-zA-Z0-9]{32}$");

        private final String value;

        String getValue() { return value; }

        /**
         * For example, a 32-character hex string gives Right, a 31-character one or one containing
         * a dash gives Left, and null gives Left without reaching the regex.
         */
        static Either<Error, TrackingId> parse(String value) {
            return value != null && VALID_PATTERN.matcher(value).matches()
                ? Either.right(new TrackingId(value))
                : Either.left(Error.of("Tracking ID must be exactly 32 alphanumeric characters (id=%s)", value));
        }

        private TrackingId(String value) { this.value = value; }
    }

    /**
     * Installer of the running app. A private constructor limits subclasses to the two nested
     * ones: shared constants for known stores and a Custom wrapper for any other installer.
     */
    abstract static class InstallSource {
        private static final String INSTALLER_GOOGLE_PLAY = "com.android.vending";
        private static final String INSTALLER_APTOIDE = "cm.aptoide.pt";
        private static final String INSTALLER_EPIC_GAMES = "com.epicgames.portal";

        abstract String getValue();

        /**
         * Maps the installer package name to a known constant by exact, case-sensitive match, and
         * wraps any other non-null name in Custom. No installer, or a failed lookup, gives none.
         */
        static Maybe<InstallSource> detect(Context context) {
            final String packageName = resolveInstallerPackageName(context);
            if (packageName == null) {
                return Maybe.none();
            }
            if (packageName.equals(INSTALLER_GOOGLE_PLAY)) {
                return Maybe.of(Known.GOOGLE_PLAY);
            } else if (packageName.equals(INSTALLER_APTOIDE)) {
                return Maybe.of(Known.APTOIDE);
            } else if (packageName.equals(INSTALLER_EPIC_GAMES)) {
                return Maybe.of(Known.EPIC_GAMES_STORE);
            } else {
                return Maybe.of(new Custom(packageName));
            }
        }

        /**
         * Any exception from the package manager is logged and turned into null, so detect reports
         * "unknown" instead of failing the caller.
         */
        private static String resolveInstallerPackageName(Context context) {
            try {
                final PackageManager pm = context.getPackageManager();
                return pm.getInstallerPackageName(context.getPackageName());
            } catch (Exception e) {
                Logger.warnD(e, "[Store] Couldn't resolve the installer package name");
                return null;
            }
        }

        private InstallSource() {}

        /**
         * One shared instance per known store, carrying the value sent as
         * mobile_app.install_source.
         */
        private static final class Known extends InstallSource {
            static final Known GOOGLE_PLAY = new Known("google_play");
            static final Known APTOIDE = new Known("aptoide");
            static final Known EPIC_GAMES_STORE = new Known("epic_games_store");

            private final String value;

            @Override
            String getValue() { return value; }

            private Known(String value) { this.value = value; }
        }

        /**
         * Sends the raw installer package name as install_source.
         */
        private static final class Custom extends InstallSource {
            private final String installerPackageName;

            @Override
            String getValue() { return installerPackageName; }

            private Custom(String installerPackageName) { this.installerPackageName = installerPackageName; }
        }
    }

    /**
     * Result of order creation: the numeric order id and the token from the response.
     */
    static final class CreateOrderResult {
        private final long orderId;
        private final String token;

        long getOrderId() { return orderId; }
        String getToken() { return token; }

        /**
         * Reads order_id first and token second. If order_id is missing, token is never read and
         * the error names only order_id; the result is built only when both are present.
         */
        static Either<Error, CreateOrderResult> parse(Json json) {
            return json.getLong("order_id", () -> Error.of("Create-order response is missing `order_id`"))
                .flatMapRight(
                    orderId -> json.getString("token", () -> Error.of("Create-order response is missing `token`"))
                        .mapRight(token -> new CreateOrderResult(orderId, token))
                );
        }

        private CreateOrderResult(long orderId, String token) {
            this.orderId = orderId;
            this.token = token;
        }
    }

    /**
     * Known order states; getValue() holds the lower-case wire string each constant matches.
     */
    enum OrderStatus {
        NEW("new"),
        PAID("paid"),
        DONE("done"),
        CANCELED("canceled");

        private final String value;
        String getValue() { return value; }

        /**
         * Matches case-insensitively, so "PAID" and "paid" both give PAID. Null or empty input
         * gives none without logging.
         */
        static Maybe<OrderStatus> parse(String value) {
            if (value == null || value.isEmpty()) {
                return Maybe.none();
            }
            for (OrderStatus status : values()) {
                if (status.value.equalsIgnoreCase(value)) {
                    return Maybe.of(status);
                }
            }
            // Unknown statuses are logged and treated as not owned.
            Logger.warn(
                "[Store] Couldn't map `status` to a known order status, treating the order as not owned (status=%s)",
                value
            );
            // Both an unknown and an absent status give none, so callers cannot tell them apart
            // from the return value alone.
            return Maybe.none();
        }

        OrderStatus(String value) { this.value = value; }
    }

    /**
     * One page of catalog items, plus the user's locale from the response headers when geo data
     * was requested.
     */
    static final class VirtualItems {
        private final boolean hasMore;
        private final List<VirtualItem> items;
        private final Locale geoLocale;

        boolean hasMore() { return hasMore; }
        List<VirtualItem> getItems() { return items; }
        Maybe<Locale> getGeoLocale() { return Maybe.ofNullable(geoLocale); }

        /**
         * Never returns Left. A missing has_more counts as false, and an item that fails to parse
         * is logged and dropped, so one bad entry does not fail the whole page.
         */
        static Either<Error, VirtualItems> parse(Json json, Locale geoLocale) {
            final boolean hasMore = json.getBoolean("has_more").orElse(false);
            final List<Json> itemsJson = json.getObjectArray("items");

            final List<VirtualItem> items = new ArrayList<>(itemsJson.size());
            // The log uses one-based positions. For example, with three items where the second
            // lacks sku, it logs "(2/3)" and the page holds two items.
            for (int i = 0; i < itemsJson.size(); i++) {
                final int oneBased = i + 1;
                VirtualItem.parse(itemsJson.get(i))
                    .voidFold(
                        error -> Logger.warnD(
                            "[Store] Failed to parse an item (%d/%d), skipping: %s",
                            oneBased,
                            itemsJson.size(),
                            error.message
                        ),
                        items::add
                    );
            }
            // The list is wrapped as unmodifiable before it is stored, so callers cannot change
            // the page's items.
            return Either.right(new VirtualItems(hasMore, Collections.unmodifiableList(items), geoLocale));
        }

        private VirtualItems(boolean hasMore, List<VirtualItem> items, Locale geoLocale) {
            this.hasMore = hasMore;
            this.items = items;
            this.geoLocale = geoLocale;
        }
    }

    /**
     * A catalog item. sku is the only required field, and optional objects and strings are null
     * when absent; list fields are empty, never null.
     */
    static final class VirtualItem {
        private final String sku;
        private final String type;
        private final String virtualItemType;
        private final String name;
        private final String description;
        private final String imageUrl;
        /**
         * Kept as the text from getCanonicalText instead of being parsed into a model, so callers
         * parse it themselves.
         */
        private final String attributesJson;
        private final boolean isFree;
        private final Price price;
        private final List<VirtualPrice> virtualPrices;
        private final List<Promotion> promotions;
        private final InventoryOption inventoryOption;
        private final ItemLimits limits;
        private final String bundleType;
        private final Price totalContentPrice;
        private final List<Content> content;

        String getSku() { return sku; }
        Maybe<String> getType() { return Maybe.ofNullable(type); }
        Maybe<String> getVirtualItemType() { return Maybe.ofNullable(virtualItemType); }
        Maybe<String> getName() { return Maybe.ofNullable(name); }
        Maybe<String> getDescription() { return Maybe.ofNullable(description); }
        Maybe<String> getImageUrl() { return Maybe.ofNullable(imageUrl); }
        Maybe<String> getAttributesJson() { return Maybe.ofNullable(attributesJson); }
        boolean isFree() { return isFree; }
        Maybe<Price> getPrice() { return Maybe.ofNullable(price); }
        List<VirtualPrice> getVirtualPrices() { return virtualPrices; }
        List<Promotion> getPromotions() { return promotions; }
        Maybe<InventoryOption> getInventoryOption() { return Maybe.ofNullable(inventoryOption); }
        Maybe<ItemLimits> getLimits() { return Maybe.ofNullable(limits); }
        Maybe<String> getBundleType() { return Maybe.ofNullable(bundleType); }
        Maybe<Price> getTotalContentPrice() { return Maybe.ofNullable(totalContentPrice); }
        List<Content> getContent() { return content; }

        /**
         * A missing sku gives Left; every other field falls back to null, false or an empty list.
         * Nested lists are parsed eagerly and wrapped as unmodifiable.
         */
        static Either<Error, VirtualItem> parse(Json json) {
            return json.getString("sku", () -> Error.of("Virtual item is missing `sku`"))
                .mapRight(sku -> new VirtualItem(
                    sku,
                    json.getString("type").orElse(null),
                    json.getString("virtual_item_type").orElse(null),
                    json.getString("name").orElse(null),
                    json.getString("description").orElse(null),
                    json.getString("image_url").orElse(null),
                    json.getCanonicalText("attributes").orElse(null),
                    json.getBoolean("is_free").orElse(false),
                    json.getObject("price").map(Price::of).orElse(null),
                    Collections.unmodifiableList(
                        json.getObjectArray("virtual_prices").stream().map(VirtualPrice::of).collect(Collectors.toList())
                    ),
                    Collections.unmodifiableList(
                        json.getObjectArray("promotions").stream().map(Promotion::of).collect(Collectors.toList())
                    ),
                    json.getObject("inventory_options").map(InventoryOption::of).orElse(null),
                    json.getObject("limits").map(ItemLimits::of).orElse(null),
                    json.getString("bundle_type").orElse(null),
                    json.getObject("total_content_price").map(Price::of).orElse(null),
                    Collections.unmodifiableList(
                        json.getObjectArray("content").stream().map(Content::of).collect(Collectors.toList())
                    )
                ));
        }

        private VirtualItem(
            String sku,
            String type,
            String virtualItemType,
            String name,
            String description,
            String imageUrl,
            String attributesJson,
            boolean isFree,
            Price price,
            List<VirtualPrice> virtualPrices,
            List<Promotion> promotions,
            InventoryOption inventoryOption,
            ItemLimits limits,
            String bundleType,
            Price totalContentPrice,
            List<Content> content
        ) {
            this.sku = sku;
            this.type = type;
            this.virtualItemType = virtualItemType;
            this.name = name;
            this.description = description;
            this.imageUrl = imageUrl;
            this.attributesJson = attributesJson;
            this.isFree = isFree;
            this.price = price;
            this.virtualPrices = virtualPrices;
            this.promotions = promotions;
            this.inventoryOption = inventoryOption;
            this.limits = limits;
            this.bundleType = bundleType;
            this.totalContentPrice = totalContentPrice;
            this.content = content;
        }

        /**
         * BigDecimal keeps the exact decimal amounts from the response, with no binary
         * floating-point rounding.
         */
        static final class Price {
            private final BigDecimal amount;
            private final BigDecimal amountWithoutDiscount;
            private final String currency;

            Maybe<BigDecimal> getAmount() { return Maybe.ofNullable(amount); }
            Maybe<BigDecimal> getAmountWithoutDiscount() { return Maybe.ofNullable(amountWithoutDiscount); }
            Maybe<String> getCurrency() { return Maybe.ofNullable(currency); }

            static Price of(Json json) {
                return new Price(
                    json.getBigDecimal("amount").orElse(null),
                    json.getBigDecimal("amount_without_discount").orElse(null),
                    json.getString("currency").orElse(null)
                );
            }

            private Price(BigDecimal amount, BigDecimal amountWithoutDiscount, String currency) {
                this.amount = amount;
                this.amountWithoutDiscount = amountWithoutDiscount;
                this.currency = currency;
            }
        }

        /**
         * Alternative price in virtual currency; all fields are optional, and is_default is boxed
         * so that absence stays distinct from false.
         */
        static final class VirtualPrice {
            private final String sku;
            private final String type;
            private final Boolean isDefault;
            private final CalculatedPrice calculatedPrice;

            Maybe<String> getSku() { return Maybe.ofNullable(sku); }
            Maybe<String> getType() { return Maybe.ofNullable(type); }
            Maybe<Boolean> isDefault() { return Maybe.ofNullable(isDefault); }
            Maybe<CalculatedPrice> getCalculatedPrice() { return Maybe.ofNullable(calculatedPrice); }

            static VirtualPrice of(Json json) {
                return new VirtualPrice(
                    json.getString("sku").orElse(null),
                    json.getString("type").orElse(null),
                    json.getBoolean("is_default").orElse(null),
                    json.getObject("calculated_price").map(CalculatedPrice::of).orElse(null)
                );
            }

            private VirtualPrice(String sku, String type, Boolean isDefault, CalculatedPrice calculatedPrice) {
                this.sku = sku;
                this.type = type;
                this.isDefault = isDefault;
                this.calculatedPrice = calculatedPrice;
            }

            static final class CalculatedPrice {
                private final BigDecimal amount;
                private final BigDecimal amountWithoutDiscount;

                Maybe<BigDecimal> getAmount() { return Maybe.ofNullable(amount); }
                Maybe<BigDecimal> getAmountWithoutDiscount() { return Maybe.ofNullable(amountWithoutDiscount); }

                static CalculatedPrice of(Json json) {
                    return new CalculatedPrice(
                        json.getBigDecimal("amount").orElse(null),
                        json.getBigDecimal("amount_without_discount").orElse(null)
                    );
                }

                private CalculatedPrice(BigDecimal amount, BigDecimal amountWithoutDiscount) {
                    this.amount = amount;
                    this.amountWithoutDiscount = amountWithoutDiscount;
                }
            }
        }

        /**
         * Dates are kept as the raw strings from the response; bonus and limits are kept as JSON
         * text.
         */
        static final class Promotion {
            private final String dateStart;
            private final String dateEnd;
            private final Discount discount;
            private final String bonusJson;
            private final String limitsJson;

            Maybe<String> getDateStart() { return Maybe.ofNullable(dateStart); }
            Maybe<String> getDateEnd() { return Maybe.ofNullable(dateEnd); }
            Maybe<Discount> getDiscount() { return Maybe.ofNullable(discount); }
            Maybe<String> getBonusJson() { return Maybe.ofNullable(bonusJson); }
            Maybe<String> getLimitsJson() { return Maybe.ofNullable(limitsJson); }

            static Promotion of(Json json) {
                return new Promotion(
                    json.getString("date_start").orElse(null),
                    json.getString("date_end").orElse(null),
                    json.getObject("discount").map(Discount::of).orElse(null),
                    json.getCanonicalText("bonus").orElse(null),
                    json.getCanonicalText("limits").orElse(null)
                );
            }

            private Promotion(String dateStart, String dateEnd, Discount discount, String bonusJson, String limitsJson) {
                this.dateStart = dateStart;
                this.dateEnd = dateEnd;
                this.discount = discount;
                this.bonusJson = bonusJson;
                this.limitsJson = limitsJson;
            }

            /**
             * Percent and value stay strings exactly as received; no numeric parsing happens here.
             */
            static final class Discount {
                private final String percent;
                private final String value;

                Maybe<String> getPercent() { return Maybe.ofNullable(percent); }
                Maybe<String> getValue() { return Maybe.ofNullable(value); }

                static Discount of(Json json) {
                    return new Discount(
                        json.getString("percent").orElse(null),
                        json.getString("value").orElse(null)
                    );
                }

                private Discount(String percent, String value) {
                    this.percent = percent;
                    this.value = value;
                }
            }
        }

        static final class ItemLimits {
            private final PerUser perUser;

            Maybe<PerUser> getPerUser() { return Maybe.ofNullable(perUser); }

            static ItemLimits of(Json json) {
                return new ItemLimits(
                    json.getObject("per_user").map(PerUser::of).orElse(null)
                );
            }

            private ItemLimits(PerUser perUser) {
                this.perUser = perUser;
            }

            /**
             * available and total fall back to 0 when absent, so a missing count looks the same as
             * a real zero.
             */
            static final class PerUser {
                private final int available;
                private final int total;
                private final RecurrentSchedule recurrentSchedule;

                int getAvailable() { return available; }
                int getTotal() { return total; }
                Maybe<RecurrentSchedule> getRecurrentSchedule() { return Maybe.ofNullable(recurrentSchedule); }

                static PerUser of(Json json) {
                    return new PerUser(
                        json.getInt("available").orElse(0),
                        json.getInt("total").orElse(0),
                        json.getObject("recurrent_schedule")
                            .map(RecurrentSchedule::of)
                            .orElse(null)
                    );
                }

                private PerUser(int available, int total, RecurrentSchedule recurrentSchedule) {
                    this.available = available;
                    this.total = total;
                    this.recurrentSchedule = recurrentSchedule;
                }

                /**
                 * Reset schedule of a per-user limit. resetNextDate is a plain int that falls back
                 * to 0 when absent.
                 */
                static final class RecurrentSchedule {
                    private final String intervalType;
                    private final int resetNextDate;

                    Maybe<String> getIntervalType() { return Maybe.ofNullable(intervalType); }
                    int getResetNextDate() { return resetNextDate; }

                    static RecurrentSchedule of(Json json) {
                        return new RecurrentSchedule(
                            json.getString("interval_type").orElse(null),
                            json.getInt("reset_next_date").orElse(0)
                        );
                    }

                    private RecurrentSchedule(String intervalType, int resetNextDate) {
                        this.intervalType = intervalType;
                        this.resetNextDate = resetNextDate;
                    }
                }
            }
        }

        static final class InventoryOption {
            private final Consumable consumable;
            private final String expirationPeriodJson;

            Maybe<Consumable> getConsumable() { return Maybe.ofNullable(consumable); }
            Maybe<String> getExpirationPeriodJson() { return Maybe.ofNullable(expirationPeriodJson); }

            static InventoryOption of(Json json) {
                return new InventoryOption(
                    json.getObject("consumable").map(Consumable::of).orElse(null),
                    json.getCanonicalText("expiration_period").orElse(null)
                );
            }

            private InventoryOption(Consumable consumable, String expirationPeriodJson) {
                this.consumable = consumable;
                this.expirationPeriodJson = expirationPeriodJson;
            }

            /**
             * usagesCount is boxed, so a missing count stays null instead of becoming 0.
             */
            static final class Consumable {
                private final Long usagesCount;

                Maybe<Long> getUsagesCount() { return Maybe.ofNullable(usagesCount); }

                static Consumable of(Json json) {
                    return new Consumable(
                        json.getLong("usages_count").orElse(null)
                    );
                }

                private Consumable(Long usagesCount) {
                    this.usagesCount = usagesCount;
                }
            }
        }

        /**
         * Entry in a bundle's contents; it can nest further contents of the same type, to any
         * depth the response provides.
         */
        static final class Content {
            private final String sku;
            private final String type;
            private final String name;
            private final String description;
            private final String imageUrl;
            private final int quantity;
            private final Price price;
            private final List<Content> content;

            String getSku() { return sku; }
            Maybe<String> getType() { return Maybe.ofNullable(type); }
            Maybe<String> getName() { return Maybe.ofNullable(name); }
            Maybe<String> getDescription() { return Maybe.ofNullable(description); }
            Maybe<String> getImageUrl() { return Maybe.ofNullable(imageUrl); }
            int getQuantity() { return quantity; }
            Maybe<Price> getPrice() { return Maybe.ofNullable(price); }
            List<Content> getContent() { return content; }

            /**
             * Unlike VirtualItem, a missing sku does not reject the entry: it becomes "". A
             * missing quantity becomes 1, and nested content is parsed recursively.
             */
            static Content of(Json json) {
                return new Content(
                    json.getString("sku").orElse(""),
                    json.getString("type").orElse(null),
                    json.getString("name").orElse(null),
                    json.getString("description").orElse(null),
                    json.getString("image_url").orElse(null),
                    json.getInt("quantity").orElse(1),
                    json.getObject("price").map(Price::of).orElse(null),
                    Collections.unmodifiableList(
                        json.getObjectArray("content").stream().map(Content::of).collect(Collectors.toList())
                    )
                );
            }

            private Content(
                String sku,
                String type,
                String name,
                String description,
                String imageUrl,
                int quantity,
                Price price,
                List<Content> content
            ) {
                this.sku = sku;
                this.type = type;
                this.name = name;
                this.description = description;
                this.imageUrl = imageUrl;
                this.quantity = quantity;
                this.price = price;
                this.content = content;
            }
        }
    }

    /**
     * Sends store requests through the base project API, whose URL builder, analytics decoration
     * and send helpers are inherited.
     */
    static final class Api extends PrivonorProjectApi {
        /**
         * Fetches one page of virtual items. Every filter is optional: null leaves its query
         * parameter out.
         */
        CompletableFuture<Either<Error, VirtualItems>> queryVirtualItemsAsync(
            ProjectId projectId,
            AuthToken authToken,
            int limit,
            int offset,
            List<String> skus,
            String locale,
            List<String> additionalFields,
            String country,
            Boolean withGeo,
            ExecutorService executorService
        ) {
            // Rejects more than 50 SKUs before any network call; exactly 50 is allowed, so larger
            // lists must be split across calls.
            if (skus != null && skus.size() > 50) {
                return FutureUtils.completedAsLeft(
                    Error.of(
                        "Too many SKUs in a single virtual items query; chunk to the per-page cap "
                            + "(requested=%d max=%d)",
                        skus.size(),
                        50
                    )
                );
            }

            // Anything thrown while building the request is turned into a failed result below, so
            // callers always get a future.
            try {
                final HttpUrl.Builder urlBuilder = newProjectUrlBuilder(projectId, "items/virtual_items")
                    .addQueryParameter("limit", String.valueOf(limit))
                    .addQueryParameter("offset", String.valueOf(offset));
                // Each SKU becomes its own repeated sku[] parameter. For example, ["a","b"] gives
                // sku[]=a&sku[]=b.
                if (skus != null) {
                    for (String sku : skus) {
                        urlBuilder.addQueryParameter("sku[]", sku);
                    }
                }
                if (locale != null) {
                    urlBuilder.addQueryParameter("locale", locale);
                }
                // Each extra field is a separate additional_fields parameter, not a comma-joined
                // list.
                if (additionalFields != null) {
                    for (String field : additionalFields) {
                        urlBuilder.addQueryParameter("additional_fields", field);
                    }
                }
                if (country != null) {
                    urlBuilder.addQueryParameter("country", country);
                }
                // null leaves with_geo out entirely, which differs from sending "false".
                if (withGeo != null) {
                    urlBuilder.addQueryParameter("with_geo", withGeo ? "true" : "false");
                }

                final Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
                // Auth and analytics headers are added before the request is built; the builder is
                // used only after this step.
                analytics.decorateRequest(requestBuilder, authToken);

                // Geo headers are read only when with_geo was sent as true; otherwise the page's
                // geo locale stays null.
                final boolean parseGeoHeaders = withGeo != null && withGeo;
                return Server.sendForJson(
                    requestBuilder.build(),
                    "StoreGetVirtualItems",
                    (response, body) -> {
                        // The headers are read before the status check but used only on the
                        // success path; error bodies go through parseErrorResponse with the HTTP
                        // code.
                        final Locale geoLocale = parseGeoHeaders ? parseGeoLocale(response) : null;
                        return response.isSuccessful()
                            ? VirtualItems.parse(Json.of(body), geoLocale)
                            : Either.left(Server.parseErrorResponse(body, "Failed to fetch virtual items", response.code()));
                    },
                    executorService
                );
            } catch (Exception e) {
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to fetch virtual items"));
            }
        }

        /**
         * Same flow as queryVirtualItemsAsync, but against the "items" path, with its own log
         * label and error text.
         */
        CompletableFuture<Either<Error, VirtualItems>> querySellableItemsAsync(
            ProjectId projectId,
            AuthToken authToken,
            int limit,
            int offset,
            List<String> skus,
            String locale,
            List<String> additionalFields,
            String country,
            Boolean withGeo,
            ExecutorService executorService
        ) {
            // Same 50-SKU cap, checked before any request is built.
            if (skus != null && skus.size() > 50) {
                return FutureUtils.completedAsLeft(
                    Error.of(
                        "Too many SKUs in a single sellable items query; chunk to the per-page cap "
                            + "(requested=%d max=%d)",
                        skus.size(),
                        50
                    )
                );
            }

            try {
                final HttpUrl.Builder urlBuilder = newProjectUrlBuilder(projectId, "items")
                    .addQueryParameter("limit", String.valueOf(limit))
                    .addQueryParameter("offset", String.valueOf(offset));
                if (skus != null) {
                    for (String sku : skus) {
                        urlBuilder.addQueryParameter("sku[]", sku);
                    }
                }
                if (locale != null) {
                    urlBuilder.addQueryParameter("locale", locale);
                }
                if (additionalFields != null) {
                    for (String field : additionalFields) {
                        urlBuilder.addQueryParameter("additional_fields", field);
                    }
                }
                if (country != null) {
                    urlBuilder.addQueryParameter("country", country);
                }
                if (withGeo != null) {
                    urlBuilder.addQueryParameter("with_geo", withGeo ? "true" : "false");
                }

                final Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
                analytics.decorateRequest(requestBuilder, authToken);

                final boolean parseGeoHeaders = withGeo != null && withGeo;
                return Server.sendForJson(
                    requestBuilder.build(),
                    "StoreGetSellableItems",
                    (response, body) -> {
                        final Locale geoLocale = parseGeoHeaders ? parseGeoLocale(response) : null;
                        return response.isSuccessful()
                            ? VirtualItems.parse(Json.of(body), geoLocale)
                            : Either.left(Server.parseErrorResponse(body, "Failed to fetch sellable items", response.code()));
                    },
                    executorService
                );
            } catch (Exception e) {
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to fetch sellable items"));
            }
        }

        /**
         * Creates an order for one SKU by posting the JSON body from PaymentOptions.toRequestJson.
         */
        CompletableFuture<Either<Error, CreateOrderResult>> createOrderBySkuAsync(
            ProjectId projectId,
            AuthToken authToken,
            String sku,
            PaymentOptions paymentOptions,
            long quantity,
            String externalTransactionToken,
            ExecutorService executorService
        ) {
            try {
                // Null options fall back to the default, which has sandbox set to true.
                final PaymentOptions effectiveOptions = paymentOptions != null
                    ? paymentOptions
                    : PaymentOptions.getDefault();
                final JSONObject bodyJson = effectiveOptions.toRequestJson(quantity, externalTransactionToken);

                // The SKU is added as a path segment, so HttpUrl percent-encodes characters such
                // as slashes instead of treating them as separators.
                final HttpUrl.Builder urlBuilder = newProjectUrlBuilder(projectId, "payment/item")
                    .addPathSegment(sku);
                final Request.Builder requestBuilder = new Request.Builder()
                    .url(urlBuilder.build())
                    .post(RequestBody.create(bodyJson.toString(), JSON_MEDIA_TYPE));
                analytics.decorateRequest(requestBuilder, authToken);

                // The success body must contain both order_id and token, or
                // CreateOrderResult.parse returns Left.
                return sendForProjectJson(
                    requestBuilder.build(),
                    "StoreCreateOrderBySku",
                    responseBody -> CreateOrderResult.parse(Json.of(responseBody)),
                    "Failed to create an order",
                    executorService
                );
            } catch (Exception e) {
                // The SKU is included in the error text so that a failed build can be traced to
                // its item.
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to create an order (sku=%s)", sku));
            }
        }

        /**
         * Reads the order's status. Success holds none when the status is missing or unrecognized,
         * and a known constant otherwise.
         */
        CompletableFuture<Either<Error, Maybe<OrderStatus>>> queryOrderStatusAsync(
            ProjectId projectId,
            AuthToken authToken,
            long orderId,
            ExecutorService executorService
        ) {
            try {
                // The order id is joined into the path string as one argument to
                // newProjectUrlBuilder.
                final HttpUrl.Builder urlBuilder = newProjectUrlBuilder(projectId, "order/" + orderId);
                final Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
                analytics.decorateRequest(requestBuilder, authToken);

                // Always wraps the parse in Right, so an unknown status is a successful result
                // holding none, not an error.
                return sendForProjectJson(
                    requestBuilder.build(),
                    "StoreGetOrderStatus",
                    responseBody -> Either.right(
                        OrderStatus.parse(Json.of(responseBody).getString("status").orElse(null))
                    ),
                    "Failed to query an order",
                    executorService
                );
            } catch (Exception e) {
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to query an order"));
            }
        }

        /**
         * Builds the user's locale from two response headers. For example, "en" and "US" give new
         * Locale("en", "US"); a missing or empty header on either side gives null.
         */
        private static Locale parseGeoLocale(Response response) {
            final String localeCode = response.header("X-User-Locale-Code");
            final String countryCode = response.header("X-User-Country-Code");
            if (localeCode == null || localeCode.isEmpty() || countryCode == null || countryCode.isEmpty()) {
                return null;
            }
            return new Locale(localeCode, countryCode);
        }

        /**
         * The analytics object is handed to the base class, and decorateRequest is called on it
         * for every request.
         */
        Api(PrivonorApiAnalytics analytics) {
            super(analytics);
        }
    }
}
