package com.altetor.onetouchlocation.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.billing.google.IabHelper;
import com.altetor.onetouchlocation.billing.google.IabResult;
import com.altetor.onetouchlocation.billing.google.Inventory;
import com.altetor.onetouchlocation.billing.google.Purchase;
import com.altetor.onetouchlocation.util.LogUtils;

/**
 * Offers the one-time Pro purchase. Started for result (request 15, extra requestCode) by
 * OTLManager.openUpgradeActivity; a purchase the store reports makes the account Pro and sets the
 * result, so the caller refreshes its upgrade button.
 */
public class UpgradeToProActivity extends BaseActivity {

    private static final String TAG = UpgradeToProActivity.class.getSimpleName();

    public static final String SKU_PRO = "pro_version";

    private IabHelper iabHelper;
    private TextView statusView;
    private Button purchaseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_to_pro);
        statusView = findViewById(R.id.textViewPurchaseStatus);
        purchaseButton = findViewById(R.id.buttonPurchase);
        final int requestCode = getIntent().getIntExtra("requestCode", 15);

        iabHelper = new IabHelper(this);
        // A Pro purchase the store already knows (e.g. after a reinstall) is restored. Finding
        // none changes nothing: Pro may also come from the 24-hour reward.
        iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                LogUtils.logDebug(TAG, "query inventory: " + result);
                if (result.isSuccess() && inventory.hasPurchase(SKU_PRO)) {
                    onProPurchased();
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iabHelper.launchPurchaseFlow(UpgradeToProActivity.this, SKU_PRO, IabHelper.ITEM_TYPE_INAPP, requestCode,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                LogUtils.logDebug(TAG, "purchase finished: " + result);
                                if (result.isSuccess() && purchase != null) {
                                    onProPurchased();
                                } else {
                                    statusView.setText(getString(R.string.purchase_not_completed, result.getMessage()));
                                }
                            }
                        });
            }
        });
    }

    private void onProPurchased() {
        // setPro notifies the server itself.
        OTLManager.getInstance().setPro(true);
        setResult(RESULT_OK);
        statusView.setText(R.string.pro_version_active);
        purchaseButton.setEnabled(false);
    }
}
