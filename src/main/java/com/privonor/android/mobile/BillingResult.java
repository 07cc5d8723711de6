/*
 * Immutable result value passed back from billing calls, built only through the static create
 * overloads because the constructor is private. The two shorter overloads fill in a null throwable
 * and recoverable false, so only the four-argument form can mark a result as worth retrying.
 * Callers read the response code and message; the throwable is not exposed by a getter and shows
 * up only in toString.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The outcome of a billing request: a {@link BillingClient.BillingResponseCode} and a debug
 * message.
 */
public final class BillingResult {

    private final int responseCode;
    @NonNull
    private final String debugMessage;
    @Nullable
    private final Throwable throwable;
    private final boolean recoverable;

    private BillingResult(int responseCode, @Nullable String debugMessage,
                          @Nullable Throwable throwable, boolean recoverable) {
        this.responseCode = responseCode;
        // A null message is stored as the empty string, so getDebugMessage keeps its non-null
        // promise and toString never prints "null" for the message.
        this.debugMessage = debugMessage != null ? debugMessage : "";
        this.throwable = throwable;
        this.recoverable = recoverable;
    }

    static BillingResult create(int responseCode, @Nullable String debugMessage) {
        return new BillingResult(responseCode, debugMessage, null, false);
    }

    static BillingResult create(int responseCode, @Nullable String debugMessage, @Nullable Throwable throwable) {
        return new BillingResult(responseCode, debugMessage, throwable, false);
    }

    static BillingResult create(int responseCode, @Nullable String debugMessage,
                                @Nullable Throwable throwable, boolean recoverable) {
        return new BillingResult(responseCode, debugMessage, throwable, recoverable);
    }

    /** DEVELOPER_ERROR for an operation called while the client is not in the expected state. */
    static BillingResult forWrongState(@NonNull String operation, @NonNull String expectedState,
                                       @NonNull IBillingConnectionState actualState) {
        // For example, operation "launchBillingFlow" and expected state "connected" give a message
        // starting "[launchBillingFlow] The client must be connected, but it is ", followed by the
        // text form of actualState.
        return create(BillingClient.BillingResponseCode.DEVELOPER_ERROR, StringUtils.format(
                "[%s] The client must be %s, but it is %s", operation, expectedState, actualState));
    }

    public int getResponseCode() {
        return responseCode;
    }

    @NonNull
    public String getDebugMessage() {
        return debugMessage;
    }

    /** Whether the same request may succeed when it is tried again. */
    boolean isRecoverable() {
        // False for every result made through the two- or three-argument create, including all the
        // shared constants in BillingResultHelper.
        return recoverable;
    }

    @NonNull
    @Override
    public String toString() {
        // The throwable part is added only when one was given, so results without a cause print
        // just the code and message.
        return "BillingResult{responseCode=" + responseCode + ", debugMessage='" + debugMessage + "'"
                + (throwable != null ? ", throwable=" + throwable : "") + "}";
    }
}
