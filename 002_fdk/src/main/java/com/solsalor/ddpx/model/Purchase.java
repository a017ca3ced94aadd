package com.solsalor.ddpx.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A purchase as the store reports it: its JSON receipt and the store's signature of it.
 */
public final class Purchase {

  private final String purchaseJson;
  private final String signature;
  private final String orderId;
  private final String productId;
  private final String token;

  public Purchase(String purchaseJson, String signature) throws JSONException {
    JSONObject object = new JSONObject(purchaseJson);
    this.purchaseJson = purchaseJson;
    this.signature = signature;
    orderId = object.getString("orderId");
    productId = object.getString("productId");
    token = object.getString("purchaseToken");
  }

  /** The store sells one product per purchase. */
  public List<String> getProducts() { return Collections.singletonList(productId); }

  public String getOrderId() { return orderId; }

  public String getPurchaseJson() { return purchaseJson; }

  public String getSignature() { return signature; }

  public String getToken() { return token; }

  @Override
  public String toString() {
    return "Purchase{orderId='" + orderId + "', productId='" + productId + "'}";
  }
}
