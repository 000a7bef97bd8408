/*
 * Lists the user's late arrivals one month at a time, with previous/next month controls, pull to
 * refresh, search through the SearchActivity base and a button to jump back to the top. calendar
 * holds the shown month pinned to day 1; each month change updates the title ("MMMM yyyy") and
 * periodCode ("yyMM") and then calls loadData, which requests lateUrl/periodCode and refills
 * items. items is the same list TerlambatAdapter reads, so refilling it and calling applyFilter
 * updates the rows. The loading flag together with askedPeriod makes a response for an outdated
 * month get dropped and the current month fetched instead.
 */
package com.galvinor.employee.activity.terlambat;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.SearchActivity;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class Terlambat extends SearchActivity
{
    private TextView titleView;
    private List<JsonPathHolder> items;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout emptyView;
    /**
     * Shown month; only its year and month matter since the day is kept at 1.
     */
    private GregorianCalendar calendar;
    /**
     * Two-digit year followed by two-digit month, appended to lateUrl for the request.
     */
    private String periodCode;
    /**
     * True while a request is pending; loadData does nothing while it is set.
     */
    private boolean loading = false;
    private FloatingActionButton moveToTopButton;

    @Override
    protected void onCreate (Bundle savedInstance)
    {
        super.onCreate ( savedInstance );
        setContentView (R.layout.terlambat);
        setupToolbar (this.getString (R.string.dashboardterlambat_label_toolbarterlambat));

        calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.set (GregorianCalendar.DAY_OF_MONTH, 1); // every month has a 1st, so the month steps never roll over

        titleView = findViewById (R.id.title);
        titleView.setText (
            DateFormat.format("MMMM yyyy", calendar));

        periodCode = String.valueOf (DateFormat.format ("yyMM", calendar));

        RelativeLayout previous = findViewById (R.id.previous);
        previous.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                // In the first month of the year the year is decremented and the month set to the
                // last one, e.g. month index 0 becomes index 11 of the year before; otherwise the
                // month index just drops by one.
                if (calendar.get (GregorianCalendar.MONTH) == calendar.getActualMinimum (
                        GregorianCalendar.MONTH))
                {
                    calendar.set (calendar.get (GregorianCalendar.YEAR) - 1,
                        calendar.getActualMaximum (GregorianCalendar.MONTH), 1);
                }
                else
                {
                    calendar.set (GregorianCalendar.MONTH,
                        calendar.get (GregorianCalendar.MONTH) - 1);
                }

                titleView.setText (
                    DateFormat.format("MMMM yyyy", calendar));
                // Title and periodCode change before loadData so the request and its stale check
                // both use the new month.
                periodCode = String.valueOf (DateFormat.format ("yyMM", calendar));
                loadData();
            }
        });

        RelativeLayout next = findViewById (R.id.next);
        next.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                {
                    // Mirror of the previous button: in the last month, move to the first month of
                    // the next year; otherwise add one to the month index.
                    if (calendar.get (GregorianCalendar.MONTH) == calendar.getActualMaximum (
                            GregorianCalendar.MONTH))
                    {
                        calendar.set (calendar.get (GregorianCalendar.YEAR) + 1,
                            calendar.getActualMinimum (GregorianCalendar.MONTH), 1);
                    }
                    else
                    {
                        calendar.set (GregorianCalendar.MONTH,
                            calendar.get (GregorianCalendar.MONTH) + 1);
                    }

                    titleView.setText (
                        DateFormat.format("MMMM yyyy", calendar));
                    periodCode = String.valueOf (DateFormat.format ("yyMM", calendar));
                    loadData();
                }
            }
        });

        // Ini adalah komponen widget untuk menampilkan list data pada dashboard terlambat
        ListView list = findViewById (R.id.list);

        // Ini adalah list untuk menyimpan data yang di load
        items = new ArrayList<JsonPathHolder>();

        swipeRefresh = findViewById (R.id.swipe);
        // Pulling down reloads the same month; the spinner is stopped in the loadData callback.
        AppUtils.setupSwipeRefresh (swipeRefresh);
        swipeRefresh.setOnRefreshListener ( new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh ()
            {
                loadData();
            }
        });

        // Tombol untuk kembali ke atas saat layar di-scroll
        moveToTopButton = findViewById (R.id.moveToTop);
        // Tapping the button scrolls this list back to the top.
        AppUtils.setScrollToTopOnClick (moveToTopButton, list);

        // Halaman yang ditampilkan ketika tidak ada data
        emptyView = findViewById (R.id.halaman_tidak_ada_data);

        //
        // Setup list view adapter
        //

        TerlambatAdapter adapter = new TerlambatAdapter (activity, items);
        // Hands the adapter to the SearchActivity base, which applyFilter and the search box work
        // through.
        setAdapter (adapter);

        // Untuk menghilangkan divider
        list.setDivider (null);
        list.setAdapter (adapter);
        list.setOnScrollListener (new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged (AbsListView absListView, int scrollState)
            {

            }

            @Override
            public void onScroll (AbsListView absListView, int firstItem, int visibleItemCount,
                                  int totalItem)
            {
                // firstItem + visibleItemCount exceeds visibleItemCount exactly when firstItem is
                // above 0, so the button shows once the first row has scrolled off.
                if ((firstItem + visibleItemCount) > visibleItemCount)
                {
                    moveToTopButton.show();
                }
                else
                {
                    moveToTopButton.hide();
                }
            }
        });

        // Terakhir semua sudah selesai di setup, muat data yang baru
        AppUtils.hideAdView (this);
        // First load for the current month.
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate (R.menu.menu_pencarian, menu);

        final MenuItem item = menu.findItem (R.id.menu_pencarian);
        SearchView searchView = (SearchView) item.getActionView();

        // The action view can be null, in which case the menu shows without search hooks.
        if(searchView != null)
        {
            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchEditText.setHintTextColor( ContextCompat.getColor(this, R.color.white_text));
            searchView.setQueryHint (getResources ().getString (R.string.umum_label_masukkantext));
            // Query text events go to this activity, which inherits the handling from
            // SearchActivity.
            searchView.setOnQueryTextListener (this);
        }

        return true;
    }

    private void loadData()
    {
        // The flag ignores refresh or month changes while a request is still running. It is reset
        // only in the callback, which fetches the month shown if it changed meanwhile.
        if ( !loading )
        {
            loading = true;
            // Month this request is for, compared with periodCode when the response arrives.
            final String askedPeriod = periodCode;
            // The old month's rows are cleared and the filter reapplied so the list empties at
            // once instead of showing the previous month while loading.
            items.clear();
            applyFilter();

            new ApiClient (context).executeAsync (1, ApiEndpoints.lateUrl + "/" + periodCode, null, false, new ApiClient.ResponseCallback()
            {
                @Override
                public void onResult (ApiClient.ApiResponse response)
                {
                    // Cleared first so the repeat call just below gets past the guard.
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    // For example, while month A is loading the user taps next, so that loadData
                    // call is ignored but periodCode becomes month B; A's response then fails this
                    // check, is thrown away, and B is requested.
                    if ( !askedPeriod.equals (periodCode) )
                    {
                        loadData();
                        return;
                    }

                    // A non-OK response adds nothing, leaving items empty and the empty view
                    // shown.
                    if ( response.isStatusOk() )
                    {
                        JsonPathHolder holder = new JsonPathHolder(response.body);
                        List<JsonPathHolder> list = holder.selectList("data");
                        for (int i = 0, len = list.size(); i < len; i++)
                            items.add(list.get(i));
                        // Reapplies the current search so the new rows pass through it.
                        applyFilter();
                    }

                    // Based on all loaded rows, not on those left after search filtering.
                    if ( items.size() <= 0 )
                    {
                        emptyView.setVisibility (View.VISIBLE);
                    }
                    else
                    {
                        emptyView.setVisibility (View.GONE);
                    }
                }
            });

        }
    }
}
