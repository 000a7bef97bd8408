/*
 * Static helpers for formatting and parsing dates and durations, localized month and day names,
 * date pickers, screen state (progress, warning panels, menus, keyboard, ads), notifications, the
 * GPS service, MD5 hashing and network downloads. Date text moves in a loop: the pickers write
 * display text with formatDateShort or getMonthName, and they read it back through
 * convertToIsoDate and monthNameToNumber. For a field's value to reopen in its picker, the month
 * strings in the resources must therefore appear among monthNameToNumber's cases. Many helpers
 * first check Activity.isFinishing and then do nothing or return an empty or placeholder value.
 * The remove-ads state lives in EmployeeDatabase: checkAccessAndSync either clears it or starts
 * ServerCheckTask, and hideAdView reads it.
 */
package com.galvinor.employee.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.galvinor.employee.R;
import com.galvinor.employee.activity.MainActivity;
import com.galvinor.employee.activity.SplashScreen;
import com.galvinor.employee.database.EmployeeDatabase;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Has no fields, so each method works only from its arguments, the view tree or EmployeeDatabase.
 */
public final class AppUtils {
    /**
     * The activity's layout must contain a view with id form, because the Snackbar attaches itself
     * by walking up from that view.
     */
    public static void showSnackbar(Activity activity, String str){
        Snackbar.make(activity.findViewById(R.id.form), str, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Cross-fades the view with id form and the view with id progress: show true hides the form
     * and reveals the spinner, and false does the reverse. Nothing happens once the activity is
     * finishing.
     */
    @SuppressLint("ObsoleteSdkInt")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static void showProgress(Activity activity, boolean show) {
        if (!activity.isFinishing()){
            final View mLoginFormView = activity.findViewById(R.id.form);
            final View mProgressView = activity.findViewById(R.id.progress);
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // The platform's short animation duration in milliseconds, used for both fades.
                int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
                // The final visibility is applied at once and again in onAnimationEnd, so the form
                // ends GONE when show is true and VISIBLE otherwise, whether or not the fade runs
                // to its end.
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
                // The spinner follows the same pattern with the states reversed: when show is
                // true, alpha goes to 1 and it ends VISIBLE.
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }
    }


    /**
     * Returns today in the yyyy-MM-dd shape, e.g. 2021-04-05, which isDateAfter, formatDateShort
     * and formatDateRange take apart again.
     */
    public static String getCurrentDate(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale, and HH gives a 24-hour clock,
     * e.g. 2021-04-05 20:30:00.
     */
    public static String getCurrentDateTime(){
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateTimeFormat.format(calendar.getTime());
    }

    /**
     * Rounds half up by scaling: for 1.25 with decimalPlace 1 the factor is 10, Math.round(12.5)
     * is 13, and 13 / 10 gives 1.3. The pattern 0.# prints at most one fraction digit and drops a
     * zero one, so 3.0 prints as 3, and the separator follows the default locale.
     */
    private static String roundToDecimal(double value, int decimalPlace){
        int factor = (int) Math.pow(10.0, decimalPlace);
        double temp = Math.round(value * factor);
        DecimalFormat decimalFormat = new DecimalFormat("0.#");
        return decimalFormat.format(temp / factor);
    }

    /**
     * Picks a unit by size. Under 60 it shows the raw count with the umum_label_detik string.
     * Under 3600 it divides by 60, and otherwise by 3600, rounds to one decimal and appends the
     * lowercased label. E.g. 45 stays 45, 90 becomes 1.5 with umum_label_menit, and 5400 becomes
     * 1.5 with umum_label_jam. The context is cast to Activity, and a finishing one yields a dash.
     */
    public static String formatDuration(Context context, long duration){
        String formattedString = "-";
        if (!((Activity) context).isFinishing()){
            if (duration < 60) {
                formattedString = String.valueOf(duration) + " " + context.getString(R.string.umum_label_detik).toLowerCase();
            }else{
                // This is long division, so 3599 / 60 is 59 and every value up to 3599 stays in
                // the middle unit.
                if (duration / 60 < 60) {
                    formattedString = roundToDecimal( ((double)duration) / 60, 1) + " " + context.getString(R.string.umum_label_menit).toLowerCase();
                }else{
                    formattedString = roundToDecimal(((double)duration) / 3600, 1) + " " + context.getString(R.string.umum_label_jam).toLowerCase();
                }
            }
        }

        return formattedString;
    }

    /**
     * Strict comparison of two yyyy-MM-dd dates: equal dates give false, and a string that fails
     * to parse also gives false after its stack trace is printed. E.g. 2021-04-06 against
     * 2021-04-05 gives true.
     */
    public static boolean isDateAfter(String dateString1, String dateString2){
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = sdf.parse(dateString1);
            Date date2 = sdf.parse(dateString2);

            return date1.after(date2);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Expects yyyy-MM-dd, a space, then the time. E.g. 2021-04-05 08:30:00 becomes 5, the April
     * abbreviation, 2021, a comma and 08:30:00. An empty string returns empty, and a non-empty
     * value without a space throws ArrayIndexOutOfBoundsException at dateAndTime[1].
     */
    public static String formatDateLong(Context context, String dateString){
        String formattedString = "";
        // Only the exact empty string is skipped; a null dateString throws NullPointerException
        // here.
        if (!dateString.equalsIgnoreCase("")){
            String[] dateAndTime = dateString.split(" ");
            String[] split = dateAndTime[0].split("-");
            String year = split[0];
            String month = split[1];
            String day = stripLeadingZeros(split[2]);
            String time = dateAndTime[1];

            formattedString = day + " " + getMonthAbbrev(context, month) + " " + year + ", " + time;
        }

        return formattedString;
    }

    /**
     * Turns yyyy-MM-dd into the day without leading zeros, the month abbreviation and the year,
     * e.g. 2021-04-05 into 5, the April abbreviation, 2021. The context is cast to Activity, and a
     * finishing one returns empty.
     */
    public static String formatDateShort(Context context, String dateString){
        String formattedString = "";
        if (!((Activity) context).isFinishing()){
            String[] split = dateString.split("-");
            formattedString = stripLeadingZeros(split[2]) + " " + getMonthAbbrev(context, split[1]) + " " + split[0];
        }
        return formattedString;
    }

    /**
     * Reads fixed positions 0-4, 5-7 and 8-10, so yyyy-MM-dd with anything after it is accepted.
     * Integer.valueOf drops the day's leading zero, and getMonthName supplies the full month name.
     * Short or non-numeric input is caught and returns empty.
     */
    public static String formatDateNoTime(Activity activity, String dateTime){
        String formattedString = "";

        if (!dateTime.equalsIgnoreCase(""))
        {
            try
            {
                String year = dateTime.substring(0,4);
                String month = dateTime.substring(5,7);
                String date = dateTime.substring(8,10);

                Integer dateInt = Integer.valueOf(date);

                formattedString = dateInt.toString() + " " + AppUtils.getMonthName(activity, month) + " " + year;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return formattedString;
    }

    /**
     * Uses the same fixed positions as formatDateNoTime, plus everything from index 11 as the
     * time. E.g. 2021-04-05 08:30:00 gives 5, the full April name, 2021 and 08:30:00. A bare
     * 10-character date fails at substring(11) and returns empty.
     */
    public static String formatDateTime(Context context, String dateTime){
        String formattedString = "";

        if (!dateTime.equalsIgnoreCase("")){
            try{
                String year = dateTime.substring(0,4);
                String month = dateTime.substring(5,7);
                String date = dateTime.substring(8,10);
                String time = dateTime.substring(11);

                Integer dateInt = Integer.valueOf(date);
                formattedString = dateInt.toString() + " " + AppUtils.getMonthName(context, month) + " " + year + " " + time;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        return formattedString;
    }

    /**
     * Splits a 14-digit yyyyMMddHHmmss string by position, e.g. 20210405083000 becomes 05, the
     * April abbreviation, 2021, 08:30:00. The day keeps its leading zero here. Shorter input
     * throws StringIndexOutOfBoundsException, which is not caught.
     */
    public static String formatCompactDateTime(Context context, String compactDateTime){
        String year = compactDateTime.substring(0,4);
        String month = compactDateTime.substring(4,6);
        String date = compactDateTime.substring(6,8);
        String hour = compactDateTime.substring(8,10);
        String minute = compactDateTime.substring(10,12);
        String second = compactDateTime.substring(12,14);

        String formattedString = date + " " + getMonthAbbrev(context, month) + " " + year + ", " + hour + ":" + minute + ":" + second;

        return formattedString;
    }

    // joins two yyyy-MM-dd dates, leaving out the parts both share
    public static String formatDateRange(Context context, String startDate, String endDate){
        // Both dates must have three dash-separated parts; fewer throws
        // ArrayIndexOutOfBoundsException.
        String[] startSplit = startDate.split("-");
        String startYear = startSplit[0];
        String startMonth = startSplit[1];
        String startMonthName = getMonthAbbrev(context, startMonth);
        String startDay = stripLeadingZeros(startSplit[2]);

        String[] endSplit = endDate.split("-");
        String endYear = endSplit[0];
        String endMonth = endSplit[1];
        String endMonthName = getMonthAbbrev(context, endMonth);
        String endDay = stripLeadingZeros(endSplit[2]);

        // Each shared part is written once. E.g. 2021-04-05 to 2021-04-09 gives 5 - 9 with the
        // April abbreviation and 2021; 2021-04-05 to 2021-05-09 keeps both month names; different
        // years print both dates in full.
        if (startYear.equalsIgnoreCase(endYear)){
            // Months are compared as raw text, so 04 and 4 count as different although they map to
            // the same name. Days are compared after stripping leading zeros.
            if (startMonth.equalsIgnoreCase(endMonth)){
                if (startDay.equalsIgnoreCase(endDay)){
                    return startDay + " " + startMonthName + " " + startYear;
                }
                return startDay + " - " + endDay + " " + endMonthName + " " + endYear;
            }
            return startDay + " " + startMonthName + " - " + endDay + " " + endMonthName + " " + endYear;
        }
        return startDay + " " + startMonthName + " " + startYear + " - " + endDay + " " + endMonthName + " " + endYear;
    }

    /**
     * Removes every leading '0', e.g. 05 becomes 5 and 007 becomes 7, while a string made only of
     * zeros becomes empty.
     */
    private static String stripLeadingZeros(String string){
        while (string.length() > 0 && string.charAt(0) == '0') {
            string = string.substring(1);
        }
        return string;
    }

    /**
     * Maps a month number written with or without a leading zero, such as 4 or 04, to its
     * abbreviation string resource. Anything else, such as 13 or 00, returns a question mark.
     */
    private static String getMonthAbbrev(Context context, String month){
        switch (month) {
            case "1":
            case "01":
                return context.getString(R.string.januari_singkatan) ;
            case "2":
            case "02":
                return context.getString(R.string.februari_singkatan) ;
            case "3":
            case "03":
                return context.getString(R.string.maret_singkatan) ;
            case "4":
            case "04":
                return context.getString(R.string.april_singkatan) ;
            case "5":
            case "05":
                return context.getString(R.string.mei_singkatan) ;
            case "6":
            case "06":
                return context.getString(R.string.juni_singkatan) ;
            case "7":
            case "07":
                return context.getString(R.string.juli_singkatan) ;
            case "8":
            case "08":
                return context.getString(R.string.agustus_singkatan) ;
            case "9":
            case "09":
                return context.getString(R.string.september_singkatan);
            case "10":
                return context.getString(R.string.oktober_singkatan);
            case "11":
                return context.getString(R.string.november_singkatan);
            case "12":
                return context.getString(R.string.desember_singkatan);
            default:
                return "?";
        }
    }

    /**
     * Full-name counterpart of getMonthAbbrev, with the same accepted keys and the same
     * question-mark fallback. showMonthYearPicker writes its result into a field and later reads
     * it back through monthNameToNumber.
     */
    public static String getMonthName(Context context, String month){
        switch(month){
            case "1":
            case "01":
                return context.getString(R.string.januari);
            case "2":
            case "02":
                return context.getString(R.string.februari);
            case "3":
            case "03":
                return context.getString(R.string.maret);
            case "4":
            case "04":
                return context.getString(R.string.april);
            case "5":
            case "05":
                return context.getString(R.string.mei);
            case "6":
            case "06":
                return context.getString(R.string.juni);
            case "7":
            case "07":
                return context.getString(R.string.juli);
            case "8":
            case "08":
                return context.getString(R.string.agustus);
            case "9":
            case "09":
                return context.getString(R.string.september);
            case "10":
                return context.getString(R.string.oktober);
            case "11":
                return context.getString(R.string.november);
            case "12":
                return context.getString(R.string.desember);
            default:
                return "?";
        }
    }

    /**
     * Reverse lookup from a month name to a two-digit number. It matches several spellings,
     * abbreviations and scripts exactly and case-sensitively, so January gives 01 but january
     * gives a question mark. It is the reading side for text written by the pickers, so each month
     * string resource shown there needs a case here.
     */
    public static String monthNameToNumber(String monthName){
        switch(monthName){
            case "January":
            case "Januari":
            case "Jan":
            case "一月":
                return "01";
            case "February":
            case "Februari":
            case "Feb":
            case "二月":
                return "02";
            case "March":
            case "Maret":
            case "Mar":
            case "三月":
                return "03";
            case "April":
            case "Apr":
            case "四月":
                return "04";
            case "May":
            case "Mei":
            case "五月":
                return "05";
            case "June":
            case "Juni":
            case "Jun":
            case "六月":
                return "06";
            case "July":
            case "Juli":
            case "Jul":
            case "七月":
                return "07";
            case "August":
            case "Agustus":
            case "Aug":
            case "Agu":
            case "Ags":
            case "Agst":
            case "八月":
                return "08";
            case "September":
            case "Sep":
            case "九月":
                return "09";
            case "October":
            case "Oktober":
            case "Oct":
            case "Okt":
            case "十月":
                return "10";
            case "November":
            case "Nov":
            case "十一月":
                return "11";
            case "December":
            case "Desember":
            case "Dec":
            case "Des":
            case "十二月":
                return "12";
            default:
                return "?";
        }
    }

    /**
     * Converts density-independent pixels with the current display metrics and truncates the
     * result, e.g. 3 dp at density 1.5 is 4.5 and returns 4.
     */
    public static int dpToPx(Activity activity, int dp) {
        Resources r = activity.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * Prepends character until s is two characters long, e.g. 5 with 0 gives 05. Longer strings,
     * such as a four-digit year, come back unchanged.
     */
    public static String padLeft(String s, int length, String character) {
        while (s.length() < 2) {
            s = character + s;
        }
        return s;
    }


    /**
     * The menu must contain an item with id menu_search, or findItem returns null and
     * getActionView throws. If that item has no action view, nothing is set.
     */
    public static void setupSearchView(Menu menu, Context context, SearchView.OnQueryTextListener listener){
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        if (searchView != null){
            // Integer.MAX_VALUE lets the expanded search field take the full width of the bar; the
            // padding that follows is in pixels.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setQueryHint(context.getString(R.string.umum_label_pencarian));
            searchView.setPadding(0,2,0,2);
            searchView.setOnQueryTextListener(listener);
        }
    }

    /**
     * mutate() gives this drawable its own state, so the SRC_ATOP color filter does not tint other
     * drawables loaded from the same resource. While the activity is finishing, a transparent
     * ColorDrawable is returned instead of null.
     */
    public static Drawable getTintedDrawable(Activity activity, int drawableRes, int colorRes) {
        if (!activity.isFinishing()) {
            Drawable drawable = ContextCompat.getDrawable(activity, drawableRes);
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(activity, colorRes), PorterDuff.Mode.SRC_ATOP);
            return drawable;
        }
        return new ColorDrawable(Color.TRANSPARENT);
    }


    /**
     * Two-digit year then month, e.g. April 2021 gives 2104.
     */
    public static String formatYearMonthShort(GregorianCalendar cal) {
        return String.valueOf(DateFormat.format("yyMM", cal));
    }

    /**
     * The month name follows the device locale, e.g. April 2021 in an English locale.
     */
    public static String formatMonthYear(GregorianCalendar cal) {
        return String.valueOf(DateFormat.format("MMMM yyyy", cal));
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK value, from SUNDAY as 1 to SATURDAY as 7, to its string
     * resource. Any other number gives an empty string.
     */
    public static String getDayName(Context context, int day_of_week){
        String strDayName = "";

        switch(day_of_week){
            case Calendar.SUNDAY:
                strDayName = context.getString(R.string.minggu);
                break;
            case Calendar.MONDAY:
                strDayName = context.getString(R.string.senin);
                break;
            case Calendar.TUESDAY:
                strDayName = context.getString(R.string.selasa);
                break;
            case Calendar.WEDNESDAY:
                strDayName = context.getString(R.string.rabu);
                break;
            case Calendar.THURSDAY:
                strDayName = context.getString(R.string.kamis);
                break;
            case Calendar.FRIDAY:
                strDayName = context.getString(R.string.jumat);
                break;
            case Calendar.SATURDAY:
                strDayName = context.getString(R.string.sabtu);
                break;
        }

        return strDayName;
    }

    /**
     * Server round trip in three phases: onPreExecute shows the progress view, doInBackground runs
     * checkServerStatus off the main thread, and onPostExecute hides the progress and acts on the
     * status code. It holds a strong reference to the activity until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    static final class ServerCheckTask extends AsyncTask<Void, Void, Integer> {
        private Activity activity;
        /**
         * Set by checkServerStatus from the reply's error field and shown by onPostExecute for
         * status 4.
         */
        private String errorMessage;

        public ServerCheckTask(Activity activity){
            this.activity = activity;
        }

        @Override
        protected void onPreExecute(){
            this.errorMessage = "";
            showProgress(activity, true);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Only database and network work happens on this worker thread; every view change
            // waits for onPostExecute on the main thread.
            return checkServerStatus();
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // The activity may have closed while the request ran, and in that case nothing is
            // touched.
            if (!activity.isFinishing()){
                showProgress(activity, false);
                // Codes come from checkServerStatus. 3 means the reply's status was OK, and it
                // leads to clearRemoveAds. 4 means the server sent an error text. Every other code
                // shows the network-error alert.
                if (success == 3){

                    EmployeeDatabase db = new EmployeeDatabase(activity);
                    db.open();
                    db.clearRemoveAds();
                    db.close();

                } else {
                    String alertMessage = "";
                    if (success == 4){
                        alertMessage = errorMessage;
                    } else if(success == 2) {
                        alertMessage = activity.getString(R.string.umum_label_alertbadjson);
                    } else {
                        alertMessage = activity.getString(R.string.umum_label_alertnetworkerror);
                    }

                    // finish is false, so the activity stays open after the alert is dismissed.
                    showAlertDialog(alertMessage, activity, activity.getString(R.string.umum_label_alerttitleerror), false);
                }
            }
        }

        /**
         * Reads the access token and both ids from EmployeeDatabase, appends the ids as path
         * segments to ApiEndpoints.removeAds, and sends the request with AesCipher.putWithToken.
         * The JSON reply's status field picks 3 or 4. Any exception, including an unparseable body
         * or a missing status or error key, leaves the code at 1.
         */
        private Integer checkServerStatus()
        {
            int status = 1;
            String response = "";

            EmployeeDatabase db = new EmployeeDatabase(activity);

            db.open();
            // The database is open only while these three values are read, and it is closed before
            // the network call starts.
            String token = db.getAccessToken();
            int idPerusahaan = db.getIdPerusahaan();
            int idPegawai = db.getIdPegawai();
            db.close();

            // E.g. ids 12 and 345 give the removeAds endpoint followed by /12/345.
            String apiFullUrl = ApiEndpoints.removeAds + "/" + idPerusahaan + "/" + idPegawai;

            try
            {
                response = AesCipher.putWithToken(activity, apiFullUrl, token);
                JSONObject jsonObject = new JSONObject(response);
                // The comparison ignores case, so ok also counts as success.
                if (jsonObject.getString("status").equalsIgnoreCase("OK")){
                    status = 3; // remove ads
                }
                else{
                    errorMessage = jsonObject.getString("error");
                    status = 4; // failed to request
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                status = 1; // network error
            }

            return status;
        }
    }

    /**
     * Cycles four colors while refreshing. The indicator's end offset is 24 dp, converted to
     * pixels with this view's display metrics.
     */
    public static void setupSwipeRefresh(SwipeRefreshLayout swipeRefresh){
        swipeRefresh.setColorSchemeResources(R.color.green, R.color.red, R.color.blue, R.color.yellow);
        swipeRefresh.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, swipeRefresh.getResources().getDisplayMetrics())); // ditambalin sendiri vertical offsetnya
    }

    /**
     * The button is hidden here, so something else must call show() for it to appear. A tap then
     * posts a smooth scroll of listView to position 0.
     */
    public static void setScrollToTopOnClick(FloatingActionButton floatingActionButton, ListView listView){
        floatingActionButton.setOnClickListener(new ScrollToTopListener(listView));
        floatingActionButton.hide();
    }

    /**
     * Finds the menu views by id in the activity's layout. If one is not in the view tree,
     * findViewById returns null, and the exception is caught and printed. A failure on search also
     * skips sort.
     */
    public static void setMenuVisibility(Activity activity, boolean search, boolean sort, int visibility){
        try{
            if (search)
                activity.findViewById(R.id.menu_search).setVisibility(visibility);
            if (sort)
                activity.findViewById(R.id.menu_sort).setVisibility(visibility);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the layoutwarning container and the five status views under it; any of them missing
     * from this layout is skipped.
     */
    public static void hideWarningLayout(View activityroot){
        View layout = activityroot.findViewById(R.id.layoutwarning);

        if (layout != null){
            layout.setVisibility(View.GONE);
        }

        hideStatusViews(activityroot);
    }

    /**
     * Searches from the window's decor root, so a view anywhere in the activity's window is found.
     */
    public static void hideWarningLayout(Activity activity){
        View activityroot = activity.getWindow().getDecorView().getRootView();
        hideWarningLayout(activityroot);
    }

    private static void hideStatusViews(View activityroot) {
        View networkerror = activityroot.findViewById(R.id.networkerror);
        if (networkerror != null)
            networkerror.setVisibility(View.GONE);
        View somethingerror = activityroot.findViewById(R.id.somethingerror);
        if (somethingerror != null)
            somethingerror.setVisibility(View.GONE);
        View nodata = activityroot.findViewById(R.id.nodata);
        if (nodata != null)
            nodata.setVisibility(View.GONE);
        View nodatawhensearch = activityroot.findViewById(R.id.nodata_when_search);
        if (nodatawhensearch != null) {
            nodatawhensearch.setVisibility(View.GONE);
        }
        View add = activityroot.findViewById(R.id.add);
        if (add != null)
            add.setVisibility(View.GONE);
    }

    /**
     * Hides all five status views first, so at most one shows, then makes the container visible
     * and reveals the view for status 1 to 5. Any other code leaves the container visible but
     * empty, and without a layoutwarning view nothing changes.
     */
    public static void showStatusView(View activityroot, int status) {
        View layout = activityroot.findViewById(R.id.layoutwarning);
        if (layout != null) {
            hideStatusViews(activityroot);
            layout.setVisibility(View.VISIBLE);
            switch (status) {
                case 1: // NETWORK ERROR
                    View networkerror = activityroot.findViewById(R.id.networkerror);
                    if (networkerror != null)
                        networkerror.setVisibility(View.VISIBLE);
                    break;
                case 2: // SOMETHING ERROR
                    View somethingerror = activityroot.findViewById(R.id.somethingerror);
                    if (somethingerror != null)
                        somethingerror.setVisibility(View.VISIBLE);
                    break;
                case 3: // NO DATA
                    View nodata = activityroot.findViewById(R.id.nodata);
                    if (nodata != null)
                        nodata.setVisibility(View.VISIBLE);
                    break;
                case 4: // NO DATA WHEN SEARCH
                    View nodatawhensearch = activityroot.findViewById(R.id.nodata_when_search);
                    if (nodatawhensearch != null)
                        nodatawhensearch.setVisibility(View.VISIBLE);
                    break;
                case 5: // ADD NEW
                    View add = activityroot.findViewById(R.id.add);
                    if (add != null)
                        add.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    public static void showStatusView(Activity activity, int status) {
        View activityroot = activity.getWindow().getDecorView().getRootView();
        showStatusView(activityroot, status);
    }

    /**
     * Any value other than VISIBLE, including INVISIBLE, maps to GONE. A layout without
     * halaman_tidak_ada_data causes a NullPointerException, which is caught and printed.
     */
    public static void setNoDataVisible(Activity activity, int visibility){
        if (!activity.isFinishing()){
            try
            {
                View view = activity.findViewById(R.id.halaman_tidak_ada_data);
                if (visibility != View.VISIBLE) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holiday table on the dashboard: with expand true the view named first is given the height
     * (a tap on an expanded one gives back the height its layout set); with expand false the view
     * named second gets its layout height back.
     */
    public static void expand(Activity activity, int viewId, int otherViewId, boolean expand, int height){
        View view = activity.findViewById(expand ? viewId : otherViewId);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The first call on a view stores its layout height in the tag, and later calls treat that
        // as the original height. E.g. with a layout height of 100 and height 300: expand true
        // sets 300, a second expand true sees 300 and restores 100, and expand false restores the
        // other view's stored height.
        if (view.getTag() == null)
            view.setTag(params.height);
        // The tags of these views must not be used elsewhere, since this cast expects the Integer
        // stored above.
        params.height = expand && params.height != height ? height : (Integer) view.getTag();
        view.setLayoutParams(params);
    }

    /**
     * Hides the soft keyboard through the focused view's window token; with no focused view
     * nothing happens.
     */
    public static void hideKeyboard(Activity activity){
        if (!activity.isFinishing()){
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null) {
                // HIDE_NOT_ALWAYS keeps the keyboard up if the user opened it explicitly.
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Posts a notification that opens MainActivity on top of its declared parent stack, so Back
     * leads through those parents. The fixed id 0 means each call replaces the previous
     * notification with that id.
     */
    public static void showNotification(Context context, String title, String message, Bitmap bigIcon){
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // buildNotification uses the same channel id, so both kinds of notification share one
        // channel on Android O and later.
        String channelId = "com.galvinor.employee";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_assignment_ind_white_36dp)
                .setLargeIcon(bigIcon)
                .setSound(soundUri)
                .setContentTitle(title)
                .setContentText(message)
                .setChannelId(channelId)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Oreo ++
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering an existing channel id again keeps the existing channel, so this can run
            // on every call.
            NotificationChannel androidChannel = new NotificationChannel(channelId, "smartpresence", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(androidChannel);
        }

        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Asks the Geocoder for at most one address and joins all its address lines, each followed by
     * a newline, so a non-empty result ends with one. Any failure, including an empty list at
     * get(0) or a geocoder I/O error, returns an empty string.
     */
    public static String getAddressFromLocation(Context context, double latitude, double longitude){
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(context, Locale.getDefault());

        String deviceAddress = "";

        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }

                deviceAddress = strReturnedAddress.toString();
                Log.w(" location address", "" + strReturnedAddress.toString());
            } else {
                Log.w(" location address", "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(" location address", "Cannot get Address!");
        }

        return deviceAddress;
    }

    /**
     * The OK button dismisses the dialog. When message equals the umum_alert_loginulang string, it
     * also clears the stored employee data and the remove-ads state, calls PicassoTools.clearCache
     * and restarts at SplashScreen. If finish is true, the current activity is closed afterwards.
     */
    public static void showAlertDialog(final String message, final Activity activity, String title, boolean finish){
        if (!activity.isFinishing()){
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(activity.getResources().getString(R.string.umum_label_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            // The match is on the message text itself, so only callers passing
                            // exactly that resource string reach this reset path.
                            if (message.equalsIgnoreCase(activity.getString(R.string.umum_alert_loginulang))){
                                if (!activity.isFinishing()){
                                    EmployeeDatabase db = new EmployeeDatabase(activity);
                                    db.open();

                                    db.clearPegawai();
                                    db.disableRemoveAds();

                                    db.close();

                                    PicassoTools.clearCache(Picasso.with(activity));
                                    // penggunaan Activity Launcher, nama class diarahkan ke path/package tempat splash screen berada
                                    Intent intent = new Intent(activity, SplashScreen.class);
                                    // NEW_TASK with CLEAR_TASK removes every activity in the
                                    // current task, so Back cannot return to the screens
                                    // underneath.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    activity.startActivity(intent);
                                }
                            }
                            if (finish) {
                                activity.finish();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns the MD5 of salt's bytes in the platform default charset as 32 lowercase hex digits,
     * or an empty string on failure. E.g. a byte of -1 masks to 255 and prints ff, while 10 prints
     * a and is padded to 0a.
     */
    public static String md5Hex(String salt) {
        StringBuilder hex = new StringBuilder();

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(salt.getBytes());
            byte[] hash = digest.digest();

            for (byte aHash : hash) {
                // mask to an unsigned byte and pad to two hex digits
                String tempByte = Integer.toHexString(0xFF & aHash);
                while (tempByte.length() < 2) {
                    tempByte = "0" + tempByte;
                }
                hex.append(tempByte);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return hex.toString();
    }

    /**
     * Wraps email in the same literal on both sides and hashes it the way md5Hex does. It returns
     * 32 lowercase hex digits, or an empty string if hashing fails.
     */
    public static String md5WithSalt(String email){
        // TAMBAHKAN SALT DAN HASH
        String saltToHashEmail = "MD5_SALT_PLACEHOLDER" + email + "MD5_SALT_PLACEHOLDER";
        String hashedEmail = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(saltToHashEmail.getBytes());
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aHash : hash) {
                // mask to an unsigned byte and pad to two hex digits
                String tempByte = Integer.toHexString(0xFF & aHash);
                while (tempByte.length() < 2) {
                    tempByte = "0" + tempByte;
                }
                hexString.append(tempByte);
            }
            hashedEmail = hexString.toString();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return hashedEmail;
    }

    /**
     * Only hides the ad view when isRemoveAds is true; it does not make the view visible again, so
     * otherwise the layout's own visibility applies.
     */
    public static void hideAdView(Activity activity){
        if (!activity.isFinishing()){
            AdView mAdView = activity.findViewById(R.id.adView);
            EmployeeDatabase db = new EmployeeDatabase(activity);
            db.open();

            if (db.isRemoveAds())
            {
                mAdView.setVisibility(View.GONE);
            }

            db.close();
        }
    }

    /**
     * Hashes a fixed prefix, the company id, a pipe and the employee id with md5Hex, then compares
     * the result with code ignoring case, so an uppercase hex code also matches. A match starts
     * ServerCheckTask, and a mismatch calls clearRemoveAds directly. Nothing runs while the
     * activity is finishing.
     */
    public static void checkAccessAndSync(Activity activity, String code, int idPerusahaan, int idPegawai){
        if (!activity.isFinishing()){
            if (md5Hex("{SECRET_PLACEHOLDER}"+idPerusahaan+"|"+idPegawai).equalsIgnoreCase(code)){
                ServerCheckTask serverCheckTask = new ServerCheckTask(activity);
                // On the thread pool executor, this task runs alongside other AsyncTasks instead
                // of waiting behind them on the serial executor.
                serverCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else{
                EmployeeDatabase db = new EmployeeDatabase(activity);
                db.open();
                db.clearRemoveAds();
                db.close();
            }
        }
    }

    /**
     * Reverses the display text d MonthName yyyy, split on spaces, e.g. 5 Apr 2021 becomes
     * 2021-04-05. An unknown month name yields 2021-?-05. A non-empty value with fewer than three
     * words throws ArrayIndexOutOfBoundsException.
     */
    public static String convertToIsoDate(String dateString){
        String formattedString = "";
        if (!dateString.equalsIgnoreCase("")){
            String[] split = dateString.split(" ");
            String day = split[0];
            String month = monthNameToNumber(split[1]);
            String year = split[2];

            formattedString = year + "-" + month + "-" + padLeft(day, 2, "0");
        }

        return formattedString;
    }


    /**
     * Opens a date picker preset to the date in the field, or to today if the field is empty or
     * does not convert to yyyy-MM-dd, and writes the picked date back in formatDateShort form. The
     * dash checks at indexes 4 and 7 catch an unknown month: 2021-?-05 has a digit at index 7, so
     * today is used.
     */
    public static void showDatePicker(Activity activity, final EditText tanggalmulai){
        if (!activity.isFinishing()){
            String datemulai = convertToIsoDate(tanggalmulai.getText().toString());

            // default ke current date
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            if (!datemulai.equalsIgnoreCase("")){
                if (datemulai.charAt(4) == '-' && datemulai.charAt(7) == '-'){
                    String[] split = datemulai.split("-");
                    year = Integer.valueOf(split[0]);
                    month = Integer.valueOf(split[1]) -1; // index 0 based
                    day = Integer.valueOf(split[2]);
                }
            }

            // The dialog is built on the EditText's context, and the listener writes back into
            // that same field.
            DatePickerDialog datePickerDialog = new DatePickerDialog(tanggalmulai.getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int pickedYear, int pickedMonth, int pickedDay) {

                    Calendar date = Calendar.getInstance();
                    date.set(pickedYear, pickedMonth, pickedDay);

                    // pickedMonth is 0-based, so April arrives as 3 and becomes 04. The yyyy-MM-dd
                    // string then goes through formatDateShort, e.g. to 5, the April abbreviation,
                    // 2021.
                    String datePicked = padLeft(String.valueOf(pickedYear),2,"0") + "-" + padLeft(String.valueOf(pickedMonth+1),2,"0") + "-" + padLeft(String.valueOf(pickedDay),2,"0");
                    tanggalmulai.setText(formatDateShort(activity, datePicked));
                }
            }, year, month, day);
            datePickerDialog.show();
        }
    }

    /**
     * Month-and-year picker for a field holding MonthName yyyy, the text its own listener writes
     * with getMonthName. A well-formed value presets the picker, and otherwise the current month
     * is used. The day is preset to 1 and ignored when a date is picked. A non-empty value without
     * a space throws at split[1].
     */
    public static void showMonthYearPicker(final EditText text){
        String datepicked = text.getText().toString();
        String datemulai = "";
        if (!datepicked.equalsIgnoreCase("")){
            String[] split = datepicked.split(" ");
            String monthNumber = AppUtils.monthNameToNumber(split[0]);

            // E.g. the text for April 2021 becomes 2021-04-01, with the day fixed at 01.
            datemulai = split[1] + "-" + monthNumber + "-" + "01";
        }

        // default ke current date
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        if (!datemulai.equalsIgnoreCase("")){
            if (datemulai.charAt(4) == '-' && datemulai.charAt(7) == '-'){
                String[] split = datemulai.split("-");
                year = Integer.valueOf(split[0]);
                month = Integer.valueOf(split[1]) -1; // index 0 based
            }
        }

        DatePickerDialog dialog = new DatePickerDialog(text.getContext(), new DatePickerDialog.OnDateSetListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is 0-based, so adding 1 gives the key getMonthName expects, e.g. 3
                // becomes 4 and the full April name.
                text.setText(getMonthName(text.getContext(), String.valueOf(monthOfYear + 1)) + " " + String.valueOf(year));
            }
        }, year, month, 1);

        // hide the day spinner so only month and year can be picked
        try {
            // Only fields declared on the dialog's own runtime class are searched. If no
            // mDatePicker or mDaySpinner field exists there, nothing is hidden and all three
            // spinners stay. Any reflection failure is caught and printed.
            Field[] datePickerDialogFields = dialog.getClass().getDeclaredFields();

            for (Field datePickerDialogField : datePickerDialogFields) {
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(dialog);
                    Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();
                    for (Field datePickerField : datePickerFields) {
                        Log.i("test", datePickerField.getName());
                        // mDaySpinner is looked up among the fields of mDatePicker's declared
                        // type, then read from the picker instance.
                        if ("mDaySpinner".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            Object dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        dialog.show();
    }

    /**
     * Downloads and decodes an image with blocking I/O on the calling thread. It returns null when
     * the URL is malformed, the connection fails or the data does not decode as an image.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bmp = null;

        InputStream in = null;
        BufferedInputStream buf = null;

        try {
            URL url_value = new URL(url);
            URLConnection urlConnection = url_value.openConnection();

            urlConnection.connect();
            in = urlConnection.getInputStream();
            // An 8192-byte buffer sits between the connection stream and the decoder.
            buf = new BufferedInputStream(in, 8192);

            bmp = BitmapFactory.decodeStream(buf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally, the buffered one first, and each close error is
            // printed separately.
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bmp;
    }

    /**
     * Sets one-minute connect, read and write timeouts and returns the builder unbuilt, so callers
     * can add more settings before build().
     */
    public static OkHttpClient.Builder createClientBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        try {

            builder.connectTimeout(1, TimeUnit.MINUTES);// connect timeout
            builder.readTimeout(1, TimeUnit.MINUTES);       // socket timeout
            builder.writeTimeout(1, TimeUnit.MINUTES);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder;
    }

    /**
     * Single-button error dialog whose button only dismisses it; unlike showAlertDialog, it does
     * not check whether an activity is finishing.
     */
    public static void showErrorDialog(Context context, String errorMessage)
    {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.umum_label_error))
                .setMessage(errorMessage)
                .setPositiveButton(context.getString(R.string.umum_label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Scans the running services for the GpsService class name written as a string, which must
     * match the class that startGpsService launches.
     */
    public static boolean isGpsServiceRunning(Context context){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.galvinor.employee.trackerhelper.GpsService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts GpsService only when isGpsServiceRunning does not find it. From Android O it uses
     * startForegroundService, and the platform then expects the service to call startForeground
     * promptly.
     */
    public static void startGpsService(Context context){
        if (!AppUtils.isGpsServiceRunning(context)) {
            Log.e("DEBUG TRACKER", "SERVICE NOT RUNNING... STARTING...");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, com.galvinor.employee.trackerhelper.GpsService.class));
            }
            else{
                context.startService(new Intent(context, com.galvinor.employee.trackerhelper.GpsService.class));
            }
        }
        else{
            Log.e("DEBUG TRACKER", "SERVICE ALREADY RUNNING...");
        }
    }

    /**
     * Builds an ongoing notification that does not auto-cancel and alerts only on its first post.
     * On Android O and later it first registers the same channel id and name as showNotification
     * and uses the platform builder. Earlier versions use NotificationCompat without a channel.
     */
    public static Notification buildNotification(Context context, String notificationText){
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelID = "com.galvinor.employee";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel androidChannel = new NotificationChannel(notificationChannelID,"smartpresence",NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(androidChannel);
            notification = new Notification.Builder(context, notificationChannelID)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Smart Presence")
                    .setContentText(notificationText)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .build();
        }
        else
            notification = new NotificationCompat.Builder(context)
                    .setOngoing(true).setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Smart Presence").setContentText(notificationText)
                    .setNumber(0)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .build();

        return notification;
    }
}
