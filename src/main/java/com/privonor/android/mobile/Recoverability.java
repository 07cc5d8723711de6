package com.privonor.android.mobile;

import java.io.IOException;

/**
 * Indicates a potential recoverability of an operation failure.
 */
enum Recoverability {
	RECOVERABLE,  // the operation could be recoverable when it fails with this recoverability
	ABSOLUTE,  // the operation is not expected to be recoverable
	;

	/** Classifies the given HTTP response. */
	static Recoverability fromHttpStatus(int statusCode) {
		// Timeout (408), too-many-requests (429) and every 5xx status count as recoverable. All
		// other codes, including other 4xx and 2xx, are ABSOLUTE.
		final boolean recoverable = ((statusCode == 408/*TIMEOUT*/)
				|| (statusCode == 429/*TOO_MANY_REQUESTS*/)
				|| ((statusCode >= 500) && (statusCode <= 599)));
		return recoverable ? RECOVERABLE : ABSOLUTE;
	}

	/** Indicates how recoverable the events are that led to the given throwable. */
	static Recoverability fromThrowable(Throwable throwable) {
		// Only IOException and its subclasses are recoverable. Runtime and other exceptions are
		// ABSOLUTE.
		return (throwable instanceof IOException) ? RECOVERABLE : ABSOLUTE;
	}

	/** Wraps the throwable along with a guessed recoverability information. */
	static Classified classifyThrowable(Throwable throwable) {
		return new Classified(throwable, fromThrowable(throwable));
	}

	// ----- Helper classes & functions ----- //

	static final class Classified {
		Throwable getThrowable() {
			return throwable;
		}

		Recoverability getRecoverability() {
			return recoverability;
		}

		private Classified(Throwable throwable, Recoverability recoverability) {
			this.throwable = throwable;
			this.recoverability = recoverability;
		}

		private final Throwable throwable;
		private final Recoverability recoverability;
	}
}
