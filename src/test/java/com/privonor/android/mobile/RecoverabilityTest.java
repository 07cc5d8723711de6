/*
 * Checks how Recoverability classifies failures by HTTP status and by throwable, including the
 * values just outside each recoverable range.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class RecoverabilityTest {
    @Test
    public void fromHttpStatusTreatsTimeoutThrottlingAndServerErrorsAsRecoverable() {
        // 408, 429 and the 5xx codes from 500 to 599 are expected to be recoverable.
        for (int status : new int[] {408, 429, 500, 503, 599}) {
            assertEquals(String.valueOf(status), Recoverability.RECOVERABLE, Recoverability.fromHttpStatus(status));
        }
    }

    @Test
    public void fromHttpStatusTreatsEverythingElseAsAbsolute() {
        // The neighbours 407, 409, 428, 430, 499 and 600 mark the edges of the recoverable set.
        // Success and redirect codes are absolute as well.
        for (int status : new int[] {200, 304, 400, 404, 407, 409, 428, 430, 499, 600}) {
            assertEquals(String.valueOf(status), Recoverability.ABSOLUTE, Recoverability.fromHttpStatus(status));
        }
    }

    @Test
    public void fromThrowableTreatsOnlyIoExceptionsAsRecoverable() {
        assertEquals(Recoverability.RECOVERABLE, Recoverability.fromThrowable(new SocketTimeoutException()));
        assertEquals(Recoverability.RECOVERABLE, Recoverability.fromThrowable(new IOException()));
        assertEquals(Recoverability.ABSOLUTE, Recoverability.fromThrowable(new IllegalStateException()));
        // The cause is not examined: an Exception that wraps an IOException is absolute, and so is
        // null.
        assertEquals(Recoverability.ABSOLUTE, Recoverability.fromThrowable(new Exception(new IOException())));
        assertEquals(Recoverability.ABSOLUTE, Recoverability.fromThrowable(null));
    }
}
