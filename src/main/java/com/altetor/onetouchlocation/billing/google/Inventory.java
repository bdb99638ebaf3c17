/*
 * Holds SKU details and purchases in two maps keyed by product id. Adding an entry with a key
 * already present replaces the earlier entry. The lookups return null or false for unknown SKUs.
 */
package com.altetor.onetouchlocation.billing.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    /**
     * SKU details are keyed by getProductId and purchases by getSku, so the two maps share keys.
     */
    Map<String, SkuDetails> skuMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    /**
     * Collects the tokens of every purchase whose item type equals the argument. The list is empty
     * when none match.
     */
    List<String> getPurchaseTokens(String itemType) {
        List<String> tokens = new ArrayList<>();
        for (Purchase p : this.purchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                tokens.add(p.getToken());
            }
        }
        return tokens;
    }


    public Purchase getPurchase(String sku) {
        return this.purchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return this.purchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails d) {
        this.skuMap.put(d.getProductId(), d);
    }

    void addPurchase(Purchase p) {
        this.purchaseMap.put(p.getSku(), p);
    }
}
