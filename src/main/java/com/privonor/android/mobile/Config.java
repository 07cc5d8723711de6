package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Broadcast configuration for PrivonorMobile SDK: the integration-independent parts plus the
 * integration the billing client is built for.
 */
public class Config extends ConfigWithoutIntegration {
    //region Declarations
    /**
     * Integration-specific configuration; selects the billing implementation.
     */
    @NonNull
    private final Integration integration;

    /**
     * Uses {@link Common#getDefault()}, {@link Payments#getDefault()} and
     * {@link Analytics#getDefault()} for the other parts.
     */
    public Config(@NonNull Integration integration) {
        this(integration, null, null, null);
    }

    /**
     * A null part is replaced by its getDefault(), so the parts of a Config are never null.
     */
    public Config(
            @NonNull Integration integration,
            @Nullable Common common,
            @Nullable Payments payments,
            @Nullable Analytics analytics) {
        super(
                common != null ? common : Common.getDefault(),
                payments != null ? payments : Payments.getDefault(),
                analytics != null ? analytics : Analytics.getDefault()
        );
        this.integration = integration;
    }
    //endregion

    //region Getters
    /**
     * Get integration configuration.
     * @see Config#integration
     */
    @NonNull
    public Integration getIntegration() {
        return integration;
    }
    //endregion

    //region toString
    @Override
    public String toString() {
        return super.toString() + "\n" +
                "Integration:\n" +
                "  -> " + integration;
    }
    //endregion

    //region Integration
    /**
     * Integration-specific configuration. {@link Privonor} is the only kind.
     */
    public static abstract class Integration {
        /**
         * Package-private, so the kinds are the nested classes only.
         */
        Integration() {}

        //region Privonor
        /**
         * Integration with the Privonor store and payments.
         */
        public static final class Privonor extends Integration {
            //region Members
            /**
             * How the user is authenticated; also names the project.
             */
            @NonNull
            private final Authentication authentication;

            /**
             * When set, purchases are tracked through server events; when {@code null}, purchases
             * are read from the user's inventory.
             *
             * Default: {@code null}.
             */
            @Nullable
            private final Events events;
            //endregion

            //region Constructor
            public Privonor(@NonNull Authentication authentication) {
                this(authentication, null);
            }

            public Privonor(@NonNull Authentication authentication, @Nullable Events events) {
                this.authentication = authentication;
                this.events = events;
            }
            //endregion

            //region Getters
            /**
             * Get {@link Privonor#authentication} option.
             * @see Privonor#authentication
             */
            @NonNull
            public Authentication getAuthentication() {
                return authentication;
            }

            /**
             * Get {@link Privonor#events} option.
             * @see Privonor#events
             */
            @Nullable
            public Events getEvents() {
                return events;
            }
            //endregion

            //region toString
            @NonNull
            @Override
            public String toString() {
                return toString("\n  -> ");
            }

            @NonNull
            public String toString(@NonNull String delimiter) {
                List<String> fields = List.of(
                        "Authentication: " + authentication,
                        "Events: " + Optional.ofNullable(events).map(Events::toString).orElse("<none>")
                );
                return ListUtils.reduceToString(fields, delimiter);
            }
            //endregion

            //region Authentication
            /**
             * How the user is authenticated: {@link ForOAuth2} or {@link ForDevice}.
             */
            public static abstract class Authentication implements IAuthentication {
                //region Members
                @NonNull
                private final ProjectId projectId;
                //endregion

                //region Constructor
                /**
                 * Package-private, so the kinds are the nested classes only.
                 */
                Authentication(@NonNull ProjectId projectId) {
                    this.projectId = projectId;
                }
                //endregion

                //region Getters
                @NonNull
                public ProjectId getProjectId() {
                    return projectId;
                }
                //endregion

