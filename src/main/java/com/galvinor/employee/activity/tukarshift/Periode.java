/*
 * First step of a shift swap. The signed-in employee is fixed as side A. Side B is chosen through
 * a token field whose suggestions come from the company's employee list. Each side picks a month
 * and year. Both sides are held as JsonPathHolder objects with id and nama; once the form passes
 * its checks, a periode is added and both are passed to PilihShift. When PilihShift returns
 * RESULT_OK, this screen also finishes with RESULT_OK.
 */
package com.galvinor.employee.activity.tukarshift;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.ContactsCompletionView;
import com.galvinor.employee.inheriten.Person;
import com.galvinor.employee.inheriten.ToolbarActivity;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class Periode extends ToolbarActivity
{
	private ContactsCompletionView pegawaiInput;
	private PersonAdapter adapter;
	private List<Person> persons;
	private EditText periodeA;
	private EditText periodeB;
	/**
	 * Side A, built from the stored user data. Only its periode is set later.
	 */
	private JsonPathHolder pegawaiA;
	/**
	 * Side B. An empty id and nama mean no employee has been chosen yet.
	 */
	private JsonPathHolder pegawaiB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.periode);
		
		setupToolbar(getString(R.string.tukarshift_label_toolbar));
		
		persons = new ArrayList<Person>();
		
		pegawaiA = new JsonPathHolder();
		android.support.a.a_2.Preferences userData = android.support.a.a_2.Preferences.load(context);
		pegawaiA.setJson(JsonPathHolder.buildJsonObject("id", String.valueOf(userData.idPegawai), "nama", userData.nama).toString());
		
		pegawaiB = new JsonPathHolder();
		pegawaiB.setJson(JsonPathHolder.buildJsonObject("id", "", "nama", "").toString());
		
		adapter = new PersonAdapter(this, persons);
		
		TextView name = (TextView) findViewById(R.id.pencarianpegawaia);
		name.setText(pegawaiA.getValue("nama"));
		
		periodeA = (EditText) findViewById(R.id.periodepegawaia);
		// TYPE_NULL keeps the keyboard away, so the field is filled only by the month-year picker
		// on click.
		periodeA.setInputType(InputType.TYPE_NULL);
		periodeA.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUtils.showMonthYearPicker(periodeA);
			}
		});
		
		pegawaiInput = (ContactsCompletionView) findViewById(R.id.pencarianpegawaib);
		pegawaiInput.setAdapter(adapter);
		pegawaiInput.setTokenListener(new TokenCompleteTextView.TokenListener()
		{
			@Override
			public void onTokenAdded(Object token)
			{
				Person person = (Person) token;
				// An empty nama means no token is held yet, so the new person's values are stored.
				if (pegawaiB.getValue("nama").equalsIgnoreCase(""))
				{
					pegawaiB.setValue("id", person.getName());
					pegawaiB.setValue("nama", person.getLabel());
				}
				else
				{
					// Only one employee may be chosen: replace the current token
					pegawaiInput.clear();
					
					pegawaiInput.addObject(person);
				}
			}
			
			@Override
			public void onTokenRemoved(Object token)
			{
				// Resetting nama to empty is the state that the add branch above and the
				// required-field check test for.
				pegawaiB.setValue("id", "");
				pegawaiB.setValue("nama", "");
			}
		});
		
		pegawaiInput.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
		
		periodeB = (EditText) findViewById(R.id.periodepegawaib);
		periodeB.setInputType(InputType.TYPE_NULL);
		periodeB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUtils.showMonthYearPicker(periodeB);
			}
		});
		
		Button btnLanjutkeform2 = (Button) findViewById(R.id.btnLanjutkeform2);
		btnLanjutkeform2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every field is checked, so each empty one shows an error. Focus goes to the last
				// failing field, in the order: A's period, employee B, B's period.
				View focusView = null;
				boolean cancel = false;
				
				periodeA.setError(null);
				pegawaiInput.setError(null);
				periodeB.setError(null);
				
				String monthYearA = periodeA.getText().toString();
				String monthYearB = periodeB.getText().toString();
				
				if (TextUtils.isEmpty(monthYearA)) {
					periodeA.setError(getString(R.string.umum_label_errorfieldrequired));
					focusView = periodeA;
					cancel = true;
				}
				
				if (TextUtils.isEmpty(pegawaiB.getValue("nama"))) {
					pegawaiInput.setError(getString(R.string.umum_label_errorfieldrequired));
					focusView = pegawaiInput;
					cancel = true;
				}
				
				if (TextUtils.isEmpty(monthYearB)) {
					periodeB.setError(getString(R.string.umum_label_errorfieldrequired));
					focusView = periodeB;
					cancel = true;
				}
				
				if (cancel)
				{
					// cancel is only set together with focusView, so focusView is not null here.
					focusView.requestFocus();
				}
				else
				{
					// The periods are passed as the picker's text; PilihShift splits each one on a
					// space into month name and year.
					pegawaiA.setValue("periode", periodeA.getText().toString());
					pegawaiB.setValue("periode", periodeB.getText().toString());
					
					Intent intent = new Intent(context, PilihShift.class);
					
					intent.putExtra("pegawaia", pegawaiA);
					intent.putExtra("pegawaib", pegawaiB);
					
					// Request code 103 is matched in onActivityResult.
					startActivityForResult(intent, 103);
				}
			}
		});
		
		AppUtils.hideAdView(this);
		
		// Loads the employees of the stored idPerusahaan into the suggestion list. A failed status
		// leaves the suggestions empty.
		new ApiClient(context).executeAsync(1, ApiEndpoints.shiftSwapStep1 + "/" + android.support.a.a_2.Preferences.load(context).idPerusahaan, null, false, new ApiClient.ResponseCallback()
		{
			@Override
			public void onResult(ApiClient.ApiResponse response)
			{
				if (response.isStatusOk())
				{
					JsonPathHolder json = new JsonPathHolder(response.body);
					
					List<JsonPathHolder> selection = json.selectList("pegawai");
					int selectionSize = selection.size();
					
					for (int i = 0; i < selectionSize; i++)
					{
						JsonPathHolder temp = selection.get(i);
						// Each employee becomes a Person built from its id and nama, in that
						// order.
						Person person = new Person(temp.getValue("id"), temp.getValue("nama"));
						persons.add(person);
					}
					
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other result, such as RESULT_CANCELED from backing out of PilihShift, keeps this
		// form open for another try.
		if (resultCode == RESULT_OK && requestCode == 103)
		{
			setResult(RESULT_OK, getIntent());
			
			activity.finish();
		}
	}
}
