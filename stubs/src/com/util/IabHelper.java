// Stand-in for the Play in-app billing helper: setup and the inventory query succeed, nothing is ever owned, and every purchase ends unpaid, with its message shown.
package com.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.List;

public class IabHelper {

    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;

    private Context context;
    private String base64PublicKey;
    private boolean debugLogging;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        this.debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    /**
     * Nothing is ever owned, so the query always succeeds with an empty inventory.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."));
    }

    /**
     * Billing is not available here: the flow ends at once with a failed result and no purchase; its
     * message is shown as the store's purchase screen would show it.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        String message = "Billing unavailable: " + sku + " was not bought.";
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, message), null);
    }

    /**
     * No purchase flow ever waits for an activity result, so the result is never billing's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Nothing is ever owned, so there is nothing to consume.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
    }

    public static class IabAsyncInProgressException extends Exception {
    }
}
