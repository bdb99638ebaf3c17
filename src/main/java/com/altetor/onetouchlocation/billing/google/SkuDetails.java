/*
 * Parses a SKU details JSON string and keeps the raw text for toString, along with the product id
 * and price.
 */
package com.altetor.onetouchlocation.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String json;
    String productId;
    String price;

    /**
     * Malformed JSON throws JSONException. Because optString is used, a missing "productId" or
     * "price" key leaves an empty string rather than null.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        String type = o.optString("type");
        this.price = o.optString("price");
        String title = o.optString("title");
        String description = o.optString("description");
    }

    public String getPrice() {
        return this.price;
    }

    public String getProductId() {
        return this.productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + this.json;
    }
}
