package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A failure description: a message, the throwable behind it if any, how recoverable it is and an
 * optional tag naming where it comes from. Instances are immutable; the with* methods copy.
 */
public final class Error {

    @NonNull
    public final String message;
    @Nullable
    private final Throwable throwable;
    @NonNull
    private final Recoverability recoverability;
    @Nullable
    private final String tag;

    private Error(@NonNull String message, @Nullable Throwable throwable,
                  @NonNull Recoverability recoverability, @Nullable String tag) {
        this.message = message;
        this.throwable = throwable;
        this.recoverability = recoverability;
        this.tag = tag;
    }

    static Error of(@NonNull String format, Object... args) {
        return new Error(format(format, args), null, Recoverability.ABSOLUTE, null);
    }

    static Error of(@Nullable Throwable throwable, @NonNull String format, Object... args) {
        return new Error(format(format, args), throwable,
                Recoverability.fromThrowable(throwable), null);
    }

    static Error of(@NonNull Recoverability.Classified classified, @NonNull String format, Object... args) {
        return new Error(format(format, args), classified.getThrowable(),
                classified.getRecoverability(), null);
    }

    /** A message without arguments is taken as it is, so a '%' in it needs no escaping. */
    private static String format(String format, Object... args) {
        return args.length == 0 ? format : StringUtils.format(format, args);
    }

    Error withRecoverability(@NonNull Recoverability recoverability) {
        return new Error(message, throwable, recoverability, tag);
    }

    @NonNull
    Recoverability getRecoverability() {
        return recoverability;
    }

    boolean isRecoverable() {
        return recoverability == Recoverability.RECOVERABLE;
    }

    Error withPrefix(@NonNull String prefix) {
        return new Error(prefix + message, throwable, recoverability, tag);
    }

    Error withTag(@NonNull String tag) {
        return new Error(message, throwable, recoverability, tag);
    }

    @Nullable
    Throwable getThrowable() {
        return throwable;
    }

    /** An ERROR result carrying this message, throwable and recoverability. */
    BillingResult toBillingResult() {
        return toBillingResult(BillingClient.BillingResponseCode.ERROR);
    }

    BillingResult toBillingResult(int responseCode) {
        return BillingResult.create(responseCode, toString(), throwable, isRecoverable());
    }

    @NonNull
    @Override
    public String toString() {
        final String text = tag != null ? "[" + tag + "] " + message : message;
        return throwable != null ? text + " (" + throwable + ")" : text;
    }
}
