// Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not available here):
// the store's details of one product: a one-time product has one offer with a price, a subscription has
// offers, each with a token (needed to buy it) and pricing phases. Built from the catalogue entry
// (billing/catalogue.json) by the stand-in's store.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library's ProductDetails, this stub gives no name, title or description of the
 * product, and its subscription offers have no base-plan id, offer id or offer tags.
 */
public final class ProductDetails {
    private final String mProductId;
    private final String mProductType;
    private final OneTimePurchaseOfferDetails mOneTimeOffer;
    private final List<SubscriptionOfferDetails> mSubscriptionOffers;

    ProductDetails(JSONObject entry) throws JSONException {
        mProductId = entry.getString("productId");
        mProductType = entry.getString("type");
        if (BillingClient.ProductType.SUBS.equals(mProductType)) {
            mOneTimeOffer = null;
            List<SubscriptionOfferDetails> offers = new ArrayList<>();
            JSONArray jsonOffers = entry.optJSONArray("offers");
            for (int i = 0; jsonOffers != null && i < jsonOffers.length(); i++) {
                offers.add(new SubscriptionOfferDetails(jsonOffers.getJSONObject(i)));
            }
            mSubscriptionOffers = Collections.unmodifiableList(offers);
        } else {
            mOneTimeOffer = new OneTimePurchaseOfferDetails(entry);
            mSubscriptionOffers = null;
        }
    }

    public String getProductId() {
        return mProductId;
    }

    /** BillingClient.ProductType.INAPP or SUBS. */
    public String getProductType() {
        return mProductType;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimeOffer;
    }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOffers;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;
        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;

        OneTimePurchaseOfferDetails(JSONObject price) throws JSONException {
            mFormattedPrice = price.getString("formattedPrice");
            mPriceAmountMicros = price.getLong("priceAmountMicros");
            mPriceCurrencyCode = price.getString("priceCurrencyCode");
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String mOfferToken;
        private final PricingPhases mPricingPhases;

        SubscriptionOfferDetails(JSONObject offer) throws JSONException {
            mOfferToken = offer.getString("offerToken");
            List<PricingPhase> phases = new ArrayList<>();
            JSONArray jsonPhases = offer.getJSONArray("pricingPhases");
            for (int i = 0; i < jsonPhases.length(); i++) {
                phases.add(new PricingPhase(jsonPhases.getJSONObject(i)));
            }
            mPricingPhases = new PricingPhases(Collections.unmodifiableList(phases));
        }

        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> mPricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            mPricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    /**
     * Unlike the library's PricingPhase, which also gives the billing period, the billing cycle
     * count and the recurrence mode, this stub carries only the price.
     */
    public static final class PricingPhase {
        private final String mFormattedPrice;
        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;

        PricingPhase(JSONObject phase) throws JSONException {
            mFormattedPrice = phase.getString("formattedPrice");
            mPriceAmountMicros = phase.getLong("priceAmountMicros");
            mPriceCurrencyCode = phase.getString("priceCurrencyCode");
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }
    }
}
