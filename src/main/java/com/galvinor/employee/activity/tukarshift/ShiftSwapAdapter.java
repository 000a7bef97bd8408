/*
 * Shows a list of shift-swap requests, each a JsonPathHolder, as cards in an adapter-backed list.
 * The constructor builds one Picasso instance whose OkHttp client adds authorization headers, and
 * getView uses it to fetch the other employee's thumbnail. getView then fills in name, pin, a
 * status line and two schedule lists read from "detail_a" and "detail_b". Requests in status "w"
 * get a highlighted card with white text, and all others get a light card with dark text. Rows are
 * recycled, so getView resets everything a previous item may have left on the view, and it writes
 * a flag into the holder to remember a failed photo load.
 */
package com.galvinor.employee.activity.tukarshift;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.a.a_2;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget._RoundRectDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.intenthelper.PhotoView;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class ShiftSwapAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor stores this reference rather than a copy, so changes to the caller's list
     * appear once the host asks the adapter to redraw.
     */
    private List<JsonPathHolder> shifts;
    /**
     * One Picasso shared by every row, so every photo load goes through the client built in the
     * constructor.
     */
    Picasso picasso;
    /**
     * Size in pixels used for both the width and the height of each thumbnail. getDimension has
     * already converted the dp value for the screen density.
     */
    private int thumbnailSize;

    public ShiftSwapAdapter(Context context, List<JsonPathHolder> shifts) {
        this.context = context;
        this.shifts = shifts;

        // Image requests carry the stored access token
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();

                Request request = original.newBuilder()
                                          .addHeader("Authorization", "Bearer " + a_2.getAccessToken(ShiftSwapAdapter.this.context))
                                          .addHeader("Content-Type", "application/json")
                                          .method(original.method(), original.body())
                                          .build();

                return chain.proceed(request);
            }
        }).build();

        Picasso.Builder builder = new Picasso.Builder(this.context);
        // OkHttp3Downloader sends Picasso's downloads through the client above. Without it, images
        // would be requested without these headers.
        builder.downloader(new OkHttp3Downloader(client));
        picasso = builder.build();

        thumbnailSize = (int) this.context.getResources().getDimension(R.dimen.umum_48dp);
    }

    @Override
    public final int getCount() {
        return shifts.size();
    }

    @Override
    public final Object getItem(int position) {
        return shifts.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is just the position, so an id does not follow its item when the list changes.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The same inflater is used again below for the schedule rows.
        final LayoutInflater inflater = LayoutInflater.from(context);
        // A view is inflated only when convertView is null. A recycled view still holds the text,
        // colors, photo and child rows of an earlier item, and the rest of the method overwrites
        // all of them.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tukarshift_adapter, parent, false);
        }

        final JsonPathHolder holder = shifts.get(position);
        // The photo URL is built from three parts separated by slashes; for example, company 7 and
        // employee 42 give pegawaiPhoto + "/7/42".
        final ImageView photo = (ImageView) convertView.findViewById(R.id.pegawai_b);
        // The photo of the other employee of the swap, whose id the row carries.
        final String alamat = ApiEndpoints.pegawaiPhoto + "/" + a_2.Preferences.load(context).idPerusahaan + "/" + holder.getValue("idpegawai");
        // Once the photo failed to load, it is not requested again for this item
        if (!holder.getValue("loadfotoerror").equalsIgnoreCase("y")) {
            try {
                // The placeholder shows while loading and the same drawable shows on error. resize
                // followed by centerCrop fills a square box; for example, 48dp at density 2 gives
                // 96 by 96 pixels.
                picasso.load(alamat)
                       .placeholder(R.drawable.nopic)
                       .noFade()
                       .resize(thumbnailSize, thumbnailSize)
                       .centerCrop()
                       .error(R.drawable.nopic)
                       .into(photo, new Callback() {

                           @Override
                           public final void onSuccess() {
                           }

                           @Override
                           public final void onError() {
                               // The flag is written into the shared holder, so the next getView
                               // for this item takes the else branch and makes no new request.
                               holder.setValue("loadfotoerror", "y");
                           }
                       });
                // The tap listener is set only in this branch. It passes PhotoView the same URL,
                // the employee name as the toolbar title and the placeholder drawable.
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent intent = new Intent(context, PhotoView.class);
                        intent.putExtra("alamat", alamat);
                        intent.putExtra("headertoolbar", holder.getValue("nama"));
                        intent.putExtra("placeholder", R.drawable.nopic);
                        context.startActivity(intent);
                    }
                });
            } catch (Exception e) {
                // An exception while starting the load is only printed, and the text and schedules
                // below are still filled in.
                e.printStackTrace();
            }
        } else {
            // A recycled row drops the photo and the tap of the item it showed before.
            picasso.cancelRequest(photo);
            photo.setImageResource(R.drawable.nopic);
            photo.setOnClickListener(null);
        }

        final TextView nama = (TextView) convertView.findViewById(R.id.teks_primary_b);
        nama.setText(holder.getValue("nama"));

        final TextView pin = (TextView) convertView.findViewById(R.id.teks_secondary_b);
        pin.setText(holder.getValue("pin"));

        TextView ditukar = (TextView) convertView.findViewById(R.id.label_ditukar);
        TextView dengan = (TextView) convertView.findViewById(R.id.label_ditukar_dengan);

        // The status line is the status label, then " : ", then a message chosen by a
        // case-insensitive match on the code. For example, status "W" gives the label followed by
        // the w message.
        final TextView status = (TextView) convertView.findViewById(R.id.status_permintaan);
        String keterangan = "";
        if (holder.getValue("status").equalsIgnoreCase("w")) {
            keterangan = context.getString(R.string.umum_label_keteranganstatus) + " : " + context.getString(R.string.notifikasi_jadwalshift_w);
        } else if (holder.getValue("status").equalsIgnoreCase("a")) {
            keterangan = context.getString(R.string.umum_label_keteranganstatus) + " : " + context.getString(R.string.notifikasi_jadwalshift_a);
        } else if (holder.getValue("status").equalsIgnoreCase("v")) {
            keterangan = context.getString(R.string.umum_label_keteranganstatus) + " : " + context.getString(R.string.notifikasi_jadwalshift_a);
        } else if (holder.getValue("status").equalsIgnoreCase("d")) {
            keterangan = context.getString(R.string.umum_label_keteranganstatus) + " : " + context.getString(R.string.notifikasi_jadwalshift_d);
        } else if (holder.getValue("status").equalsIgnoreCase("c")) {
            keterangan = context.getString(R.string.umum_label_keteranganstatus) + " : " + context.getString(R.string.notifikasi_jadwalshift_c);
        }
        // Any other code, including an empty one, leaves keterangan empty and hides the line with
        // GONE so it takes no space. VISIBLE must be set again because a recycled row may have
        // been hidden.
        if (keterangan.equalsIgnoreCase("")) {
            status.setVisibility(View.GONE);
        } else {
            status.setVisibility(View.VISIBLE);
            status.setText(keterangan);
        }

        CardView cardForm = (CardView) convertView.findViewById(R.id.form);
        // Both branches set the card color and all five text colors, so a recycled row never keeps
        // the look of its previous status. The drawable reuses the card's own radius so the
        // corners stay rounded.
        if (holder.getValue("status").equalsIgnoreCase("w")) {
            cardForm.setBackgroundDrawable(new _RoundRectDrawable(ContextCompat.getColor(context, R.color.warna_konfirmasi), cardForm.getRadius()));
            nama.setTextColor(ContextCompat.getColor(context, R.color.white));
            pin.setTextColor(ContextCompat.getColor(context, R.color.white));
            ditukar.setTextColor(ContextCompat.getColor(context, R.color.white));
            dengan.setTextColor(ContextCompat.getColor(context, R.color.white));
            status.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            cardForm.setBackgroundDrawable(new _RoundRectDrawable(ContextCompat.getColor(context, R.color.white1), cardForm.getRadius()));
            nama.setTextColor(ContextCompat.getColor(context, R.color.black_text));
            pin.setTextColor(ContextCompat.getColor(context, R.color.black_text));
            ditukar.setTextColor(ContextCompat.getColor(context, R.color.black_text));
            dengan.setTextColor(ContextCompat.getColor(context, R.color.black_text));
            status.setTextColor(ContextCompat.getColor(context, R.color.black_text));
        }

        LinearLayout jadwalditukar = (LinearLayout) convertView.findViewById(R.id.jadwalyangditukar);
        List<JsonPathHolder> jadwalpegawaia = holder.selectList("detail_a");
        int listsizea = jadwalpegawaia.size();
        // Clearing first removes the rows added when this view showed another item. Without it,
        // schedules would pile up each time the view is recycled.
        jadwalditukar.removeAllViews();
        for (int i = 0; i < listsizea; i++) {
            // Inflated without a parent, so the root's own layout attributes are not applied and
            // addView gives it default LinearLayout params.
            View listcek = inflater.inflate(R.layout.jadwal_ditukar, null, false);
            JsonPathHolder jadwalpegawai = jadwalpegawaia.get(i);
            TextView tanggal = (TextView) listcek.findViewById(R.id.teks_tanggal);
            // Each schedule row reads as a short date, then " : ", then the shift name.
            tanggal.setText(AppUtils.formatDateShort(context, jadwalpegawai.getValue("tanggal")) + " : ");
            String namashift = jadwalpegawai.getValue("namashift");
            // An empty shift name is shown as the day-off label.
            if (namashift.equalsIgnoreCase("")) {
                namashift = context.getString(R.string.dashboard_label_harilibur);
            }
            TextView namashiftsingkat = (TextView) listcek.findViewById(R.id.teks_namashift);
            namashiftsingkat.setText(namashift);
            // Schedule text follows the same "w" rule as the card, so it stays readable on either
            // background.
            if (holder.getValue("status").equalsIgnoreCase("w")) {
                tanggal.setTextColor(ContextCompat.getColor(context, R.color.white));
                namashiftsingkat.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                tanggal.setTextColor(ContextCompat.getColor(context, R.color.black_text));
                namashiftsingkat.setTextColor(ContextCompat.getColor(context, R.color.black_text));
            }
            jadwalditukar.addView(listcek);
        }

        LinearLayout jadwalpertukaran = (LinearLayout) convertView.findViewById(R.id.jadwalpegawaib);
        List<JsonPathHolder> jadwalpertukarana = holder.selectList("detail_b");
        int listsizeb = jadwalpertukarana.size();
        // Same clearing and row building as the first list, but filled from "detail_b".
        jadwalpertukaran.removeAllViews();
        for (int i = 0; i < listsizeb; i++) {
            View listcek = inflater.inflate(R.layout.jadwal_ditukar, null, false);
            JsonPathHolder jadwalpegawai = jadwalpertukarana.get(i);
            TextView tanggal = (TextView) listcek.findViewById(R.id.teks_tanggal);
            tanggal.setText(AppUtils.formatDateShort(context, jadwalpegawai.getValue("tanggal")) + " : ");
            String namashift = jadwalpegawai.getValue("namashift");
            if (namashift.equalsIgnoreCase("")) {
                namashift = context.getString(R.string.dashboard_label_harilibur);
            }
            TextView namashiftsingkat = (TextView) listcek.findViewById(R.id.teks_namashift);
            namashiftsingkat.setText(namashift);
            if (holder.getValue("status").equalsIgnoreCase("w")) {
                tanggal.setTextColor(ContextCompat.getColor(context, R.color.white));
                namashiftsingkat.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                tanggal.setTextColor(ContextCompat.getColor(context, R.color.black_text));
                namashiftsingkat.setTextColor(ContextCompat.getColor(context, R.color.black_text));
            }
            jadwalpertukaran.addView(listcek);
        }

        return convertView;
    }
}
