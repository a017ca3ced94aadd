// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// one purchase the store holds for the user, read from its JSON receipt (orderId, packageName, productId(s),
// purchaseTime, purchaseState 0 = purchased, purchaseToken, quantity, acknowledged, autoRenewing) and its
// signature.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mJson = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /** Null when the receipt carries no order id. */
    public String getOrderId() {
        String orderId = mJson.optString("orderId");
        return orderId.isEmpty() ? null : orderId;
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = mJson.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (mJson.has("productId")) {
            products.add(mJson.optString("productId"));
        }
        return Collections.unmodifiableList(products);
    }

    /** PurchaseState.PURCHASED for a receipt with purchaseState 0, otherwise unspecified (0). */
    public int getPurchaseState() {
        return mJson.optInt("purchaseState", -1) == 0 ? PurchaseState.PURCHASED : 0;
    }

    public boolean isAcknowledged() {
        return mJson.optBoolean("acknowledged", false);
    }

    public boolean isAutoRenewing() {
        return mJson.optBoolean("autoRenewing", false);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mOriginalJson;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }
}
