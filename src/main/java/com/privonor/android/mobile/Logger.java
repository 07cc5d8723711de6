/*
 * Every logging method passes its call to log, which checks the level against the shared minimum
 * before doing anything else, so dropped messages are never formatted. The Android priority is a
 * separate argument from the gating level. That is how warnD and errorD are gated like DEBUG yet
 * written at WARN or ERROR priority.
 */
package com.privonor.android.mobile;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Logs through android.util.Log, dropping messages below the configured {@link LogLevel}. The D
 * variants (warnD, errorD) carry detail meant for developers: they are logged only while DEBUG is
 * allowed.
 */
final class Logger {

    private static final String TAG = "PrivonorMobile";
    /**
     * Volatile so that a level set by init on one thread is seen by logging calls on other
     * threads; ERROR until init runs.
     */
    private static volatile LogLevel minLevel = LogLevel.ERROR;

    private Logger() { }

    static void init(@NonNull LogLevel logLevel) {
        minLevel = logLevel;
    }

    static boolean isAllowed(@NonNull LogLevel level) {
        // Severity follows enum order: with minLevel WARN (ordinal 3), WARN gives 3-3=0 and
        // passes, while DEBUG gives 1-3=-2 and is dropped.
        return level.compareTo(minLevel) >= 0;
    }

    static void verbose(String format, Object... args) {
        log(LogLevel.VERBOSE, Log.VERBOSE, null, format, args);
    }

    static void debug(String format, Object... args) {
        log(LogLevel.DEBUG, Log.DEBUG, null, format, args);
    }

    static void info(String format, Object... args) {
        log(LogLevel.INFO, Log.INFO, null, format, args);
    }

    static void warn(String format, Object... args) {
        log(LogLevel.WARN, Log.WARN, null, format, args);
    }

    static void warn(Throwable t, String format, Object... args) {
        log(LogLevel.WARN, Log.WARN, t, format, args);
    }

    static void warnD(String format, Object... args) {
        log(LogLevel.DEBUG, Log.WARN, null, format, args);
    }

    static void warnD(Throwable t, String format, Object... args) {
        log(LogLevel.DEBUG, Log.WARN, t, format, args);
    }

    /**
     * The error's text is passed as the argument to "%s" rather than used as the format, so its
     * contents are never read as format directives.
     */
    static void warnD(@NonNull Error error) {
        log(LogLevel.DEBUG, Log.WARN, error.getThrowable(), "%s", error);
    }

    static void error(String format, Object... args) {
        log(LogLevel.ERROR, Log.ERROR, null, format, args);
    }

    static void error(Throwable t, String format, Object... args) {
        log(LogLevel.ERROR, Log.ERROR, t, format, args);
    }

    static void error(@NonNull Error error) {
        log(LogLevel.ERROR, Log.ERROR, error.getThrowable(), "%s", error);
    }

    static void errorD(String format, Object... args) {
        log(LogLevel.DEBUG, Log.ERROR, null, format, args);
    }

    static void errorD(Throwable t, String format, Object... args) {
        log(LogLevel.DEBUG, Log.ERROR, t, format, args);
    }

    static void errorD(@NonNull Error error) {
        log(LogLevel.DEBUG, Log.ERROR, error.getThrowable(), "%s", error);
    }

    private static void log(LogLevel level, int priority, @Nullable Throwable t, String format, Object... args) {
        if (!isAllowed(level)) {
            return;
        }
        // With no arguments the format string is logged verbatim and formatting is skipped, so a
        // lone message with a literal % is printed unchanged.
        final String message = args.length == 0 ? format : StringUtils.format(format, args);
        // A throwable's stack trace is appended after a newline, so the message and trace go out
        // as one Log entry under the shared tag.
        Log.println(priority, TAG, t != null ? message + '\n' + Log.getStackTraceString(t) : message);
    }
}
