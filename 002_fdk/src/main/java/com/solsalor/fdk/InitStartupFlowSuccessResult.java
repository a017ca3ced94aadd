package com.solsalor.fdk;

/**
 * Result of a startup flow that finished with the user authenticated.
 */
public final class InitStartupFlowSuccessResult {

  private final String message;

  private InitStartupFlowSuccessResult(String message) { this.message = message; }

  public static InitStartupFlowSuccessResult of(String message) {
    return new InitStartupFlowSuccessResult(message);
  }

  public String getMessage() { return message; }
}
