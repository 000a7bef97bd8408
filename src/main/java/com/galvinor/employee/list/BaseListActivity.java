/*
 * Abstract base for screens that show a server-backed, paged list of JSON records with search,
 * pull-to-refresh and a move-to-top button. Subclasses set the URL and options, set the content
 * view, then call loadData(true). LoadPageTask fetches one page off the main thread, and its
 * onPostExecute appends that page to the shared items list and picks the empty, error or
 * disconnected status view. Scrolling to the bottom requests the next page keyed on the last row,
 * and typing in the search view restarts a 500 ms timer that reloads from the first page. The
 * isLoading, initialLoad and reachedEnd flags decide when scrolling may start another page.
 */
package com.galvinor.employee.list;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.DialogHelper;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.ToolbarActivity;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract public class BaseListActivity extends ToolbarActivity
        implements SearchView.OnQueryTextListener {

    // Load states kept after a page request
    private static final int STATE_IDLE = 0;
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_ERROR = 2;

    // Results of a page request
    private static final int RESULT_DISCONNECTED = 1;
    private static final int RESULT_SUCCESS = 3;
    private static final int RESULT_ERROR = 4;

    // Status views shown by AppUtils.showStatusView
    private static final int STATUS_DISCONNECTED = 1;
    private static final int STATUS_ERROR = 2;
    private static final int STATUS_EMPTY_NOSEARCH = 3;
    private static final int STATUS_EMPTY_SEARCH = 4;
    private static final int STATUS_EMPTY_ADD = 5;

    // Request type passed to ApiClient
    private static final int REQUEST_GET = 1;

    /**
     * Backing list for ItemAdapter; the background fetch reads its last element to build the next
     * page key, while clearing, appending and removing happen on the main thread.
     */
    private List<JsonPathHolder> items;
    private String url;
    /**
     * Field name whose value in the last loaded row becomes the {startfrom} path segment of the
     * next page request.
     */
    private String startFromKey;
    /**
     * pageSize is the page length the server is expected to fill, so a shorter page marks the end;
     * lastFirstVisible is the first visible row at the previous scroll event and gives the scroll
     * direction.
     */
    private int pageSize, loadState, lastFirstVisible;
    private String searchQuery;
    /**
     * hideTimerRunning mirrors whether fabHideTimer is counting, since the timer object is only
     * cancelled and started; searchPending is true while the search countdown runs.
     */
    private boolean scrollFabEnabled, showRowCount, hideTimerRunning, searchPending;
    protected ItemAdapter adapter;
    private LoadPageTask loadTask;
    ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private FloatingActionButton moveToTopFab;
    private SearchDebounceTimer debounceTimer;
    private HideFabTimer fabHideTimer;
    protected JsonPathHolder selectedItem;
    /**
     * initialLoad stays true until the first load finishes or is cancelled, so scroll events
     * during it start no paging load; reachedEnd is set from each page's size; hasLoaded is true
     * when the last successful load left rows on screen.
     */
    private boolean isLoading, initialLoad, reachedEnd, hasLoaded;
    private SmoothProgressBar progressBar;
    /**
     * Set through configureMenu; read when the options menu is created and when empty results are
     * shown.
     */
    private boolean showSearchMenu, canAdd, canSort, canAddWhenEmpty;

    /**
     * Base initialization
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialLoad = true;
        pageSize = 50;
        reachedEnd = false;
        items = new ArrayList<>();
        url = "";
        startFromKey = "startfrom";
        searchQuery = "";
        showSearchMenu = true;
        canAdd = true;
        canSort = true;
        canAddWhenEmpty = true;
        scrollFabEnabled = true;
        showRowCount = true;
        loadState = STATE_IDLE;
        hasLoaded = false;

        // Search runs 500 ms after the last query change; the move-to-top button hides 2 s after
        // the last downward scroll.
        debounceTimer = new SearchDebounceTimer(500, 200);
        fabHideTimer = new HideFabTimer(2000, 2000);
        lastFirstVisible = 0;
    }

    @Override
    public void setContentView(int layoutResID) {
        // initViews runs after every inflation so listView and the other views exist before any
        // load or listener touches them.
        super.setContentView(layoutResID);
        initViews();
    }

    @Override
    public void setContentView(View view) {
        // A null view falls back to the default layout through the int overload, which runs
        // initViews itself, so initViews runs once on either path.
        if (view == null) {
            setContentView(R.layout.autolayout_activity);
        } else {
            super.setContentView(view);
            initViews();
        }
    }

    /**
     * Initialize all views
     */
    private void initViews() {
        // The layout must provide the ids list, swipe, smoothprogressbar and moveToTop; a missing
        // one leaves a null view and the setup calls below fail.
        listView = (ListView) findViewById(R.id.list);

        // Install pull to refresh
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        AppUtils.setupSwipeRefresh(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from the first page and replaces all rows.
                loadData(true);
            }
        });

        // Install progress bar
        progressBar = (SmoothProgressBar) findViewById(R.id.smoothprogressbar);
        // The thin bar is only made visible for paging loads; INVISIBLE keeps its space in the
        // layout.
        progressBar.setVisibility(View.INVISIBLE);

        // Install FAB to top
        moveToTopFab = (FloatingActionButton) findViewById(R.id.moveToTop);
        moveToTopFab.setOnClickListener(new ActivityScrollToTopListener(this));
        // The button starts hidden and appears only after scrolling down past the first row.
        moveToTopFab.hide();

        // Install adapter
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);

        // Listen for scroll in ListView
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // If allowed to auto hide the fab
                if(scrollFabEnabled) {
                    // Fab
                    if(firstVisibleItem + visibleItemCount > visibleItemCount){
                        // Reached only when firstVisibleItem is above 0, since the sum exceeds
                        // visibleItemCount exactly then. Scrolling down, e.g. first row 3 to 5,
                        // shows the button and restarts the 2 s hide countdown; scrolling up hides
                        // it and stops the countdown; an unchanged first row leaves both as they
                        // are.
                        if(firstVisibleItem > lastFirstVisible) {
                            moveToTopFab.show();
                            if(hideTimerRunning) {
                                fabHideTimer.cancel();
                                fabHideTimer.start();
                            } else {
                                fabHideTimer.start();
                                hideTimerRunning = true;
                            }
                        } else if(firstVisibleItem < lastFirstVisible) {
                            moveToTopFab.hide();
                            if(hideTimerRunning) {
                                fabHideTimer.cancel();
                                hideTimerRunning = false;
                            }
                        }
                    } else {
                        // At the top of the list, with row 0 first, the button is hidden and its
                        // countdown stopped.
                        moveToTopFab.hide();
                        if(hideTimerRunning) {
                            fabHideTimer.cancel();
                            hideTimerRunning = false;
                        }
                    }
                    // Stored only while the button is enabled; loadData resets it to 0 for a fresh
                    // baseline.
                    lastFirstVisible = firstVisibleItem;
                }

                // Load data on scroll
                if(firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Fires when the last visible row reaches the end, e.g. first 40, visible 10,
                    // total 50 gives 50 >= 50. Skipped during the first load, after a short page
                    // and while a load runs; since loadData sets isLoading at once, repeated
                    // events at the bottom start one request.
                    if(!initialLoad && !reachedEnd && !isLoading)
                        loadData(false);
                }
            }
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Not used
            }
        });

        // Listen for item clicks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                // selectedItem is the same object the adapter returns for this position and is
                // kept for getValue, removeSelected and delete.
                selectedItem = items.get(position);
                onItemSelected((JsonPathHolder) adapter.getItem(position), view);
            }
        });
    }

    /**
     * Returns the value of requested field key
     */
    protected final String getValue(String key) {
        // Requires a row to have been clicked first; selectedItem stays null until then.
        return selectedItem.getValue(key);
    }

    /**
     * Remove currently selected item
     */
    protected final void removeSelected() {
        // When the list becomes empty, the add prompt shows only while hasLoaded is false; after a
        // load that had rows, the status depends on whether a search is active.
        items.remove(selectedItem);
        if(items.size() == 0) {
            if(!hasLoaded && canAddWhenEmpty) {
                AppUtils.showStatusView(activity, STATUS_EMPTY_ADD);
            } else {
                if(searchQuery.equalsIgnoreCase("")) {
                    AppUtils.showStatusView(activity, STATUS_EMPTY_NOSEARCH);
                } else {
                    AppUtils.showStatusView(activity, STATUS_EMPTY_SEARCH);
                }
            }
        }
        // Notifies the adapter so its count follows the shortened list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Set url to access
     */
    protected final void setUrl(String url) {
        // The URL may hold "/{startfrom}" and "/{search}" placeholders, which fetchPage fills in
        // for each request.
        this.url = url;
    }

    /**
     * Fields used for pagination
     */
    protected final void setStartFromKey(String startFromKey) {
        this.startFromKey = startFromKey;
    }

    /**
     * Do the data loading. This will:
     * 1. If overwrite is true, clear the items in adapter
     * 2. Construct url based on pagination and search query
     * 3. Sending data request to server and parsing the result
     * 4. Update the view
     */
    protected final void loadData(boolean overwrite) {
        // Resets the scroll-direction baseline because the row positions may change with the load.
        lastFirstVisible = 0;

        // A call while a load is running is dropped entirely, overwrite included; the search timer
        // clears isLoading itself before calling.
        if(!isLoading) {
            isLoading = true;
            if (overwrite) {
                // Overwrite: full-screen progress, list hidden, swipe spinner stopped and rows
                // emptied, so fetchPage builds the URL without a start key.
                AppUtils.showProgress(activity, true);
                listView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                items.clear();
                adapter.notifyDataSetChanged();
            } else {
                // Paging: only the thin bar shows and existing rows stay.
                progressBar.setVisibility(View.VISIBLE);
            }
            if(loadTask != null) {
                // Any older task is cancelled before the new one replaces it in loadTask.
                loadTask.cancel(true);
            }
            loadTask = new LoadPageTask();
            // The thread pool executor runs this task alongside other AsyncTasks instead of
            // queueing it behind them on the serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Set up the toolbar with the given title
     */
    @Override
    final protected void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar title is blanked and the title shown in the custom toolbarTitle view
        // instead.
        getSupportActionBar().setTitle("");

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(title);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation arrow closes the activity.
                finish();
            }
        });

        // Clears the search so the next load is unfiltered.
        searchQuery = "";
    }

    /**
     * Configure menu
     */
    final protected void configureMenu(boolean showSearch, boolean showAdd, boolean showSort, boolean addOnEmpty, boolean scrollFab, boolean showCount) {
        // Call before the options menu is created and before loading: search, add and sort pick
        // the menu, addOnEmpty the empty status, scrollFab is checked on each scroll and showCount
        // during each fetch.
        showSearchMenu = showSearch;
        canAdd = showAdd;
        canSort = showSort;
        canAddWhenEmpty = addOnEmpty;
        scrollFabEnabled = scrollFab;
        showRowCount = showCount;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting skips the countdown: a pending one is cancelled and the query loaded at once.
        debounceTimer.cancel();
        searchPending = false;
        searchQuery = query;
        loadData(true);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change restarts the 500 ms countdown, so typing "ana" quickly starts one load for
        // "ana" once typing pauses.
        if(searchPending) {
            debounceTimer.cancel();
            debounceTimer.start();
            searchQuery = newText;
        } else {
            debounceTimer.start();
            searchQuery = newText;
            searchPending = true;
        }
        return true;
    }

    protected final void refreshList() {
        // Redraws the rows after items has changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Four flag combinations map to menu resources; others, such as search and sort without
        // add, inflate no menu.
        if(showSearchMenu && canAdd && canSort) {
            getMenuInflater().inflate(R.menu.menu_search_sort_add, menu);
        } else if(showSearchMenu && canAdd && !canSort) {
            getMenuInflater().inflate(R.menu.menu_search_add, menu);
        } else if(showSearchMenu && !canAdd && !canSort){
            getMenuInflater().inflate(R.menu.menu_search, menu);
        } else if(!showSearchMenu && canAdd && !canSort){
            getMenuInflater().inflate(R.menu.menu_add, menu);
        }
        if(showSearchMenu) {
            // The search view reports query changes and submits to this activity.
            AppUtils.setupSearchView(menu, context, this);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The add item is acted on only when canAdd; the click is still passed to the superclass.
        if (item.getItemId() == R.id.menu_add) {
            if(canAdd)
                onAddItem();
        }
        return super.onOptionsItemSelected(item);
    }

    protected final void confirmDelete(String url) {
        // Once confirmed, the delete request is sent and, when the server deletes it, the selected
        // row is removed.
        DialogHelper.showConfirmDialog(context, context.getResources().getString(R.string.umum_konfirmasihapus), new DeleteConfirmListener(this, url));
    }

    /**
     * Subclasses build each row view, react to a row click and handle the add menu item.
     */
    abstract public View createItemView(JsonPathHolder item, View convertView, ViewGroup parent);
    abstract public void onItemSelected(JsonPathHolder item, View view);
    abstract public void onAddItem();

    // Adapter
    final class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Count comes straight from items, so every change to items needs
            // notifyDataSetChanged.
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            return items.get(position);}

        @Override
        public long getItemId(int position) {return position;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(items.get(position), convertView, parent);
        }
    }

    /**
     * One instance per request; doInBackground returns a RESULT_ code as an Integer that
     * onPostExecute unboxes.
     */
    final class LoadPageTask extends AsyncTask {

        private String rowCount, errorCode, errorMessage;
        /**
         * Rows parsed by this request only, kept apart from items until the main thread appends
         * them.
         */
        private List<JsonPathHolder> page = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Clears any earlier status view; the strings are reset so an empty string means
            // nothing was received.
            AppUtils.hideWarningLayout(activity);
            rowCount = "";
            errorCode = "";
            errorMessage = "";
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchPage();
        }

        /**
         * Runs on the background thread: builds the URL, sends a blocking GET through ApiClient,
         * parses the JSON and returns one of RESULT_SUCCESS, RESULT_ERROR or RESULT_DISCONNECTED.
         */
        private Integer fetchPage() {
            String response = "";
            try {
                String dataUrl;
                String startFrom = "";
                if(items.size() > 0) {
                    // The next page starts from the startFromKey value of the last loaded row;
                    // with no rows, as after an overwrite, the segment is dropped.
                    startFrom = items.get(items.size() - 1).getValue(startFromKey);
                }

                // A search pages on from the last item as well. Example:
                // ".../list/{startfrom}/{search}" with start 120 and no search gives ".../list/120:".
                dataUrl = url.replace("/{startfrom}", startFrom.equalsIgnoreCase("") ? "" : "/" + startFrom);
                // Example: a first-page search for "ana" on ".../list/{startfrom}/{search}" gives
                // ".../list/ana".
                dataUrl = dataUrl.replace("/{search}", searchQuery.equalsIgnoreCase("") ? ":" : "/" + searchQuery);

                ApiClient client = new ApiClient(context);
                ApiClient.ApiResponse res = client.sendRequest(REQUEST_GET, dataUrl, null);
                // The body is kept outside the try so the catch can tell an empty reply from an
                // unreadable one.
                response = res.body;

                JSONObject json = new JSONObject(response);
                if (json.getString("status").equalsIgnoreCase("OK")) {
                    if (showRowCount) {
                        // Without showRowCount the count stays empty and no snackbar is shown.
                        rowCount = json.getString("rowcount");
                    }
                    JSONArray data = json.getJSONArray("data");

                    int count = data.length();
                    // e.g. 50 rows leaves paging on and 30 rows sets reachedEnd; a last page of
                    // exactly 50 leads to one more request that returns 0 rows and then stops
                    // paging.
                    reachedEnd = (count < pageSize);

                    for (int i = 0; i < count; i++) {
                        // The page is added to items on the main thread in onPostExecute, where the
                        // adapter is notified.
                        page.add(new JsonPathHolder(data.getJSONObject(i).toString()));
                    }

                    return RESULT_SUCCESS;
                }
                // A non-OK status with statusCode 0 counts as disconnected; otherwise a missing
                // errorcode or errormsg key throws and, the body being non-empty, ends as error
                // AND001.
                if(res.statusCode == 0) {
                    return RESULT_DISCONNECTED;
                }
                errorCode = json.getString("errorcode");
                errorMessage = json.getString("errormsg");
                return RESULT_ERROR;
            } catch (Exception e) {
                e.printStackTrace();
                // An answer that can't be read is an error; no answer at all is disconnected.
                if(!response.equalsIgnoreCase("")) {
                    errorCode = "AND001";
                    errorMessage = e.getMessage();
                    return RESULT_ERROR;
                }
                return RESULT_DISCONNECTED;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            // The flags are cleared first so the next scroll to the bottom can request another
            // page.
            isLoading = false;
            initialLoad = false;

            progressBar.setVisibility(View.INVISIBLE);
            AppUtils.showProgress(activity, false);
            // Unboxes the Integer from fetchPage.
            int status = (int) object;
            if(status == RESULT_SUCCESS) {
                // Data is valid
                loadState = STATE_IDLE;

                if(showRowCount) {
                    // Show row count
                    if(!rowCount.equalsIgnoreCase("")) {
                        // Snackbar text is the total label followed by the server's row count.
                        AppUtils.showSnackbar(activity, getString(R.string.umum_label_totalrecord) + " " + rowCount);
                    }
                    AppUtils.showProgress(activity, false);

                }

                // Show the data
                items.addAll(page);
                // Redraws after the page is appended.
                refreshList();
                // No rows at all: the list is hidden and the status follows canAddWhenEmpty, then
                // whether a search is active.
                if(items.size() == 0) {
                    // Actually empty
                    hasLoaded = false;
                    listView.setVisibility(View.GONE);
                    if(canAddWhenEmpty) {
                        AppUtils.showStatusView(activity, STATUS_EMPTY_ADD);
                    } else {
                        if(searchQuery.equalsIgnoreCase("")) {
                            AppUtils.showStatusView(activity, STATUS_EMPTY_NOSEARCH);
                        } else {
                            AppUtils.showStatusView(activity, STATUS_EMPTY_SEARCH);
                        }
                    }
                } else {
                    // Contain data
                    hasLoaded = true;
                    // Shows the list again after an overwrite load hid it.
                    listView.setVisibility(View.VISIBLE);
                }
            } else if(status == RESULT_ERROR) {
                // Data is NOT valid
                loadState = STATE_ERROR;

                // The dialog appears only when a message came back; the text is the error code in
                // bold tags followed by the message.
                if(!errorMessage.equalsIgnoreCase("")) {
                    DialogHelper.showErrorMessage(context, "<b>" + errorCode + "</b>: " + errorMessage);
                }
            } else {
                // Data is NOT valid
                loadState = STATE_DISCONNECTED;
            }

            // Show appropriate layout
            if(loadState == STATE_DISCONNECTED) {
                // The list's visibility is left as it is, so after a failed overwrite load it
                // stays hidden behind the status view.
                AppUtils.showStatusView(activity, STATUS_DISCONNECTED);
            } else if(loadState == STATE_ERROR) {
                AppUtils.showStatusView(activity, STATUS_ERROR);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute once the task is cancelled.
            super.onCancelled();
            // A task cancelled for a new load leaves the progress views and flags to that load.
            if(loadTask != this) {
                return;
            }
            // Clears progress and flags so later loads are not blocked.
            progressBar.setVisibility(View.INVISIBLE);
            AppUtils.showProgress(activity, false);
            isLoading = false;
            initialLoad = false;
        }
    }

    /**
     * This timer waits for 500ms after user stop typing and then perform search
     */
    final class SearchDebounceTimer extends CountDownTimer {

        public SearchDebounceTimer(long millisInFuture, long countDownInterval) {
            // Counts down once over 500 ms; the 200 ms ticks are ignored.
            super(500, 200);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Not used
        }

        @Override
        public void onFinish() {
            // Clears isLoading after cancelling so the loadData(true) below is not dropped by its
            // guard.
            if(loadTask != null) {
                loadTask.cancel(true);
                isLoading = false;
            }
            loadData(true);
            // The next keystroke then starts a fresh countdown.
            searchPending = false;
        }
    }

    /**
     * This timer waits for 2000ms and hide the fab
     */
    final class HideFabTimer extends CountDownTimer {

        public HideFabTimer(long millisInFuture, long countDownInterval) {
            // One 2 s countdown.
            super(2000, 2000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Not used
        }

        @Override
        public void onFinish() {
            // Hides the button once scrolling has paused for the full 2 s.
            moveToTopFab.hide();
            hideTimerRunning = false;
        }
    }
}
