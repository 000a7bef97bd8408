/*
 * Abstract base fragment listing rows from a JSON string held in memory, filtered locally as the
 * user types instead of asking the server. setData parses the string into allItems and re-runs
 * ItemFilter, which keeps rows whose searchFields values contain the query, ignoring case. Its
 * publishResults swaps that subset into filteredItems, which the adapter and item clicks read.
 * Scrolling shows or hides a move-to-top button with a 2 s auto-hide timer, using the same rules
 * as the activity base.
 */
package com.galvinor.employee.list;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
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

import com.galvinor.employee.R;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseListFragment extends Fragment
    implements SearchView.OnQueryTextListener {

    // Status views shown by AppUtils.showStatusView
    private static final int STATUS_EMPTY_NOSEARCH = 3;
    private static final int STATUS_EMPTY_SEARCH = 4;

    protected View rootView;
    protected Context context;
    /**
     * allItems holds every parsed row; filteredItems is the subset on screen and is replaced whole
     * by each filter result.
     */
    private List<JsonPathHolder> allItems, filteredItems;
    /**
     * Keys the filter compares against the query; only "label" by default.
     */
    private String[] searchFields;
    private String searchQuery;
    private FilterableAdapter adapter;
    private FloatingActionButton moveToTopFab;
    ListView listView;
    protected JsonPathHolder selectedItem;
    private FabAutoHideTimer fabTimer;
    /**
     * hideTimerRunning mirrors whether fabTimer is counting.
     */
    private boolean hideTimerRunning, showSearchMenu;
    private int lastFirstVisible;
    private boolean scrollFabEnabled;

    /**
     * Do initialization
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment takes part in the options menu and onPrepareOptionsMenu runs.
        setHasOptionsMenu(true);

        context = getContext();
        allItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
        searchFields = new String[] {"label"};
        searchQuery = "";
        showSearchMenu = true;
        scrollFabEnabled = true;

        fabTimer = new FabAutoHideTimer(2000, 2000);
        lastFirstVisible = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must provide the ids list and moveToTop used by initViews.
        rootView = inflater.inflate(R.layout.autolayout_fragment_listview, container, false);
        initViews();
        return rootView;
    }

    /**
     * Uses rootView lookups, so it only works after onCreateView has inflated rootView.
     */
    protected void initViews() {
        listView = (ListView) rootView.findViewById(R.id.list);

        // Install FAB to top
        moveToTopFab = (FloatingActionButton) rootView.findViewById(R.id.moveToTop);
        moveToTopFab.setOnClickListener(new FragmentScrollToTopListener(this));
        moveToTopFab.hide();

        // Install adapter
        adapter = new FilterableAdapter();
        listView.setAdapter(adapter);

        // Listen for scroll in ListView
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // If allowed to auto hide the fab
                if(scrollFabEnabled) {
                    // Fab
                    if(firstVisibleItem + visibleItemCount > visibleItemCount){
                        // Same rule as the activity: reached only when the first visible row is
                        // above 0; downward scrolling shows the button and restarts the 2 s
                        // countdown, upward scrolling hides it. No paging, since all data is
                        // local.
                        if(firstVisibleItem > lastFirstVisible) {
                            moveToTopFab.show();
                            if(hideTimerRunning) {
                                fabTimer.cancel();
                                fabTimer.start();
                            } else {
                                fabTimer.start();
                                hideTimerRunning = true;
                            }
                        } else if(firstVisibleItem < lastFirstVisible) {
                            moveToTopFab.hide();
                            if(hideTimerRunning) {
                                fabTimer.cancel();
                                hideTimerRunning = false;
                            }
                        }
                    } else {
                        // At the top of the list the button is hidden and its countdown stopped.
                        moveToTopFab.hide();
                        if(hideTimerRunning) {
                            fabTimer.cancel();
                            hideTimerRunning = false;
                        }
                    }
                    lastFirstVisible = firstVisibleItem;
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
                // Reads filteredItems so the position matches the rows shown under the current
                // filter.
                selectedItem = filteredItems.get(position);
                adapter.getItem(position);
            }
        });
    }

    protected final void setData(String jsonData) {
        JsonPathHolder dataHolder = new JsonPathHolder(jsonData);
        // Every entry of the loaded data becomes one row, in a new list so that a filter still
        // running over the old one is not disturbed.
        allItems = dataHolder.selectAll("", "");
        // Re-runs the current query over the new rows.
        applyFilter();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit and each change both refilter at once; no debounce is used because no request is
        // sent.
        searchQuery = query;
        adapter.getFilter().filter(searchQuery);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        searchQuery = newText;
        adapter.getFilter().filter(searchQuery);
        return true;
    }

    private void applyFilter() {
        // Filtering completes asynchronously, so this notify redraws the current rows now and
        // publishResults notifies again with the new ones.
        adapter.getFilter().filter(searchQuery);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        // The menu must contain menu_search and menu_add; add is always hidden here.
        menu.findItem(R.id.menu_add).setVisible(false);
        item.setVisible(showSearchMenu);
        if(showSearchMenu) {
            // A query left over from earlier is cleared and the full list refiltered whenever the
            // menu is prepared.
            if(!searchQuery.equalsIgnoreCase("")) {
                searchQuery = "";
                applyFilter();
            }

            AppUtils.setupSearchView(menu, context, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        return super.onOptionsItemSelected(item);
    }

    /**
     * ListAdapter for the ListView.
     */
    final class FilterableAdapter extends BaseAdapter implements Filterable {
        private Filter filter;

        FilterableAdapter() {
            filter = new ItemFilter();
        }

        @Override
        public int getCount() {
            // Count comes from the filtered subset, not from allItems.
            return filteredItems.size();
        }
        @Override
        public Object getItem(int position) {
            return filteredItems.get(position);}
        @Override
        public long getItemId(int position) {return position;}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(filteredItems.get(position), convertView, parent);
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new ItemFilter();
            }
            return filter;
        }

        /**
         * Search filter for the adapter.
         * Inspect every fields in the searchFields and see if its match the query
         */
        final class ItemFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // A null query returns null results, which publishResults ignores, leaving the
                // list unchanged.
                if(charSequence != null && searchFields.length > 0) {
                    List<JsonPathHolder> filteredList = new ArrayList<>();
                    FilterResults results = new FilterResults();

                    // An empty query matches every row, since any string contains "".
                    String query = charSequence.toString().toLowerCase();
                    for (JsonPathHolder thisItem : allItems) {
                        boolean addThis = false;
                        for (String key : searchFields) {
                            // One matching field is enough, e.g. query "AN" keeps a row whose
                            // label is "Diana".
                            if(thisItem.getValue(key).toLowerCase().contains(query)) {
                                addThis = true;
                            }
                        }
                        if (addThis) {
                            filteredList.add(thisItem);
                        }
                    }

                    results.count = filteredList.size();
                    results.values = filteredList;
                    return results;
                } else {
                    return null;
                }
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Any earlier status view is cleared before each result so it does not outlive a
                // new match.
                AppUtils.hideWarningLayout(rootView);
                if(filterResults != null && filterResults.values != null) {

                    // Each filtering run builds a new list, so this swaps references rather than
                    // changing the old list.
                    filteredItems = (List<JsonPathHolder>) filterResults.values;
                    // An empty result shows a status view chosen by whether a query is active; the
                    // list itself stays visible.
                    if(filteredItems.size() == 0) {
                        if(searchQuery.equalsIgnoreCase("")) {
                            AppUtils.showStatusView(rootView, STATUS_EMPTY_NOSEARCH);
                        } else {
                            AppUtils.showStatusView(rootView, STATUS_EMPTY_SEARCH);
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * This timer waits for 2000ms and hide the fab
     */
    final class FabAutoHideTimer extends CountDownTimer {

        public FabAutoHideTimer(long millisInFuture, long countDownInterval) {
            // One 2 s countdown; ticks are ignored.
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

    /**
     * Subclasses build the view for each filtered row.
     */
    abstract public View createItemView(JsonPathHolder item, View convertView, ViewGroup parent);
}
