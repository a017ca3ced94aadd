/*
 * Routes every FileLogger line to logcat at the same priority, passing tag and text through
 * unchanged. The error overload that takes a Throwable also logs its stack trace.
 */
package com.norroren;

import android.util.Log;

import com.bosphere.filelogger.Loggable;

/**
 * FileLogger's console sink: each line goes to logcat at its level.
 */
public class ConsoleLogger implements Loggable {

    @Override
    public void v(String tag, String log) {
        Log.v(tag, log);
    }

    @Override
    public void d(String tag, String log) {
        Log.d(tag, log);
    }

    @Override
    public void i(String tag, String log) {
        Log.i(tag, log);
    }

    @Override
    public void w(String tag, String log) {
        Log.w(tag, log);
    }

    @Override
    public void e(String tag, String log) {
        Log.e(tag, log);
    }

    @Override
    public void e(String tag, String log, Throwable tr) {
        Log.e(tag, log, tr);
    }
}
