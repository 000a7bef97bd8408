/*
 * Sends JSON HTTP requests with a bearer token, and after a 410 refreshes the tokens and retries
 * once. Each async method stores the caller's callback and starts a RequestTask. The task can show
 * a progress dialog, runs sendRequest on a background thread, then on the UI thread passes the
 * ApiResponse to the callback and can show an error dialog. Tokens go through a TokenStore whose
 * default forwards to this class's own getAccessToken, getRefreshToken and saveTokens, so a
 * subclass can change the token source. intercept applies the same header-and-retry rule inside an
 * OkHttp chain.
 */
package com.galvinor.employee.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.galvinor.employee.R;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ApiClient
{
    private Context            context;
    private ApiClient.TokenStore tokenStore;
    /**
     * Each RequestTask reads this once, when it is created, so replacing it later does not affect
     * tasks already started.
     */
    private ApiClient.ResponseCallback callback;

    public interface ResponseCallback
    {
        void onResult(ApiClient.ApiResponse response);
    }

    public interface TokenStore
    {
        String getAccessToken(Context context);
        String getRefreshToken(Context context);
        void saveTokens(Context context, String newAccess, String newRefresh);
    }

    public final class ApiResponse
    {
        public int    statusCode;
        public String body;
        private String extra;
        public String message;

        public ApiResponse()
        {
            this.statusCode = 0;
            this.body       = "";
            this.extra      = "";
            this.message    = "";
        }

        public final String getJsonField(String field)
        {
            return ApiClient.jsonField(this.body, field);
        }

        /**
         * A non-JSON or empty body gives an empty status, and so false.
         */
        public final boolean isStatusOk()
        {
            return ApiClient.jsonField(this.body, "status").equalsIgnoreCase("OK");
        }
    }

    final class RequestTask extends AsyncTask
    {
        private int      method;
        private String   url;
        private JSONObject requestBody;
        private boolean  showDialog;
        private boolean  showErrors;
        private ProgressDialog progressDialog;
        /**
         * Copied from the outer field at construction. The async methods set that field just
         * before creating the task, so that order must be kept.
         */
        private ApiClient.ResponseCallback callback = ApiClient.this.callback;

        /**
         * When quiet is true, neither the progress dialog nor the error dialog is shown; otherwise
         * both are.
         */
        public RequestTask(int method, String url, JSONObject body, boolean quiet)
        {
            super();
            this.method      = method;
            this.url         = url;
            this.requestBody = body;
            if (quiet) {
                this.showDialog = false;
                this.showErrors = false;
            } else {
                this.showDialog = true;
                this.showErrors = true;
            }
        }

        /**
         * Leaves showDialog and showErrors at their default false, so the request runs without any
         * dialog or error message.
         */
        public RequestTask(int method, String url, JSONObject body)
        {
            super();
            this.method      = method;
            this.url         = url;
            this.requestBody = body;
        }

        @Override
        protected final void onPreExecute()
        {
            if (this.showDialog) {
                this.progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
                this.progressDialog.setMessage(context.getResources().getString(R.string.dialog_haraptunggu));
                this.progressDialog.setCancelable(false);
                this.progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                this.progressDialog.show();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            return executeRequest();
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            ApiClient.ApiResponse apiResponse = (ApiClient.ApiResponse) result;
            if (this.showDialog && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // The callback runs first on every outcome; any error dialog appears after it.
            this.callback.onResult(apiResponse);
            if (this.showErrors) {
                String message;
                if (apiResponse == null) {
                    message = context.getResources().getString(R.string.umum_kesalahanumum);
                } else if (!apiResponse.getJsonField("status").equalsIgnoreCase("OK")) {
                    String fallback = context.getResources().getString(R.string.umum_kesalahanumum);
                    message = (apiResponse.getJsonField("status").equalsIgnoreCase("error")
                            && !apiResponse.getJsonField("errormsg").equalsIgnoreCase(""))
                            ? apiResponse.getJsonField("errormsg") : fallback;
                } else {
                    return;
                }
                DialogHelper.showErrorMessage(context, message);
            }
        }

        /**
         * Retries only when the refresh succeeded. After a failed refresh, the 410 response goes
         * to the callback.
         */
        private ApiClient.ApiResponse executeRequest()
        {
            ApiClient.ApiResponse response = new ApiResponse();
            try {
                response = sendRequest(this.method, this.url, this.requestBody);
                // 410 means the access token expired: refresh it and retry once
                if (response.statusCode == 410 && refreshAccessToken()) {
                    response = sendRequest(this.method, this.url, this.requestBody);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }
    }

    public ApiClient(Context context)
    {
        this.context    = context;
        // the default handlers delegate to this instance's own methods
        this.callback   = new ApiClient.ResponseCallback() {
            @Override
            public void onResult(ApiClient.ApiResponse response)
            {
                ApiClient.this.onResult(response);
            }
        };
        this.tokenStore = new ApiClient.TokenStore() {
            @Override
            public String getAccessToken(Context context)
            {
                return ApiClient.this.getAccessToken(context);
            }

            @Override
            public String getRefreshToken(Context context)
            {
                return ApiClient.this.getRefreshToken(context);
            }

            @Override
            public void saveTokens(Context context, String newAccess, String newRefresh)
            {
                ApiClient.this.saveTokens(context, newAccess, newRefresh);
            }
        };
    }

    /**
     * Adds the access token and a JSON content type, then proceeds. On a 410 it refreshes, whether
     * or not that works, and sends the request again with the token the store now holds. The
     * second response is returned whatever its code.
     */
    public final Response intercept(Interceptor.Chain chain) throws IOException
    {
        Request originalRequest = chain.request();
        String accessToken = this.tokenStore.getAccessToken(this.context);
        Request newRequest = originalRequest.newBuilder()
                .addHeader("Authorization", "Bearer " + accessToken)
                .addHeader("Content-Type", "application/json")
                .method(originalRequest.method(), originalRequest.body())
                .build();
        Response response = chain.proceed(newRequest);
        if (response.code() == 410) {
            this.refreshAccessToken();
            // Built from originalRequest rather than newRequest, so the retry carries a single
            // Authorization header with the new token.
            Request retryRequest = originalRequest.newBuilder()
                    .addHeader("Authorization", "Bearer " + this.tokenStore.getAccessToken(this.context))
                    .addHeader("Content-Type", "application/json")
                    .method(originalRequest.method(), originalRequest.body())
                    .build();
            response = chain.proceed(retryRequest);
        }
        return response;
    }

    /**
     * Uses only url and callback: method, body, showDialog and showErrors are ignored. The
     * three-argument task sends a GET (code 1) without any dialog or error message.
     */
    public final void getAsync(int method, String url, JSONObject body, boolean showDialog,
                               boolean showErrors, ApiClient.ResponseCallback callback)
    {
        this.callback = callback;
        new RequestTask(1, url, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void executeAsync(int method, String url, JSONObject body, boolean quiet,
                                   ApiClient.ResponseCallback callback)
    {
        this.callback = callback;
        new RequestTask(method, url, body, quiet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Ignores method and body: it sends DELETE (code 4) with the progress and error dialogs shown.
     */
    public final void deleteAsync(int method, String url, JSONObject body,
                                  ApiClient.ResponseCallback callback)
    {
        this.callback = callback;
        new RequestTask(4, url, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Blocks on the network. Method codes: 1 GET, 2 POST, 3 PUT, 4 DELETE, 5 PATCH; any other
     * value leaves OkHttp's default GET. A null body becomes an empty JSON object, so POST, PUT
     * and PATCH then send {}. Failures are only printed: the result keeps statusCode 0 and an
     * empty body, or the real status with an empty body if reading failed.
     */
    public final ApiClient.ApiResponse sendRequest(int method, String url, JSONObject body)
    {
        if (body == null) {
            body = new JSONObject();
        }
        ApiClient.ApiResponse apiResponse = new ApiClient.ApiResponse();
        try {
            OkHttpClient client = new OkHttpClient.Builder().build();
            String accessToken = this.tokenStore.getAccessToken(this.context);
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + accessToken);

            if (method == 1) {
                builder = builder.get();
            } else if (method == 2) {
                builder = builder.post(RequestBody.create(MediaTypes.JSON_MEDIA_TYPE, body.toString()));
            } else if (method == 3) {
                builder = builder.put(RequestBody.create(MediaTypes.JSON_MEDIA_TYPE, body.toString()));
            } else if (method == 4) {
                builder = builder.delete();
            } else if (method == 5) {
                builder = builder.patch(RequestBody.create(MediaTypes.JSON_MEDIA_TYPE, body.toString()));
            }

            Response response = client.newCall(builder.build()).execute();
            apiResponse.statusCode = response.code();
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                apiResponse.body = responseBody.string();
                responseBody.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apiResponse;
    }

    /**
     * Returns true only for a 200 whose body has status OK, after saving the returned accesstoken
     * and refreshtoken through the token store. Any other outcome, including an exception, leaves
     * the stored tokens unchanged and returns false.
     */
    public boolean refreshAccessToken()
    {
        boolean success = false;
        try {
            String accessToken  = this.tokenStore.getAccessToken(this.context);
            String refreshToken = this.tokenStore.getRefreshToken(this.context);
            JSONObject body = new JSONObject();
            body.put("refreshtoken", refreshToken);
            OkHttpClient client = new OkHttpClient.Builder().build();
            Request.Builder builder = new Request.Builder()
                    .url(ApiEndpoints.authRefresh)
                    .header("Authorization", "Bearer " + accessToken)
                    .post(RequestBody.create(MediaTypes.JSON_MEDIA_TYPE, body.toString()));
            Response response = client.newCall(builder.build()).execute();
            ResponseBody responseBody = response.body();
            if (response.code() == 200 && responseBody != null) {
                String responseStr = responseBody.string();
                if (jsonField(responseStr, "status").equalsIgnoreCase("OK")) {
                    this.tokenStore.saveTokens(this.context,
                            jsonField(responseStr, "accesstoken"),
                            jsonField(responseStr, "refreshtoken"));
                    success = true;
                }
            }
            if (responseBody != null) {
                responseBody.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Gives an empty string when the field is absent or the text does not parse, so callers can
     * compare without null checks. Example: for the text {"status":"OK"} and field status it gives
     * OK; for an empty text it gives an empty string.
     */
    public static String jsonField(String json, String field)
    {
        String value = "";
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has(field)) {
                value = obj.getString(field);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * These three methods are the default token source behind the constructor's TokenStore.
     * Overriding them changes the token every request sends and where refreshed tokens are saved.
     */
    public String getAccessToken(Context context)
    {
        return android.support.a.a_2.getAccessToken(context);
    }

    public String getRefreshToken(Context context)
    {
        return android.support.a.a_2.getRefreshToken(context);
    }

    public void saveTokens(Context context, String newAccess, String newRefresh)
    {
        android.support.a.a_2.storeTokens(context, newAccess, newRefresh);
    }

    /**
     * Empty hook reached through the constructor's default callback; each async call replaces that
     * callback with the caller's.
     */
    public void onResult(ApiClient.ApiResponse response)
    {
    }
}
