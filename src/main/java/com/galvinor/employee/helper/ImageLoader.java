/*
 * Loads images into ImageViews through a Picasso instance backed by an OkHttp client with a disk
 * cache in the app cache directory. Every HTTP request first passes through an interceptor that
 * hands the chain to a new ApiClient. Both load methods first ask Picasso for an offline-only load
 * and, only when that fails, issue a second network-allowed request for the same URL, so a cached
 * image shows without a connection.
 */
package com.galvinor.employee.helper;

import android.content.Context;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public final class ImageLoader {
    private Context context;
    private Picasso picasso;

    public ImageLoader(Context context, boolean isCircled) {
        this.context = context;

        // Integer.MAX_VALUE bytes (about 2 GB) as the size bound means the cache is rarely trimmed
        // by size.
        Cache okHttpCache = new Cache(context.getCacheDir(), Integer.MAX_VALUE);
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(okHttpCache)
                .addInterceptor(chain -> new ApiClient(context).intercept(chain))
                .build();

        Picasso.Builder builder = new Picasso.Builder(this.context);
        builder.downloader(new OkHttp3Downloader(client));
        picasso = builder.build();
    }

    /**
     * The placeholder shows during the offline attempt and the error image when that attempt
     * fails, until the network retry replaces it.
     */
    public void loadImage(ImageView imageView, String url, int placeholderImageResource, int errorImageResource) {
        // try the offline cache first, fall back to the network on failure
        picasso
                .load(url)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .noFade()
                .placeholder(placeholderImageResource).error(errorImageResource)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        // This retry sets neither placeholder nor error image, so the view keeps
                        // whatever the offline attempt left until it succeeds.
                        picasso.load(url)
                                .into(imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                    }
                });
    }

    /**
     * No error image is configured; only the placeholder covers both attempts.
     */
    public void loadImageWithPlaceholder(ImageView imageView, String url, int placeholderImageResource) {
        picasso
                .load(url)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .noFade()
                .placeholder(placeholderImageResource)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        // Unlike loadImage, the retry sets the placeholder again, so it shows
                        // while the network load runs.
                        picasso.load(url)
                                .placeholder(placeholderImageResource)
                                .into(imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                    }
                });
    }
}