                //region Other methods
                @NonNull
                public static ForOAuth2 forOAuth2(
                        @NonNull ProjectId projectId,
                        @NonNull LoginUuid loginUuid,
                        @NonNull OAuth2ClientId oauth2ClientId) {
                    return new ForOAuth2(projectId, loginUuid, oauth2ClientId);
                }

                @NonNull
                public static ForDevice forDevice(
                        @NonNull ProjectId projectId,
                        @NonNull LoginUuid loginUuid,
                        @NonNull RequestJWTIdentity identity,
                        boolean withLogout,
                        @Nullable String payload) {
                    return new ForDevice(projectId, loginUuid, identity, withLogout, payload);
                }
                //endregion

                //region Implementations
                /**
                 * Log in through the Privonor login widget with an OAuth 2.0 client.
                 */
                public static final class ForOAuth2 extends Authentication {
                    @NonNull
                    private final LoginUuid loginUuid;

                    @NonNull
                    private final OAuth2ClientId oauth2ClientId;

                    ForOAuth2(
                            @NonNull ProjectId projectId,
                            @NonNull LoginUuid loginUuid,
                            @NonNull OAuth2ClientId oauth2ClientId) {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.oauth2ClientId = oauth2ClientId;
                    }

                    @NonNull
                    public LoginUuid getLoginUuid() {
                        return loginUuid;
                    }

                    @NonNull
                    public OAuth2ClientId getOAuth2ClientId() {
                        return oauth2ClientId;
                    }

                    @NonNull
                    @Override
                    public String toString() {
                        return StringUtils.format(
                                "%s(projectId=%s loginUuid=%s oauth2ClientId=%s)",
                                getClass().getSimpleName(),
                                getProjectId().value,
                                loginUuid,
                                oauth2ClientId.toInteger());
                    }
                }

                /**
                 * Log in as the device: the login server issues a token for the identity. With
                 * withLogout, the device's earlier sessions end; the payload goes into the token.
                 */
                public static final class ForDevice extends Authentication {
                    @NonNull
                    private final LoginUuid loginUuid;

                    @NonNull
                    private final RequestJWTIdentity identity;

                    private final boolean withLogout;

                    @Nullable
                    private final String payload;

                    ForDevice(
                            @NonNull ProjectId projectId,
                            @NonNull LoginUuid loginUuid,
                            @NonNull RequestJWTIdentity identity,
                            boolean withLogout,
                            @Nullable String payload) {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.identity = identity;
                        this.withLogout = withLogout;
                        this.payload = payload;
                    }

                    @NonNull
                    public LoginUuid getLoginUuid() {
                        return loginUuid;
                    }

                    @NonNull
                    public RequestJWTIdentity getIdentity() {
                        return identity;
                    }

                    public boolean isWithLogout() {
                        return withLogout;
                    }

                    @Nullable
                    public String getPayload() {
                        return payload;
                    }

                    @NonNull
                    @Override
                    public String toString() {
                        return StringUtils.format(
                                "%s(projectId=%s loginUuid=%s deviceId=%s withLogout=%s)",
                                getClass().getSimpleName(),
                                getProjectId().value,
                                loginUuid,
                                identity.deviceId.id,
                                withLogout);
                    }
                }
                //endregion
            }
            //endregion

            //region Events
            /**
             * Purchase tracking through server events. The events are polled while the application
             * is in the foreground, with the shortest period among the active query profiles.
             */
            public static final class Events {
                //region Defaults
                /**
                 * The default period of the always-on query profile (1 minute).
                 */
                public static final long DEFAULT_QUERY_PERIOD_MILLIS = 1_000L * 60;

                /**
                 * The default period of the profile applied while purchases are expected (5 seconds).
                 */
                public static final long DEFAULT_EXPECTING_PURCHASES_QUERY_PERIOD_MILLIS = 1_000L * 5;

                /**
                 * The default timeout of the profile applied while purchases are expected (10 minutes).
                 */
                public static final long DEFAULT_EXPECTING_PURCHASES_QUERY_TIMEOUT_MILLIS = 1_000L * 60 * 10;
                //endregion

