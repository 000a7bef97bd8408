/*
 * Completes an ad-removal purchase. After a successful purchase of the akuntanpaiklan product, it
 * starts consuming it asynchronously and stores the remove-ads flag and a hash in the local
 * database. It then passes the same hash and ids to AppUtils.checkAccessAndSync and hides the
 * activity's remove-ads row. Failed purchases and other products are ignored, and nothing happens
 * when the activity has no billing helper.
 */
package com.galvinor.employee.activity.pengaturan;

import android.util.Log;
import android.view.View;

import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.helper.AppUtils;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Purchase;

class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
	
	private PengaturanAkun activity;

    PurchaseFinishedListener(PengaturanAkun activity) {
        this.activity = activity;
    }

    @Override
    public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {

        if (this.activity.billingHelper == null) return;
        if (result.isFailure()) return;

        if (purchase.getSku().equals("com.galvinor.employee.akuntanpaiklan")) {
            if (result.isSuccess()) {
                try {
                    // Consuming lets the product be bought again; if starting it throws, the error
                    // is only logged and the ad removal is still stored.
                    this.activity.billingHelper.consumeAsync(purchase, this);
                }
                catch (Exception exception) {
                    Log.e("SettingAccount : ",exception.getMessage());
                }
                EmployeeDatabase database = new EmployeeDatabase(activity.context);
                database.open();
                database.setRemoveAds(true);
                database.close();

                // md5Hex of a fixed prefix, then the company id, a bar and the employee id; for
                // example, ids 7 and 42 append 7|42. The same value is recomputed for
                // checkAccessAndSync below.
                String headerHash = AppUtils.md5Hex("HASH_SALT_PLACEHOLDER"+String.valueOf(android.support.a.a_2.Preferences.load(activity.context).idPerusahaan) + "|" + String.valueOf(android.support.a.a_2.Preferences.load(activity.context).idPegawai));
                final EmployeeDatabase employeeDatabase2 = new EmployeeDatabase(activity.context);
                employeeDatabase2.open();
                employeeDatabase2.insertRemoveAdsHash(headerHash);
                employeeDatabase2.close();

                AppUtils.checkAccessAndSync(activity.activity, AppUtils.md5Hex("HASH_SALT_PLACEHOLDER"+String.valueOf(android.support.a.a_2.Preferences.load(activity.context).idPerusahaan)+"|"+String.valueOf(android.support.a.a_2.Preferences.load(activity.context).idPegawai)), android.support.a.a_2.Preferences.load(activity.context).idPerusahaan, android.support.a.a_2.Preferences.load(activity.context).idPegawai);
                try {
                	// Any exception from hiding the row is only printed, so the purchase stays
                	// recorded.
                	activity.removeAdsLayout.setVisibility(View.GONE);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                return;
            }
        }

    }
}
