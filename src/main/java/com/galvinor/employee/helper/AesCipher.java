/*
 * Makes bearer-token HTTP calls and decrypts hex-encoded AES/CBC data. putWithToken and
 * getWithToken send one request with the given token; on a 410 they call refreshSession, which
 * trades the stored refresh token for new tokens saved in EmployeeDatabase. They then re-read the
 * access token and call themselves again only if it changed. An instance builds its key, IV and
 * cipher once in the constructor, and decrypt reuses them.
 */
package com.galvinor.employee.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvinor.employee.R;
import com.galvinor.employee.activity.login.LandingPage;
import com.galvinor.employee.database.EmployeeDatabase;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AesCipher
{
    private String ivString;
    private String keyString;
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    private Cipher cipher;

    /**
     * Sends a PUT with an empty body and returns the response text on 200. A 401 yields a
     * JSON-like string with single-quoted status and errormsg taken from string resources, so
     * callers can parse it like a server error. Any other code, or any exception, yields an empty
     * string.
     */
    public static String putWithToken(Context context, String urlString, String token)
    {
        try {
            OkHttpClient client = new OkHttpClient.Builder().build();
            RequestBody body = RequestBody.create(null, "");
            Request request = new Request.Builder()
                    .url(urlString)
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + token)
                    .put(body)
                    .build();
            Response response = client.newCall(request).execute();
            int code = response.code();
            if (code == 200) {
                String result = response.body().string();
                response.body().close();
                return result;
            }
            if (code == 401) {
                response.body().close();
                return "{status:'" + context.getString(R.string.umum_label_error)
                        + "',errormsg:'" + context.getString(R.string.umum_alert_loginulang) + "'}";
            }
            response.body().close();
            if (code == 410) {
                refreshSession(context);
                EmployeeDatabase database = new EmployeeDatabase(context);
                database.open();
                String newToken = database.getAccessToken();
                database.close();
                // If refreshSession left the stored token unchanged, for example because the
                // server replied without status OK, this returns an empty string instead of
                // sending the same request again.
                return newToken.equals(token) ? "" : putWithToken(context, urlString, newToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same flow as putWithToken for a GET, except that a 403 body is returned as-is like a 200, so
     * callers must read the content to tell them apart. Unmatched codes fall out of the switch,
     * close the body and return an empty string.
     */
    public static String getWithToken(Context context, String urlString, String token)
    {
        try {
            OkHttpClient client = new OkHttpClient.Builder().build();
            Request request = new Request.Builder()
                    .url(urlString)
                    .header("Authorization", "Bearer " + token)
                    .get()
                    .build();
            Response response = client.newCall(request).execute();
            switch (response.code()) {
                case 200:
                case 403: {
                    String result = response.body().string();
                    response.body().close();
                    return result;
                }
                case 401:
                    response.body().close();
                    return "{status:'" + context.getString(R.string.umum_label_error)
                            + "',errormsg:'" + context.getString(R.string.umum_alert_loginulang) + "'}";
                case 410:
                    response.body().close();
                    refreshSession(context);
                    EmployeeDatabase database = new EmployeeDatabase(context);
                    database.open();
                    String newToken = database.getAccessToken();
                    database.close();
                    return newToken.equals(token) ? "" : getWithToken(context, urlString, newToken);
            }
            response.body().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts the stored refresh token to the refresh endpoint, sending the current access token as
     * bearer. It returns nothing: callers learn the outcome by reading the access token from the
     * database again.
     */
    private static void refreshSession(Context context)
    {
        try {
            EmployeeDatabase database = new EmployeeDatabase(context);
            database.open();
            String accessToken  = database.getAccessToken();
            String refreshToken = database.getRefreshTokenOnly();
            database.close();

            JSONObject body = new JSONObject();
            body.put("refreshtoken", refreshToken);

            OkHttpClient client = new OkHttpClient.Builder().build();
            Request.Builder builder = new Request.Builder()
                    .url(ApiEndpoints.authRefresh)
                    .header("Authorization", "Bearer " + accessToken)
                    .post(RequestBody.create(MediaTypes.JSON_MEDIA_TYPE, body.toString()));
            Response response = client.newCall(builder.build()).execute();

            // Any non-200 reply ends the session: clearPegawai runs and LandingPage is started.
            // The context must be an Activity for finish; otherwise the cast throws after the new
            // activity was launched, and the exception is only printed.
            if (response.code() != 200) {
                response.body().close();
                database.open();
                database.clearPegawai();
                database.close();
                context.startActivity(new Intent(context, LandingPage.class));
                ((Activity) context).finish();
            } else {
                String result = response.body().string();
                response.body().close();
                JSONObject resultObj = new JSONObject(result);
                // Tokens are replaced only when status is OK, compared case-insensitively. Any
                // other 200 reply keeps the old tokens, which makes the callers stop retrying.
                if (resultObj.has("status") && resultObj.getString("status").equalsIgnoreCase("OK")) {
                    database.open();
                    database.updateTokens(resultObj.getString("accesstoken"), resultObj.getString("refreshtoken"));
                    database.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key and IV are the strings' bytes in the platform default charset. With AES/CBC the IV must
     * be 16 bytes and the key 16, 24 or 32 bytes, or init in decrypt throws. If the transformation
     * is unavailable, the exception is printed and cipher stays null.
     */
    public AesCipher(String ivString, String keyString)
    {
        this.ivString  = ivString;
        this.keyString = keyString;
        this.ivSpec    = new IvParameterSpec(this.ivString.getBytes());
        this.keySpec   = new SecretKeySpec(this.keyString.getBytes(), "AES");
        try {
            this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * With NoPadding, the decoded input must be a whole number of 16-byte blocks, for example 32
     * or 64 hex characters, or doFinal fails.
     */
    public byte[] decrypt(String encryptedText) throws Exception
    {
        // Thrown before the try, so this message does not get the [decrypt] prefix that wraps
        // every later failure, and only that message survives those.
        if (encryptedText.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            // Initialising again on every call resets the CBC state, so each input starts from the
            // same IV regardless of earlier calls.
            this.cipher.init(Cipher.DECRYPT_MODE, this.keySpec, this.ivSpec);
            byte[] decrypted = this.cipher.doFinal(hexToBytes(encryptedText));
            if (decrypted.length > 0) {
                int padding = 0;
                for (int i = decrypted.length - 1; i >= 0; i--) {
                    if (decrypted[i] == 0) {
                        padding++;
                    }
                }
                if (padding > 0) {
                    byte[] trimmed = new byte[decrypted.length - padding];
                    System.arraycopy(decrypted, 0, trimmed, 0, decrypted.length - padding);
                    decrypted = trimmed;
                }
            }
            return decrypted;
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }

    /**
     * Reads two hex digits per byte. Example: "0aff" gives length 2; "0a" becomes 10 and "ff"
     * becomes 255, stored as byte -1. With odd length the last digit is ignored ("abc" gives one
     * byte). Fewer than two characters yields null, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hexToBytes(String hex)
    {
        if (hex == null) {
            return null;
        }
        if (hex.length() < 2) {
            return null;
        }
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
        }
        return result;
    }
}
