package com.solsalor.fdk;

import android.util.Log;

/**
 * Thin android.util.Log wrapper that writes every line under one fixed tag.
 */
public class FdkAndroidLogger {

  private final String tag;

  public FdkAndroidLogger(String tag) { this.tag = tag; }

  public void d(String message) { Log.d(tag, message); }

  public void i(String message) { Log.i(tag, message); }

  public void w(String message) { Log.w(tag, message); }

  public void e(String message) { Log.e(tag, message); }

  public void e(String message, Throwable throwable) { Log.e(tag, message, throwable); }
}
