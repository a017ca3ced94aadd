// Stand-in for the Flexion store's remote tester app (com.solsalor.fdktester, not available here): the
// store behind its service. It holds the catalogue read from fdk/catalogue.json and the purchases owned in
// this process. It is UNPAID: a purchase is made only when test code has set mPaid.
package com.solsalor.fdktester;

import android.os.Bundle;
import android.util.Log;

import com.solsalor.sdk.FDKTestBillingService;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * There is one instance per process. Each billing method synchronizes on it, so the catalogue and
 * the owned purchases change under a single lock. Nothing is written to storage: owned purchases
 * and the order counter start empty in every new process.
 */
final class TesterStore {
    private static final String TAG = "FdkTesterStandIn";
    private static final String CATALOGUE = "fdk/catalogue.json";
    private static TesterStore sInstance;

    /** Catalogue entries by product id. */
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<>();
    /** Owned (not consumed) purchases by purchase token. */
    private final Map<String, OwnedPurchase> mOwned = new LinkedHashMap<>();
    /**
     * Gates purchase(): while false, every purchase of a known product that is not already owned
     * answers USER_CANCELLED, and nothing is stored.
     */
    private boolean mPaid = false;
    /**
     * Pre-incremented, so the first paid purchase gets order id FDKTEST.0001. %04d only pads, so
     * order 12345 prints in full as FDKTEST.12345.
     */
    private int mOrderCounter = 0;

    private static final class OwnedPurchase {
        final String packageName;
        final String productId;
        final String productType;
        final String json;
        final String signature;

        OwnedPurchase(String packageName, String productId, String productType, String json, String signature) {
            this.packageName = packageName;
            this.productId = productId;
            this.productType = productType;
            this.json = json;
            this.signature = signature;
        }
    }

    /**
     * Static synchronized, so concurrent first callers cannot build two stores. If the constructor
     * throws, sInstance stays null and the next call tries to read the catalogue again.
     */
    static synchronized TesterStore get() {
        if (sInstance == null) {
            sInstance = new TesterStore();
        }
        return sInstance;
    }

