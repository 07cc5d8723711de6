package com.privonor.android.mobile;

/**
 * The lowest level that is logged; ERROR by default.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
