package com.galvinor.employee.activity.riwayatkehadiran;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.list.BaseListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The employee's attendance log, loaded in pages through the {startfrom} placeholder in the URL.
 * Rows are drawn by RiwayatKehadiranAdapter; the add action opens the forgotten check-in/out
 * request.
 */
public class RiwayatKehadiran extends BaseListActivity {

    private List<JsonPathHolder> rows;
    private RiwayatKehadiranAdapter riwayatAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autolayout_activity);
        setupToolbar(getString(R.string.riwayatkehadiran_label_toolbar));
        configureMenu(false, true, false, false, true, false);
        // The {startfrom} segment is filled in using the key set below, so the two names must
        // match.
        setUrl(ApiEndpoints.attendanceLog + "/{startfrom}");
        setStartFromKey("startfrom");

        rows = new ArrayList<>();
        riwayatAdapter = new RiwayatKehadiranAdapter(activity, rows);
        // The detail screen receives these rows as "lokasi".
        riwayatAdapter.setFilteredItems(rows);
        loadData(true);
    }

    @Override
    public final void onAddItem() {
        // Request code 10 marks a forgotten check-in/out request; onActivityResult reloads the
        // list when it returns RESULT_OK.
        startActivityForResult(new Intent(context, RiwayatKehadiran_PengajuanLupaAbsen.class), 10);
    }

    @Override
    public final void onItemSelected(JsonPathHolder item, View view) {

    }

    @Override
    public final View createItemView(JsonPathHolder item, View convertView, ViewGroup parent) {
        // The rows are copied from the list's own adapter, so the row adapter draws the same
        // position and the detail screen gets every loaded row.
        ListAdapter listAdapter = ((ListView) parent).getAdapter();
        rows.clear();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            rows.add((JsonPathHolder) listAdapter.getItem(i));
        }
        return riwayatAdapter.getView(rows.indexOf(item), convertView, parent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        riwayatAdapter.picasso.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from the first page after a successful request.
        if (resultCode == RESULT_OK)
            loadData(true);
    }
}
