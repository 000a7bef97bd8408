/*
 * Chains the billing start-up for the account settings screen. When setup of the activity's
 * billing helper succeeds, it asks that helper for the inventory asynchronously and names itself
 * as the result listener. Both callbacks stop early when the activity's helper field is null.
 */
package com.galvinor.employee.activity.pengaturan;

import android.util.Log;

import com.util.IabHelper;
import com.util.IabResult;

class IabCallbackListener implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener{
    final PengaturanAkun activity;

    IabCallbackListener(PengaturanAkun activity) {
        this.activity = activity;
    }

    @Override
    public final void onIabSetupFinished(IabResult result) {
        if (!result.isSuccess()) {
            return;
        }

        if (this.activity.billingHelper == null) {
            return;
        }

        try {
            this.activity.billingHelper.queryInventoryAsync(false, null, null, this);
        }catch (IabHelper.IabAsyncInProgressException exception) {
            // The helper is busy with another async operation, so the inventory query is skipped,
            // only logged and not retried.
            exception.printStackTrace();
            Log.i("error", exception.getMessage());

            return;
        }


    }

    @Override
    public void onQueryInventoryFinished(IabResult result) {
        if (this.activity.billingHelper == null) {
            return;
        }
        if(result.isFailure()) {
            return;
        }
    }
}
