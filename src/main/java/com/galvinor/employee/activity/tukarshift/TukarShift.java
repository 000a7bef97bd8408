/*
 * Shows one month's shift-swap requests in a paged list, lets the user step month by month,
 * refresh and search, and answer or cancel a waiting request from a bottom sheet. Every load goes
 * through loadShifts or the search timer, which start a ShiftLoadTask; the task fetches one page
 * for the current month, keywords and startFrom cursor, and appends it on the UI thread. The
 * loadingData flag keeps to one load at a time. A flushing request that comes meanwhile sets
 * isWaitingReload, and the ending task then starts a fresh load instead of showing its page.
 * Scrolling to the list's end asks for the next page.
 */
package com.galvinor.employee.activity.tukarshift;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.felipecsl.quickreturn.library.QuickReturnAttacher;
import com.galvinor.employee.R;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AesCipher;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.ToolbarActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TukarShift extends ToolbarActivity implements SearchView.OnQueryTextListener {

    private RelativeLayout emptyView;
    /**
     * Last task started by the search timer, kept so a newer search can cancel it.
     */
    private ShiftLoadTask task;

    /**
     * Search text sent as the last URL segment; empty means no search segment.
     */
    private String keywords = "";
    /**
     * Month segment of the URL, rebuilt from calendarNow on each month step.
     */
    private String urlPeriod;
    /**
     * Cursor for the next page: the startfrom value of the last row loaded, empty for page one.
     */
    private String startFrom = "";
    /**
     * True from a task's onPreExecute, or from the search timer, until onPostExecute or
     * onCancelled; while set, loadShifts starts no second task.
     */
    boolean loadingData = false;
    /**
     * Set when a page comes back with fewer than 50 rows or a load fails, which stops the scroll
     * from asking for more; each successful page computes it again.
     */
    private boolean isEndReached = false;

    private GregorianCalendar calendarNow;

    private TextView txtCalendar;
    private MenuItem addItem;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton moveToTop;

    /**
     * True while the search countdown runs after a keystroke, cleared when it finishes or a submit
     * cancels it.
     */
    private boolean isWaitingSearch;
    /** Set when a flush load is asked for while a page loads; that load runs once the page is in. */
    private boolean isWaitingReload = false;
    private SearchFlashTrigger searchingTimer;

    /**
     * Rows shown by the list, one JSON object of the response each; the adapter reads this same
     * list object, so it is cleared and appended in place.
     */
    List<JsonPathHolder> contentShiftTukar;
    ShiftSwapAdapter adapter;
    /**
     * Row last tapped; the bottom-sheet actions and their response callbacks read it to build the
     * request and find the row again.
     */
    JsonPathHolder contentShiftTukarSelected;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tukarshift);

        ViewGroup allListView;

        final TukarShift activity = this;

        setupToolbar(getString(R.string.tukarshift_label_toolbar));

        // One-second countdown that runs the search after typing stops.
        searchingTimer = new SearchFlashTrigger(1000, 1000);
        isWaitingSearch = false;

        calendarNow = (GregorianCalendar) GregorianCalendar.getInstance();

        txtCalendar = (TextView) findViewById(R.id.title);
        txtCalendar.setText(AppUtils.formatMonthYear(calendarNow));
        // Label and URL period both come from calendarNow, and each month step below updates both
        // before reloading.
        urlPeriod = AppUtils.formatYearMonthShort(calendarNow);

        RelativeLayout panah_prev = (RelativeLayout) findViewById(R.id.previous);
        panah_prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // From the first month of the year the step wraps to the last month of the year
                // before, on day 1.
                if (calendarNow.get(Calendar.MONTH) == calendarNow.getActualMinimum(Calendar.MONTH)) {
                    calendarNow.set((calendarNow.get(Calendar.YEAR) - 1), calendarNow.getActualMaximum(Calendar.MONTH), 1);
                } else {
                    // add keeps the day within the target month, so the 31st of March steps to
                    // the last day of February.
                    calendarNow.add(Calendar.MONTH, -1);
                }
                txtCalendar.setText(AppUtils.formatMonthYear(calendarNow));
                urlPeriod = AppUtils.formatYearMonthShort(calendarNow);
                loadShifts(true);
            }
        });

        RelativeLayout panah_next = (RelativeLayout) findViewById(R.id.next);
        panah_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (calendarNow.get(Calendar.MONTH) == calendarNow.getActualMaximum(Calendar.MONTH)) {
                    // From the last month the step wraps to the first month of the next year, on
                    // day 1; other months use add.
                    calendarNow.set((calendarNow.get(Calendar.YEAR) + 1), calendarNow.getActualMinimum(Calendar.MONTH), 1);
                } else {
                    calendarNow.add(Calendar.MONTH, 1);
                }
                txtCalendar.setText(AppUtils.formatMonthYear(calendarNow));
                urlPeriod = AppUtils.formatYearMonthShort(calendarNow);
                // A month change flushes the list and loads page one of the new month.
                loadShifts(true);
            }
        });

        contentShiftTukar = new ArrayList<>();
        adapter = new ShiftSwapAdapter(context , contentShiftTukar);

        allListView = (ViewGroup) findViewById(R.id.list);
        if (allListView instanceof AbsListView) {
            // The adapter is wrapped for the quick-return header, with three columns if the layout
            // is a grid and one for a list.
            int columns = 1;
            if (allListView instanceof GridView) {
                columns = 3;
            }
            ((AbsListView) allListView).setAdapter(new com.felipecsl.quickreturn.library.widget.QuickReturnAdapter(adapter, columns));
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        AppUtils.setupSwipeRefresh(mSwipeRefreshLayout);

        int swipeStart = getResources().getDimensionPixelSize(R.dimen.umum_50dp);
        int swipeEnd = getResources().getDimensionPixelSize(R.dimen.umum_50dp) + AppUtils.dpToPx(this, 24);
        // The refresh spinner starts at the umum_50dp dimension and ends 24 dp further down.
        mSwipeRefreshLayout.setProgressViewOffset(false, swipeStart, swipeEnd);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reloads the current month and keywords from page one.
                loadShifts(true);
            }
        });

        moveToTop = (FloatingActionButton) findViewById(R.id.moveToTop);
        AppUtils.setScrollToTopOnClick(moveToTop, (ListView) allListView);

        emptyView = (RelativeLayout) findViewById(R.id.halaman_tidak_ada_data);

        RelativeLayout quickReturnView = (RelativeLayout) findViewById(R.id.header);
        QuickReturnAttacher quickReturnAttacher = QuickReturnAttacher.forView(allListView);
        int headerStart = 0;
        int fixedOffset = getResources().getDimensionPixelSize(R.dimen.umum_50dp);
        // The header is attached as the quick-return target with a fixed offset of the umum_50dp
        // dimension.
        quickReturnAttacher.addTargetView(quickReturnView, headerStart, fixedOffset);

        // Paging and the scroll-to-top button are wired only when the attacher is the AbsListView
        // kind.
        if (quickReturnAttacher instanceof com.felipecsl.quickreturn.library.AbsListViewQuickReturnAttacher) {
            ((com.felipecsl.quickreturn.library.AbsListViewQuickReturnAttacher) quickReturnAttacher).addOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // lastInScreen exceeds visibleItemCount just when firstVisibleItem is above
                    // zero: with 8 rows visible, first row 0 gives 8, not above 8, and the button
                    // hides; first row 3 gives 11 and it shows.
                    if (lastInScreen > visibleItemCount) {
                        moveToTop.show();
                    } else {
                        moveToTop.hide();
                    }

                    // The next page loads once the last row is on screen, no short page has come
                    // and no load runs: first row 42 plus 8 visible reaches a total of 50.
                    if (lastInScreen >= totalItemCount && !isEndReached && !loadingData) {
                        loadShifts(false);
                    }
                }
            });
        }

        ((ListView)allListView).setOnItemClickListener(
            new ListView.OnItemClickListener() {
               public void onItemClick(
                   AdapterView<?> parent, View view, int position, long id)
               {
                   // List position n maps to contentShiftTukar index n-1, so position 0 selects
                   // nothing.
                   position = position - 1;
                   if(position >= 0) {
                       view.setSelected(true);
                       contentShiftTukarSelected = contentShiftTukar.get(position);
                       // Taps are ignored while a load runs.
                       if (!loadingData) {
                           // Only rows with status "w" open a sheet: one sheet when request_ask is
                           // "ask", another for any other request_ask value.
                           if(contentShiftTukarSelected.getValue("request_ask").equalsIgnoreCase("ask")){ // ditanya
                               if(contentShiftTukarSelected.getValue("status").equalsIgnoreCase("w")){ // status wait

                                   new com.cocosw.bottomsheet.BottomSheet.Builder(activity.activity)
                                           .title(contentShiftTukarSelected.getValue("nama"))
                                           .sheet(R.menu.botsheet_shift_tukar_diajak)
                                           .listener(new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   dialog.dismiss();

                                                   switch (which) {
                                                       // Sends the row's id and current status with the new
                                                       // status a to the shiftSwapStatus endpoint; only an
                                                       // OK response changes the row's status locally. The
                                                       // other actions below follow the same pattern.
                                                       case R.id.terima:
                                                           new ApiClient(context)
                                                                   .executeAsync(
                                                                           2,
                                                                           ApiEndpoints.shiftSwapStatus + "/" + contentShiftTukarSelected.getValue("id") +"/"+contentShiftTukarSelected.getValue("status") +"/a",
                                                                           null, false, new ApiClient.ResponseCallback() {
                                                                               @Override
                                                                               public void onResult(ApiClient.ApiResponse response) {
                                                                                   if (response.isStatusOk()) {
                                                                                       // The row is found again by identity because the
                                                                                       // list may have changed while the request ran. If it
                                                                                       // was flushed, indexOf returns -1 and the reload shows it.
                                                                                       int pos = contentShiftTukar.indexOf(contentShiftTukarSelected);
                                                                                       if (pos >= 0) contentShiftTukar.get(pos).setValue("status", "a");
                                                                                       adapter.notifyDataSetChanged();
                                                                                   }
                                                                               }
                                                                           });
                                                           break;
                                                       // Same request with the new status d.
                                                       case R.id.tolak:
                                                           new ApiClient(context)
                                                                   .executeAsync(
                                                                           2,
                                                                           ApiEndpoints.shiftSwapStatus + "/" + contentShiftTukarSelected.getValue("id") +"/"+contentShiftTukarSelected.getValue("status") +"/d",
                                                                           null, false, new ApiClient.ResponseCallback() {
                                                                               @Override
                                                                               public void onResult(ApiClient.ApiResponse response) {
                                                                                   if (response.isStatusOk()) {
                                                                                       int pos = contentShiftTukar.indexOf(contentShiftTukarSelected);
                                                                                       if (pos >= 0) contentShiftTukar.get(pos).setValue("status", "d");
                                                                                       adapter.notifyDataSetChanged();
                                                                                   }
                                                                               }
                                                                           });
                                                           break;
                                                   }
                                               }
                                           }).show();

                               }
                           }else{
                               if(contentShiftTukarSelected.getValue("status").equalsIgnoreCase("w")){ // status wait

                                   new com.cocosw.bottomsheet.BottomSheet.Builder(activity.activity)
                                           .title(contentShiftTukarSelected.getValue("nama"))
                                           .sheet(R.menu.botsheet_shift_tukar_mengajak)
                                           .listener(new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   dialog.dismiss();
                                                   switch (which) {
                                                       // Same request with the new status c.
                                                       case R.id.batalkan:

                                                           new ApiClient(context)
                                                                   .executeAsync(
                                                                           2,
                                                                           ApiEndpoints.shiftSwapStatus + "/" + contentShiftTukarSelected.getValue("id") +"/"+contentShiftTukarSelected.getValue("status") +"/c",
                                                                           null, false, new ApiClient.ResponseCallback() {
                                                                               @Override
                                                                               public void onResult(ApiClient.ApiResponse response) {
                                                                                   if (response.isStatusOk()) {
                                                                                       int pos = contentShiftTukar.indexOf(contentShiftTukarSelected);
                                                                                       if (pos >= 0) contentShiftTukar.get(pos).setValue("status", "c");
                                                                                       adapter.notifyDataSetChanged();
                                                                                   }
                                                                               }
                                                                           });
                                                           break;
                                                   }
                                               }
                                           }).show();

                               }
                           }
                       }
                   }
               }
            });

        AppUtils.hideAdView(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pencarian_add, menu);

        addItem = menu.findItem(R.id.menu_add);
        // Hidden until a load ends; onPostExecute and onCancelled show it again.
        addItem.setVisible(false);

        SearchView search = (SearchView) menu.findItem(R.id.menu_pencarian).getActionView();

        // No search listener is set once the activity is finishing.
        if (search != null && !isFinishing()) {
            EditText searchEditText = (EditText) search.findViewById(R.id.search_src_text);
            searchEditText.setHintTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.white_text_1));

            search.setQueryHint(getResources().getString(R.string.umum_hint_pencarian));
            search.setOnQueryTextListener(this);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.menu_add:
                // Request code 1 is matched in onActivityResult, which reloads the list when
                // Periode returns RESULT_OK.
                startActivityForResult(new Intent(getApplicationContext(), Periode.class), 1);
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onQueryTextSubmit(String keywords) {
        this.keywords = keywords;

        // A submit skips the countdown; cancelling it keeps the same search from loading a second
        // time.
        searchingTimer.cancel();
        isWaitingSearch = false;

        loadShifts(true);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke cancels and restarts the countdown, so the search runs one second after
        // the last change. The text is stored now and read when the task builds its URL.
        if (isWaitingSearch) {
            searchingTimer.cancel();
            searchingTimer.start();

            keywords = newText;
        } else {
            searchingTimer.start();

            keywords = newText;
            isWaitingSearch = true;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The countdown is stopped so a pending search does not start after the activity finishes.
        searchingTimer.cancel();

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shuts down the adapter's Picasso instance along with the activity.
        adapter.picasso.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    loadShifts(true);
                    break;
            }
        }
    }

    final class SearchFlashTrigger extends CountDownTimer {

        private TukarShift activity;
        public SearchFlashTrigger(long millisInFuture, long countDownInterval) {
            super(1000, 1000);
            this.activity = TukarShift.this;
        }

        @Override
        public void onTick(long time) {
        }

        @Override
        public void onFinish() {
            // Cancelling a running search task does not clear loadingData at once, since
            // onCancelled runs later on the UI thread. The else branch below then defers the
            // search, and that onCancelled starts it.
            if (task != null) {
                task.cancel(true);
            }

            // If a load is still running, this search runs once that load has ended.
            if (!loadingData) {
                // The flag is set here, before the task's own onPreExecute, so a scroll in between
                // cannot start a second load.
                loadingData = true;

                AppUtils.showProgress(activity.activity, true);

                // Starts from page one like loadShifts(true), but keeps the image cache.
                contentShiftTukar.clear();
                adapter.notifyDataSetChanged();
                startFrom = "";

                task = new ShiftLoadTask();
                // The thread pool lets this task run beside other AsyncTasks instead of queuing
                // behind them on the serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "load");
            } else {
                isWaitingReload = true;
            }

            isWaitingSearch = false;
        }
    }

    /**
     * Starts a page load unless one runs. With flush, the list, cursor and image cache are cleared
     * first, so page one of the current month and keywords is fetched. A flush asked for during a
     * load is deferred through isWaitingReload; a plain next-page request during a load is
     * dropped, and the scroll asks again once the page is in.
     */
    private void loadShifts(boolean flush) {
        if (!loadingData) {
            if (flush) {
                contentShiftTukar.clear();
                startFrom = "";
                adapter.notifyDataSetChanged();

                PicassoTools.clearCache(Picasso.with(this));
            }

            new ShiftLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "load");
        } else if (flush) {
            isWaitingReload = true;
        }
    }

    @SuppressLint("StaticFieldLeak")
    final class ShiftLoadTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Result codes of doInBackground; an exception leaves ERROR_DATA, which shows the
         * network-error alert.
         */
        private static final int SUCCESS = 3;
        private static final int ERROR_DATA = 1;
        private static final int ERROR_JSON = 2;
        private static final int ERROR_SERVER = 4;

        private TukarShift activity;
        private String message;
        /**
         * Rows of this page, filled on the background thread and added to the shared list only in
         * onPostExecute.
         */
        private final List<JsonPathHolder> page = new ArrayList<>();

        private ShiftLoadTask() {
            this.activity = TukarShift.this;
        }

        @Override
        protected void onPreExecute() {
            loadingData = true;
            message = "";

            mSwipeRefreshLayout.setVisibility(View.GONE);
            AppUtils.showProgress(activity.activity, true);
        }

        @Override
        protected Integer doInBackground(String... values) {
            int status = ERROR_DATA;

            // The access token is read from the local database on each load.
            EmployeeDatabase db = new EmployeeDatabase(context);
            db.open();
            String accessToken = db.getAccessToken();
            db.close();

            if (values[0].equalsIgnoreCase("load")) {
                String executableUrl = ApiEndpoints.shiftSwapPerMonth + "/" + urlPeriod;

                // The URL is base/period, then /startFrom for a later page, then /keywords. With
                // keywords but no cursor an empty segment holds the cursor's place: keywords "abc"
                // on page one give base/period//abc, and after cursor x give base/period/x/abc.
                if (!startFrom.equalsIgnoreCase("")) {
                    executableUrl += "/" + startFrom;
                }

                if (!keywords.equalsIgnoreCase("")) {
                    if(startFrom.equalsIgnoreCase("")) executableUrl += "/";
                    executableUrl += "/" + Uri.encode(keywords);
                }

                try {
                    JSONObject json = new JSONObject(
                            AesCipher.getWithToken(
                                    context,
                                    executableUrl,
                                    accessToken
                            )
                    );
                    if (json.getString("status").equalsIgnoreCase("OK")) {
                        JSONArray dataarray = json.getJSONArray("data");

                        // A page of fewer than 50 rows is taken as the last: 37 rows set
                        // isEndReached, 50 leave paging on.
                        isEndReached = dataarray.length() < 50;

                        for (int i = 0; i < dataarray.length(); i++) {
                            JSONObject dataobject = dataarray.getJSONObject(i);
                            JsonPathHolder dataent = new JsonPathHolder(dataobject.toString());
                            // The cursor ends as the startfrom of the last row, which the next
                            // page request sends.
                            startFrom = dataent.getValue("startfrom");
                            dataent.setValue("loadfotoerror", "t");
                            // Rows are kept aside here and added to the list on the UI thread, in
                            // onPostExecute, together with the adapter's notification.
                            page.add(dataent);
                        }

                        status = SUCCESS;
                    } else {
                        // An error reply shows its errormsg text if present, else the generic
                        // error title.
                        message = context.getString(R.string.umum_label_alerttitleerror);
                        if (json.has("errormsg")) {
                            message = json.getString("errormsg");
                        }
                        status = ERROR_SERVER;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            AppUtils.showProgress(activity.activity, false);
            mSwipeRefreshLayout.setRefreshing(false);

            loadingData = false;
            if (isWaitingReload) {
                // A month step, refresh or search came while this page loaded: the page is
                // dropped and the list loads again for what is asked now.
                isWaitingReload = false;
                loadShifts(true);
                return;
            }

            if (status == SUCCESS) {
                contentShiftTukar.addAll(page);
                adapter.notifyDataSetChanged();
            } else {
                // A failed load stops scroll paging until a later successful page computes
                // isEndReached again.
                isEndReached = true;

                String alert = getResources().getString(R.string.umum_label_alertnetworkerror);

                if (status == ERROR_JSON) {
                    alert = getResources().getString(R.string.umum_label_alertbadjson);
                } else if (status == ERROR_SERVER) {
                    alert = message;
                }

                AppUtils.showAlertDialog(
                        alert,
                        activity.activity,
                        getString(R.string.umum_label_alerttitleerror),
                        false
                );
            }

            // addItem is null until the menu is created; after that, each ended load shows it.
            if (addItem != null) {
                addItem.setVisible(true);
            }
            // The empty view follows the list after every load, success or failure.
            if (contentShiftTukar.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            AppUtils.showProgress(activity.activity, false);
            mSwipeRefreshLayout.setRefreshing(false);

            loadingData = false;
            if (isWaitingReload) {
                isWaitingReload = false;
                loadShifts(true);
                return;
            }

            if (addItem != null) {
                addItem.setVisible(true);
            }
            if (contentShiftTukar.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

}
