/*
 * Downloads one attendance-log image for a notification and turns it into a round 512 by 512
 * bitmap. The constructor reads the access token from EmployeeDatabase on the calling thread.
 * doInBackground sends the authorized HTTP request off the main thread, and onPostExecute hands
 * the result to AppUtils.showNotification with the title and message given at construction. Any
 * failure gives a null bitmap instead of an exception.
 */
package com.galvinor.employee.inheriten;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.AsyncTask;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;

import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;

@SuppressLint("StaticFieldLeak")
public final class AvatarLoader extends AsyncTask {

    /**
     * Kept until onPostExecute for the notification, and also used during the download to find the
     * app's files directory.
     */
    private Context context;
    private String title;
    private String message;
    private int imageId;
    private String token;

    @Override
    protected final Object doInBackground(Object[] params) {
        return downloadAvatar();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Null when the response was not 200 or when any step of the download or decode threw.
        Bitmap bitmap = (Bitmap) result;
        super.onPostExecute(bitmap);
        AppUtils.showNotification(this.context, title, message, bitmap);
    }

    public AvatarLoader(Context context, String title, String message, int imageId) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.imageId = imageId;

        // The token is read only once, here, so a token changed after construction does not reach
        // the request.
        EmployeeDatabase db = new EmployeeDatabase(context);
        db.open();
        token = db.getAccessToken();
        db.close();
    }

    private Bitmap downloadAvatar(){
        Bitmap bitmap = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(ApiEndpoints.attendanceLog + "/" + imageId)
                    .header("Authorization", "Bearer " + token)
                    .build();
            // This is a blocking call; it runs on the AsyncTask worker thread because
            // doInBackground calls downloadAvatar.
            Response response = client.newCall(request).execute();
            if(response.code() == 200) {
                ResponseBody body = response.body();
                // Fixed file name under the app's files directory, written by each download and
                // deleted after decoding.
                String tempDir = context.getFilesDir().getPath() + "/~temp";

                File targetFile = new File(tempDir);
                // try-with-resources closes both the file sink and the response body, even if the
                // copy throws.
                try (okio.BufferedSink outputStream = Okio.buffer(Okio.sink(targetFile)); ResponseBody source = body) {
                    outputStream.writeAll(source.source());
                }

                Bitmap decoded = BitmapFactory.decodeFile(tempDir);
                Bitmap avatar = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(avatar);
                // clip the drawing area to a circle so the avatar is rendered round
                Path path = new Path();
                // The radius is 256, half the 512-pixel canvas, so the clip circle touches all
                // four edges.
                path.addCircle(255.5F, 255.5F, Math.min(512.0F, 512.0F) / 2.0F, Path.Direction.CCW);
                canvas.clipPath(path);
                // The whole source image is scaled into the full square, so a non-square image is
                // stretched rather than cropped.
                canvas.drawBitmap(decoded, new Rect(0, 0, decoded.getWidth(), decoded.getHeight()),
                        new Rect(0, 0, 512, 512), null);
                targetFile.delete();
                bitmap = avatar;
            } else {
                // Closing the unread body releases the connection when the status is not 200.
                response.body().close();
            }
        } catch (Exception e) {
            // Every failure ends here and leaves bitmap null, including a null decode result
            // reaching getWidth.
            e.printStackTrace();
        }
        return bitmap;
    }

}
