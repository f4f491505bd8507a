/*
 * Forwards each logging call, with its tag, message and optional throwable, to the matching
 * android.util.Log level: verbose, debug, info, warn or error.
 */
package com.jallelor.sdk.logging;

import android.util.Log;

/**
 * Holds no state and does no filtering; whether a message is shown depends only on the platform
 * log.
 */
public class AndroidLogger implements Logger {
    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    @Override
    public void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
