/*
 * Shows the employee's photo and replaces it with one picked through the app's image picker. The
 * picked file is posted to the photo endpoint as multipart form data; on success the screen shows
 * the new photo and answers RESULT_OK, so PengaturanAkun and the dashboard reload theirs.
 */
package com.galvinor.employee.activity.pengaturan;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.a.a_2;
import android.widget.ImageView;

import com.alsalix.model.Photo;
import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.DialogHelper;
import com.galvinor.employee.inheriten.ToolbarActivity;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ProfilFoto extends ToolbarActivity {

    private ImageView foto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profilfoto);
        setupToolbar(getString(R.string.profilfoto_label_toolbar));

        foto = findViewById(R.id.foto);
        loadFoto();

        // The picker returns a single image at once; it has no camera here.
        findViewById(R.id.ubah_foto).setOnClickListener(v -> new a_2(activity).setSingleMode().setShowCamera(false).startPicker(103));
    }

    private void loadFoto() {
        final String accessToken = a_2.getAccessToken(context);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            request = request.newBuilder().addHeader("Authorization", "Bearer " + accessToken).method(request.method(), request.body()).build();
            return chain.proceed(request);
        }).build();
        // A new Picasso each time, so a replaced photo is not served from an earlier memory cache.
        Picasso picasso = new Picasso.Builder(context).downloader(new OkHttp3Downloader(client)).build();
        int size = (int) getResources().getDimension(R.dimen.umum_158dp);
        picasso.load(ApiEndpoints.pegawaiPhoto).placeholder(R.drawable.nopic).error(R.drawable.nopic).noFade().resize(size, size).centerCrop().into(foto);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103 && resultCode == RESULT_OK) {
            ArrayList<Photo> photos = data.getParcelableArrayListExtra("selectedImages");
            if (photos != null && !photos.isEmpty()) {
                new UploadTask(new File(photos.get(0).getPath())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Posts the photo with the stored access token; on 410 the token is refreshed and the post is
     * sent once more.
     */
    final class UploadTask extends AsyncTask<Void, Void, String> {
        private File file;

        UploadTask(File file) {
            this.file = file;
        }

        @Override
        protected final void onPreExecute() {
            AppUtils.showProgress(activity, true);
        }

        @Override
        protected final String doInBackground(Void... params) {
            String[] result = upload();
            if (result[0].equals("410") && new ApiClient(context).refreshAccessToken()) {
                result = upload();
            }
            return result[1];
        }

        @Override
        protected final void onPostExecute(String body) {
            AppUtils.showProgress(activity, false);
            if (ApiClient.jsonField(body, "status").equalsIgnoreCase("OK")) {
                setResult(Activity.RESULT_OK, getIntent());
                loadFoto();
            } else {
                String errorMessage = getString(R.string.umum_kesalahanumum);
                if (!ApiClient.jsonField(body, "errormsg").equalsIgnoreCase(""))
                    errorMessage = ApiClient.jsonField(body, "errormsg");
                DialogHelper.showErrorMessage(context, errorMessage);
            }
        }

        /**
         * Returns the HTTP code and the body; "0" and "" when no answer came.
         */
        private String[] upload() {
            String[] result = {"0", ""};
            try {
                RequestBody postBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("filename", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file))
                        .build();
                Request request = new Request.Builder()
                        .url(ApiEndpoints.pegawaiPhoto)
                        .header("Authorization", "Bearer " + a_2.getAccessToken(context))
                        .post(postBody)
                        .build();
                Response response = new OkHttpClient.Builder().build().newCall(request).execute();
                result[0] = String.valueOf(response.code());
                ResponseBody body = response.body();
                if (body != null) {
                    result[1] = body.string();
                    body.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
