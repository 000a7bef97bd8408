/*
 * Lists the shift names of a single day inside a JadwalShiftAdapter row. Each entry of the list it
 * is given becomes one text line showing that entry's "namashift" value.
 */
package com.galvinor.employee.activity.jadwalshift;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.JsonPathHolder;

import java.util.List;

public final class ShiftItemAdapter extends RecyclerView.Adapter{
    private List<JsonPathHolder> shiftItems;

    public ShiftItemAdapter(List<JsonPathHolder> shiftItems) {
        this.shiftItems = shiftItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.jadwalshift_adapteritem, null);
        return new ShiftItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShiftItemViewHolder viewHolder = (ShiftItemViewHolder)holder;
        // Entries are read by position from the caller's list with no copy, so that list must not
        // shrink while it is shown.
        JsonPathHolder item = shiftItems.get(position);

        String name = item.getValue("namashift");
        viewHolder.nameText.setText(name);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        if (shiftItems != null)
            return shiftItems.size();
        return 0;
    }

    public final class ShiftItemViewHolder extends RecyclerView.ViewHolder{

        private ShiftItemAdapter parentAdapter;
        TextView nameText;

        public ShiftItemViewHolder(View itemView) {
            super(itemView);

            parentAdapter = ShiftItemAdapter.this;
            nameText = itemView.findViewById(R.id.text_primary);
        }

    }
}
