/*
 * Wraps initApplication's success message; with a private constructor, of is the only way to build
 * one.
 */
package com.solsalor.fdk;

/**
 * Result of a successful initApplication.
 */
public final class InitSuccessResult {

  private final String message;

  private InitSuccessResult(String message) { this.message = message; }

  public static InitSuccessResult of(String message) { return new InitSuccessResult(message); }

  public String getMessage() { return message; }
}
