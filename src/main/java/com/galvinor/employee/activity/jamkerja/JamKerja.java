/*
 * Lists the work-hours records of one month, starting at the current month, with buttons that step
 * the month back and forward. One shared calendar drives both the "MMMM yyyy" title and the "yyMM"
 * period appended to the work-hours endpoint. A month change, a swipe refresh and onCreate all go
 * through loadData, which clears the list, fetches that period and refills the same list held by
 * JamKerjaAdapter. The loading flag makes loadData do nothing while a request is still in flight;
 * a month changed meanwhile is fetched when that request's answer comes.
 * The SearchView reports queries to this activity, and the adapter is handed to SearchActivity
 * through setAdapter.
 */
package com.galvinor.employee.activity.jamkerja;

import android.content.Intent;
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class JamKerja extends SearchActivity {

    private List<JsonPathHolder> items;
    private RelativeLayout emptyView;
    private FloatingActionButton moveToTopButton;

    /**
     * Holds the two-digit year followed by the two-digit month, as DateFormat "yyMM" produces, and
     * is rebuilt from the calendar after every month change.
     */
    private String period;
    private GregorianCalendar calendar;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set while a request is pending; only the response callback clears it.
     */
    private boolean loading = false;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jamkerja);
        setupToolbar(getString(R.string.dashboardjamkerja_label_jamkerja));

        calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1); // every month has a 1st, so the month steps never roll over

        titleText = findViewById(R.id.title);
        titleText.setText(DateFormat.format("MMMM yyyy", calendar));
        period = String.valueOf(DateFormat.format("yyMM", calendar));

        RelativeLayout prevButton = findViewById(R.id.previous);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the first month of the year, the calendar jumps to the last month of the
                // previous year with the day set to 1; otherwise only the month field goes down by
                // one.
                if(calendar.get(Calendar.MONTH) == calendar.getActualMinimum(Calendar.MONTH)){
                    calendar.set(
                            calendar.get(Calendar.YEAR) - 1,
                            calendar.getActualMaximum(Calendar.MONTH),1);
                }else{
                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
                }
                titleText.setText(DateFormat.format("MMMM yyyy", calendar));
                period = String.valueOf(DateFormat.format("yyMM", calendar));
                loadData();
            }
        });

        RelativeLayout nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the last month of the year, the calendar moves to the first month of the next
                // year with the day set to 1; otherwise only the month field goes up by one.
                if(calendar.get(Calendar.MONTH) == calendar.getActualMaximum(Calendar.MONTH)){
                    calendar.set(
                            calendar.get(Calendar.YEAR) + 1,
                            calendar.getActualMinimum(Calendar.MONTH),1);
                }else{
                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                }
                titleText.setText(DateFormat.format("MMMM yyyy", calendar));
                period = String.valueOf(DateFormat.format("yyMM", calendar));
                loadData();
            }
        });

        final ListView listView = findViewById(R.id.list);
        items = new ArrayList<>();

        swipeRefresh = findViewById(R.id.swipe);
        AppUtils.setupSwipeRefresh(swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        moveToTopButton = findViewById(R.id.moveToTop);
        AppUtils.setScrollToTopOnClick(moveToTopButton, listView);
        emptyView = findViewById(R.id.halaman_tidak_ada_data);
        JamKerjaAdapter adapter = new JamKerjaAdapter(activity, items);
        // The adapter is registered with SearchActivity so that search queries can reach the same
        // list shown here.
        setAdapter(adapter);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The condition reduces to firstVisibleItem > 0, so the first branch runs once the
                // top row has scrolled out of view, and the second runs while the top row is
                // visible.
                if(firstVisibleItem + visibleItemCount > visibleItemCount){
                    moveToTopButton.show();
                }else{
                    moveToTopButton.hide();
                }
            }
        });
        listView.setDivider(null);

        AppUtils.hideAdView(this);
        loadData();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_jamkerja, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_pencarian).getActionView();
        if(searchView != null) {
            EditText editText = searchView.findViewById(R.id.search_src_text);
            editText.setHintTextColor(ContextCompat.getColor(this, R.color.white_text));
            searchView.setQueryHint(getResources().getString(R.string.umum_label_masukkantext));
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Opens the PDF report screen; every item, including this one, is still passed on to
            // the superclass.
            case R.id.menu_downloadreport:
                Intent intent = new Intent(context, LaporanPdf.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadData(){
        if(!loading){
            // The flag is set before anything else, so a second call made while this request runs
            // returns at once.
            loading = true;
            final String askedPeriod = period;
            // The old month's rows are cleared and the view refreshed before the request, so stale
            // rows are not shown while loading.
            items.clear();
            applyFilter();
            
            new ApiClient(context).executeAsync(1, ApiEndpoints.workHoursUrl + "/" + period, null, false, new ApiClient.ResponseCallback() {
                @Override
                public void onResult(ApiClient.ApiResponse response) {
                    // The flag and the refresh spinner are reset on every response, OK or not, so
                    // the next load is allowed.
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    if(!askedPeriod.equals(period)){
                        // The month was changed while this answer was coming: fetch that one.
                        loadData();
                        return;
                    }

                    if(response.isStatusOk()){
                        JsonPathHolder holder = new JsonPathHolder(response.body);
                        List<JsonPathHolder> jamkerjaModel= holder.selectList("data");
                        for (int i = 0; i < jamkerjaModel.size(); i++) {
                            JsonPathHolder js = jamkerjaModel.get(i);
                            items.add(js);
                        }
                        applyFilter();
                    }

                    // items was cleared before the request, so a failed response also leads to the
                    // empty view.
                    if(items.size() <= 0)
                        emptyView.setVisibility(View.VISIBLE);
                    else emptyView.setVisibility(View.GONE);
                }
            });
        }
    }
}
