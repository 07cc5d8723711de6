/*
 * Represents the billing connection as a small family of immutable state objects under
 * IBillingConnectionStatePrivonor. Disconnected, Connecting and Closed carry no data, and each is
 * exposed as one lazily created instance. Connected carries a JWTCache, and Authenticated wraps a
 * Connected and adds the authentication future, the event, purchase and store managers and an
 * optional purchases query future. IConnected and IAuthenticated are abstract tiers: code holding
 * any connected state can reach the JWT cache, and code holding an authenticated state can reach
 * its futures and managers. An Authenticated is never changed in place; its with methods return a
 * new copy, so a caller must keep the returned state.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class BillingConnectionStatePrivonor {
    /**
     * A terminal state with no data. Its asConnecting is empty, as it is for every state here
     * except Connecting.
     */
    public static final class Closed extends IBillingConnectionStatePrivonor {
        /**
         * The private constructor leaves InstanceHolder as the only creator, so every Closed is
         * the same object and can be compared by reference.
         */
        private Closed() {
        }

        @Override
        public Optional<Connecting> asConnecting() {
            return Optional.empty();
        }

        @Override
        public String toString() {
            return Closed.class.getSimpleName();
        }

        public static Closed getInstance() {
            return BillingConnectionStatePrivonor.Closed.InstanceHolder.instance;
        }

        /**
         * Holder class idiom: the JVM initializes InstanceHolder only when getInstance first reads
         * it, which makes creation lazy and thread-safe without locking.
         */
        private static final class InstanceHolder {
            public static final Closed instance = new Closed();
        }
    }

    /**
     * Uses the same singleton layout and empty asConnecting as Closed, differing only in type and
     * name.
     */
    public static final class Disconnected extends IBillingConnectionStatePrivonor {
        private Disconnected() {
        }

        @Override
        public Optional<Connecting> asConnecting() {
            return Optional.empty();
        }

        @Override
        public String toString() {
            return Disconnected.class.getSimpleName();
        }

        public static Disconnected getInstance() {
            return BillingConnectionStatePrivonor.Disconnected.InstanceHolder.instance;
        }

        private static final class InstanceHolder {
            public static final Disconnected instance = new Disconnected();
        }
    }

    /**
     * Not a singleton. Each Connected holds the JWTCache given at construction, and an
     * Authenticated built on it reads the same cache through its connected field.
     */
    public static final class Connected extends IConnected {
        private final JWTCache jwtCache;

        @Override
        public Optional<Connecting> asConnecting() {
            return Optional.empty();
        }

        @Override
        public String toString() {
            return getStaticName();
        }

        /**
         * Static so the name can be used without an instance. It yields the simple class name,
         * "Connected", which toString also returns.
         */
        public static String getStaticName() {
            return BillingConnectionStatePrivonor.Connected.class.getSimpleName();
        }

        Connected(JWTCache jwtCache) {
            this.jwtCache = jwtCache;
        }

        @Override
        JWTCache getJWTCache() {
            return this.jwtCache;
        }
    }

    /**
     * An immutable snapshot of an authenticated connection. The first five fields come in through
     * the package-private constructor, and the purchases query future is added later by copying.
     */
    public static final class Authenticated extends IAuthenticated {
        public final Connected connected;
        final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture;
        private final PrivonorEventManager eventManager;
        private final PrivonorPurchaseManager purchaseManager;
        private final PrivonorStoreManager storeManager;
        public final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture;

        /**
         * Starts with a null purchases query future, so getPurchasesQueryFuture returns an empty
         * Optional until withPurchasesQueryFuture supplies one.
         */
        Authenticated(Connected connected, CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                PrivonorEventManager eventManager, PrivonorPurchaseManager purchaseManager,
                PrivonorStoreManager storeManager) {
            this(connected, authFuture, eventManager, purchaseManager, storeManager, null);
        }

        @Override
        CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() {
            return this.authFuture;
        }

        /**
         * The event manager may be null, hence Optional.ofNullable. The purchase and store
         * managers are returned as stored, without that wrapping.
         */
        @Override
        Optional<PrivonorEventManager> getEventManager() {
            return Optional.ofNullable(this.eventManager);
        }

        @Override
        PrivonorPurchaseManager getPurchaseManager() {
            return this.purchaseManager;
        }

        @Override
        PrivonorStoreManager getStoreManager() {
            return this.storeManager;
        }

        @Override
        public Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture() {
            return Optional.ofNullable(this.purchasesQueryFuture);
        }

        /**
         * Delegates to the wrapped Connected, so every copy made by the with methods shares one
         * JWTCache reference.
         */
        @Override
        JWTCache getJWTCache() {
            return this.connected.getJWTCache();
        }

        @Override
        Connected toConnected() {
            return this.connected;
        }

        /**
         * The I-suffixed overrides satisfy IAuthenticated's abstract signatures, which return the
         * abstract type, and forward to the concretely typed with methods.
         */
        @Override
        BillingConnectionStatePrivonor.IAuthenticated withAuthFutureI(
                CompletableFuture<Either<BillingResult, AuthPayload>> future) {
            return this.withAuthFuture(future);
        }

        @Override
        public BillingConnectionStatePrivonor.IAuthenticated withPurchasesQueryFutureI(
                CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> future) {
            return this.withPurchasesQueryFuture(future);
        }

        /**
         * Copies every other field, including purchasesQueryFuture, and swaps only the auth
         * future. The receiver is left as it was.
         */
        BillingConnectionStatePrivonor.Authenticated withAuthFuture(
                CompletableFuture<Either<BillingResult, AuthPayload>> future) {
            return new BillingConnectionStatePrivonor.Authenticated(this.connected, future, this.eventManager,
                    this.purchaseManager, this.storeManager, this.purchasesQueryFuture);
        }

        /**
         * Counterpart of withAuthFuture: keeps the auth future and managers and replaces the
         * purchases query future, which may also be null.
         */
        public BillingConnectionStatePrivonor.Authenticated withPurchasesQueryFuture(
                CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> future) {
            return new BillingConnectionStatePrivonor.Authenticated(this.connected, this.authFuture,
                    this.eventManager, this.purchaseManager, this.storeManager, future);
        }

        @Override
        public Optional<Connecting> asConnecting() {
            return Optional.empty();
        }

        @Override
        public String toString() {
            return getStaticName();
        }

        public static String getStaticName() {
            return BillingConnectionStatePrivonor.Authenticated.class.getSimpleName();
        }

        /**
         * The full constructor, used only by the copy methods and by the shorter constructor,
         * which passes null for the last argument.
         */
        private Authenticated(Connected connected, CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                PrivonorEventManager eventManager, PrivonorPurchaseManager purchaseManager,
                PrivonorStoreManager storeManager,
                CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture) {
            this.connected = connected;
            this.authFuture = authFuture;
            this.eventManager = eventManager;
            this.purchaseManager = purchaseManager;
            this.storeManager = storeManager;
            this.purchasesQueryFuture = purchasesQueryFuture;
        }
    }

    /**
     * A tier shared by Connected and, through IAuthenticated, by Authenticated, so any connected
     * state exposes its JWT cache.
     */
    public abstract static class IConnected extends IBillingConnectionStatePrivonor {
        abstract JWTCache getJWTCache();
    }

    public abstract static class IAuthenticated extends IConnected {
        abstract CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture();

        abstract Optional<PrivonorEventManager> getEventManager();

        abstract PrivonorPurchaseManager getPurchaseManager();

        public abstract Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture();

        abstract PrivonorStoreManager getStoreManager();

        abstract Connected toConnected();

        /**
         * Returns ALL_JOINED_NAMES: the names in ALL_NAMES joined by ListUtils.reduceToString with
         * ", " and wrapped in square brackets. ALL_NAMES holds one entry, Authenticated's simple
         * name.
         */
        public static String getStaticName() {
            return BillingConnectionStatePrivonor.IAuthenticated.Internal.ALL_JOINED_NAMES;
        }

        abstract BillingConnectionStatePrivonor.IAuthenticated withAuthFutureI(
                CompletableFuture<Either<BillingResult, AuthPayload>> future);

        public abstract BillingConnectionStatePrivonor.IAuthenticated withPurchasesQueryFutureI(
                CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> future);

        /**
         * A holder class, so the joined string is built once, on the first call to getStaticName.
         */
        private static final class Internal {
            public static final List<String> ALL_NAMES = List.of(BillingConnectionStatePrivonor.Authenticated.getStaticName());
            public static final String ALL_JOINED_NAMES = String.format("[%s]", ListUtils.reduceToString(ALL_NAMES, ", "));
        }
    }

    /**
     * A singleton like Closed, and the one state whose asConnecting returns itself, so callers can
     * branch on it without instanceof.
     */
    public static final class Connecting extends IBillingConnectionStatePrivonor {
        private Connecting() {
        }

        @Override
        public Optional<Connecting> asConnecting() {
            return Optional.of(this);
        }

        @Override
        public String toString() {
            return getStaticName();
        }

        public static Connecting getInstance() {
            return BillingConnectionStatePrivonor.Connecting.InstanceHolder.instance;
        }

        public static String getStaticName() {
            // Returns a literal that matches the simple class name.
            return "Connecting";
        }

        private static final class InstanceHolder {
            public static final String STATIC_NAME = "Connecting";
            public static final Connecting instance = new Connecting();
        }
    }
}