    private TesterStore() {
        // The path has no leading slash and goes through the class loader, so it is looked up from
        // the class path root. A missing file gives an empty catalogue, but a file that exists yet
        // cannot be read or parsed fails the whole store.
        try (InputStream in = TesterStore.class.getClassLoader().getResourceAsStream(CATALOGUE)) {
            if (in == null) {
                Log.w(TAG, "No " + CATALOGUE + " on the class path, the store knows no product");
                return;
            }
            JSONArray products = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject entry = products.getJSONObject(i);
                // An entry without productId throws JSONException here. A repeated productId
                // replaces the earlier entry but keeps its first position in the LinkedHashMap.
                mCatalogue.put(entry.getString("productId"), entry);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + CATALOGUE, e);
        }
    }

    /** Product JSON of the listed ids that the catalogue has with the same type. */
    synchronized Bundle productDetails(String productType, List<String> productIds) {
        ArrayList<String> details = new ArrayList<>();
        if (productIds != null) {
            for (String productId : productIds) {
                JSONObject entry = mCatalogue.get(productId);
                // optString gives "" when "type" is absent, so such an entry matches only a
                // productType of "". Ids missing from the catalogue are skipped without error, and
                // the results follow the order of productIds, duplicates included.
                if (entry != null && entry.optString("type").equals(productType)) {
                    details.add(entry.toString());
                }
            }
        }
        // The answer is RESPONSE_OK even when nothing matched; the caller then gets an empty list,
        // never a missing one.
        Bundle reply = answer(FDKTestBillingService.RESPONSE_OK);
        reply.putStringArrayList(FDKTestBillingService.KEY_DETAILS_LIST, details);
        return reply;
    }

    /**
     * Unknown product: ITEM_UNAVAILABLE. Owned and not consumed: ITEM_ALREADY_OWNED. Unpaid: USER_CANCELLED.
     * Paid: a new owned purchase.
     */
    synchronized Bundle purchase(String packageName, String productId, String productType, String developerPayload) {
        JSONObject entry = mCatalogue.get(productId);
        // A known id asked for with the wrong type is treated as unavailable, just like an unknown
        // id.
        if (entry == null || !entry.optString("type").equals(productType)) {
            Log.i(TAG, "Purchase of unknown product " + productId);
            return answer(FDKTestBillingService.RESPONSE_ITEM_UNAVAILABLE);
        }
        // Ownership is checked by package and product id only, whatever the type. The checks run
        // in this order, so an owned product answers ITEM_ALREADY_OWNED even while the store is
        // unpaid.
        for (OwnedPurchase owned : mOwned.values()) {
            if (owned.packageName.equals(packageName) && owned.productId.equals(productId)) {
                Log.i(TAG, "Purchase of " + productId + " refused: owned and not consumed");
                return answer(FDKTestBillingService.RESPONSE_ITEM_ALREADY_OWNED);
            }
        }
        if (!mPaid) {
            Log.i(TAG, "Purchase of " + productId + " not paid (unpaid store)");
            return answer(FDKTestBillingService.RESPONSE_USER_CANCELLED);
        }
        try {
            // The token is the key in mOwned and the handle the client later passes to consume().
            String token = UUID.randomUUID().toString();
            JSONObject receipt = new JSONObject()
                    .put("orderId", String.format(Locale.US, "FDKTEST.%04d", ++mOrderCounter))
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("productType", productType)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", token)
                    .put("developerPayload", developerPayload != null ? developerPayload : "");
            String json = receipt.toString();
            // The signature is taken over this exact string, so a verifier has to hash the
            // received purchase data byte for byte, not a re-serialized copy.
            OwnedPurchase owned = new OwnedPurchase(packageName, productId, productType, json, sign(json));
            mOwned.put(token, owned);
            Log.i(TAG, "Purchased " + productId + ": " + json);
            Bundle reply = answer(FDKTestBillingService.RESPONSE_OK);
            reply.putString(FDKTestBillingService.KEY_PURCHASE_DATA, owned.json);
            reply.putString(FDKTestBillingService.KEY_SIGNATURE, owned.signature);
            return reply;
        } catch (JSONException e) {
            // mOrderCounter has already been incremented at this point, so that order number is
            // not reused.
            Log.e(TAG, "Cannot write the receipt", e);
            return answer(FDKTestBillingService.RESPONSE_ERROR);
        }
    }

    /** Owned purchases of the package with the given type. */
    synchronized Bundle purchases(String packageName, String productType) {
        // The two lists are parallel: signatures at index i belongs to data at index i. Both
        // follow the order in which the purchases were made.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (OwnedPurchase owned : mOwned.values()) {
            if (owned.packageName.equals(packageName) && owned.productType.equals(productType)) {
                data.add(owned.json);
                signatures.add(owned.signature);
            }
        }
        Bundle reply = answer(FDKTestBillingService.RESPONSE_OK);
        reply.putStringArrayList(FDKTestBillingService.KEY_PURCHASE_DATA_LIST, data);
        reply.putStringArrayList(FDKTestBillingService.KEY_SIGNATURE_LIST, signatures);
        return reply;
    }

    synchronized int consume(String packageName, String purchaseToken) {
        // The token alone is not enough: it must also belong to packageName. The iterator's
        // remove() deletes the entry during the loop without a ConcurrentModificationException.
        for (Iterator<Map.Entry<String, OwnedPurchase>> it = mOwned.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, OwnedPurchase> owned = it.next();
            if (owned.getKey().equals(purchaseToken) && owned.getValue().packageName.equals(packageName)) {
                it.remove();
                Log.i(TAG, "Consumed " + owned.getValue().productId);
                return FDKTestBillingService.RESPONSE_OK;
            }
        }
        // Answers the same for an unknown token, a token of another package and one that was
        // already consumed.
        return FDKTestBillingService.RESPONSE_ITEM_NOT_OWNED;
    }

    /**
     * Every reply carries the response code; the other keys are added only to RESPONSE_OK replies.
     */
    private static Bundle answer(int responseCode) {
        Bundle reply = new Bundle();
        reply.putInt(FDKTestBillingService.KEY_RESPONSE_CODE, responseCode);
        return reply;
    }

    /** The tester has no signing key: its "signature" is the SHA-256 digest of the receipt, in base64. */
    private static String sign(String json) {
        // A SHA-256 digest is 32 bytes, which the padded standard encoder writes as 44 characters
        // ending in "=". Java requires every platform to provide SHA-256, and the catch turns the
        // checked exception into an unchecked one.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
