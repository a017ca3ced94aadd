package com.solsalor.ddpx.model;

/**
 * A billing outcome: a response code and a message. Only the BillingResults constants exist, so
 * callers may compare results by identity.
 */
public final class BillingResult {

  private final int responseCode;
  private final String debugMessage;

  BillingResult(int responseCode, String debugMessage) {
    this.responseCode = responseCode;
    this.debugMessage = debugMessage;
  }

  public int getResponseCode() { return responseCode; }

  public String getDebugMessage() { return debugMessage; }

  @Override
  public String toString() {
    return "BillingResult{responseCode=" + responseCode + ", debugMessage='" + debugMessage + "'}";
  }
}