                //region Members
                /**
                 * Period of the query profile that never expires.
                 * {@code null} turns it off: events are then queried only on demand or while
                 * purchases are expected.
                 *
                 * Default: {@link Events#DEFAULT_QUERY_PERIOD_MILLIS}.
                 */
                @Nullable
                private final EventQueryPeriod defaultQueryPeriod;

                /**
                 * Query profile applied after a payment, until every expected purchase has arrived.
                 * {@code null} turns it off.
                 *
                 * Default: period {@link Events#DEFAULT_EXPECTING_PURCHASES_QUERY_PERIOD_MILLIS},
                 * timeout {@link Events#DEFAULT_EXPECTING_PURCHASES_QUERY_TIMEOUT_MILLIS}, no tick
                 * limit.
                 */
                @Nullable
                private final EventQueryProfile queryProfileIfExpectingPurchases;

                /**
                 * Report free purchases (events without an invoice, made outside of a billing flow)
                 * through {@link PurchasesUpdatedListener}.
                 *
                 * Default: {@code false}.
                 */
                private final boolean externalFreePurchaseHandlingEnabled;

                /**
                 * Notified of every received event.
                 *
                 * Default: {@code null}.
                 */
                @Nullable
                private final IEventListener eventListener;
                //endregion

                //region Constructor
                /**
                 * Private, so instances come only from getDefault and the with-methods.
                 */
                private Events(
                        @Nullable EventQueryPeriod defaultQueryPeriod,
                        @Nullable EventQueryProfile queryProfileIfExpectingPurchases,
                        boolean externalFreePurchaseHandlingEnabled,
                        @Nullable IEventListener eventListener) {
                    this.defaultQueryPeriod = defaultQueryPeriod;
                    this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                    this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                    this.eventListener = eventListener;
                }
                //endregion

                //region Getters
                /**
                 * Get {@link Events#defaultQueryPeriod} option.
                 * @see Events#defaultQueryPeriod
                 */
                @Nullable
                public EventQueryPeriod getDefaultQueryPeriod() {
                    return defaultQueryPeriod;
                }

                /**
                 * Get {@link Events#queryProfileIfExpectingPurchases} option.
                 * @see Events#queryProfileIfExpectingPurchases
                 */
                @Nullable
                public EventQueryProfile getQueryProfileIfExpectingPurchases() {
                    return queryProfileIfExpectingPurchases;
                }

                /**
                 * Check if {@link Events#externalFreePurchaseHandlingEnabled} option is set.
                 * @see Events#externalFreePurchaseHandlingEnabled
                 */
                public boolean isExternalFreePurchaseHandlingEnabled() {
                    return externalFreePurchaseHandlingEnabled;
                }

                /**
                 * Get {@link Events#eventListener} option.
                 * @see Events#eventListener
                 */
                @Nullable
                public IEventListener getEventListener() {
                    return eventListener;
                }
                //endregion

                //region Proxy methods
                /**
                 * Copy {@link Events Events} instance with modified {@link Events#defaultQueryPeriod} value.
                 * @param defaultQueryPeriod New {@link Events#defaultQueryPeriod} value.
                 */
                @NonNull
                public Events withDefaultQueryPeriod(@Nullable EventQueryPeriod defaultQueryPeriod) {
                    return copyWith(_this -> _this.defaultQueryPeriod = defaultQueryPeriod);
                }

                /**
                 * Copy {@link Events Events} instance with modified {@link Events#queryProfileIfExpectingPurchases} value.
                 * @param queryProfileIfExpectingPurchases New {@link Events#queryProfileIfExpectingPurchases} value.
                 */
                @NonNull
                public Events withQueryProfileIfExpectingPurchases(@Nullable EventQueryProfile queryProfileIfExpectingPurchases) {
                    return copyWith(_this -> _this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases);
                }

