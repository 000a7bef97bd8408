/*
 * Lets an employee create or edit an absence permit: two date fields, a remarks field, a reason
 * spinner and, when creating, an optional photo attachment. On start it loads the reason list
 * (plus the existing record when editing) and fills the form. Saving validates the fields, then
 * either posts a multipart form through SubmitTask and submitForm on a background thread or, when
 * editing, sends the changed fields through ApiClient. The picked photo is re-encoded into a
 * temp_raw file in the app data directory, which the picker result, the delete button and
 * submitForm all read or replace through photoFile. A 410 reply makes SubmitTask refresh the
 * tokens and send once more.
 */
package com.galvinor.employee.activity.ijintidakmasuk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.a.a_2;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.DialogHelper;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.helper.MediaTypes;
import com.galvinor.employee.helper.SpinnerHelper;
import com.galvinor.employee.inheriten.MenuActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class IjinTidakMasuk_AddEdit extends MenuActivity {
	/**
	 * Holds the prepare response; save uses its alasantidakmasuk array to turn a spinner position
	 * back into a reason id.
	 */
	private JsonPathHolder resultJson;
	private EditText startDateField;
	private EditText endDateField;
	private EditText remarksField;
	private SpinnerHelper reasonSpinner;
	private CheckBox attachCheck;
	private RelativeLayout photoLayout;
	private ImageView photoView;
	/**
	 * Points at temp_raw after a pick or delete, and at temp_encrypt after submitForm runs with
	 * the box ticked; stays null until one of these happens.
	 */
	private File photoFile;

	//region Menerima input berupa gambar
	//for temporary file (raw)
	private String tempRawPath;
	//endregion

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ijintidakmasuk_addedit);
		// Single fixed path, so each new pick overwrites the previous photo rather than adding
		// files.
		tempRawPath = getApplicationInfo().dataDir + "/temp_raw";
		final IjinTidakMasuk_AddEdit self = this;
		setupToolbar(getString(R.string.ijintidakmasuk_label_toolbar));

		//region Tanggal Awal
		startDateField = findViewById(R.id.tanggal_awal);
		// TYPE_NULL keeps the keyboard away, so the text only changes through the date picker.
		startDateField.setInputType(InputType.TYPE_NULL);
		startDateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {AppUtils.showDatePicker(activity, startDateField);}
		});
		//endregion

		//region Tanggal Akhir
		endDateField = findViewById(R.id.tanggal_akhir);
		endDateField.setInputType(InputType.TYPE_NULL);
		endDateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {AppUtils.showDatePicker(activity, endDateField);}
		});
		//endregion

		//region Keterangan
		remarksField = findViewById(R.id.keterangan);
		//endregion

		//region Alasan Tidak Masuk
		reasonSpinner = new SpinnerHelper(activity, R.id.alasan_tidak_masuk);
		//endregion

		//region Lampiran
		photoLayout = findViewById(R.id.halaman_lampirankanfoto);

		attachCheck = findViewById(R.id.lampirkandokumen);
		attachCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The attachment area is shown only while the box is ticked; unticking hides it
				// but leaves any picked file in place.
				if (isChecked)
					self.photoLayout.setVisibility(View.VISIBLE);
				else
					self.photoLayout.setVisibility(View.GONE);
			}
		});

		Button changePhotoButton = findViewById(R.id.btn_ubah);
		changePhotoButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getTintedDrawable(this, R.drawable.edit, R.color.white), null, null, null);
		changePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//region Perintah Buka Direktori Gambar
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				// The request code 2000 is what onActivityResult matches on.
				startActivityForResult(intent, 2000);
				//endregion
			}
		});

		Button deleteButton = findViewById(R.id.btn_delete);
		deleteButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getTintedDrawable(this, R.drawable.del, R.color.white), null, null, null);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.photoView.setImageResource(R.drawable.noimage);
				// Resetting photoFile to temp_raw and deleting it makes the later exists() check
				// fail, so saving with the box ticked is refused until a new photo is picked.
				self.photoFile = new File(tempRawPath);
				if (self.photoFile.exists()) self.photoFile.delete();
			}
		});

		photoView = (ImageView) findViewById(R.id.foto);
		//endregion

		AppUtils.hideAdView(this);

		if (todoType == 1) {
			new ApiClient(context).executeAsync(
				1,
				ApiEndpoints.permitPrepareAdd  + "/" + a_2.Preferences.load(context).idPerusahaan,
				null,
				false,
				new ApiClient.ResponseCallback() {
				public void onResult(ApiClient.ApiResponse result) {
					if (result.isStatusOk()) {
						self.resultJson = new JsonPathHolder(result.body);
						List<String> reasonList = self.resultJson.getValues("alasantidakmasuk", "alasan");
						// A blank entry at index 0 lets the spinner start with no reason chosen,
						// shifting every real reason down by one position.
						reasonList.add(0, "");
						self.reasonSpinner.setItems(reasonList);
					}
				}
			});
		} else if (todoType == 3) {
			// Editing has no attachment, and unticking routes save validation to the reason check.
			attachCheck.setChecked(false);
			attachCheck.setVisibility(View.GONE);

			new ApiClient(context).executeAsync(
					1,
					ApiEndpoints.permitPrepareEdit  + "/" + data.getValue("id"),
					null,
					false,
					new ApiClient.ResponseCallback() {
						public void onResult(ApiClient.ApiResponse result) {
							if (result.isStatusOk()) {
								self.resultJson = new JsonPathHolder(result.body);
								List<String> reasonList = self.resultJson.getValues("alasantidakmasuk", "alasan");
								reasonList.add(0, "");
								// Only the first element of the data list fills the form.
								JsonPathHolder resultData = self.resultJson.selectList("data").get(0);
								self.remarksField.setText(resultData.getValue("keterangan"));
								self.startDateField.setText(AppUtils.formatDateShort(self.context, resultData.getValue("tanggalawal")));
								self.endDateField.setText(AppUtils.formatDateShort(self.context, resultData.getValue("tanggalakhir")));

								int itempos = -1;
								String resultId = resultData.getValue("idalasantidakmasuk");
								JsonPathHolder alasantidakmasukJSON = new JsonPathHolder();
								alasantidakmasukJSON.setJson(self.resultJson.getValue("alasantidakmasuk"));
								int count = alasantidakmasukJSON.count("");
								// Finds the record's reason in the reason array by id,
								// case-insensitively. Example: a match at index 2 gives itempos 2,
								// then 3 after the shift, pointing past the blank entry; no match
								// leaves -1, which becomes 0, the blank entry.
								for (int i = 0; i < count; i++) {
									String alasantidakmasukId = alasantidakmasukJSON.getValue("[" + i + "]->id");
									if (alasantidakmasukId.equalsIgnoreCase(resultId)) {
										itempos = i;
										break;
									}
								}
								// shift by one for the empty first entry of the spinner
								itempos++;
								self.reasonSpinner.setItems(reasonList, itempos);
							}
						}
			});
		}
	}

	//region Menerima Hasil dari Galeri
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled or other results are ignored, leaving the current photo untouched.
		if ((requestCode == 2000) && (resultCode == RESULT_OK)){
			try {
				final Uri imageUri = data.getData();
				final InputStream imageStream = getContentResolver().openInputStream(imageUri);
				final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
				imageStream.close();
	    		//temporary file (raw)
				this.photoFile = new File(tempRawPath);
				if (this.photoFile.exists()) this.photoFile.delete();
				try (FileOutputStream out = new FileOutputStream(this.photoFile)) {
					// Whatever the source format, the photo is stored as JPEG at quality 90; this
					// file, not the gallery URI, is what gets uploaded.
					selectedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
				}
				// The preview is loaded from the gallery URI, not from the re-encoded file.
				Picasso.with(this.context).load(imageUri).fit().into(this.photoView);
			} catch (Exception e) {
				e.printStackTrace();
				AppUtils.showErrorDialog(this.context, getString(R.string.umum_kesalahanumum));
			}
		}
	}
	//endregion

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			// Clears errors from an earlier attempt so only the current failures are marked.
			this.startDateField.setError(null);
			this.endDateField.setError(null);
			this.remarksField.setError(null);

			String startDate = AppUtils.convertToIsoDate(this.startDateField.getText().toString());
			String endDate = AppUtils.convertToIsoDate(this.endDateField.getText().toString());
			String remarks = this.remarksField.getText().toString();
			String permitReason = "";
			// With an empty spinner the reason stays "", which the later check rejects when no
			// attachment is ticked.
			if (this.reasonSpinner.getCount()>0) {
				if (this.reasonSpinner.getSelectedPosition() == 0) permitReason = "";
				else permitReason = this.resultJson.getValue("alasantidakmasuk[" + (this.reasonSpinner.getSelectedPosition()-1) + "]->id");
			}

			boolean error = false;
			View focusView = null;
			String alertMessage = "";

			// All three checks run, and focus goes to the last failing one, so remarks wins over
			// the end date, which wins over the start date.
			if (TextUtils.isEmpty(startDate)) {
				this.startDateField.setError(getString(R.string.umum_label_errorfieldrequired));
				focusView = this.startDateField;
				error = true;
			}

			if (TextUtils.isEmpty(endDate)) {
				this.endDateField.setError(getString(R.string.umum_label_errorfieldrequired));
				focusView = this.endDateField;
				error = true;
			}

			if (TextUtils.isEmpty(remarks)) {
				this.remarksField.setError(getString(R.string.umum_label_errorfieldrequired));
				focusView = this.remarksField;
				error = true;
			}

			if (error) {
				focusView.requestFocus();
			} else {
				// Only runs once all fields are filled; a start date after the end date is
				// rejected before the attachment or reason is looked at.
				if (AppUtils.isDateAfter(startDate, endDate)) {
					error = true;
					alertMessage = getString(R.string.umum_alert_tanggalawalakhirsalah);
				}
				else {
					// With the box ticked, only the photo file's presence is checked and the
					// reason is not; with it unticked, a reason is required.
					if (this.attachCheck.isChecked()) {
						// A null photoFile throws here and is caught, which counts as an error.
						try { if (!this.photoFile.exists()) error = true; } catch (Exception e) { e.printStackTrace(); error = true; }
						alertMessage = getString(R.string.umum_alert_harusmeyertakanlampiran);
					} else {
						if (permitReason.equalsIgnoreCase("")) {
							alertMessage = getString(R.string.umum_alert_alasantidakmasuk);
							error = true;
						} else error = false;
					}
				}

				if (error) {
					AppUtils.showErrorDialog(this.context, alertMessage);
				} else {
					AppUtils.hideKeyboard(this.activity);

					if (this.todoType==1) {
						//region "Tambah"
						try {
							JSONObject jsonSend = new JSONObject();
							jsonSend.put("idpegawai", a_2.Preferences.load(this.context).idPegawai);
							jsonSend.put("tanggalawal", startDate);
							jsonSend.put("tanggalakhir", endDate);
							jsonSend.put("idalasantidakmasuk", permitReason);
							jsonSend.put("keterangan", remarks);

							// The thread pool executor runs the blocking submitForm off the main
							// thread.
							new SubmitTask(jsonSend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						//endregion
					} else if (todoType == 3) {
						//region "Ubah"
						final IjinTidakMasuk_AddEdit self = this;
						// On a status-OK reply the activity closes with RESULT_OK and its own
						// intent; any other reply leaves the form open with no message.
						new ApiClient(context).executeAsync(
								3,
								ApiEndpoints.permitFromPegawai + "/" + data.getValue("id"),
								JsonPathHolder.buildJsonObject(
										"tanggalawal", startDate,
										"tanggalakhir", endDate,
										"idalasantidakmasuk", permitReason,
										"keterangan", remarks
								),
								false,
								new ApiClient.ResponseCallback() {
									public void onResult(ApiClient.ApiResponse result) {
										if (result.isStatusOk()) {
											Intent refreshIntent = self.getIntent();
											self.setResult(Activity.RESULT_OK, refreshIntent);
											self.activity.finish();
										}
									}
						});
						//endregion
					}
				}
			}
		}

		// The super call's result is returned even after a save was handled here.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Blocks on the network, so it must run off the main thread; SubmitTask calls it from
	 * doInBackground. Any exception, including a missing key in jsonObject, is caught and leaves
	 * statusCode 0 and body "", which onPostExecute treats as failure.
	 */
	public final RequestResult submitForm(String url, JSONObject jsonObject){
		if (jsonObject == null) jsonObject = new JSONObject();

		RequestResult rr = new RequestResult();

		try {
			OkHttpClient client = new OkHttpClient.Builder().build();

			Request.Builder reqBuilder = new Request.Builder()
					.url(url)
					.header("Authorization", "Bearer " + a_2.getAccessToken(this.context));

			String checksum = "";

			// The attached branch uploads the file at the temp_encrypt path. If encryptFile
			// returns false, checksum stays empty and that path is still sent.
			if (this.attachCheck.isChecked()) {
				// photoFile is reassigned here, so after this call it no longer points at
				// temp_raw.
				photoFile = new File(getApplicationInfo().dataDir + "/temp_encrypt");
				if (a_2.encryptFile(this.context, tempRawPath, getApplicationInfo().dataDir + "/temp_encrypt")) {
					// checksum of the file to upload
					checksum = a_2.computeMd5(new File(getApplicationInfo().dataDir + "/temp_encrypt"));
					photoFile = new File(getApplicationInfo().dataDir + "/temp_encrypt");
				}

				// Both branches send the same fields and fixed status "c"; only this one adds the
				// file part.
				RequestBody postBody = new MultipartBody.Builder()
				    .setType(MultipartBody.FORM)
				    .addFormDataPart("idpegawai", jsonObject.getString("idpegawai"))
				    .addFormDataPart("tanggalawal", jsonObject.getString("tanggalawal"))
				    .addFormDataPart("tanggalakhir", jsonObject.getString("tanggalakhir"))
				    .addFormDataPart("idalasantidakmasuk", jsonObject.getString("idalasantidakmasuk"))
				    .addFormDataPart("keterangan", jsonObject.getString("keterangan"))
				    .addFormDataPart("status", "c")
				    .addFormDataPart("filename", photoFile.getName(), RequestBody.create(MediaType.parse("image/jpg"), photoFile))
				    .addFormDataPart("checksum", checksum)
				    .build();

				reqBuilder.post(postBody);
			} else {
				RequestBody postBody = new MultipartBody.Builder()
				    .setType(MultipartBody.FORM)
				    .addFormDataPart("idpegawai", jsonObject.getString("idpegawai"))
				    .addFormDataPart("tanggalawal", jsonObject.getString("tanggalawal"))
				    .addFormDataPart("tanggalakhir", jsonObject.getString("tanggalakhir"))
				    .addFormDataPart("idalasantidakmasuk", jsonObject.getString("idalasantidakmasuk"))
				    .addFormDataPart("keterangan", jsonObject.getString("keterangan"))
				    .addFormDataPart("status", "c")
				    .addFormDataPart("checksum", checksum)
				    .build();

				reqBuilder.post(postBody);
			}

			// execute() waits for the full reply on the calling thread.
			Response response = client.newCall(reqBuilder.build()).execute();
			rr.statusCode = response.code();

			ResponseBody body = response.body();
			if (body != null) {
				// string() reads the whole body into memory before it is closed.
				rr.body = body.string();
				body.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rr;
	}

	/**
	 * Bound to the activity instance; the progress dialog and the finish call run on the main
	 * thread around the background send.
	 */
	final class SubmitTask extends AsyncTask<Void, Void, RequestResult> {
		private IjinTidakMasuk_AddEdit owner = IjinTidakMasuk_AddEdit.this;
		private ProgressDialog dialog;
		private JSONObject jsonObject;

		private String url = ApiEndpoints.permitFromPegawai;

		public SubmitTask(JSONObject jsonObject) {
			this.jsonObject = jsonObject;
		}

		@Override
		protected final void onPreExecute() {
			this.dialog = new ProgressDialog(this.owner.context, R.style.ProgressDialogTheme);
			this.dialog.setMessage(this.owner.context.getResources().getString(R.string.dialog_haraptunggu));
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			this.dialog.setCancelable(false);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.dialog.show();
		}

		@Override
		protected final RequestResult doInBackground(Void... param) {
			return this.sendRequest();
		}

		@Override
		protected final void onPostExecute(RequestResult result) {
			if (this.dialog.isShowing()) this.dialog.dismiss();

			// extractJsonString gives "" for an empty or non-JSON body, so a failed connection
			// reaches the error branch.
			if (extractJsonString(result.body, "status").equalsIgnoreCase("OK")) {
				Intent intent= this.owner.getIntent();
				this.owner.setResult(Activity.RESULT_OK, intent);
				this.owner.activity.finish();
			} else {
				// Any other answer, none included, is a failure the user is told of.
				String errMsg = this.owner.context.getResources().getString(R.string.umum_kesalahanumum);
				// A non-empty errormsg from the server replaces the generic message.
				if (!result.getField("errormsg").equalsIgnoreCase("")) errMsg = result.getField("errormsg");
				DialogHelper.showErrorMessage(this.owner.context, errMsg);
			}
		}

		private RequestResult sendRequest() {
			// Starts from the empty defaults so a thrown exception still returns a usable result.
			RequestResult rr = this.owner.new RequestResult();

			try {
				rr = this.owner.submitForm(this.url, this.jsonObject);
				// 410: access token expired, refresh it and try once more
				if (rr.statusCode==410) {
					// If the refresh fails, the 410 result is returned unchanged and the user sees
					// the error dialog.
					if (this.owner.refreshAccessToken()) rr = this.owner.submitForm(this.url, this.jsonObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rr;
		}
	}

	/**
	 * The defaults, status 0 and body "", stand for "no reply received".
	 */
	public final class RequestResult {
		private IjinTidakMasuk_AddEdit owner = IjinTidakMasuk_AddEdit.this;

		public int statusCode = 0;
		public String body = "";
		private String note = "";
		private String label = "";

		public final String getField(String selectionString) {
			return extractJsonString(this.body, selectionString);
		}
	}

	/**
	 * Posts the refresh token as JSON with the current access token as bearer; new tokens are
	 * stored and true returned only for HTTP 200 with status "OK". Every other outcome, including
	 * any exception, returns false and keeps the old tokens.
	 */
	private boolean refreshAccessToken() {
		boolean result = false;

		try {
			String strAccessToken = a_2.getAccessToken(this.context);
			String strRefreshToken = a_2.getRefreshToken(this.context);
			JSONObject jsonPassing = new JSONObject();
			jsonPassing.put("refreshtoken", strRefreshToken);

			OkHttpClient client = new OkHttpClient.Builder().build();
			Request req = new Request.Builder()
					.url(ApiEndpoints.authRefresh)
					.header("Authorization", "Bearer " + strAccessToken)
					.post(RequestBody.create(MediaTypes.JSON_MEDIA_TYPE, jsonPassing.toString()))
					.build();

			Response resp = client.newCall(req).execute();
			ResponseBody body = resp.body();

			if (resp.code() == 200 && body != null) {
				String strBody = body.string();
				String status = extractJsonString(strBody, "status");
				if (status.equalsIgnoreCase("OK")) {
					String strNewAccessToken = extractJsonString(strBody, "accesstoken");
					String strNewRefreshToken = extractJsonString(strBody, "refreshtoken");
					a_2.storeTokens(this.context, strNewAccessToken, strNewRefreshToken);

					result = true;
				}
			}

			// Closed on every path that gets this far, whatever the status code.
			if (body != null) body.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns "" when the input is not a JSON object or lacks the key. Example: {"status":"OK"}
	 * with "status" gives "OK"; an empty body gives "".
	 */
	public static String extractJsonString(String jsonString, String selectionString) {
		String result = "";
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			if (jsonObject.has(selectionString)) {
				result = jsonObject.getString(selectionString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
