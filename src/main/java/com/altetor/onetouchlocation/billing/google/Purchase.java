package com.altetor.onetouchlocation.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it, built from the store's JSON. The raw text is kept for
 * toString, as in SkuDetails.
 */
public class Purchase {
    String itemType;
    String json;
    String sku;
    long purchaseTime;
    String token;

    /**
     * itemType is IabHelper.ITEM_TYPE_INAPP (one-time) or IabHelper.ITEM_TYPE_SUBS.
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.json = jsonPurchaseInfo;
        JSONObject o = new JSONObject(this.json);
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.token = o.optString("purchaseToken");
    }

    public String getItemType() {
        return this.itemType;
    }

    public String getSku() {
        return this.sku;
    }

    public long getPurchaseTime() {
        return this.purchaseTime;
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + this.itemType + "):" + this.json;
    }
}
