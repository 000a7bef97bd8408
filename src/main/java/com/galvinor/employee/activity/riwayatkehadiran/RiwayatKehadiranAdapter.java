/*
 * Builds the attendance history rows: a thumbnail photo, an entry or exit label on a coloured
 * badge, the formatted time, the machine and a menu icon. The constructor reads the access token
 * once from the local database and builds a Picasso instance whose OkHttp client adds a bearer
 * Authorization header to every image request. getView reads the user's name and company id from
 * the database on each call and uses them for the label and the photo URLs. Counting and lookup
 * use items; filteredItems is only handed on to the detail screen by MenuItemClickListener.
 */
package com.galvinor.employee.activity.riwayatkehadiran;

import android.app.Activity;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.intenthelper.PhotoView;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class RiwayatKehadiranAdapter extends BaseAdapter
{
    /**
     * Package-visible Picasso that sends the bearer token; plain Picasso would load the photo URLs
     * without it.
     */
    Picasso picasso;
    /**
     * Thumbnail edge in pixels, used for both width and height.
     */
    private int thumbSize;
    private List<JsonPathHolder> items;
    private EmployeeDatabase session;
    Activity activity;

    /**
     * Starts empty and is replaced only by setFilteredItems.
     */
    List<JsonPathHolder> filteredItems;

    public RiwayatKehadiranAdapter (Activity activity, List<JsonPathHolder> items)
    {
        this.activity = activity;
        this.items = items;
        session = new EmployeeDatabase( activity );

        // The database is opened just for this read and closed at once.
        session.open();
        // Captured once, so requests made by this adapter keep sending this token even if the
        // stored one later changes.
        final String token = session.getAccessToken();
        session.close();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Add interceptor to add header data
        builder.addInterceptor (new Interceptor()
        {
            @Override
            public Response intercept (Chain chain) throws IOException
            {
                Request request = chain.request();
                Request newRequest = request.newBuilder()
                    .addHeader ("Authorization", "Bearer " + token)
                    .addHeader ("Content-Type", "application/json")
                    .method (request.method(), request.body())
                    .build();

                return chain.proceed (newRequest);
            }
        });

        // Create OkHttp3 client
        OkHttpClient okHttpClient = builder.build();

        // Initialize Picasso library
        picasso = new Picasso.Builder (activity)
            .downloader (new OkHttp3Downloader (okHttpClient))
            .build();
        
        // getDimension gives pixels as a float; the cast drops the fraction.
        thumbSize = (int) activity.getResources().getDimension (R.dimen.umum_64dp);

        filteredItems= new ArrayList<>();

    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem ( final int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId ( final int position)
    {
        return position;
    }

    @Override
    public View getView ( final int position, View view, ViewGroup viewGroup )
    {
        final JsonPathHolder row = items.get(position);
        // A recycled row view is reused, so every field below is set again for the current row.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate( R.layout.riwayatkehadiran_adapter, viewGroup, false);
        }

        ImageView photo = view.findViewById(R.id.pegawai_foto);

        // Read on every bind, so each row shows the current user's name and uses the current
        // company id.
        session.open();
        final String nama = session.getNama();
        final int idPerusahaan = session.getIdPerusahaan();
        session.close();

        try
        {
            // Thumbnail URL is attendanceLog/rowId/companyId/_thumb, resized to a thumbSize square
            // and center-cropped, with nopic shown while loading and on failure.
            picasso.load (ApiEndpoints.attendanceLog + "/" + row.getValue("id") + "/" + idPerusahaan + "/_thumb")
                .placeholder (R.drawable.nopic)
                .error (R.drawable.nopic)
                .noFade()
                .resize (thumbSize, thumbSize)
                .centerCrop()
                .into(photo);

            // The full-size photo URL is the thumbnail URL without "/_thumb"; PhotoView also gets
            // the user's name as its toolbar title.
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PhotoView.class);
                    intent.putExtra("alamat", ApiEndpoints.attendanceLog + "/" + row.getValue("id") + "/" + idPerusahaan);
                    intent.putExtra("headertoolbar", nama);
                    intent.putExtra("placeholder", R.drawable.nopic);
                    activity.startActivity(intent);
                }
            });
        }
        catch ( Exception e )
        {
            // A failure here only logs; the text fields below are still filled.
            e.printStackTrace();
        }


        TextView textNama = view.findViewById(R.id.nama_pegawai );
        TextView textKehadiran = view.findViewById(R.id.masukkeluar);
        TextView textTanggal = view.findViewById(R.id.tanggal);
        TextView textMesin = view.findViewById(R.id.mesin);

        // The badge colour is set on this label's own copy of the background drawable. Rows marked
        // neither "m" nor "k" keep whatever colour the recycled view last had.
        GradientDrawable badgeDrawable= (GradientDrawable) textKehadiran.getBackground().mutate();

        // Stays empty for values other than "m" or "k", so the label shows no text.
        String kehadiran = "";
        if ( row.getValue("masukkeluar").equalsIgnoreCase("m") )
        {
            kehadiran = activity.getString (R.string.umum_label_absenmasuk);
            badgeDrawable.setColor( ContextCompat.getColor(activity, R.color.warna_masuk));

        }
        else if ( row.getValue("masukkeluar").equalsIgnoreCase("k") )
        {
            kehadiran = activity.getString (R.string.umum_label_absenkeluar );
            badgeDrawable.setColor( ContextCompat.getColor(activity, R.color.warna_keluar));
        }



        textNama.setText( nama );
        textKehadiran.setText( kehadiran);
        textTanggal.setText( AppUtils.formatDateLong( activity, row.getValue("waktu") ));
        textMesin.setText( row.getValue("mesin") );

        final ImageView menuMore = view.findViewById(R.id.menu_log_absen);
        Drawable drawable = ContextCompat.getDrawable (activity, R.drawable.menu_log);
        // LightingColorFilter with gray as both multiplier and addend tints the menu icon gray.
        drawable.setColorFilter(new LightingColorFilter( ContextCompat.getColor(activity, R.color.gray),
                ContextCompat.getColor(activity, R.color.gray)));
        menuMore.setImageDrawable(drawable);
        // A new listener per bind ties the menu to the row now at this position, even in a
        // recycled view.
        menuMore.setOnClickListener(new ItemMenuListener( this, row ));

        return view;
    }

    /**
     * Stores the given list itself, which MenuItemClickListener passes on to the detail screen.
     */
    public void setFilteredItems( List<JsonPathHolder> items ) {
        filteredItems = items;
    }
}
