package com.solsalor.ddpx.model.params;

/**
 * Which purchase consumeAsync consumes, by its token.
 */
public final class ConsumeParams {

  private final String purchaseToken;

  public ConsumeParams(String purchaseToken) { this.purchaseToken = purchaseToken; }

  public String getPurchaseToken() { return purchaseToken; }
}
