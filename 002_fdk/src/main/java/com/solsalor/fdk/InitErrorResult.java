package com.solsalor.fdk;

/**
 * Result of a failed initApplication.
 */
public final class InitErrorResult {

  private final String message;

  private InitErrorResult(String message) { this.message = message; }

  public String getMessage() { return message; }
}
