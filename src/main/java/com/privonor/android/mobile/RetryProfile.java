/*
 * Describes how failed requests are retried, as one of two immutable variants. Uniform has a fixed
 * number of attempts and a fixed pause. ExponentialBackout has a base interval plus an optional
 * cap and an optional random extra delay. Both variants are final and have private constructors,
 * so they are built only through the static factories; the shorter exponentialBackout overloads
 * pass null for each omitted limit. Code that applies a profile branches on its variant through
 * fold. getDefault hands out one shared Uniform profile of 12 attempts spaced 750 ms apart.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.Function;

/**
 * Specifies the profile of retries applied to library API requests which
 * fail due to an error that doesn't pertain to a wrong usage of the API.
 */
public abstract class RetryProfile {
	public static final class Uniform extends RetryProfile {
		public int getMaxNumAttempts() {
			return maxNumAttempts.getValue();
		}

		/**
		 * A pause between successive requests.
		 */
		public int getIntervalMillis() {
			return intervalMillis.getValue();
		}

		@Override
		public String toString() {
			return StringUtils.format(
					"%s(maxNumAttempts=%d intervalMillis=%d)",
					getClass().getSimpleName(),
					maxNumAttempts.getValue(),
					intervalMillis.getValue());
		}

		private Uniform(PositiveInteger aMaxNumAttempts, PositiveInteger aIntervalMillis) {
			maxNumAttempts = aMaxNumAttempts;
			intervalMillis = aIntervalMillis;
		}

		private final PositiveInteger maxNumAttempts;
		private final PositiveInteger intervalMillis;
	}

	public static final class ExponentialBackout extends RetryProfile {
		public int getMaxNumAttempts() {
			return maxNumAttempts.getValue();
		}

		public int getBaseIntervalMillis() {
			return baseIntervalMillis.getValue();
		}

		@Nullable public Integer getMaxIntervalMillis() {
			return (maxIntervalMillis != null) ? maxIntervalMillis.getValue() : null;
		}

		/**
		 * Null when the profile was built without an extra delay, as the two- and three-argument
		 * factories do.
		 */
		@Nullable public Integer getMaxRandomExtraDelayMillis() {
			return (maxRandomExtraDelayMillis != null) ? maxRandomExtraDelayMillis.getValue() : null;
		}

		@Override
		public String toString() {
			return StringUtils.format(
					"%s(maxNumAttempts=%d baseIntervalMillis=%d maxIntervalMillis=%s maxRandomExtraDelayMillis=%s)",
					getClass().getSimpleName(),
					maxNumAttempts.getValue(),
					baseIntervalMillis.getValue(),
					(maxIntervalMillis != null) ? maxIntervalMillis.getValue() : "<none>",
					(maxRandomExtraDelayMillis != null) ? maxRandomExtraDelayMillis.getValue() : "<none>");
		}

		/**
		 * The two optional limits are stored as null rather than given a default, so the getters
		 * and toString must check for null.
		 */
		private ExponentialBackout(
				@NonNull PositiveInteger aMaxNumAttempts,
				@NonNull PositiveInteger aBaseIntervalMillis,
				@Nullable PositiveInteger aMaxIntervalMillis,
				@Nullable PositiveInteger aMaxRandomExtraDelayMillis
		) {
			maxNumAttempts = aMaxNumAttempts;
			baseIntervalMillis = aBaseIntervalMillis;
			maxIntervalMillis = aMaxIntervalMillis;
			maxRandomExtraDelayMillis = aMaxRandomExtraDelayMillis;
		}

		private final PositiveInteger maxNumAttempts;
		private final PositiveInteger baseIntervalMillis;
		private final PositiveInteger maxIntervalMillis;
		private final PositiveInteger maxRandomExtraDelayMillis;
	}

	/* namespace */ <T> T fold(
			Function<Uniform,T> onUniform,
			Function<ExponentialBackout,T> onExponentialBackout
	) throws IllegalStateException {
		// Both variants are final and unrelated, so at most one branch can match; any other
		// subclass of RetryProfile reaches the IllegalStateException instead of a callback.
		if (this instanceof Uniform) {
			return onUniform.apply((Uniform)this);
		}
		else if (this instanceof ExponentialBackout) {
			return onExponentialBackout.apply((ExponentialBackout)this);
		}
		else {
			throw new IllegalStateException("Unexpected retry profile");
		}
	}

	/** A profile of requests sent of fixed time intervals. */
	public static Uniform uniform(
			@NonNull PositiveInteger maxNumAttempts,
			@NonNull PositiveInteger intervalMillis
	) {
		return new Uniform(maxNumAttempts, intervalMillis);
	}

	/** A profile of requests whose intervals grow from some base time as defined
	 *  by the arguments. */
	public static ExponentialBackout exponentialBackout(
			@NonNull PositiveInteger maxNumAttempts,
			@NonNull PositiveInteger baseIntervalMillis,
			@Nullable PositiveInteger maxIntervalMillis,
			@Nullable PositiveInteger maxRandomExtraDelayMillis
	) {
		return new ExponentialBackout(maxNumAttempts, baseIntervalMillis, maxIntervalMillis, maxRandomExtraDelayMillis);
	}

	/** @see #exponentialBackout(PositiveInteger,PositiveInteger,PositiveInteger,PositiveInteger) */
	public static ExponentialBackout exponentialBackout(
			@NonNull PositiveInteger maxNumAttempts,
			@NonNull PositiveInteger baseIntervalMillis,
			@Nullable PositiveInteger maxIntervalMillis
	) {
		// Leaves out only the random extra delay, so getMaxRandomExtraDelayMillis returns null for
		// this profile.
		return exponentialBackout(maxNumAttempts, baseIntervalMillis, maxIntervalMillis, null);
	}

	/** @see #exponentialBackout(PositiveInteger,PositiveInteger,PositiveInteger,PositiveInteger) */
	public static ExponentialBackout exponentialBackout(
			@NonNull PositiveInteger maxNumAttempts,
			@NonNull PositiveInteger baseIntervalMillis
	) {
		// Leaves out both the cap and the extra delay, so both nullable getters return null.
		return exponentialBackout(maxNumAttempts, baseIntervalMillis, null, null);
	}

	/** Returns the profile applied to requests unless otherwise specified. */
	public static RetryProfile getDefault() {
		return DefaultInstanceHolder.INSTANCE;
	}

	// Helper classes & functions //

	private static final class DefaultInstanceHolder {
		/**
		 * The holder class is initialized by the JVM the first time INSTANCE is read, so the
		 * default is built once, lazily, on the first getDefault call, and the language makes that
		 * initialization thread-safe.
		 */
		public static final RetryProfile INSTANCE = uniform(
				PositiveInteger.create(12).getRightOrThrow(),
				PositiveInteger.create(750).getRightOrThrow());
	}
}
