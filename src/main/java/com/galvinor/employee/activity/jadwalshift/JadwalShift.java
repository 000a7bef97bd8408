/*
 * Shows the shift schedule for the current month as a vertical list. onCreate builds a period
 * string from today's date and attaches an empty list to a JadwalShiftAdapter and a RecyclerView.
 * It then requests the shift-schedule endpoint for that period. The callback appends each entry of
 * the response's "jadwal" array to that same list and notifies the adapter, so the adapter is
 * never replaced. The progress indicator stops on every response, and the empty-state layout
 * appears only when no entries arrived, including when the response is not OK.
 */
package com.galvinor.employee.activity.jadwalshift;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.DividerDecoration;
import com.galvinor.employee.inheriten.ToolbarActivity;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class JadwalShift extends ToolbarActivity {

    private String period;
    private List<JsonPathHolder> shifts;
    private JadwalShiftAdapter adapter;
    private RelativeLayout emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jadwalshift);
        setupToolbar(getString(R.string.jadwalshift_toolbar_title));

        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        // Built once from the current date by AppUtils.formatYearMonthShort and appended to the
        // endpoint path below; this screen never changes it.
        period = AppUtils.formatYearMonthShort(calendar);

        emptyView = findViewById(R.id.halaman_tidak_ada_data);

        // The adapter keeps this exact list instance, which is why the callback adds to it in
        // place instead of assigning a new list.
        shifts = new ArrayList<>();
        adapter = new JadwalShiftAdapter(this, shifts);

        RecyclerView recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new DividerDecoration(ContextCompat.getDrawable(this, R.drawable.pembatas)));

        AppUtils.hideAdView(this);
        AppUtils.showProgress(this, true);
        // Hidden while the request runs; it is shown only by the callback once the list is known
        // to be empty.
        emptyView.setVisibility(View.GONE);
        
        // The request path is the shift-schedule endpoint, a slash, then the period, and no
        // request body is sent.
        new ApiClient(context).executeAsync(1, ApiEndpoints.shiftSchedule + "/" + period, null, false, new ApiClient.ResponseCallback() {
            @Override
            public void onResult(ApiClient.ApiResponse response) {
                if(response.isStatusOk()){
                    JsonPathHolder holder = new JsonPathHolder(response.body);
                    List<JsonPathHolder> jsModel = holder.selectList("jadwal");
                    for(JsonPathHolder js : jsModel) {
                        shifts.add(js);
                    }
                    adapter.notifyDataSetChanged();
                }
                AppUtils.showProgress(JadwalShift.this, false);
                // An empty list here means either a non-OK response or an empty "jadwal" array,
                // since the list started empty and only the OK branch fills it.
                if(shifts.size() <= 0)
                    emptyView.setVisibility(View.VISIBLE);
            }
        });
    }
}
