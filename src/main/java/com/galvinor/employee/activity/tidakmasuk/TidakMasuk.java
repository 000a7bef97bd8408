/*
 * Shows one month of absence records at a time. A calendar kept on day 1 of the shown month drives
 * a "MMMM yyyy" title and a "yyMM" key, and that key is appended to the absence endpoint. The
 * previous and next buttons step the calendar, refresh both strings and call loadData; the swipe
 * refresh and onCreate also call loadData. The items list is the same object the TidakMasukAdapter
 * holds, so fetched rows reach the screen through the adapter's filter, which runs again with the
 * current search text. The options menu's search box reports its text to this activity, which is
 * registered as the query listener.
 */
package com.galvinor.employee.activity.tidakmasuk;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.format.DateFormat;
import android.view.Menu;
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

public class TidakMasuk extends SearchActivity
{
	private GregorianCalendar calendar;
	private TextView titleView;
	/**
	 * Two-digit year followed by two-digit month, four characters in all. loadData reads it, and
	 * the callback compares it again to notice a month change during a request.
	 */
	private String periodKey;
	private SwipeRefreshLayout refreshLayout;
	private RelativeLayout emptyLayout;
	private FloatingActionButton fab;
	/**
	 * True from the moment a request is sent until its callback runs. While it is set, loadData
	 * does nothing.
	 */
	private boolean loading;
	/**
	 * The adapter is given this same list object, so clearing or adding here changes the adapter's
	 * source rows.
	 */
	private List<JsonPathHolder> items;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		loading = false;
		
		setContentView(R.layout.tidakmasuk);
		
		setupToolbar(getString(R.string.dashboardtidakmasuk_label_tidakmasuk));
		
		calendar = (GregorianCalendar) GregorianCalendar.getInstance();
		calendar.set(GregorianCalendar.DAY_OF_MONTH, 1); // every month has a 1st, so the month steps never roll over
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(DateFormat.format("MMMM yyyy", calendar));
		
		periodKey = String.valueOf(DateFormat.format("yyMM", calendar));
		
		RelativeLayout previous = (RelativeLayout) findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When the calendar is on the first month, going back sets the last month of the
				// previous year. Otherwise only MONTH drops by one and the day stays 1.
				if (calendar.get(GregorianCalendar.MONTH) == calendar.getActualMinimum(GregorianCalendar.MONTH))
				{
					calendar.set(calendar.get(GregorianCalendar.YEAR) - 1, calendar.getActualMaximum(GregorianCalendar.MONTH), 1);
				}
				else
				{
					calendar.set(GregorianCalendar.MONTH, (calendar.get(GregorianCalendar.MONTH) - 1));
				}
				
				titleView.setText(DateFormat.format("MMMM yyyy", calendar));
				// Both strings must follow the calendar before loadData reads periodKey.
				periodKey = String.valueOf(DateFormat.format("yyMM", calendar));
				
				loadData();
			}
		});
		
		RelativeLayout next = (RelativeLayout) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When the calendar is on the last month, going forward sets the first month of
				// the next year. Otherwise only MONTH rises by one.
				if (calendar.get(GregorianCalendar.MONTH) == calendar.getActualMaximum(GregorianCalendar.MONTH))
				{
					calendar.set(calendar.get(GregorianCalendar.YEAR) + 1, calendar.getActualMinimum(GregorianCalendar.MONTH), 1);
				}
				else
				{
					calendar.set(GregorianCalendar.MONTH, (calendar.get(GregorianCalendar.MONTH) + 1));
				}
				
				titleView.setText(DateFormat.format("MMMM yyyy", calendar));
				periodKey = String.valueOf(DateFormat.format("yyMM", calendar));
				
				loadData();
			}
		});
		
		ListView list = (ListView) findViewById(R.id.list);
		
		items = new ArrayList<JsonPathHolder>();
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
		
		AppUtils.setupSwipeRefresh(refreshLayout);
		
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				loadData();
			}
		});
		
		fab = (FloatingActionButton) findViewById(R.id.moveToTop);
		
		AppUtils.setScrollToTopOnClick(fab, list);
		
		emptyLayout = (RelativeLayout) findViewById(R.id.halaman_tidak_ada_data);
		
		TidakMasukAdapter adapter = new TidakMasukAdapter(this, items);
		
		setAdapter(adapter);
		
		list.setAdapter(adapter);
		list.setDivider(null);
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The test reduces to firstVisibleItem > 0, so the jump-to-top button shows once
				// the first row has scrolled out of view and hides again at the top.
				if (firstVisibleItem + visibleItemCount > visibleItemCount) {
					fab.show();
				} else {
					fab.hide();
				}
			}
		});
		
		AppUtils.hideAdView(this);
		
		// First fetch for the current month. loading was set to false above, so this call always
		// sends.
		loadData();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_pencarian, menu);
		
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_pencarian).getActionView();
		
		if (searchView != null)
		{
			// Finds the support SearchView's inner text field by id so its hint colour can be
			// changed.
			EditText txtSearch = ((EditText) searchView.findViewById(R.id.search_src_text));
			txtSearch.setHintTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.white_text));
			searchView.setQueryHint(getResources().getString(R.string.umum_label_masukkantext));
			searchView.setOnQueryTextListener(this);
		}
		
		return true;
	}
	
	/**
	 * Clears the list before the request so the old month's rows disappear at once, then refills
	 * it from "data" and filters again with the current search text. Calls made while a request is
	 * running are ignored, including a swipe refresh; a month changed meanwhile is fetched when the
	 * answer comes.
	 */
	private void loadData()
	{
		if (!loading)
		{
			loading = true;
			// Keeps the key this request was built with, so the callback can tell whether the user
			// changed the month while waiting.
			final String askedPeriod = periodKey;
			
			items.clear();
			
			applyFilter();
			
			new ApiClient(context).executeAsync(1, ApiEndpoints.absentUrl + "/" + periodKey, null, false, new ApiClient.ResponseCallback()
			{
				@Override
				public void onResult(ApiClient.ApiResponse response)
				{
					// Cleared before the month check so that the loadData call below is not
					// ignored.
					loading = false;
					
					refreshLayout.setRefreshing(false);
					// Example: month A is requested and the user then steps to month B. The answer
					// for A is dropped and B is fetched.
					if (!askedPeriod.equals(periodKey))
					{
						loadData();
						return;
					}
					
					// On a failed status, items stays empty from the clear above, so the empty
					// layout is shown.
					if (response.isStatusOk())
					{
						JsonPathHolder json = new JsonPathHolder(response.body);
						
						List<JsonPathHolder> selection = json.selectList("data");
						int selectionSize = selection.size();
						
						for (int i = 0; i < selectionSize; i++)
						{
							items.add(selection.get(i));
						}
						
						applyFilter();
					}
					
					// This counts all fetched rows, not the filtered ones, so a search that
					// matches nothing still keeps the empty layout hidden.
					if (items.size() > 0)
					{
						emptyLayout.setVisibility(View.GONE);
					}
					else
					{
						emptyLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
}
