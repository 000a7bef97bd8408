/*
 * Lists the result entries of an attendance recap. The "data" argument string set by
 * DetailRekapAbsen is handed to BaseListFragment.setData, and createItemView is then called for
 * each entry. Each row shows the formatted "waktu" time and up to three labelled codes. When a
 * code's value is empty, both its text and its row are hidden.
 */
package com.galvinor.employee.activity.jamkerja;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.list.BaseListFragment;

public final class RekapHasilFragment extends BaseListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu below is called and can hide the search item.
        setHasOptionsMenu(true);
    }

    @Override
    protected void initViews() {
        super.initViews();
        Bundle extra = getArguments();
        // getArguments returns null if the fragment was created without arguments;
        // DetailRekapAbsen always sets them.
        setData(extra.getString("data"));
    }

    @Override
    public View createItemView(JsonPathHolder item, View view, ViewGroup parent) {
        // A recycled view is reused as it is, and the layout is inflated only when none is passed
        // in.
        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.detailrekapabsen_hasil, parent, false);
        }

        TextView waktuText = view.findViewById(R.id.tvWaktu);
        waktuText.setText(AppUtils.formatDateLong(context, item.getValue("waktu")));

        String masukkeluar = item.getValue("masukkeluar");
        TextView masukKeluarText = view.findViewById(R.id.tvmasukkeluar);
        if(masukkeluar.equalsIgnoreCase(""))
        {
            view.findViewById(R.id.trmasukkeluar).setVisibility(View.GONE);
            masukKeluarText.setVisibility(View.GONE);
        }
        else
        {
            view.findViewById(R.id.trmasukkeluar).setVisibility(View.VISIBLE);
            masukKeluarText.setVisibility(View.VISIBLE);
            masukKeluarText.setText(getString(masukkeluar.equalsIgnoreCase("m") ?
                    R.string.umum_label_absenmasuk : R.string.umum_label_absenkeluar));
        }

        String terhitung = item.getValue("terhitung");
        TextView terhitungText = view.findViewById(R.id.tvterhitung);
        if(terhitung.equalsIgnoreCase(""))
        {
            view.findViewById(R.id.trterhitung).setVisibility(View.GONE);
            terhitungText.setVisibility(View.GONE);
        }
        else
        {
            view.findViewById(R.id.trterhitung).setVisibility(View.VISIBLE);
            terhitungText.setVisibility(View.VISIBLE);
            terhitungText.setText(getString(terhitung.equalsIgnoreCase("k") ?
                    R.string.rekapabsendetail_terhitung_k : R.string.rekapabsendetail_terhitung_l));
        }

        String flag = item.getValue("flag");
        TextView berdasarkanText = view.findViewById(R.id.tvberdasarkan);
        if(flag.equalsIgnoreCase(""))
        {
            view.findViewById(R.id.trberdasarkan).setVisibility(View.GONE);
            berdasarkanText.setVisibility(View.GONE);
        }
        else
        {
            view.findViewById(R.id.trberdasarkan).setVisibility(View.VISIBLE);
            berdasarkanText.setVisibility(View.VISIBLE);
            berdasarkanText.setText(getString(flag.equalsIgnoreCase("j") ?
                    R.string.rekapabsendetail_acuan_j : R.string.rekapabsendetail_acuan_p));
        }

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The search item is hidden after the superclass has prepared the menu, so the superclass
        // cannot turn it back on.
        menu.findItem(R.id.menu_search).setVisible(false);
    }
}
