/*
 * Base screen for a searchable list loaded as JSON from the server; a subclass supplies the row
 * views, query parameter and filter fields. reload clears the lists and starts DataLoadTask, whose
 * background fetchData parses the response into the task's own rows list. onPostExecute then makes
 * those rows the full items list and runs the filter, and its results become visibleItems, the
 * list the adapter draws. The flags loading, resultState and hasData are shared by the task and
 * the filter to choose between the list and status views. setContentView must run before reload,
 * because reload uses the adapter and refresh layout that bindViews creates.
 */
package com.galvinor.employee.list;

import android.annotation.SuppressLint;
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.DialogHelper;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("Registered")
public abstract class SearchListActivity extends ToolbarActivity implements SearchView.OnQueryTextListener {
    /**
     * The row last tapped, taken from visibleItems by list position; it stays null until a row is
     * tapped.
     */
    protected JsonPathHolder selectedItem = null;
    private ResultAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private FloatingActionButton moveToTopButton;
    /**
     * Restarted on every downward scroll, so the button hides two seconds after the downward
     * scrolling stops.
     */
    private FabHideTimer hideTimer;
    /**
     * True from start until finish or cancel, so the scroll code cancels only a countdown that is
     * running.
     */
    private boolean hideTimerRunning;
    /**
     * The first visible row from the previous scroll event; comparing against it gives the scroll
     * direction, and reload resets it to 0.
     */
    private int lastFirstVisible;
    /**
     * 0 after a good load, 1 when no usable answer came, 2 after a server or parse error; for 1
     * and 2 the filter shows a status view instead of results.
     */
    private int resultState;
    ListView listView;
    /**
     * Whether the last load produced any row; the filter uses it to choose the empty-list prompt.
     */
    private boolean hasData;
    /**
     * True while a load runs; reload ignores calls during that time, and publishResults leaves the
     * rows untouched.
     */
    private boolean loading;
    /**
     * Every row from the last load; the filter always searches this list.
     */
    private List<JsonPathHolder> items;
    /**
     * The rows the adapter shows, either a copy of items or the latest filter result.
     */
    private List<JsonPathHolder> visibleItems;
    private String searchQuery;
    /**
     * Passed as is to ApiClient.sendRequest on each load; it is empty by default.
     */
    private String queryParam;
    /**
     * JSON keys that the search compares against; the default is label only.
     */
    private String[] filterFields;
    private boolean searchable;
    private boolean addable;
    private boolean sortable;
    private boolean emptyShowsAdd;
    private boolean scrollHideEnabled;
    private boolean showRowCount;

    /**
     * Sets defaults that a subclass may change after calling super, through configureFeatures,
     * setQueryParam and setFilterFields, before its first reload.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resultState = 0;
        this.hasData = false;
        this.items = new ArrayList<>();
        this.visibleItems = new ArrayList<>();
        this.queryParam = "";
        this.filterFields = new String[]{"label"};
        this.searchable = true;
        this.addable = true;
        this.sortable = true;
        this.emptyShowsAdd = true;
        this.scrollHideEnabled = true;
        this.showRowCount = true;
        // FabHideTimer ignores both numbers and always passes 2000 ms to CountDownTimer.
        this.hideTimer = new FabHideTimer(2000L, 2000L);
        this.lastFirstVisible = 0;
    }

    /**
     * Binds views right after inflation, so the layout must contain the list, swipe and moveToTop
     * ids.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.bindViews();
    }

    public void setContentView(View view) {
        // A null view falls back to the default layout, and the int overload then does the
        // binding.
        if(view == null) {
            this.setContentView(R.layout.autolayout_activity);
        } else {
            super.setContentView(view);
            this.bindViews();
        }
    }

    private void bindViews() {
        listView = (ListView)this.findViewById(R.id.list);
        refreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.swipe);
        AppUtils.setupSwipeRefresh(this.refreshLayout);

        // A pull to refresh starts a new load; reload turns the swipe spinner off at once because
        // the task shows its own progress view.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public final void onRefresh() {
                reload();
            }
        });

        moveToTopButton = (FloatingActionButton)this.findViewById(R.id.moveToTop);
        moveToTopButton.setOnClickListener(new MoveToTopListener(this));
        // The button starts hidden, and only scrolling down shows it.
        moveToTopButton.hide();
        adapter = new ResultAdapter();
        listView.setAdapter(adapter);
        // Shows the move-to-top button while scrolling down and hides it otherwise.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(scrollHideEnabled) {
                    // This holds just when firstVisibleItem > 0, so at the top of the list, where
                    // the first row is 0, the button is hidden.
                    if(firstVisibleItem + visibleItemCount > visibleItemCount) {
                        // Scrolling down shows the button and restarts the countdown; calling
                        // cancel before start resets a running timer to the full two seconds.
                        if(firstVisibleItem > lastFirstVisible) {
                            moveToTopButton.show();
                            if(hideTimerRunning) {
                                hideTimer.cancel();
                                hideTimer.start();
                            } else {
                                hideTimer.start();
                                hideTimerRunning = true;
                            }
                        } else if(firstVisibleItem < lastFirstVisible) {
                            moveToTopButton.hide();
                            if(hideTimerRunning) {
                                hideTimer.cancel();
                                hideTimerRunning = false;
                            }
                        }
                    } else {
                        moveToTopButton.hide();
                        if(hideTimerRunning) {
                            hideTimer.cancel();
                            hideTimerRunning = false;
                        }
                    }

                    lastFirstVisible = firstVisibleItem;
                }

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                // Positions match visibleItems because the adapter draws from that same list.
                selectedItem = visibleItems.get(position);
                adapter.getItem(position);
            }
        });
    }

    protected final void setQueryParam(String queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * An empty array turns search off, because performFiltering then returns null and
     * publishResults keeps the current rows.
     */
    protected final void setFilterFields(String ... filterFields) {
        this.filterFields = filterFields;
    }

