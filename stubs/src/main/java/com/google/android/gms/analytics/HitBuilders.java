// Stand-in for Google Analytics for Android (play-services-analytics, retired, not available here): builders of
// event, transaction, item and timing hits; build() gives the hit's fields by name, with its type under "hitType".
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
    private HitBuilders() {
    }

    static class Hit {
        final Map<String, String> fields = new LinkedHashMap<>();

        /**
         * The type goes under the plain key "hitType", and each setter below also uses a plain
         * field name. Google Analytics for Android instead keys these maps by Measurement Protocol
         * parameters, such as "&t" for the type and "&ec" and "&ea" for an event's category and
         * action, so code that reads a built map by key finds other keys here.
         */
        Hit(String type) {
            fields.put("hitType", type);
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(fields);
        }
    }

    public static class EventBuilder extends Hit {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", String.valueOf(value));
            return this;
        }
    }

    public static class TransactionBuilder extends Hit {
        public TransactionBuilder() {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String id) {
            fields.put("transactionId", id);
            return this;
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            fields.put("affiliation", affiliation);
            return this;
        }

        public TransactionBuilder setRevenue(double revenue) {
            fields.put("revenue", String.valueOf(revenue));
            return this;
        }

        public TransactionBuilder setTax(double tax) {
            fields.put("tax", String.valueOf(tax));
            return this;
        }

        public TransactionBuilder setShipping(double shipping) {
            fields.put("shipping", String.valueOf(shipping));
            return this;
        }

        public TransactionBuilder setCurrencyCode(String currencyCode) {
            fields.put("currencyCode", currencyCode);
            return this;
        }
    }

    public static class ItemBuilder extends Hit {
        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setTransactionId(String id) {
            fields.put("transactionId", id);
            return this;
        }

        public ItemBuilder setName(String name) {
            fields.put("name", name);
            return this;
        }

        public ItemBuilder setSku(String sku) {
            fields.put("sku", sku);
            return this;
        }

        public ItemBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public ItemBuilder setPrice(double price) {
            fields.put("price", String.valueOf(price));
            return this;
        }

        public ItemBuilder setQuantity(long quantity) {
            fields.put("quantity", String.valueOf(quantity));
            return this;
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            fields.put("currencyCode", currencyCode);
            return this;
        }
    }

    public static class TimingBuilder extends Hit {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            fields.put("variable", variable);
            return this;
        }

        public TimingBuilder setValue(long value) {
            fields.put("value", String.valueOf(value));
            return this;
        }

        public TimingBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }
    }
}
