/*
 * Feeds work-hour rows, each a JsonPathHolder read by string keys, to an adapter view and lets
 * them be filtered by their displayed date. allItems keeps the full data set and shownItems the
 * subset on screen; the constructor makes both point at the same list, and only the filter later
 * replaces shownItems. getView fills a recycled or newly inflated card with the date, durations
 * and signed start and end differences. It then colours the card by a three-way classification of
 * the row and wires a popup menu that opens DetailRekapAbsen for the row's id.
 */
package com.galvinor.employee.activity.jamkerja;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget._RoundRectDrawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.FilterableAdapter;

import java.util.ArrayList;
import java.util.List;

public final class JamKerjaAdapter extends FilterableAdapter {
    private Filter filter;
    /**
     * Source list that every filter pass searches; it is never modified or replaced here, so
     * clearing the filter text restores every row.
     */
    private List<JsonPathHolder> allItems;
    /**
     * List that getCount, getItem and getView read; after a filter pass it is the filtered list,
     * so positions index filtered results, not allItems.
     */
    private List<JsonPathHolder> shownItems;
    /**
     * Context for inflating rows, reading strings and colours, formatting values in the filter,
     * and starting the detail screen.
     */
    Activity activity;


    public JamKerjaAdapter(Activity activity, List<JsonPathHolder> data) {
        this.activity = activity;
        this.allItems = data;
        this.shownItems = data;
    }


    @Override
    public final int getCount() {
        // Follows shownItems, so after filtering this is the number of matches, which may be zero.
        return shownItems.size();
    }

    @Override
    public final Object getItem(final int position) {
        return shownItems.get(position);
    }

