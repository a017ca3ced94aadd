package com.solsalor.ddpx.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from the store's product JSON.
 */
public final class ProductDetails {

  private final String id;
  private final String price;
  private final long priceAmountMicros;
  private final String priceCurrencyCode;

  public ProductDetails(String json) throws JSONException {
    JSONObject object = new JSONObject(json);
    id = object.getString("productId");
    price = object.getString("price");
    priceAmountMicros = object.getLong("priceAmountMicros");
    priceCurrencyCode = object.getString("priceCurrencyCode");
  }

  public String getId() { return id; }

  /** The formatted price, e.g. "4,99 €". */
  public String getPrice() { return price; }

  public long getPriceAmountMicros() { return priceAmountMicros; }

  public String getPriceCurrencyCode() { return priceCurrencyCode; }
}
