/*
 * Fills a single detail screen for one record from string arguments, with a photo loaded first and
 * then one table row per argument. The photo comes through a Picasso instance backed by an OkHttp
 * client whose interceptor adds headers to every request. Each row is hidden when its value is the
 * empty string or, for count and duration fields, exactly "0". Yes/no fields map "y" to
 * umum_label_iya and anything else to umum_label_tidak, and duration fields go through
 * AppUtils.formatDuration. The two signed difference fields also swap their caption by sign, and
 * the Picasso instance built here is shut down in onDestroyView.
 */
package com.galvinor.employee.activity.jamkerja;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class AttendanceRecapFragment extends Fragment
{
	/**
	 * Assigned anew each time onCreateView runs; it stays null if building the client or loader
	 * throws first, which is why onDestroyView checks it.
	 */
	private Picasso picasso;
	
	@SuppressLint("SetTextI18n")
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragView = inflater.inflate(R.layout.detailrekapabsen_rekapitulasi, container, false);
		ImageView fotoimg = (ImageView) fragView.findViewById(R.id.foto_asli);
		
		// nampilin foto profil pegawai
		try
		{
			// The interceptor keeps this fragment reference and calls getContext() on it when each
			// request is sent, not when the client is built.
			final AttendanceRecapFragment fragment = AttendanceRecapFragment.this;
			// The interceptor runs on every request this client sends, including each image fetch
			// Picasso issues through OkHttp3Downloader.
			OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
				@Override
				public Response intercept(Chain chain) throws IOException
				{
					// Copies the outgoing request and adds Authorization as "Bearer " followed by
					// getAccessToken's result, plus a JSON Content-Type. method(original.method(),
					// original.body()) keeps the verb and body unchanged.
					Request original = chain.request();
					
					// Request customization: add request headers
					Request.Builder requestBuilder = original.newBuilder().addHeader("Authorization", "Bearer " + android.support.a.a_2.getAccessToken(fragment.getContext())).addHeader("Content-Type", "application/json").method(original.method(), original.body());
					
					Request request = requestBuilder.build();
					return chain.proceed(request);
				}
			}).build();
			// A separate Picasso instance is built for this view, so the header-adding client
			// applies only to loads started here.
			picasso = new Picasso.Builder(getContext()).downloader(new com.jakewharton.picasso.OkHttp3Downloader(client)).build();
			
			// getDimension returns pixels as a float and the cast truncates; for example, 158dp at
			// density 2.0 gives 316. The image is resized to that square and center-cropped.
			int width = (int) getResources().getDimension(R.dimen.umum_158dp);
			// nopic is shown while loading and again if the load fails.
			picasso.load(ApiEndpoints.pegawaiPhoto).placeholder(R.drawable.nopic).noFade().resize(width, width).centerCrop().error(R.drawable.nopic).into(fotoimg);
		}
		catch (Exception e)
		{
			// Any exception while building the client or loader or starting the load is only
			// printed; the text rows below are still filled.
			e.printStackTrace();
		}
		// end nampilin foto
		
		Bundle data = getArguments();
		// Every key read here must be present, because getString returns null for a missing key
		// and the equalsIgnoreCase or parseInt calls below would then throw.
		String nama = data.getString("nama");
		String pin = data.getString("pin");
		String tanggal = data.getString("tanggal");
		String harilibur = data.getString("harilibur");
		String masukkerja = data.getString("masukkerja");
		String jumlahsesi = data.getString("jumlahsesi");
		String alasantidakmasuk = data.getString("alasantidakmasuk");
		String jamkerja = data.getString("jamkerja");
		String jamkerjakhusus = data.getString("jamkerjakhusus");
		String jadwalmasukkerja = data.getString("jadwalmasukkerja");
		String jenisjamkerja = data.getString("jenisjamkerja");
		String jadwallamakerja = data.getString("jadwallamakerja");
		String alasanmasuk = data.getString("alasanmasuk");
		String waktumasuk = data.getString("waktumasuk");
		String waktukeluar = data.getString("waktukeluar");
		String selisihmasuk = data.getString("selisihmasuk");
		String selisihkeluar = data.getString("selisihkeluar");
		String lamakerja = data.getString("lamakerja");
		String lamalembur = data.getString("lamalembur");
		String overlap = data.getString("overlap");
		
		// This view is freshly inflated on each call, so rows start visible and only the hide
		// branch has to set visibility.
		TextView tvNama = (TextView) fragView.findViewById(R.id.tvnama);
		if (nama.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.trnama).setVisibility(View.GONE);
			tvNama.setVisibility(View.GONE);
		}
		else
			tvNama.setText(nama);
		TextView tvPin = (TextView) fragView.findViewById(R.id.tvpin);
		if (pin.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.trpin).setVisibility(View.GONE);
			tvPin.setVisibility(View.GONE);
		}
		else
			tvPin.setText(pin);
		TextView tvTanggal = (TextView) fragView.findViewById(R.id.tvtanggal);
		if (tanggal.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.trtanggal).setVisibility(View.GONE);
			tvTanggal.setVisibility(View.GONE);
		}
		else
			tvTanggal.setText(tanggal);
		TextView tvHarilibur = (TextView) fragView.findViewById(R.id.tvharilibur);
		if (harilibur.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.trharilibur).setVisibility(View.GONE);
			tvHarilibur.setVisibility(View.GONE);
		}
		else
			tvHarilibur.setText(harilibur);
		TextView tvMasukkerja = (TextView) fragView.findViewById(R.id.tvmasukkerja);
		if (masukkerja.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.trmasukkerja).setVisibility(View.GONE);
			tvMasukkerja.setVisibility(View.GONE);
		}
		else
			tvMasukkerja.setText(masukkerja.equalsIgnoreCase("y") ? getString(R.string.umum_label_iya) : getString(R.string.umum_label_tidak));
		TextView tvJumlahsesi = (TextView) fragView.findViewById(R.id.tvjumlahsesi);
		// Hidden only on the exact string "0"; "00" or "" still show, and jumlahsesi is displayed
		// as raw text without parsing.
		if (jumlahsesi.equalsIgnoreCase("0"))
		{
			fragView.findViewById(R.id.trjumlahsesi).setVisibility(View.GONE);
			tvJumlahsesi.setVisibility(View.GONE);
		}
		else
			tvJumlahsesi.setText(jumlahsesi);
		TextView tvAlasantidakmasuk = (TextView) fragView.findViewById(R.id.tvalasantidakmasuk);
		if (alasantidakmasuk.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.tralasantidakmasuk).setVisibility(View.GONE);
			tvAlasantidakmasuk.setVisibility(View.GONE);
		}
		else
			tvAlasantidakmasuk.setText(alasantidakmasuk);
		TextView tvJamkerja = (TextView) fragView.findViewById(R.id.tvjamkerja);
		if (jamkerja.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.trjamkerja).setVisibility(View.GONE);
			tvJamkerja.setVisibility(View.GONE);
		}
		else
			tvJamkerja.setText(jamkerja);
		TextView tvJamkerjakhusus = (TextView) fragView.findViewById(R.id.tvjamkerjakhusus);
		if (jamkerjakhusus.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.trjamkerjakhusus).setVisibility(View.GONE);
			tvJamkerjakhusus.setVisibility(View.GONE);
		}
		else
			tvJamkerjakhusus.setText(jamkerjakhusus.equalsIgnoreCase("y") ? getString(R.string.umum_label_iya) : getString(R.string.umum_label_tidak));
		TextView tvJadwalmasukkerja = (TextView) fragView.findViewById(R.id.tvjadwalmasukkerja);
		if (jadwalmasukkerja.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.trjadwalmasukkerja).setVisibility(View.GONE);
			tvJadwalmasukkerja.setVisibility(View.GONE);
		}
		else
			tvJadwalmasukkerja.setText(jadwalmasukkerja.equalsIgnoreCase("y") ? getString(R.string.umum_label_iya) : getString(R.string.umum_label_tidak));
		TextView tvJenisjamkerja = (TextView) fragView.findViewById(R.id.tvjenisjamkerja);
		if (jenisjamkerja.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.trjenisjamkerja).setVisibility(View.GONE);
			tvJenisjamkerja.setVisibility(View.GONE);
		}
		else
			tvJenisjamkerja.setText(jenisjamkerja);
		TextView tvJadwallamakerja = (TextView) fragView.findViewById(R.id.tvjadwallamakerja);
		// Hidden only on the exact string "0"; any other value must parse as a long, so "" or
		// "1:30" would throw NumberFormatException here. lamakerja, lamalembur and overlap below
		// follow the same rule.
		if (jadwallamakerja.equalsIgnoreCase("0"))
		{
			fragView.findViewById(R.id.trjadwallamakerja).setVisibility(View.GONE);
			tvJadwallamakerja.setVisibility(View.GONE);
		}
		else
			tvJadwallamakerja.setText(AppUtils.formatDuration(getContext(), Long.parseLong(jadwallamakerja)));
		TextView tvAlasanmasuk = (TextView) fragView.findViewById(R.id.tvalasanmasuk);
		if (alasanmasuk.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.tralasanmasuk).setVisibility(View.GONE);
			tvAlasanmasuk.setVisibility(View.GONE);
		}
		else
			tvAlasanmasuk.setText(alasanmasuk);
		TextView tvWaktumasuk = (TextView) fragView.findViewById(R.id.tvwaktumasuk);
		if (waktumasuk.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.trwaktumasuk).setVisibility(View.GONE);
			tvWaktumasuk.setVisibility(View.GONE);
		}
		else
			tvWaktumasuk.setText(waktumasuk);
		TextView tvWaktukeluar = (TextView) fragView.findViewById(R.id.tvwaktukeluar);
		if (waktukeluar.equalsIgnoreCase(""))
		{
			fragView.findViewById(R.id.trwaktukeluar).setVisibility(View.GONE);
			tvWaktukeluar.setVisibility(View.GONE);
		}
		else
			tvWaktukeluar.setText(waktukeluar);
		TextView tvSelisihmasuk = (TextView) fragView.findViewById(R.id.tvselisihmasuk);
		// selisihmasuk must be an integer string, and its sign chooses the branch. Zero hides the
		// row, negative relabels the caption as terlambat and shows the magnitude, and positive
		// keeps the caption from the layout; for example, "-300" becomes -300 and formatDuration
		// receives 300.
		int selisihMasukDetik = Integer.parseInt(selisihmasuk);
		if (selisihMasukDetik == 0)
		{
			fragView.findViewById(R.id.trselisihmasuk).setVisibility(View.GONE);
			tvSelisihmasuk.setVisibility(View.GONE);
		}
		else if (selisihMasukDetik < 0)
		{
			// Long.parseLong(String.valueOf(...)) only widens the negated int to a long by way of
			// its decimal text.
			String durasi = AppUtils.formatDuration(getContext(), Long.parseLong(String.valueOf(-selisihMasukDetik)));
			TextView tvTSelisihmasuk = (TextView) fragView.findViewById(R.id.textselisihmasuk);
			tvTSelisihmasuk.setText(getString(R.string.dashboardjamkerja_label_terlambat));
			tvSelisihmasuk.setText(durasi);
		}
		else if (selisihMasukDetik > 0)
		{
			String durasi = AppUtils.formatDuration(getContext(), Long.parseLong(String.valueOf(selisihMasukDetik)));
			tvSelisihmasuk.setText(durasi);
		}
		TextView tvSelisihkeluar = (TextView) fragView.findViewById(R.id.tvselisihkeluar);
		TextView tvTSelisihkeluar = (TextView) fragView.findViewById(R.id.textselisihkeluar);
		// Same sign rule as selisihmasuk, but here both non-zero branches set the caption:
		// negative uses pulangawal and positive uses pulangterlambat. For example, "120" shows
		// formatDuration of 120 under pulangterlambat, and "-45" shows formatDuration of 45 under
		// pulangawal.
		int selisihKeluarDetik = Integer.parseInt(selisihkeluar);
		if (selisihKeluarDetik == 0)
		{
			fragView.findViewById(R.id.trselisihkeluar).setVisibility(View.GONE);
			tvSelisihkeluar.setVisibility(View.GONE);
		}
		else if (selisihKeluarDetik < 0)
		{
			String durasi = AppUtils.formatDuration(getContext(), Long.parseLong(String.valueOf(-selisihKeluarDetik)));
			tvTSelisihkeluar.setText(getString(R.string.dashboardjamkerja_label_pulangawal));
			tvSelisihkeluar.setText(durasi);
		}
		else if (selisihKeluarDetik > 0)
		{
			String durasi = AppUtils.formatDuration(getContext(), Long.parseLong(String.valueOf(selisihKeluarDetik)));
			tvTSelisihkeluar.setText(getString(R.string.dashboardjamkerja_label_pulangterlambat));
			tvSelisihkeluar.setText(durasi);
		}
		TextView tvLamakerja = (TextView) fragView.findViewById(R.id.tvlamakerja);
		if (lamakerja.equalsIgnoreCase("0"))
		{
			fragView.findViewById(R.id.trlamakerja).setVisibility(View.GONE);
			tvLamakerja.setVisibility(View.GONE);
		}
		else
			tvLamakerja.setText(AppUtils.formatDuration(getContext(), Long.parseLong(lamakerja)));
		TextView tvLamalembur = (TextView) fragView.findViewById(R.id.tvlamalembur);
		if (lamalembur.equalsIgnoreCase("0"))
		{
			fragView.findViewById(R.id.trlamalembur).setVisibility(View.GONE);
			tvLamalembur.setVisibility(View.GONE);
		}
		else
			tvLamalembur.setText(AppUtils.formatDuration(getContext(), Long.parseLong(lamalembur)));
		TextView tvOverlap = (TextView) fragView.findViewById(R.id.tvoverlap);
		if (overlap.equalsIgnoreCase("0"))
		{
			fragView.findViewById(R.id.troverlap).setVisibility(View.GONE);
			tvOverlap.setVisibility(View.GONE);
		}
		else
			tvOverlap.setText(AppUtils.formatDuration(getContext(), Long.parseLong(overlap)));
		
		return fragView;
	}
	
	@Override
	public final void onDestroyView()
	{
		// The photo loader's threads go with the view; the next view builds its own loader.
		if (picasso != null)
			picasso.shutdown();
		super.onDestroyView();
	}
}
