// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here): the
// store side that the real library reaches through the Play Store app. It holds the catalogue read from
// billing/catalogue.json and the purchases the user owns in this process. It is UNPAID: a purchase is made
// only when test code has set mPaid.
package com.android.billingclient.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class PlayStore {
    private static final String TAG = "BillingStandIn";
    private static final String CATALOGUE = "billing/catalogue.json";
    private static PlayStore sInstance;

    /** Catalogue entries by product id. */
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<>();
    /** Owned purchases by purchase token: their product type and receipt. */
    private final Map<String, String> mOwnedTypes = new LinkedHashMap<>();
    private final Map<String, JSONObject> mOwnedReceipts = new LinkedHashMap<>();
    private boolean mPaid = false;
    private int mOrderCounter = 0;

    static synchronized PlayStore get() {
        if (sInstance == null) {
            sInstance = new PlayStore();
        }
        return sInstance;
    }

    private PlayStore() {
        try (InputStream in = PlayStore.class.getClassLoader().getResourceAsStream(CATALOGUE)) {
            if (in == null) {
                Log.w(TAG, "No " + CATALOGUE + " on the class path, the store knows no product");
                return;
            }
            JSONArray products = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject entry = products.getJSONObject(i);
                new ProductDetails(entry); // rejects a malformed entry here rather than at a query
                mCatalogue.put(entry.getString("productId"), entry);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + CATALOGUE, e);
        }
    }

    synchronized boolean isPaid() {
        return mPaid;
    }

    /** Details of the known products whose catalogue type matches the queried type; others are left out. */
    synchronized List<ProductDetails> details(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            JSONObject entry = mCatalogue.get(product.mProductId);
            if (entry != null && entry.optString("type").equals(product.mProductType)) {
                try {
                    found.add(new ProductDetails(entry));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return found;
    }

    /**
     * Why the product cannot be bought with this offer token, or null if it can: it must be in the catalogue
     * with the same type, and a subscription needs the token of one of its offers.
     */
    synchronized String refusal(ProductDetails details, String offerToken) {
        JSONObject entry = mCatalogue.get(details.getProductId());
        if (entry == null || !entry.optString("type").equals(details.getProductType())) {
            return "Unknown product " + details.getProductId();
        }
        if (BillingClient.ProductType.SUBS.equals(details.getProductType())) {
            JSONArray offers = entry.optJSONArray("offers");
            for (int i = 0; offers != null && i < offers.length(); i++) {
                if (offers.optJSONObject(i).optString("offerToken").equals(offerToken)) {
                    return null;
                }
            }
            return "Offer token '" + offerToken + "' is not an offer of " + details.getProductId();
        }
        return null;
    }

    synchronized boolean owns(String productId) {
        for (JSONObject receipt : mOwnedReceipts.values()) {
            JSONArray ids = receipt.optJSONArray("productIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (productId.equals(ids.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    synchronized List<Purchase> owned(String productType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, String> owned : mOwnedTypes.entrySet()) {
            if (owned.getValue().equals(productType)) {
                purchases.add(toPurchase(mOwnedReceipts.get(owned.getKey())));
            }
        }
        return purchases;
    }

    /** Records a new, unacknowledged purchase of the given products and returns it. */
    synchronized Purchase buy(String packageName, String productType, List<String> productIds) {
        mOrderCounter++;
        String token = UUID.randomUUID().toString();
        JSONObject receipt = new JSONObject();
        try {
            receipt.put("orderId", String.format(Locale.US, "GPA.0000-0000-0000-%05d", mOrderCounter));
            receipt.put("packageName", packageName);
            receipt.put("productId", productIds.get(0));
            receipt.put("productIds", new JSONArray(productIds));
            receipt.put("purchaseTime", System.currentTimeMillis());
            receipt.put("purchaseState", 0);
            receipt.put("purchaseToken", token);
            receipt.put("quantity", 1);
            receipt.put("acknowledged", false);
            receipt.put("autoRenewing", BillingClient.ProductType.SUBS.equals(productType));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mOwnedTypes.put(token, productType);
        mOwnedReceipts.put(token, receipt);
        return toPurchase(receipt);
    }

    /** Drops the purchase with this token; false if the user does not own it. */
    synchronized boolean consume(String purchaseToken) {
        mOwnedTypes.remove(purchaseToken);
        return mOwnedReceipts.remove(purchaseToken) != null;
    }

    /** Marks the purchase with this token acknowledged; false if the user does not own it. */
    synchronized boolean acknowledge(String purchaseToken) {
        JSONObject receipt = mOwnedReceipts.get(purchaseToken);
        if (receipt == null) {
            return false;
        }
        try {
            receipt.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * No store key exists here, so the signature is the base64 SHA-256 digest of the receipt: it ties the
     * signature to the receipt but will not pass an RSA check against the app's licence key.
     */
    private static Purchase toPurchase(JSONObject receipt) {
        String json = receipt.toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(digest));
        } catch (NoSuchAlgorithmException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
