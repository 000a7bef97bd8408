/*
 * Shows a period heading and a list of days from the fragment arguments; on shift days the user
 * ticks which shift entries apply. onCreateView fills scheduleList from "jadwal" and attaches
 * ShiftScheduleAdapter. That adapter renders each day and, for a shift day with entries, a nested
 * ShiftDayAdapter of checkboxes. Each tick stores "1" or "0" as "dijadwalkan" in the entry and in
 * the day's "jadwal[i]" path, and getSchedules exposes the edited list. Apart from inflating
 * pilihshift_pegawaia, the flow matches ShiftSwapAltFragment.
 */
package com.galvinor.employee.activity.tukarshift;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.DividerDecoration;

import java.util.List;

public final class ShiftSwapFragment
        extends Fragment {
    /**
     * Shared day list; null before onCreateView, or when the arguments lack "jadwal", which leaves
     * the list with zero rows.
     */
    List<JsonPathHolder> scheduleList;
    private View rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pilihshift_pegawaia, container, false);
        // The Bundle from getArguments() is used directly, so the fragment must be given arguments
        // before it is shown.
        Bundle args = getArguments();
        String periode = args.getString("periode");
        scheduleList = args.getParcelableArrayList("jadwal");
        ((TextView) rootView.findViewById(R.id.periode_text)).setText(periode);

        ShiftScheduleAdapter mAdapter = new ShiftScheduleAdapter();
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
        // Adds the pembatas drawable as a separator between day rows.
        mRecyclerView.addItemDecoration(new DividerDecoration(ContextCompat.getDrawable(getContext(), R.drawable.pembatas)));

        return rootView;
    }

    /**
     * Gives callers the list the checkboxes mutate, so the "dijadwalkan" flags reflect ticks made
     * so far.
     */
    public final List<JsonPathHolder> getSchedules() {
        return scheduleList;
    }

    /**
     * Checkbox adapter for one day's "jadwal" entries; dayIndex names the scheduleList slot that
     * each tick is copied into.
     */
    final class ShiftDayAdapter extends RecyclerView.Adapter {
        List<JsonPathHolder> items;
        /**
         * Index of the owning day in scheduleList; it is set from the outer row's position.
         */
        int dayIndex;
        // Set while a row is being bound so setChecked() does not write back into the data
        boolean binding;

        public ShiftDayAdapter(List<JsonPathHolder> items, int dayIndex) {
            this.items = items;
            this.dayIndex = dayIndex;
        }

        @Override
        public final int getItemCount() {
            // A null entry list is treated as empty.
            if (this.items != null) {
                return this.items.size();
            }
            return 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.jadwalshift_item, null);
            return new ShiftCheckViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Setting binding first means the change event that setChecked raises during this bind
            // is dropped by the listeners below.
            this.binding = true;
            JsonPathHolder jsonPathHolder = this.items.get(position);

            // An empty idjamkerjashift marks a day-off entry, labelled with
            // dashboard_label_harilibur; other entries use namashift as the label.
            if (jsonPathHolder.getValue("idjamkerjashift").isEmpty()) {
                ((ShiftCheckViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
                ((ShiftCheckViewHolder) holder).checkBox.setText(getString(R.string.dashboard_label_harilibur));
                ((ShiftCheckViewHolder) holder).checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!binding) {
                            // Example: unticking row 0 of the day at dayIndex 1 stores "0" on
                            // items[0] and on scheduleList[1] at "jadwal[0]->dijadwalkan". The
                            // entry copy feeds the next bind; the path copy is what getSchedules
                            // returns.
                            items.get(position).setValue("dijadwalkan", isChecked ? "1" : "0");
                            scheduleList.get(dayIndex).setValue("jadwal[" + position + "]->dijadwalkan", isChecked ? "1" : "0");
                        }
                    }
                });
                ((ShiftCheckViewHolder) holder).checkBox.setChecked(jsonPathHolder.toJsonObject().has("dijadwalkan") ? jsonPathHolder.getValue("dijadwalkan").equalsIgnoreCase("1") : false);
            } else {
                ((ShiftCheckViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
                ((ShiftCheckViewHolder) holder).checkBox.setText(jsonPathHolder.getValue("namashift"));
                ((ShiftCheckViewHolder) holder).checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!binding) {
                            items.get(position).setValue("dijadwalkan", isChecked ? "1" : "0");
                            scheduleList.get(dayIndex).setValue("jadwal[" + position + "]->dijadwalkan", isChecked ? "1" : "0");
                        }
                    }
                });
                ((ShiftCheckViewHolder) holder).checkBox.setChecked(jsonPathHolder.toJsonObject().has("dijadwalkan") ? jsonPathHolder.getValue("dijadwalkan").equalsIgnoreCase("1") : false);
            }
            // Clearing the flag re-enables writes for real user taps.
            this.binding = false;
        }

        public final class ShiftCheckViewHolder
                extends RecyclerView.ViewHolder {
            CheckBox checkBox;

            public ShiftCheckViewHolder(View itemView) {
                super(itemView);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.cbshift);
            }
        }
    }

    /**
     * Outer adapter: one row per day showing the title and either a status line or a nested shift
     * checklist.
     */
    final class ShiftScheduleAdapter
            extends RecyclerView.Adapter {
        private ShiftSwapFragment fragment;

        /**
         * Stores the enclosing fragment for access to scheduleList, getContext and getString.
         */
        private ShiftScheduleAdapter() {
            this.fragment = ShiftSwapFragment.this;
        }

        @Override
        public final int getItemCount() {
            if (this.fragment.scheduleList != null) {
                return this.fragment.scheduleList.size();
            }
            return 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.fragment.getContext()).inflate(R.layout.pilihshift_pegawaiadapter, parent, false);
            return new ShiftScheduleViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ShiftScheduleViewHolder shiftScheduleViewHolder = (ShiftScheduleViewHolder) holder;
            JsonPathHolder jsonPathHolder = this.fragment.scheduleList.get(position);

            // Builds "<day name>, <short date>" from hari, which must parse as an int, and
            // tanggal.
            shiftScheduleViewHolder.titleView.setText(AppUtils.getDayName(fragment.getContext(), Integer.parseInt(jsonPathHolder.getValue("hari"))) + ", " +
                AppUtils.formatDateShort(fragment.getContext(), jsonPathHolder.getValue("tanggal")));
            // Reused holders may still show a subtitle or nested list from another day, so both
            // are hidden before the branches decide.
            shiftScheduleViewHolder.subtitleView.setVisibility(View.GONE);
            shiftScheduleViewHolder.nestedList.setVisibility(View.GONE);

            // The literal string "null" in idjamkerja means no working hours; the row ends with
            // that message.
            if (jsonPathHolder.getValue("idjamkerja").equalsIgnoreCase("null")) {
                shiftScheduleViewHolder.subtitleView.setText(this.fragment.getString(R.string.tukarjadwalshift_text_tidakadajamkerja));
                shiftScheduleViewHolder.subtitleView.setVisibility(View.VISIBLE);
                return;
            }

            // For jenis "full" the subtitle is the jamkerjafull label plus " : " and nama. Any
            // jenis besides full or shift shows the title alone.
            if (jsonPathHolder.getValue("jenis").equalsIgnoreCase("full")) {
                shiftScheduleViewHolder.subtitleView.setText(this.fragment.getString(R.string.tukarjadwalshift_text_jamkerjafull) + " : " + jsonPathHolder.getValue("nama"));
                shiftScheduleViewHolder.subtitleView.setVisibility(View.VISIBLE);
            } else if (jsonPathHolder.getValue("jenis").equalsIgnoreCase("shift")) {
                int jadwalCount = jsonPathHolder.selectList("jadwal").size();
                // No entries in "jadwal" shows the no-schedule message and keeps the nested list
                // hidden.
                if (jadwalCount == 0) {
                    shiftScheduleViewHolder.subtitleView.setText(this.fragment.getString(R.string.tukarjadwalshift_text_tidakadajadwal));
                    shiftScheduleViewHolder.subtitleView.setVisibility(View.VISIBLE);
                    return;
                }
                if (jadwalCount > 0) {
                    // The new adapter gets this row's position as dayIndex, tying its writes to
                    // scheduleList.get(position).
                    ShiftDayAdapter shiftDayAdapter = new ShiftDayAdapter(scheduleList.get(position).selectList("jadwal"), position);
                    shiftScheduleViewHolder.nestedList.setHasFixedSize(true);
                    shiftScheduleViewHolder.nestedList.setLayoutManager(new LinearLayoutManager(this.fragment.getContext(), LinearLayoutManager.VERTICAL, false));
                    shiftScheduleViewHolder.nestedList.setAdapter(shiftDayAdapter);
                    // With nested scrolling off, the inner list scrolls together with the outer
                    // one.
                    shiftScheduleViewHolder.nestedList.setNestedScrollingEnabled(false);
                    shiftScheduleViewHolder.nestedList.setVisibility(View.VISIBLE);
                }
            }
        }

        public final class ShiftScheduleViewHolder
                extends RecyclerView.ViewHolder {
            RecyclerView nestedList;
            TextView subtitleView;
            TextView titleView;

            public ShiftScheduleViewHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.itemTitle);
                this.subtitleView = (TextView) itemView.findViewById(R.id.teks_secondary);
                this.nestedList = (RecyclerView) itemView.findViewById(R.id.recycler_view_list);
            }
        }
    }
}
