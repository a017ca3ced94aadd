package com.solsalor.fdk;

/**
 * Result of a startup flow that failed, with the reason as a response code.
 */
public final class InitStartupFlowErrorResult {

  public enum ResponseCode {
    /** Init timed out, or the remote service could not be bound. */
    ERROR,
    /** The external flow activity class is missing from the build. */
    FLOW_ACTIVITY_NOT_FOUND,
    /** The flow ran, but authentication did not succeed. */
    FLOW_NOT_INITIALIZED,
    /** The flow activity could not be started or ended before the flow ran. */
    FLOW_NOT_STARTED
  }

  private final ResponseCode responseCode;
  private final String message;

  private InitStartupFlowErrorResult(ResponseCode responseCode, String message) {
    this.responseCode = responseCode;
    this.message = message;
  }

  public static InitStartupFlowErrorResult of(ResponseCode responseCode, String message) {
    return new InitStartupFlowErrorResult(responseCode, message);
  }

  public ResponseCode getResponseCode() { return responseCode; }

  public String getMessage() { return message; }
}
