// Stand-in for the Google Play in-app billing helper (IabHelper); Play billing is not served from Maven Central.
package com.altetor.onetouchlocation.billing.google;

import android.app.Activity;
import android.content.Context;

/**
 * Talks to no store: it answers unpaid. The inventory query succeeds and finds no purchase, and a
 * purchase flow ends without one. Only a test's own call to {@link #setTestPurchase(Purchase)}
 * makes it report a purchase.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    // Set only by tests; the store itself never reports a purchase.
    private static Purchase testPurchase;

    /**
     * Test hook: from now on the store reports this purchase (null: no purchase again).
     */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public IabHelper(Context context) {
    }

    /**
     * Calls back at once with the store's purchases: none, unless a test set one.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        if (testPurchase != null) {
            inventory.addPurchase(testPurchase);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null), inventory);
    }

    /**
     * Ends at once: with the test's purchase if it is for this sku, else without a purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        Purchase purchase = testPurchase;
        if (purchase != null && sku.equals(purchase.getSku()) && itemType.equals(purchase.getItemType())) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null), null);
        }
    }

    /**
     * Readable text for a billing response code.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0:
                return "0: success";
            case 1:
                return "1: canceled by the user";
            case 2:
                return "2: store service unavailable";
            case 3:
                return "3: billing unavailable";
            case 4:
                return "4: item unavailable";
            case 5:
                return "5: developer error";
            case 6:
                return "6: error";
            case 7:
                return "7: item already owned";
            case 8:
                return "8: item not owned";
            default:
                return code + ": unknown response";
        }
    }
}
