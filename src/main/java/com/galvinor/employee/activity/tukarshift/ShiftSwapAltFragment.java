/*
 * Shows a period heading and a vertical list of per-day work schedules from the fragment
 * arguments, and lets the user tick shift entries on shift days. onCreateView loads "periode" and
 * the "jadwal" list into scheduleList. It then attaches AltShiftScheduleAdapter, which draws one
 * row per day and, for a shift day with entries, nests an AltShiftDayAdapter of checkboxes.
 * Ticking a box writes "1" or "0" under "dijadwalkan" in the nested entry and, by path, in the
 * matching day of scheduleList. getSchedules hands out that list, so it holds the user's choices
 * only after onCreateView has run.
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

public final class ShiftSwapAltFragment
        extends Fragment {
    /**
     * Day entries read by both adapters. This is null until onCreateView runs, and stays null if
     * the arguments carry no "jadwal" list, in which case the outer list shows no rows.
     */
    List<JsonPathHolder> scheduleList;

    private View rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.pilihshift_pegawaib, container, false);
        // getArguments() is dereferenced without a check, so the fragment must be created with an
        // arguments Bundle; "periode" becomes the heading text and "jadwal" the day list.
        Bundle args = getArguments();
        String periode = args.getString("periode");
        scheduleList = args.getParcelableArrayList("jadwal");
        ((TextView) rootView.findViewById(R.id.periode_text)).setText(periode);

        AltShiftScheduleAdapter mAdapter = new AltShiftScheduleAdapter();
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
        // Draws the pembatas drawable as a divider between day rows.
        mRecyclerView.addItemDecoration(new DividerDecoration(ContextCompat.getDrawable(getContext(), R.drawable.pembatas)));

        return rootView;
    }

    /**
     * Returns the same list the checkboxes write into, so a caller reading it after user input
     * sees each entry's "dijadwalkan" flag.
     */
    public final List<JsonPathHolder> getSchedules() {
        return scheduleList;
    }

    /**
     * Checkbox list for one day's "jadwal" entries. dayIndex ties it to that day's slot in
     * scheduleList so each tick is mirrored there.
     */
    final class AltShiftDayAdapter
            extends RecyclerView.Adapter {
        // Set while a row is being bound so setChecked() does not write back into the data
        boolean binding;
        /**
         * This day's entries, as selected from the day holder by the outer adapter; null gives
         * zero rows.
         */
        List<JsonPathHolder> items;
        /**
         * Position of the owning day in scheduleList, used to build the write path in the
         * listeners.
         */
        int dayIndex;

        public AltShiftDayAdapter(List<JsonPathHolder> items, int index) {
            this.items = items;
            this.dayIndex = index;
        }

        @Override
        public final int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.jadwalshift_item, null);
            return new AltShiftCheckViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // binding stays true through the listener swap and setChecked below and is cleared at
            // the end. The change event that setChecked fires on a reused row is therefore ignored
            // instead of stored as a user choice.
            this.binding = true;
            final JsonPathHolder jsonPathHolder = this.items.get(position);
            // An entry with an empty idjamkerjashift is shown with the dashboard_label_harilibur
            // text; any other entry shows its namashift. Both branches store a tick in the same
            // way.
            if (jsonPathHolder.getValue("idjamkerjashift").isEmpty()) {
                ((AltShiftCheckViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
                ((AltShiftCheckViewHolder) holder).checkBox.setText(getString(R.string.dashboard_label_harilibur));
                ((AltShiftCheckViewHolder) holder).checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!binding) {
                            // Example: ticking row 2 of the day at dayIndex 4 sets dijadwalkan to
                            // "1" on items[2] and writes "jadwal[2]->dijadwalkan" on
                            // scheduleList[4]. The first value is what the next bind reads back;
                            // the second is in the list getSchedules returns.
                            items.get(position).setValue("dijadwalkan", isChecked ? "1" : "0");
                            scheduleList.get(dayIndex).setValue("jadwal[" + position + "]->dijadwalkan", isChecked ? "1" : "0");
                        }
                    }
                });
                ((AltShiftCheckViewHolder) holder).checkBox.setChecked(jsonPathHolder.toJsonObject().has("dijadwalkan") ? jsonPathHolder.getValue("dijadwalkan").equalsIgnoreCase("1") : false);
            } else {
                ((AltShiftCheckViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
                ((AltShiftCheckViewHolder) holder).checkBox.setText(jsonPathHolder.getValue("namashift"));
                ((AltShiftCheckViewHolder) holder).checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!binding) {
                            items.get(position).setValue("dijadwalkan", isChecked ? "1" : "0");
                            scheduleList.get(dayIndex).setValue("jadwal[" + position + "]->dijadwalkan", isChecked ? "1" : "0");
                        }
                    }
                });
                ((AltShiftCheckViewHolder) holder).checkBox.setChecked(jsonPathHolder.toJsonObject().has("dijadwalkan") ? jsonPathHolder.getValue("dijadwalkan").equalsIgnoreCase("1") : false);
            }

            this.binding = false;
        }

        public final class AltShiftCheckViewHolder
                extends RecyclerView.ViewHolder {
            CheckBox checkBox;

            public AltShiftCheckViewHolder(View itemView) {
                super(itemView);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.cbshift);
            }
        }
    }

    /**
     * Outer adapter with one row per scheduleList entry, showing the day title plus either a
     * status line or a nested checkbox list.
     */
    final class AltShiftScheduleAdapter
            extends RecyclerView.Adapter {
        private ShiftSwapAltFragment altFragment;

        /**
         * Keeps the enclosing fragment so the adapter can read scheduleList, its context and its
         * strings.
         */
        private AltShiftScheduleAdapter() {
            this.altFragment = ShiftSwapAltFragment.this;
        }

        @Override
        public final int getItemCount() {
            if (altFragment.scheduleList != null) {
                return altFragment.scheduleList.size();
            }
            return 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AltShiftScheduleViewHolder(LayoutInflater.from(altFragment.getContext()).inflate(R.layout.pilihshift_pegawaiadapter, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AltShiftScheduleViewHolder altShiftScheduleViewHolder = (AltShiftScheduleViewHolder) holder;
            JsonPathHolder jsonPathHolder = this.altFragment.scheduleList.get(position);

            // hari must be integer text, or Integer.parseInt throws NumberFormatException. The
            // title reads "<day name>, <short date>".
            altShiftScheduleViewHolder.titleView.setText(AppUtils.getDayName(altFragment.getContext(), Integer.parseInt(jsonPathHolder.getValue("hari"))) + ", " +
                AppUtils.formatDateShort(altFragment.getContext(), jsonPathHolder.getValue("tanggal")));
            // Both optional views are hidden first because holders are reused. Each branch below
            // reopens only what it needs, and a jenis other than full or shift leaves only the
            // title showing.
            altShiftScheduleViewHolder.subtitleView.setVisibility(View.GONE);
            altShiftScheduleViewHolder.nestedList.setVisibility(View.GONE);

            // A day whose idjamkerja is the literal text "null", in any case, gets the
            // no-working-hours message and no nested list.
            if (jsonPathHolder.getValue("idjamkerja").equalsIgnoreCase("null")) {
                altShiftScheduleViewHolder.subtitleView.setText(this.altFragment.getString(R.string.tukarjadwalshift_text_tidakadajamkerja));
                altShiftScheduleViewHolder.subtitleView.setVisibility(View.VISIBLE);
                return;
            }

            if (jsonPathHolder.getValue("jenis").equalsIgnoreCase("full")) {
                // Full-time days show the jamkerjafull label, then " : ", then the entry's nama.
                altShiftScheduleViewHolder.subtitleView.setText(this.altFragment.getString(R.string.tukarjadwalshift_text_jamkerjafull) + " : " + jsonPathHolder.getValue("nama"));
                altShiftScheduleViewHolder.subtitleView.setVisibility(View.VISIBLE);
            } else if (jsonPathHolder.getValue("jenis").equalsIgnoreCase("shift")) {
                int jadwalCount = jsonPathHolder.selectList("jadwal").size();
                // An empty "jadwal" list gets the no-schedule message instead of an empty nested
                // list.
                if (jadwalCount == 0) {
                    altShiftScheduleViewHolder.subtitleView.setText(this.altFragment.getString(R.string.tukarjadwalshift_text_tidakadajadwal));
                    altShiftScheduleViewHolder.subtitleView.setVisibility(View.VISIBLE);
                    return;
                }
                if (jadwalCount > 0) {
                    // A fresh day adapter is built on every bind with this row's position as
                    // dayIndex, so checkbox writes land in this day's entry.
                    AltShiftDayAdapter altShiftDayAdapter = new AltShiftDayAdapter(scheduleList.get(position).selectList("jadwal"), position);
                    altShiftScheduleViewHolder.nestedList.setHasFixedSize(true);
                    altShiftScheduleViewHolder.nestedList.setLayoutManager(new LinearLayoutManager(this.altFragment.getContext(), LinearLayoutManager.VERTICAL, false));
                    altShiftScheduleViewHolder.nestedList.setAdapter(altShiftDayAdapter);
                    // Turning off nested scrolling makes the inner list move with the outer list
                    // instead of scrolling on its own.
                    altShiftScheduleViewHolder.nestedList.setNestedScrollingEnabled(false);
                    altShiftScheduleViewHolder.nestedList.setVisibility(View.VISIBLE);
                }
            }
        }

        public final class AltShiftScheduleViewHolder
                extends RecyclerView.ViewHolder {
            RecyclerView nestedList;
            TextView subtitleView;
            TextView titleView;

            public AltShiftScheduleViewHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.itemTitle);
                this.subtitleView = (TextView) itemView.findViewById(R.id.teks_secondary);
                this.nestedList = (RecyclerView) itemView.findViewById(R.id.recycler_view_list);
            }
        }
    }
}
