/*
 * Second step of a shift swap. Using the two employees and periods sent by Periode, it fetches
 * both schedules, shows them on two tabs and posts the chosen shifts. Each period text is turned
 * into a key of two year digits plus a month number, used in both the fetch URL and the save URL.
 * Before the tabs are built, every shift entry gets dijadwalkan "0", and a day off becomes one
 * empty shift entry. On save, the entries whose dijadwalkan is "1" in each fragment's schedules
 * are collected per side as a date plus a shift id. Both sides must be non-empty and equal in
 * count before the request goes out. On success the screen finishes with RESULT_OK.
 */
package com.galvinor.employee.activity.tukarshift;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.DialogHelper;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.list.TabbedActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PilihShift extends TabbedActivity
{
	private JsonPathHolder pegawaiA;
	private JsonPathHolder pegawaiB;
	private String periodA;
	private String periodB;
	/**
	 * Set only in the fetch's success branch, together with shiftBFragment.
	 */
	private ShiftSwapFragment shiftAFragment;
	private ShiftSwapAltFragment shiftBFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pilihshift);
		
		setupToolbar(getString(R.string.tukarshift_label_toolbar));
		
		Bundle extras = getIntent().getExtras();
		
		assert extras != null;
		
		pegawaiA = (JsonPathHolder) extras.getParcelable("pegawaia");
		
		// The periode text is split on a space: [0] is the month name and [1] the year.
		String[] splitPeriodeA = pegawaiA.getValue("periode").split(" ");
		
		// substring(2) drops the first two characters of the four-digit year, and then the month
		// number is appended. For example, a year ending in 24 and a month number of "07" give
		// "2407".
		periodA = splitPeriodeA[1].substring(2, splitPeriodeA[1].length()) + AppUtils.monthNameToNumber(splitPeriodeA[0]);
		
		pegawaiB = (JsonPathHolder) extras.getParcelable("pegawaib");
		
		String[] splitPeriodeB = pegawaiB.getValue("periode").split(" ");
		
		periodB = splitPeriodeB[1].substring(2, splitPeriodeA[1].length()) + AppUtils.monthNameToNumber(splitPeriodeB[0]);
		
		AppUtils.hideAdView(activity);
		
		// The path holds the company id, A's id, A's period, B's id and B's period. A failed
		// status leaves the screen without tabs.
		new ApiClient(context).executeAsync(1, ApiEndpoints.shiftSwapStep2 + "/" + android.support.a.a_2.Preferences.load(context).idPerusahaan + "/" + pegawaiA.getValue("id") + "/" + periodA + "/" + pegawaiB.getValue("id") + "/" + periodB, null, false, new ApiClient.ResponseCallback()
		{
			@Override
			public void onResult(ApiClient.ApiResponse response)
			{
				if (response.isStatusOk())
				{
					JsonPathHolder json = new JsonPathHolder(response.body);
					
					ArrayList<Parcelable> jadwalA = new ArrayList<Parcelable>();
					
					List<JsonPathHolder> selection = json.selectList("jadwal_a");
					int selectionSize = selection.size();
					
					for (int i = 0; i < selectionSize; i++)
					{
						JsonPathHolder item = selection.get(i);
						
						if ((item.getValue("libur")).equalsIgnoreCase("y"))
						{
							// A day off gets a single empty shift entry
							JSONArray jadwal = new JSONArray();
							jadwal.put(JsonPathHolder.buildJsonObject("idjamkerjashift", "",
							                                          "namashift", "",
							                                          "dijadwalkan", "0"));
							
							item.setValue("jadwal", jadwal.toString());
						}
						
						// Reads the jadwal array again, which includes the placeholder just
						// written for a day off.
						List<JsonPathHolder> selectionItem = item.selectList("jadwal");
						int selectionItemSize = selectionItem.size();
						
						for (int j = 0; j < selectionItemSize; j++)
						{
							JsonPathHolder temp = selectionItem.get(j);
							// Every entry starts unselected. Each one is written back into item at
							// index j so that the item handed to the fragment carries the change.
							temp.setValue("dijadwalkan", "0");
							item.setValue("jadwal[" + j + "]", temp.getJson());
						}
						
						jadwalA.add(item);
					}
					
					ArrayList<Parcelable> jadwalB = new ArrayList<Parcelable>();
					
					List<JsonPathHolder> selectionB = json.selectList("jadwal_b");
					int selectionSizeB = selectionB.size();
					
					for (int i = 0; i < selectionSizeB; i++)
					{
						// Side B is prepared exactly as side A, but from jadwal_b.
						JsonPathHolder item = selectionB.get(i);
						
						if ((item.getValue("libur")).equalsIgnoreCase("y"))
						{
							JSONArray jadwal = new JSONArray();
							jadwal.put(JsonPathHolder.buildJsonObject("idjamkerjashift", "",
							                                          "namashift", "",
							                                          "dijadwalkan", "0"));
							
							item.setValue("jadwal", jadwal.toString());
						}
						
						List<JsonPathHolder> selectionItem = item.selectList("jadwal");
						int selectionItemSize = selectionItem.size();
						
						for (int j = 0; j < selectionItemSize; j++)
						{
							JsonPathHolder temp = selectionItem.get(j);
							temp.setValue("dijadwalkan", "0");
							item.setValue("jadwal[" + j + "]", temp.getJson());
						}
						
						jadwalB.add(item);
					}
					
					shiftAFragment = new ShiftSwapFragment();
					
					// Each fragment receives its side's period text and prepared days under
					// "periode" and "jadwal".
					Bundle bundleA = new Bundle();
					bundleA.putString("periode", pegawaiA.getValue("periode"));
					bundleA.putParcelableArrayList("jadwal", jadwalA);
					shiftAFragment.setArguments(bundleA);
					
					shiftBFragment = new ShiftSwapAltFragment();
					
					Bundle bundleB = new Bundle();
					bundleB.putString("periode", pegawaiB.getValue("periode"));
					bundleB.putParcelableArrayList("jadwal", jadwalB);
					shiftBFragment.setArguments(bundleB);
					
					// The tabs are titled with each side's nama.
					setupTabs(pegawaiA.getValue("nama"), shiftAFragment, pegawaiB.getValue("nama"), shiftBFragment);
				}
			}
		});
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Search and add belong to the tab screen's menu and are hidden here; save is inflated
		// the first time the menu is prepared.
		menu.findItem(R.id.menu_search).setVisible(false);
		menu.findItem(R.id.menu_add).setVisible(false);
		
		// This check stops a second save item from being inflated each time the menu is prepared
		// again.
		if (menu.findItem(R.id.menu_save) == null) getMenuInflater().inflate(R.menu.menu_save, menu);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Until both schedules have come, there is nothing to save.
		if (item.getItemId() == R.id.menu_save && shiftAFragment != null)
		{
			JSONObject json = new JSONObject();
			JSONArray itemsA = new JSONArray();
			JSONArray itemsB = new JSONArray();
			
			List<JsonPathHolder> shiftsA = shiftAFragment.getSchedules();
			int shiftsSizeA = shiftsA.size();
			
			for (int i = 0; i < shiftsSizeA; i++)
			{
				JsonPathHolder shift = shiftsA.get(i);
				List<JsonPathHolder> shiftItem = shift.selectList("jadwal");
				int shiftItemSize = shiftItem.size();
				
				for (int j = 0; j < shiftItemSize; j++)
				{
					JsonPathHolder itemShift = shiftItem.get(j);
					
					// Entries without dijadwalkan are skipped, and only "1" counts as chosen.
					if (itemShift.toJsonObject().has("dijadwalkan"))
					{
						if (itemShift.getValue("dijadwalkan").equalsIgnoreCase("1"))
						{
							String tanggal = shift.getValue("tanggal");
							Object idjamkerjashift = itemShift.getValue("idjamkerjashift");
							
							JSONObject temp = new JSONObject();
							
							try {
								temp.put("tanggal", tanggal);
								// An empty shift id, as in a day-off placeholder, is sent as JSON
								// null. An example item is {tanggal: that day, idjamkerjashift:
								// null}.
								temp.put("idjamkerjashift", idjamkerjashift.equals("") ? JSONObject.NULL : idjamkerjashift);
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
							
							itemsA.put(temp);
						}
					}
				}
			}
			
			List<JsonPathHolder> shiftsB = shiftBFragment.getSchedules();
			int shiftsSizeB = shiftsB.size();
			
			for (int i = 0; i < shiftsSizeB; i++)
			{
				JsonPathHolder shift = shiftsB.get(i);
				List<JsonPathHolder> shiftItem = shift.selectList("jadwal");
				int shiftItemSize = shiftItem.size();
				
				for (int j = 0; j < shiftItemSize; j++)
				{
					JsonPathHolder itemShift = shiftItem.get(j);
					
					// Side B's chosen entries are collected under the same rules as side A's.
					if (itemShift.toJsonObject().has("dijadwalkan"))
					{
						if (itemShift.getValue("dijadwalkan").equalsIgnoreCase("1"))
						{
							String tanggal = shift.getValue("tanggal");
							Object idjamkerjashift = itemShift.getValue("idjamkerjashift");
							
							JSONObject temp = new JSONObject();
							
							try {
								temp.put("tanggal", tanggal);
								temp.put("idjamkerjashift", idjamkerjashift.equals("") ? JSONObject.NULL : idjamkerjashift);
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
							
							itemsB.put(temp);
						}
					}
				}
			}
			
			boolean cancel = false;
			String error = null;
			
			// The checks run in order: A empty, then B empty, then unequal counts. For example, 2
			// entries picked for A and 3 for B fail the count check.
			if (itemsA.length() == 0)
			{
				cancel = true;
				error = getString(R.string.tukarjadwalshiftform2_text_haruspilih) + " " + pegawaiA.getValue("nama");
			}
			else if (itemsB.length() == 0)
			{
				cancel = true;
				error = getString(R.string.tukarjadwalshiftform2_text_haruspilih) + " " + pegawaiB.getValue("nama");
			}
			else if (itemsA.length() != itemsB.length())
			{
				cancel = true;
				error = getString(R.string.tukarjadwalshiftform2_text_harussamajumlahshiftyangdipili);
			}
			
			if (cancel)
			{
				DialogHelper.showErrorMessage(context, error);
			}
			else
			{
				try
				{
					// The body has the form {pegawai_a: [...], pegawai_b: [...]}, with each item
					// holding tanggal and idjamkerjashift.
					json.put("pegawai_a", itemsA);
					json.put("pegawai_b", itemsB);
					
					// Uses the same path as the schedule fetch, this time with the JSON body
					// attached.
					new ApiClient(context).executeAsync(2, ApiEndpoints.shiftSwap + "/" + android.support.a.a_2.Preferences.load(context).idPerusahaan + "/" + pegawaiA.getValue("id") + "/" + periodA + "/" + pegawaiB.getValue("id") + "/" + periodB, json, false, new ApiClient.ResponseCallback()
					{
						@Override
						public void onResult(ApiClient.ApiResponse response)
						{
							if (response.isStatusOk())
							{
								Intent intent = getIntent();
								
								// Returning RESULT_OK makes Periode finish as well.
								setResult(RESULT_OK, intent);
								
								activity.finish();
							}
						}
					});
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Every item falls through to the superclass, including after a save.
		return super.onOptionsItemSelected(item);
	}
}
