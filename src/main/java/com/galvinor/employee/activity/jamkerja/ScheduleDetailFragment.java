/*
 * Fills list rows for a BaseListFragment from the "data" argument string passed to setData.
 * createItemView shows each item's "waktu" through AppUtils.formatDateLong plus optional in/out
 * and shiftsambungan rows, hiding a row whose value is empty. The search menu item is hidden.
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

public final class ScheduleDetailFragment extends BaseListFragment
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	protected final void initViews()
	{
		super.initViews();
		
		// Requires an arguments bundle that holds "data"; getArguments() is null when no arguments
		// were set.
		this.setData(getArguments().getString("data"));
	}
	
	@Override
	public final View createItemView(JsonPathHolder item, View itemView, ViewGroup parent)
	{
		// Recycled rows keep the visibility they had for an earlier item, so both branches below
		// set it explicitly.
		if (itemView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			itemView = inflater.inflate(R.layout.detailrekapabsen_jadwal, parent, false);
		}
		
		TextView tvWaktu = (TextView) itemView.findViewById(R.id.tvWaktu);
		tvWaktu.setText(AppUtils.formatDateLong(context, item.getValue("waktu")));
		
		String masukKeluar = item.getValue("masukkeluar");
		TextView tvMasukKeluar = (TextView) itemView.findViewById(R.id.tvmasukkeluar);
		if (masukKeluar.equalsIgnoreCase(""))
		{
			itemView.findViewById(R.id.trmasukkeluar).setVisibility(View.GONE);
			tvMasukKeluar.setVisibility(View.GONE);
		}
		else
		{
			itemView.findViewById(R.id.trmasukkeluar).setVisibility(View.VISIBLE);
			tvMasukKeluar.setVisibility(View.VISIBLE);
			// Only "m", in either case, maps to umum_label_absenmasuk; any other non-empty value
			// shows umum_label_absenkeluar.
			tvMasukKeluar.setText(getString(masukKeluar.equalsIgnoreCase("m") ? R.string.umum_label_absenmasuk : R.string.umum_label_absenkeluar));
		}
		
		String shiftSambungan = item.getValue("shiftsambungan");
		TextView tvShiftSambungan = (TextView) itemView.findViewById(R.id.tvshiftsambungan);
		if (shiftSambungan.equalsIgnoreCase(""))
		{
			itemView.findViewById(R.id.trshiftsambungan).setVisibility(View.GONE);
			tvShiftSambungan.setVisibility(View.GONE);
		}
		else
		{
			itemView.findViewById(R.id.trshiftsambungan).setVisibility(View.VISIBLE);
			tvShiftSambungan.setVisibility(View.VISIBLE);
			// Only "y", in either case, shows umum_label_iya; "t", "n" or anything else non-empty
			// shows umum_label_tidak.
			tvShiftSambungan.setText(getString(shiftSambungan.equalsIgnoreCase("y") ? R.string.umum_label_iya : R.string.umum_label_tidak));
		}
		
		return itemView;
	}
	
	@Override
	public final void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// menu_search must exist in the menu the superclass prepared; otherwise findItem returns
		// null.
		menu.findItem(R.id.menu_search).setVisible(false);
	}
}
