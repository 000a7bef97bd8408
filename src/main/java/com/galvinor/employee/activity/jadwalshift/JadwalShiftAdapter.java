/*
 * Binds each day of the shift schedule to a row that shows the day name with the short date,
 * followed by either one message or a nested list of that day's shifts. onBindViewHolder picks the
 * message through a fixed order of checks: first no work-hour id, then type "full", then, for type
 * "shift", a day-off flag, and finally an empty schedule. Only a "shift" day that is not a day off
 * and has schedule entries gets a ShiftItemAdapter. The item list belongs to the caller and is
 * read by reference, so the caller's notify calls reach this adapter.
 */
package com.galvinor.employee.activity.jadwalshift;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;

import java.util.List;

public final class JadwalShiftAdapter extends RecyclerView.Adapter{

    private Context context;
    private List<JsonPathHolder> shifts;

    public JadwalShiftAdapter(Context context, List<JsonPathHolder> items) {
        this.shifts = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.jadwalshift_adapter, parent, false);
        return new JadwalShiftViewHolder(view);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JadwalShiftViewHolder viewHolder = (JadwalShiftViewHolder)holder;
        JsonPathHolder item = shifts.get(position);

        // Integer.parseInt throws NumberFormatException when "hari" is not numeric text; the
        // number is passed on to AppUtils.getDayName.
        int hari 		= Integer.parseInt(item.getValue("hari"));
        String tanggal 	= item.getValue("tanggal");
        String jamkerja = item.getValue("idjamkerja");
        String jenis 	= item.getValue("jenis");
        String nama 	= item.getValue("nama");
        String libur 	= item.getValue("libur");
        List<JsonPathHolder> jadwal = item.selectList("jadwal");
        int jadwalCount = jadwal.size();

        viewHolder.dateText.setText(AppUtils.getDayName(context, hari) + ", " + AppUtils.formatDateShort(context, tanggal));

        // Both views are hidden first because holders are recycled, so a row that later shows only
        // one of them would otherwise keep the other from an earlier day.
        viewHolder.messageText.setVisibility(View.GONE);
        viewHolder.shiftList.setVisibility(View.GONE);

        // An empty "idjamkerja" means no work hours are assigned, and that check runs before the
        // type is looked at.
        if(jamkerja.equalsIgnoreCase("")){
            viewHolder.messageText.setText(context.getString(R.string.tukarjadwalshift_text_tidakadajamkerja));
            viewHolder.messageText.setVisibility(View.VISIBLE);
        }else{
            // A type that is neither "full" nor "shift" matches no branch, so the row shows only
            // its date.
            if(jenis.equalsIgnoreCase("full")){
                viewHolder.messageText.setText(context.getString(R.string.tukarjadwalshift_text_jamkerjafull) +" : "+ nama);
                viewHolder.messageText.setVisibility(View.VISIBLE);
            }else if(jenis.equalsIgnoreCase("shift")){
                // A day-off flag of "y", in any letter case, takes priority over any schedule
                // entries that day has.
                if(libur.equalsIgnoreCase("y")){
                    viewHolder.messageText.setText(context.getString(R.string.tukarjadwalshift_text_libur));
                    viewHolder.messageText.setVisibility(View.VISIBLE);
                }else{
                    if(jadwalCount == 0){
                        viewHolder.messageText.setText(context.getString(R.string.tukarjadwalshift_text_tidakadajadwal));
                        viewHolder.messageText.setVisibility(View.VISIBLE);
                    }else if(jadwalCount > 0){
                        // A fresh adapter and layout manager are built on every bind from that
                        // day's own "jadwal" list.
                        ShiftItemAdapter adapter = new ShiftItemAdapter(jadwal);
                        viewHolder.shiftList.setHasFixedSize(true);
                        viewHolder.shiftList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                        viewHolder.shiftList.setAdapter(adapter);
                        // Nested scrolling is turned off so the inner list moves with the outer
                        // list instead of scrolling by itself.
                        viewHolder.shiftList.setNestedScrollingEnabled(false);
                        viewHolder.shiftList.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        if (shifts != null)
            return shifts.size();
        return 0;
    }

    public final class JadwalShiftViewHolder extends RecyclerView.ViewHolder{

        TextView messageText;
        TextView dateText;
        RecyclerView shiftList;
        private JadwalShiftAdapter parentAdapter;

        public JadwalShiftViewHolder(View itemView) {
            super(itemView);

            parentAdapter = JadwalShiftAdapter.this;
            messageText = itemView.findViewById(R.id.teks_secondary);
            dateText = itemView.findViewById(R.id.itemTitle);
            shiftList = itemView.findViewById(R.id.recycler_view_list);
            
        }

    }
}
