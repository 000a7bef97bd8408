package com.galvinor.employee.intenthelper;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.galvinor.employee.R;
import com.galvinor.employee.inheriten.ToolbarActivity;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Shows the image at "alamat" full size under a toolbar titled "headertoolbar". The "placeholder"
 * drawable stands in while it loads and when it fails; a "gambarsebelumnya" preview, when the
 * caller sends one, stands in while it loads.
 */
public class PhotoView extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoview);

        setupToolbar(getIntent().getStringExtra("headertoolbar"));

        String alamat = getIntent().getStringExtra("alamat");
        int placeholder = getIntent().getIntExtra("placeholder", R.drawable.noimage);
        Bitmap gambarSebelumnya = getIntent().getParcelableExtra("gambarsebelumnya");

        final String accessToken = android.support.a.a_2.getAccessToken(context);

        // Every request from this client carries the stored access token as a Bearer header.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            request = request.newBuilder().addHeader("Authorization", "Bearer" + " " + accessToken).build();
            return chain.proceed(request);
        }).build();
        Picasso picasso = new Picasso.Builder(this).downloader(new OkHttp3Downloader(client)).build();

        RequestCreator gambar = picasso.load(alamat).error(placeholder);
        if (gambarSebelumnya != null) {
            gambar.placeholder(new BitmapDrawable(getResources(), gambarSebelumnya));
        } else {
            gambar.placeholder(placeholder);
        }
        gambar.into((ImageView) findViewById(R.id.foto));
    }
}
