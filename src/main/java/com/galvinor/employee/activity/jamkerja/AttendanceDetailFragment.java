/*
 * Fills list rows for a BaseListFragment from the fragment's "data" argument string, which
 * initViews hands to setData. createItemView shows each item's "waktu" through
 * AppUtils.formatDateLong, plus optional in/out, note and yes/no rows, hiding any row whose value
 * is empty. The fragment also opts into the options menu so it can hide the search item.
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

public final class AttendanceDetailFragment extends BaseListFragment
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
		
		// Precondition: an arguments bundle holding "data" must have been set; getArguments() is
		// null when no arguments were given.
		this.setData(getArguments().getString("data"));
	}
	
	@Override
	public final View createItemView(JsonPathHolder item, View itemView, ViewGroup parent)
	{
		// A recycled view keeps the visibility it had for an earlier item, so every optional row
		// below sets it both ways instead of only hiding.
		if (itemView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			itemView = inflater.inflate(R.layout.detailrekapabsen_kehadiran, parent, false);
		}
		
		TextView tvWaktu = (TextView) itemView.findViewById(R.id.tvWaktu);
		tvWaktu.setText(AppUtils.formatDateLong(context, item.getValue("waktu")));
		
		String masukKeluar = item.getValue("masukkeluar");
		TextView tvMasukKeluar = (TextView) itemView.findViewById(R.id.tvmasukkeluar);
		// Each optional field hides both its table row and its text view when the value is the
		// empty string; equalsIgnoreCase against "" is only an emptiness test.
		if (masukKeluar.equalsIgnoreCase(""))
		{
			itemView.findViewById(R.id.trmasukkeluar).setVisibility(View.GONE);
			tvMasukKeluar.setVisibility(View.GONE);
		}
		else
		{
			itemView.findViewById(R.id.trmasukkeluar).setVisibility(View.VISIBLE);
			tvMasukKeluar.setVisibility(View.VISIBLE);
			// Only "m", in either case, gives umum_label_absenmasuk; any other non-empty value,
			// such as "k", falls to umum_label_absenkeluar.
			tvMasukKeluar.setText(getString(masukKeluar.equalsIgnoreCase("m") ? R.string.umum_label_absenmasuk : R.string.umum_label_absenkeluar));
		}
		
		String catatan = item.getValue("alasan");
		TextView tvCatatan = (TextView) itemView.findViewById(R.id.tvcatatan);
		if (catatan.equalsIgnoreCase(""))
		{
			itemView.findViewById(R.id.trcatatan).setVisibility(View.GONE);
			tvCatatan.setVisibility(View.GONE);
		}
		else
		{
			itemView.findViewById(R.id.trcatatan).setVisibility(View.VISIBLE);
			tvCatatan.setVisibility(View.VISIBLE);
			tvCatatan.setText(catatan);
		}
		
		String terhitungKerja = item.getValue("terhitungkerja");
		TextView tvTerhitungKerja = (TextView) itemView.findViewById(R.id.tvterhitungkerja);
		if (terhitungKerja.equalsIgnoreCase(""))
		{
			itemView.findViewById(R.id.trterhitungkerja).setVisibility(View.GONE);
			tvTerhitungKerja.setVisibility(View.GONE);
		}
		else
		{
			itemView.findViewById(R.id.trterhitungkerja).setVisibility(View.VISIBLE);
			tvTerhitungKerja.setVisibility(View.VISIBLE);
			// Only "y", in either case, shows umum_label_iya; "n" or any other non-empty value
			// shows umum_label_tidak.
			tvTerhitungKerja.setText(getString(terhitungKerja.equalsIgnoreCase("y") ? R.string.umum_label_iya : R.string.umum_label_tidak));
		}
		
		return itemView;
	}
	
	@Override
	public final void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Runs after the superclass has prepared the menu; menu_search must be in that menu, or
		// findItem returns null.
		menu.findItem(R.id.menu_search).setVisible(false);
	}
}
