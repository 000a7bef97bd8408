/*
 * Shows one attendance recap in four tabs: summary, schedule, attendance log and result. The
 * record id comes from the launching intent's "id" extra and is appended to the attendance-recap
 * endpoint. When the response is OK, the callback copies fields of the "rekapabsen" object into a
 * Bundle for AttendanceRecapFragment. It passes the nested "rekapabsen_jadwal",
 * "rekapabsen_logabsen" and "rekapabsen_hasil" values as the "data" string to the other three
 * fragments. setupTabs runs only inside that OK branch, so a failed request leaves the screen
 * without tabs.
 */
package com.galvinor.employee.activity.jamkerja;

import android.os.Bundle;
import android.view.Menu;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.list.TabbedActivity;

public class DetailRekapAbsen extends TabbedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailrekapabsen);
        setupToolbar(getResources().getString(R.string.rekapabsendetail_toolbar_title));

        // Without an "id" extra the id stays empty, and the request path ends in a bare slash.
        String id = "";
        if(getIntent().hasExtra("id")) {
            Bundle extras = getIntent().getExtras();
            assert extras != null;
            id = extras.getString("id");
        }

        AppUtils.hideAdView(activity);
        // The tabs can only be built after the response arrives, because every fragment's
        // arguments come from it.
        new ApiClient(context).executeAsync(1, ApiEndpoints.attendanceRecap + "/" + id, null, false, new ApiClient.ResponseCallback() {
            @Override
            public void onResult(ApiClient.ApiResponse response) {
				if(response.isStatusOk()){
					JsonPathHolder holder = new JsonPathHolder(response.body);
					
					//Rekapitulasi
					AttendanceRecapFragment attendanceRecapFragment = new AttendanceRecapFragment();
					Bundle rekapBundle = new Bundle();
                    // Each field is read through JsonPathHolder's "->" path inside "rekapabsen"
                    // and stored under its own field name.
                    rekapBundle.putString("nama", holder.getValue("rekapabsen->pegawai_nama"));
                    rekapBundle.putString("pin", holder.getValue("rekapabsen->pegawai_pin"));
                    // The date is formatted here, while most other fields are passed on as the raw
                    // text the server sent.
                    rekapBundle.putString("tanggal", AppUtils.formatDateShort(context, holder.getValue("rekapabsen->tanggal")));
                    rekapBundle.putString("harilibur", holder.getValue("rekapabsen->harilibur"));
                    rekapBundle.putString("masukkerja", holder.getValue("rekapabsen->masukkerja"));
                    rekapBundle.putString("jumlahsesi", holder.getValue("rekapabsen->jumlahsesi"));
                    rekapBundle.putString("alasantidakmasuk", holder.getValue("rekapabsen->alasantidakmasuk"));
                    rekapBundle.putString("jamkerja", holder.getValue("rekapabsen->jamkerja"));
                    rekapBundle.putString("jamkerjakhusus", holder.getValue("rekapabsen->jamkerjakhusus"));
                    rekapBundle.putString("jadwalmasukkerja", holder.getValue("rekapabsen->jadwalmasukkerja"));
                    rekapBundle.putString("jenisjamkerja", holder.getValue("rekapabsen->jenisjamkerja"));
                    rekapBundle.putString("jadwallamakerja", holder.getValue("rekapabsen->jadwallamakerja"));
                    rekapBundle.putString("alasanmasuk", holder.getValue("rekapabsen->alasanmasuk"));

                    String masuk = holder.getValue("rekapabsen->waktumasuk");
                    // The literal text "null" is treated as a missing time and replaced with an
                    // empty string before formatting, so formatDateLong never receives the word
                    // itself.
                    if(masuk.equalsIgnoreCase("null"))
                        masuk = "";
                    rekapBundle.putString("waktumasuk", AppUtils.formatDateLong(context, masuk));

                    String keluar = holder.getValue("rekapabsen->waktukeluar");
                    // The same rule applies to the exit time: "null" becomes "" before
                    // AppUtils.formatDateLong is called.
                    if(keluar.equalsIgnoreCase("null"))
                        keluar = "";
                    rekapBundle.putString("waktukeluar", AppUtils.formatDateLong(context, keluar));

                    rekapBundle.putString("selisihmasuk", holder.getValue("rekapabsen->selisihmasuk"));
                    rekapBundle.putString("selisihkeluar", holder.getValue("rekapabsen->selisihkeluar"));
                    rekapBundle.putString("lamakerja", holder.getValue("rekapabsen->lamakerja"));
                    rekapBundle.putString("lamalembur", holder.getValue("rekapabsen->lamalembur"));
                    rekapBundle.putString("overlap", holder.getValue("rekapabsen->overlap"));
                    attendanceRecapFragment.setArguments(rekapBundle);
					
					//Jadwal
					ScheduleDetailFragment scheduleDetailFragment = new ScheduleDetailFragment();
					Bundle jadwalBundle = new Bundle();
					// The schedule is handed over as one string, not as parsed items, and the
					// receiving fragment parses it itself, as RekapHasilFragment does with
					// setData.
					jadwalBundle.putString("data", holder.getValue("rekapabsen->rekapabsen_jadwal"));
					scheduleDetailFragment.setArguments(jadwalBundle);
					
					//Kehadiran
					AttendanceDetailFragment attendanceDetailFragment = new AttendanceDetailFragment();
					Bundle absenBundle = new Bundle();
					// The attendance log is passed the same way, as the raw nested value under the
					// "data" key.
					absenBundle.putString("data", holder.getValue("rekapabsen->rekapabsen_logabsen"));
					attendanceDetailFragment.setArguments(absenBundle);
					
					//Hasil
					RekapHasilFragment rekapHasilFragment = new RekapHasilFragment();
					Bundle hasilBundle = new Bundle();
					hasilBundle.putString("data", holder.getValue("rekapabsen->rekapabsen_hasil"));
					rekapHasilFragment.setArguments(hasilBundle);

                    // The order of the title and fragment pairs sets the order of the tabs.
                    setupTabs(getString(R.string.rekapabsendetail_rekapitulasi), attendanceRecapFragment,
                            getString(R.string.rekapabsendetail_jadwal), scheduleDetailFragment,
                            getString(R.string.rekapabsendetail_kehadiran), attendanceDetailFragment,
                            getString(R.string.rekapabsendetail_hasil), rekapHasilFragment);
				}
            }
        });
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This screen offers neither search nor add, so both entries of the options menu are
        // hidden before the base class prepares the rest.
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.menu_add).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }
}
