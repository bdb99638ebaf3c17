/*
 * Subscription state read from the store, or set by a completed purchase, is written to
 * OTLManager, and both paths end in showState, which locks the screen once OTLManager reports the
 * account subscribed. A purchase marks the account subscribed before a background thread posts its
 * token and time, so the screen updates without waiting for the network.
 */
package com.altetor.onetouchlocation.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.api.TrackingServerApi;
import com.altetor.onetouchlocation.billing.google.IabHelper;
import com.altetor.onetouchlocation.billing.google.IabResult;
import com.altetor.onetouchlocation.billing.google.Inventory;
import com.altetor.onetouchlocation.billing.google.Purchase;
import com.altetor.onetouchlocation.util.LogUtils;

/**
 * Offers the Ultimate subscription (OTLManager.openSubscribeActivity). The subscription state read
 * from the store sets the account's Ultimate state; a new subscription is also sent to the server.
 */
public class SubscribeActivity extends BaseActivity {

    private static final String TAG = SubscribeActivity.class.getSimpleName();

    public static final String SKU_ULTIMATE = "ultimate_subscription";

    private IabHelper iabHelper;
    private TextView statusView;
    private Button purchaseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe);
        statusView = findViewById(R.id.textViewPurchaseStatus);
        purchaseButton = findViewById(R.id.buttonPurchase);

        iabHelper = new IabHelper(this);
        // The query is asynchronous, and showState runs after it even when it fails, so a failed
        // query leaves the button enabled unless the account was already subscribed.
        iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                LogUtils.logDebug(TAG, "query inventory: " + result);
                // On a failed query the stored subscription state is left unchanged.
                if (result.isSuccess()) {
                    // An ended subscription downgrades the account; setSubscribed tells the server.
                    OTLManager.getInstance().setSubscribed(inventory.hasPurchase(SKU_ULTIMATE));
                }
                showState();
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iabHelper.launchPurchaseFlow(SubscribeActivity.this, SKU_ULTIMATE, IabHelper.ITEM_TYPE_SUBS, 15,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                LogUtils.logDebug(TAG, "purchase finished: " + result);
                                // A successful result with a null purchase is treated as not
                                // completed and shows the store's message.
                                if (result.isSuccess() && purchase != null) {
                                    onSubscribed(purchase);
                                } else {
                                    statusView.setText(getString(R.string.purchase_not_completed, result.getMessage()));
                                }
                            }
                        });
            }
        });
    }

    private void onSubscribed(final Purchase purchase) {
        // The state is set before showState runs, and showState does not wait for the thread, so
        // the screen reflects the purchase at once; the server's answer is only logged.
        OTLManager.getInstance().setSubscribed(true);
        // Network call: off the main thread.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = TrackingServerApi.updateSubscriptionOnServer(context, purchase.getToken(), purchase.getPurchaseTime());
                LogUtils.logDebug(TAG, "subscription sent to server ok? " + ok);
            }
        }).start();
        showState();
    }

    private void showState() {
        // Only a subscribed state changes the view; otherwise the status text, including any
        // failure message, and the enabled button stay as they are.
        if (OTLManager.getInstance().isSubscribed2()) {
            statusView.setText(R.string.ultimate_version_active);
            purchaseButton.setEnabled(false);
        }
    }
}