    @Override
    public final long getItemId(final int position) {
        // The id is only the position in the current shownItems, so the same row gets a different
        // id once a filter changes the list.
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        // Reuses a recycled row when one is offered; every widget below is then reset for the new
        // row, so nothing from the earlier binding may be left unset.
        if (convertView == null) {
            // Passes parent so the row's layout params resolve against it, with attachToRoot false
            // because the adapter view adds the row itself.
            view = LayoutInflater.from(this.activity).inflate(R.layout.jamkerja_adapter, parent, false);
        } else {
            view = convertView;
        }


        CardView cardForm = (CardView) view.findViewById(R.id.form);
        final JsonPathHolder rowData = shownItems.get(position);

        TextView labelTanggal_primary = (TextView) view.findViewById(R.id.label_tanggal_primary);
        TextView labelTanggal_secondary = (TextView) view.findViewById(R.id.label_tanggal_secondary);
        TextView tanggal = (TextView) view.findViewById(R.id.tanggal);

        TextView labelSelisihMasuk_primary = (TextView) view.findViewById(R.id.label_selisihmasuk_primary);
        TextView labelSelisihMasuk_secondary = (TextView) view.findViewById(R.id.label_selisihmasuk_secondary);
        TextView selisihMasuk = (TextView) view.findViewById(R.id.selisihmasuk);

        TextView labelSelisihKeluar_primary = (TextView) view.findViewById(R.id.label_selisihkeluar_primary);
        TextView labelSelisihKeluar_secondary = (TextView) view.findViewById(R.id.label_selisihkeluar_secondary);
        TextView selisihKeluar = (TextView) view.findViewById(R.id.selisihkeluar);


        TextView labelLamakerja_primary = (TextView) view.findViewById(R.id.label_lamakerja_primary);
        TextView labelLamakerja_secondary = (TextView) view.findViewById(R.id.label_lamakerja_secondary);
        TextView lamakerja = (TextView) view.findViewById(R.id.lamakerja);


        TextView labelLamaLembur_primary = (TextView) view.findViewById(R.id.label_lamalembur_primary);
        TextView labelLamaLembur_secondary = (TextView) view.findViewById(R.id.label_lamalembur_secondary);
        TextView lamalembur = (TextView) view.findViewById(R.id.lamalembur);

        // set
        tanggal.setText(AppUtils.formatDateShort(this.activity, rowData.getValue("tanggal")));
        // The "lamakerja" and "lamalembur" values must be decimal integer strings; anything else
        // makes Long.parseLong throw NumberFormatException.
        lamakerja.setText(AppUtils.formatDuration(this.activity, Long.parseLong(rowData.getValue("lamakerja"))));

        lamalembur.setText(AppUtils.formatDuration(this.activity, Long.parseLong(rowData.getValue("lamalembur"))));

        String durationSelisih = "";
        // The sign of "selisihmasuk" picks the label and the magnitude is shown, e.g. "-300" shows
        // the duration of 300 under the terlambat label, while "120" shows 120 under
        // datanglebihawal.
        if (Integer.parseInt(rowData.getValue("selisihmasuk")) < 0) {
            durationSelisih = AppUtils.formatDuration(this.activity, -Long.parseLong(rowData.getValue("selisihmasuk")));
            // The primary label is set in both branches because a recycled row would otherwise
            // keep the previous row's label.
            labelSelisihMasuk_primary.setText(this.activity.getString(R.string.dashboardjamkerja_label_terlambat));
        } else if (Integer.parseInt(rowData.getValue("selisihmasuk")) >= 0) {
            durationSelisih = AppUtils.formatDuration(this.activity, Long.parseLong(rowData.getValue("selisihmasuk")));
            labelSelisihMasuk_primary.setText(this.activity.getString(R.string.dashboardjamkerja_label_datanglebihawal));
        }
        selisihMasuk.setText(durationSelisih);


        // Same pattern for "selisihkeluar": negative gives the pulangawal label with the negated
        // value, and zero or positive gives pulangterlambat, e.g. "0" shows a zero duration as
        // pulangterlambat.
        durationSelisih = "";
        if (Integer.parseInt(rowData.getValue("selisihkeluar")) < 0) {
            durationSelisih = AppUtils.formatDuration(this.activity, -Long.parseLong(rowData.getValue("selisihkeluar")));
            labelSelisihKeluar_primary.setText(this.activity.getString(R.string.dashboardjamkerja_label_pulangawal));
        } else if (Integer.parseInt(rowData.getValue("selisihkeluar")) >= 0) {
            durationSelisih = AppUtils.formatDuration(this.activity, Long.parseLong(rowData.getValue("selisihkeluar")));
            labelSelisihKeluar_primary.setText(this.activity.getString(R.string.dashboardjamkerja_label_pulangterlambat));
        }
        selisihKeluar.setText(durationSelisih);


        ImageView menuLogAbsen = (ImageView) view.findViewById(R.id.menu_log_absen);
        // A new listener is attached on every bind, replacing the previous one, so a recycled
        // row's menu acts on the rowData captured for this position.
        menuLogAbsen.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                final PopupMenu popupMenu = new PopupMenu(activity, v);
                popupMenu.getMenuInflater().inflate(R.menu.botsheet_pegawai_facedandetail, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(final MenuItem item) {
                        // Only the detail item is handled; any other item returns false and is
                        // left to default handling.
                        switch (item.getItemId()) {
                            case R.id.detail: {
                                Intent intent = new Intent(activity, DetailRekapAbsen.class);
                                // The row's "id" value is passed as a string extra named "id" to
                                // DetailRekapAbsen.
                                intent.putExtra("id", rowData.getValue("id"));
                                activity.startActivity(intent);
                                return true;
                            }
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
// cek hari libur
        if ((rowData.getValue("jenisjamkerja").equalsIgnoreCase("full") && rowData.getValue("idjamkerjakhusus").isEmpty() &&
                (!rowData.getValue("idharilibur").isEmpty() || rowData.getValue("jadwalmasukkerja").equalsIgnoreCase("t"))) ||
                (rowData.getValue("jenisjamkerja").equalsIgnoreCase("shift") && rowData.getValue("idjamkerjakhusus").isEmpty() &&
                        rowData.getValue("jadwalmasukkerja").equalsIgnoreCase("t"))) {
            // bahwa libur

            cardForm.setBackgroundDrawable(new _RoundRectDrawable(ContextCompat.getColor(this.activity, R.color.harilibur), cardForm.getRadius()));


            // Reached when the row is a holiday: either jenisjamkerja is "full" with an empty
            // idjamkerjakhusus and either a non-empty idharilibur or jadwalmasukkerja "t", or it
            // is "shift" with an empty idjamkerjakhusus and jadwalmasukkerja "t". E.g. "FULL", "",
            // "" and "t" lands here, while any non-empty idjamkerjakhusus never does. Each branch
            // sets the background, every text colour and the icon tint, so recycled rows carry no
            // colours from an earlier binding.
            labelTanggal_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            labelTanggal_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            tanggal.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));

            labelSelisihMasuk_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            labelSelisihMasuk_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            selisihMasuk.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));

            labelSelisihKeluar_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            labelSelisihKeluar_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            selisihKeluar.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));

            labelLamakerja_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            labelLamakerja_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            lamakerja.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));

            labelLamaLembur_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            labelLamaLembur_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            lamalembur.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));

            // The menu icon is tinted to the same colour as the text so it stays visible on the
            // coloured card.
            menuLogAbsen.setImageDrawable(AppUtils.getTintedDrawable(this.activity, R.drawable.menu_log, R.color.white_text_1));