                /**
                 * Copy {@link Events Events} instance with modified {@link Events#externalFreePurchaseHandlingEnabled} option.
                 * @param externalFreePurchaseHandlingEnabled New {@link Events#externalFreePurchaseHandlingEnabled} value.
                 */
                @NonNull
                public Events withExternalFreePurchaseHandlingEnabled(boolean externalFreePurchaseHandlingEnabled) {
                    return copyWith(_this -> _this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled);
                }

                /**
                 * Copy {@link Events Events} instance with modified {@link Events#eventListener} value.
                 * @param eventListener New {@link Events#eventListener} value.
                 */
                @NonNull
                public Events withEventListener(@Nullable IEventListener eventListener) {
                    return copyWith(_this -> _this.eventListener = eventListener);
                }
                //endregion

                //region toString
                @NonNull
                @Override
                public String toString() {
                    return toString(", ");
                }

                @NonNull
                public String toString(@NonNull String delimiter) {
                    List<String> fields = List.of(
                            "DefaultQueryPeriod: " + Optional.ofNullable(defaultQueryPeriod).map(p -> p.getPeriodMillis() + "ms").orElse("<off>"),
                            "QueryProfileIfExpectingPurchases: " + Optional.ofNullable(queryProfileIfExpectingPurchases).map(EventQueryProfile::toString).orElse("<off>"),
                            "ExternalFreePurchaseHandling: " + externalFreePurchaseHandlingEnabled,
                            "EventListener: " + (eventListener != null ? "<custom>" : "<none>")
                    );
                    return ListUtils.reduceToString(fields, delimiter);
                }
                //endregion

                //region Other methods
                @NonNull
                public static Events getDefault() {
                    return DefaultInstanceHolder.INSTANCE;
                }

                /**
                 * Copy-on-write: the receiver and the shared default keep their values.
                 */
                private Events copyWith(Consumer<ProxyState> apply) {
                    ProxyState proxyState = new ProxyState(this);
                    apply.accept(proxyState);
                    return proxyState.toEvents();
                }
                //endregion

                //region Interfaces
                /**
                 * Notified of every received event.
                 */
                public interface IEventListener {
                    /**
                     * Invoked on the main thread.
                     * @return {@code true} to consume the event (mark it as processed on the server).
                     */
                    boolean onEvent(@NonNull PrivonorEvent event);
                }
                //endregion

                //region Implementation helpers
                private static final class ProxyState {
                    public EventQueryPeriod defaultQueryPeriod;
                    public EventQueryProfile queryProfileIfExpectingPurchases;
                    public boolean externalFreePurchaseHandlingEnabled;
                    public IEventListener eventListener;

                    public ProxyState(Events instance) {
                        this.defaultQueryPeriod = instance.defaultQueryPeriod;
                        this.queryProfileIfExpectingPurchases = instance.queryProfileIfExpectingPurchases;
                        this.externalFreePurchaseHandlingEnabled = instance.externalFreePurchaseHandlingEnabled;
                        this.eventListener = instance.eventListener;
                    }

                    public Events toEvents() {
                        return new Events(
                                defaultQueryPeriod,
                                queryProfileIfExpectingPurchases,
                                externalFreePurchaseHandlingEnabled,
                                eventListener
                        );
                    }
                }

                private static final class DefaultInstanceHolder {
                    public static final Events INSTANCE = new Events(
                            EventQueryPeriod.ofMillis(DEFAULT_QUERY_PERIOD_MILLIS),
                            EventQueryProfile.create(
                                    EventQueryPeriod.ofMillis(DEFAULT_EXPECTING_PURCHASES_QUERY_PERIOD_MILLIS),
                                    0,
                                    DEFAULT_EXPECTING_PURCHASES_QUERY_TIMEOUT_MILLIS
                            ),
                            false,
                            null
                    );
                }
                //endregion
            }
            //endregion
        }
        //endregion
    }
    //endregion
}
