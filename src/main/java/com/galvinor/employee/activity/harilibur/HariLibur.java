/*
 * Lists holidays from holidayUrl in a searchable list filtered on the "keterangan" field. Each row
 * shows the holiday's date range and its description.
 */
package com.galvinor.employee.activity.harilibur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.list.SearchListActivity;

public class HariLibur extends SearchListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(null);
        setupToolbar(getString(R.string.newharilibur_toolbar_text));
        configureFeatures(true, false, false, false, true, false);
        setQueryParam(ApiEndpoints.holidayUrl);
        setFilterFields(new String[] {"keterangan"});
        // The list is loaded only after the query URL and filter fields are set, so the first load
        // uses them.
        reload();
    }

    @Override
    public final View createRowView(JsonPathHolder data, View convertView, ViewGroup parent) {
        // A row view is inflated only when there is no recycled view to reuse.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.template_item_2,
                    parent, false);

        TextView icon = (TextView) convertView.findViewById(R.id.icon);
        TextView label = (TextView) convertView.findViewById(R.id.label);
        TextView keterangan = (TextView) convertView.findViewById(R.id.keterangan);

        // Holiday rows have no icon, so the shared template's icon view is hidden.
        icon.setVisibility(View.GONE);
        // The label shows the range from "tanggalawal" to "tanggalakhir", formatted by AppUtils.
        label.setText(AppUtils.formatDateRange(activity, data.getValue("tanggalawal"), data
                .getValue("tanggalakhir")));
        keterangan.setText(data.getValue("keterangan"));

        return convertView;
    }
}