// cek masuk kerja pada hari yang bukan libur
        } else if (rowData.getValue("masukkerja").equalsIgnoreCase("t") &&
                !(rowData.getValue("jenisjamkerja").equalsIgnoreCase("full") && rowData.getValue("idjamkerjakhusus").isEmpty() &&
                        (!rowData.getValue("idharilibur").isEmpty() || rowData.getValue("jadwalmasukkerja").equalsIgnoreCase("t"))) &&
                !(rowData.getValue("jenisjamkerja").equalsIgnoreCase("shift") && rowData.getValue("idjamkerjakhusus").isEmpty() &&
                        rowData.getValue("jadwalmasukkerja").equalsIgnoreCase("t"))
        ) {

            // Reached when the holiday test failed and masukkerja equals "t" ignoring case; it
            // uses the same white text as the holiday branch but a different card colour.
            cardForm.setBackgroundDrawable(new _RoundRectDrawable(ContextCompat.getColor(this.activity,
                    R.color.color_88), cardForm.getRadius()));

            labelTanggal_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            labelTanggal_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            tanggal.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));

            labelSelisihMasuk_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            labelSelisihMasuk_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            selisihMasuk.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));

            labelSelisihKeluar_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            labelSelisihKeluar_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            selisihKeluar.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));

            labelLamakerja_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            labelLamakerja_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            lamakerja.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));

            labelLamaLembur_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            labelLamaLembur_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));
            lamalembur.setTextColor(ContextCompat.getColor(this.activity, R.color.white_text_1));

            menuLogAbsen.setImageDrawable(AppUtils.getTintedDrawable(this.activity, R.drawable.menu_log, R.color.white_text_1));

        } else {

            // bukan masuk kerja atau libur

            cardForm.setBackgroundDrawable(new _RoundRectDrawable(ContextCompat.getColor(this.activity, android.R.color.white), cardForm.getRadius()));

            // Fallback for rows that are neither holidays nor worked days: white card with dark
            // text and a dark icon.
            labelTanggal_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));
            labelTanggal_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));
            tanggal.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));

            labelSelisihMasuk_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));
            labelSelisihMasuk_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));
            selisihMasuk.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));

            labelSelisihKeluar_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));
            labelSelisihKeluar_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));
            selisihKeluar.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));

            labelLamakerja_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));
            labelLamakerja_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));
            lamakerja.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));

            labelLamaLembur_primary.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));
            labelLamaLembur_secondary.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));
            lamalembur.setTextColor(ContextCompat.getColor(this.activity, R.color.black_text_1));

            // Tint matches the dark text so the icon contrasts with the white card.
            menuLogAbsen.setImageDrawable(AppUtils.getTintedDrawable(this.activity, R.drawable.menu_log, R.color.black_text_1));
        }

        return view;
    }


    @Override
    public final Filter getFilter() {
        // Created once on first request and reused, so all filter requests go through one
        // JamKerjaFilter instance.
        if (filter == null) {
            filter = new JamKerjaFilter();
        }
        return filter;
    }


    /**
     * Holds an explicit reference to the outer adapter so both filtering phases can read allItems
     * and write shownItems.
     */
    final class JamKerjaFilter extends Filter {
        private JamKerjaAdapter adapter;

        private JamKerjaFilter() {
            this.adapter = JamKerjaAdapter.this;
        }

        @Override
        protected final FilterResults performFiltering(final CharSequence constraint) {
            final List<JsonPathHolder> filteredList = new ArrayList<>();
            final FilterResults results = new FilterResults();
            // Lowercasing both this string and each formatted date makes the match
            // case-insensitive.
            final String filterString = constraint.toString().toLowerCase();

            // Android runs performFiltering off the UI thread; this pass only reads allItems and
            // builds a new list, leaving shownItems untouched until publishResults.
            for (JsonPathHolder item : adapter.allItems) {
                // Matching uses the formatted short date, the same text shown on the card, rather
                // than the raw "tanggal" value; an empty filter string matches every row because
                // contains("") is always true.
                String tanggal = AppUtils.formatDateShort(adapter.activity, item.getValue("tanggal")).toLowerCase();
                if (tanggal.contains(filterString)) filteredList.add(item);
            }

            results.count = filteredList.size();
            results.values = filteredList;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final void publishResults(final CharSequence constraint, final FilterResults results) {
            try {
                // publishResults runs on the UI thread, so shownItems is swapped here before
                // notifyDataSetChanged makes the view re-read the count and rows.
                adapter.shownItems = (List<JsonPathHolder>) results.values;
                // Receives the new match count so the activity can show or hide its empty-state
                // view, including when zero rows match.
                AppUtils.setNoDataVisible(adapter.activity, adapter.shownItems.size());
                adapter.notifyDataSetChanged();
            } catch (final Exception e) {
                // Any exception in publishing is printed and swallowed, so the failure does not
                // propagate to the caller.
                e.printStackTrace();
            }
        }
    }


}