    /**
     * Builds one row for an item of visibleItems; convertView may be a recycled row to reuse.
     */
    public abstract View createRowView(JsonPathHolder item, View convertView, ViewGroup parent);

    /**
     * Resets scroll tracking, empties both lists and refreshes the adapter so the old rows
     * disappear before the background load starts.
     */
    protected final void reload() {
        this.lastFirstVisible = 0;
        if(!this.loading) {
            this.loading = true;
            this.refreshLayout.setRefreshing(false);
            this.items.clear();
            this.visibleItems.clear();
            this.applyFilter();
            // The thread pool lets this task run alongside other AsyncTasks instead of waiting in
            // the default serial queue.
            new DataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Puts the title in a custom toolbar text view, blanks the action bar title and makes the back
     * arrow finish the screen. It also sets searchQuery to empty, which the empty-list checks
     * compare against; otherwise the field stays null until the search box reports text.
     */
    @Override
    protected final void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle("");
        ((TextView)this.findViewById(R.id.toolbarTitle)).setText(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                finish();
            }
        });
        this.searchQuery = "";
    }

    /**
     * These flags are read when the menu is created and on each scroll or load, so call this
     * before the menu is built.
     */
    protected final void configureFeatures(boolean searchable, boolean addable, boolean sortable, boolean emptyShowsAdd, boolean scrollHideEnabled, boolean showRowCount) {
        this.searchable = searchable;
        this.addable = addable;
        this.sortable = sortable;
        this.emptyShowsAdd = emptyShowsAdd;
        this.scrollHideEnabled = scrollHideEnabled;
        this.showRowCount = showRowCount;
    }

    /**
     * Submitting and every text change both rerun the filter with the whole query, so the results
     * follow typing.
     */
    public boolean onQueryTextSubmit(String query) {
        this.searchQuery = query;
        this.adapter.getFilter().filter(this.searchQuery);
        return true;
    }

    public boolean onQueryTextChange(String newText) {
        this.searchQuery = newText;
        this.adapter.getFilter().filter(this.searchQuery);
        return true;
    }

    /**
     * Filtering is asynchronous, so the notify redraws the current rows right away, and the
     * filtered rows arrive later through publishResults.
     */
    protected final void applyFilter() {
        this.adapter.getFilter().filter(this.searchQuery);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Four flag combinations pick a menu; any other, such as search and sort without add, inflates
     * none.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if(this.searchable && this.addable && this.sortable) {
            this.getMenuInflater().inflate(R.menu.menu_search_sort_add, menu);
        } else if(this.searchable && this.addable && !this.sortable) {
            this.getMenuInflater().inflate(R.menu.menu_search_add, menu);
        } else if(this.searchable && !this.addable && !this.sortable) {
            this.getMenuInflater().inflate(R.menu.menu_search, menu);
        } else if(!this.searchable && this.addable && !this.sortable) {
            this.getMenuInflater().inflate(R.menu.menu_add, menu);
        }

        if(this.searchable) {
            AppUtils.setupSearchView(menu, this.context, this);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every one goes to the superclass.
        switch(item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Hides the move-to-top button after a fixed delay of two seconds.
    final class FabHideTimer extends CountDownTimer {

        public FabHideTimer(long millisInFuture, long countDownInterval) {
            super(2000L, 2000L);
        }

        /**
         * Clearing the flag lets the next downward scroll start the timer without a cancel.
         */
        public final void onFinish() {
            moveToTopButton.hide();
            hideTimerRunning = false;
        }

        public final void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Its fields are filled on the background thread and read in onPostExecute on the main thread.
     */
    final class DataLoadTask extends AsyncTask<Void, Void, Integer> {
        private String rowCount;
        private String errorCode;
        private String errorMessage;
        private List<JsonPathHolder> rows = new ArrayList<>();

        private DataLoadTask() {
        }

        /**
         * Shows the progress view and hides the list and warning; the empty strings mean that no
         * row count or error was received.
         */
        protected final void onPreExecute() {
            AppUtils.showProgress(activity, true);
            listView.setVisibility(View.GONE);
            AppUtils.hideWarningLayout(activity);
            this.rowCount = "";
            this.errorCode = "";
            this.errorMessage = "";
        }

        protected final Integer doInBackground(Void ... params) {
            return this.fetchData();
        }

        protected final void onPostExecute(Integer result) {
            // Cleared first so that publishResults, triggered by applyFilter below, may replace
            // the visible rows.
            loading = false;
            AppUtils.showProgress(activity, false);
            if(result == 3) {
                resultState = 0;
                if(showRowCount) {
                    // The total snackbar appears only when the server sent a nonempty rowcount.
                    if(!this.rowCount.equalsIgnoreCase("")) {
                        AppUtils.showSnackbar(activity, getString(R.string.umum_label_totalrecord) + " " + this.rowCount);
                    }

                    AppUtils.showProgress(activity, false);
                }

                // The loaded rows replace items here on the main thread. Filtering runs
                // asynchronously, so visibleItems is first filled with the full list, and the
                // filter's notify then covers it.
                items = this.rows;
                visibleItems.addAll(items);
                applyFilter();
                // This checks the unfiltered copy, since the filter has not published yet, so an
                // empty list means the server sent no rows. Status 5 is used when the add prompt
                // is on, otherwise 3 with no query and 4 with one.
                if(visibleItems.size() == 0) {
                    hasData = false;
                    listView.setVisibility(View.GONE);
                    if(emptyShowsAdd) {
                        AppUtils.showStatusView(activity, 5);
                    } else if(searchQuery.equalsIgnoreCase("")) {
                        AppUtils.showStatusView(activity, 3);
                    } else {
                        AppUtils.showStatusView(activity, 4);
                    }

                    // The search and sort menu items are hidden while there is nothing to show.
                    AppUtils.setMenuVisibility(SearchListActivity.this, searchable, sortable, View.GONE);
                } else {
                    hasData = true;
                    listView.setVisibility(View.VISIBLE);
                    AppUtils.setMenuVisibility(SearchListActivity.this, searchable, sortable, View.VISIBLE);
                }
            } else if(result == 4) {
                // The dialog appears only when there is a message; for example, code X1 with
                // message Bad gives the text <b>X1</b>: Bad.
                resultState = 2;
                if(!this.errorMessage.equalsIgnoreCase("")) {
                    DialogHelper.showErrorMessage(context, "<b>" + this.errorCode + "</b>: " + this.errorMessage);
                }
            } else {
                resultState = 1;
            }

            // Failure states show their status view after the branch, and the list stays hidden
            // since onPreExecute.
            if(resultState == 1) {
                AppUtils.showStatusView(activity, 1);
            } else if(resultState == 2) {
                AppUtils.showStatusView(activity, 2);
            }

        }

        // Returns 3 when the data was loaded, 4 on a server error and 1 otherwise.
        private Integer fetchData() {
            String body = "";
            try {
                ApiClient client = new ApiClient(context);
                ApiClient.ApiResponse resp = client.sendRequest(1, queryParam, null);
                body = resp.body;
                JSONObject jsonResp = new JSONObject(body);
                // org.json getString throws when a key is missing, so a body without status, or
                // without rowcount while counting is on, ends in the catch with a nonempty body
                // and returns 4.
                if(jsonResp.getString("status").equalsIgnoreCase("OK")) {
                    if(showRowCount) {
                        this.rowCount = jsonResp.getString("rowcount");
                    }

                    JSONArray data = jsonResp.getJSONArray("data");
                    int length = data.length();

                    for(int index = 0; index < length; ++index) {
                        // Each entry is turned back into JSON text for JsonPathHolder.
                        JSONObject entry = data.getJSONObject(index);
                        // Kept apart from items, which a running filter may be reading.
                        this.rows.add(new JsonPathHolder(entry.toString()));
                    }

                    return 3;
                } else if(resp.statusCode == 0) {
                    return 1;
                } else {
                    this.errorCode = jsonResp.getString("errorcode");
                    this.errorMessage = jsonResp.getString("errormsg");
                    return 4;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An answer that can't be read is an error; no answer at all yields 1.
                if(body.equalsIgnoreCase("")) {
                    return 1;
                } else {
                    // A body that failed to parse is reported under this fixed code with the
                    // exception's message.
                    this.errorCode = "AND000";
                    this.errorMessage = e.getMessage();
                    return 4;
                }

            }
        }
    }

    /**
     * Every call reads the current visibleItems field, so replacing that list and notifying is
     * enough to redraw.
     */
    final class ResultAdapter extends BaseAdapter implements Filterable {
        private Filter resultFilter = new ResultFilter();

        ResultAdapter() {
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            return createRowView(visibleItems.get(position), convertView, parent);
        }

        public final int getCount() {
            return visibleItems.size();
        }

        public final Object getItem(int position) {
            return visibleItems.get(position);
        }

        public final long getItemId(int position) {
            return position;
        }

        /**
         * The field is set at construction, and the null check only builds a new filter if it is
         * missing.
         */
        public final Filter getFilter() {
            if(this.resultFilter == null) {
                this.resultFilter = new ResultFilter();
            }

            return this.resultFilter;
        }

        final class ResultFilter extends Filter {
            ResultFilter() {
            }

            /**
             * Runs on the Filter worker thread. An item matches when any filter field, lowercased,
             * contains the lowercased query; for example, query An matches label Andi. An empty
             * query matches every item, and a null one, as before setupToolbar, returns null.
             */
            protected final FilterResults performFiltering(CharSequence constraint) {
                if(constraint != null && filterFields.length > 0) {
                    List<JsonPathHolder> matches = new ArrayList<>();
                    FilterResults results = new FilterResults();
                    String query = constraint.toString().toLowerCase();

                    for(JsonPathHolder item : items) {
                        boolean matched = false;

                        // Every field is checked even after a match, but the item is still added
                        // only once.
                        for(String field : filterFields) {
                            if(item.getValue(field).toLowerCase().contains(query)) {
                                matched = true;
                            }
                        }

                        if(matched) {
                            matches.add(item);
                        }
                    }

                    results.count = matches.size();
                    results.values = matches;
                    return results;
                } else {
                    return null;
                }
            }

            /**
             * Runs on the main thread; failure states keep their status view, and results are
             * ignored while a load runs.
             */
            protected final void publishResults(CharSequence constraint, FilterResults results) {
                if(resultState == 1) {
                    AppUtils.showStatusView(activity, 1);
                } else if(resultState == 2) {
                    AppUtils.showStatusView(activity, 2);
                } else if(!loading) {
                    AppUtils.hideWarningLayout(activity);
                    if(results != null && results.values != null) {
                        // From here the adapter draws the filter's own list.
                        visibleItems = (List<JsonPathHolder>)results.values;
                        if(visibleItems.size() == 0) {
                            // The add prompt shows only when the load had no rows; otherwise 3 is
                            // used without a query and 4 with one.
                            if(!hasData && emptyShowsAdd) {
                                AppUtils.showStatusView(activity, 5);
                            } else if(searchQuery.equalsIgnoreCase("")) {
                                AppUtils.showStatusView(activity, 3);
                            } else {
                                AppUtils.showStatusView(activity, 4);
                            }
                        }

                        notifyDataSetChanged();
                    }
                }

            }
        }
    }
}
