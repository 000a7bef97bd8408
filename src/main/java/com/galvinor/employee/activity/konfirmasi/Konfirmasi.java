/*
 * Lists attendance confirmation entries fetched as JSON and renders each one as a card. onCreate
 * configures the inherited list setup (layout, toolbar, menu flags, and a URL carrying a
 * "{startfrom}" placeholder), creates the shared ImageLoader and then starts the first load.
 * createItemView, the base list's row factory, turns one JsonPathHolder item into a card view. It
 * reads the item's flag, icon, waktu, masukkeluar, keterangan, id and status values and uses them
 * to choose the photo URL, which badges and reason text are shown, whether an attachment row
 * appears, and the card's colour scheme. Taps on the photo or the attachment open PhotoView with
 * the full-size URL.
 */
package com.galvinor.employee.activity.konfirmasi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.a.a_2.Preferences;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.ImageLoader;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.intenthelper.PhotoView;
import com.galvinor.employee.list.BaseListActivity;
import com.github.akashandroid90.imageletter.MaterialLetterIcon;

public class Konfirmasi extends BaseListActivity {
    
    /**
     * Created once in onCreate and reused for every row's photo and attachment thumbnail.
     */
    private ImageLoader imageLoader;
    
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        
        setContentView(R.layout.konfirmasi);
        
        setupToolbar(getString(R.string.konfirmasi_label_toolbar));
        
        configureMenu(false, false, false, false, true, false);
        // The "{startfrom}" placeholder in this URL must match the key passed to setStartFromKey
        // on the next line, so renaming one means renaming the other.
        setUrl(ApiEndpoints.confirmFull + "/{startfrom}");
        setStartFromKey("startfrom");
        
        // Assigned before loadData below, so the loader is ready when createItemView binds rows.
        imageLoader = new ImageLoader(context, true);
    	
    	loadData(true);
    }
    
    @Override
	public View createItemView(final JsonPathHolder item, View convertView, ViewGroup parent) {
		// Reuses convertView when one is given. A recycled view still carries the previous item's
		// text, visibility and colours, so every block below sets these explicitly in each branch
		// instead of relying on layout defaults.
		View view;
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.konfirmasi_adapter, parent, false);
		} else {
			view = convertView;
		}
		
	    MaterialLetterIcon pegawaiFoto = (MaterialLetterIcon) view.findViewById(R.id.pegawai_foto);
		pegawaiFoto.setVisibility(View.VISIBLE);
	    String alamat = "";
	    // Final so the click listener below can capture it. It is the thumbnail URL with "_thumb"
	    // removed, so the viewer loads the full-size image.
	    final String originalUrl;
	    // Log-attendance entries put the "icon" value before the company id segment. Every
	    // other flag uses the reverse order on a different endpoint.
	    if (item.getValue("flag").equalsIgnoreCase("logabsen")) {
	    	alamat = ApiEndpoints.attendanceLog + "/" + item.getValue("icon") + "/" + Preferences.load(context).idPerusahaan + "/_thumb";
	    	originalUrl = alamat.replace("_thumb", "");
	    } else {
	    	alamat = ApiEndpoints.pegawaiPhoto + "/" + Preferences.load(context).idPerusahaan + "/" + item.getValue("icon") + "/_thumb";
			originalUrl = alamat.replace("_thumb", "");
	    }
		imageLoader.loadImage(pegawaiFoto, alamat, R.drawable.nopic, R.drawable.nopic);
		pegawaiFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent gambar = new Intent(activity, PhotoView.class);
				gambar.putExtra("alamat", originalUrl);
				gambar.putExtra("headertoolbar", item.getValue("nama"));
				gambar.putExtra("placeholder", R.drawable.nopic);
				activity.startActivity(gambar);
			}
		});
	    
	    TextView primary = (TextView) view.findViewById(R.id.teks_primary);
	    // "waktu" holds one date, or two joined by "|". For example "A|B" splits into two parts
	    // and is shown as a range, while "A" or "A|B|C" fall to the else branch, which formats
	    // only the first part.
	    String[] daftarTanggal = item.getValue("waktu").split("\\|");
	    if (daftarTanggal.length == 2) {
	        primary.setText(AppUtils.formatDateRange(context, daftarTanggal[0], daftarTanggal[1]));
	    } else {
	        primary.setText(AppUtils.formatDateLong(context, daftarTanggal[0]));
	    }
	    
	    TextView masukkeluar = (TextView) view.findViewById(R.id.masukkeluar);
		// mutate() gives this view its own copy of the background drawable, so setting its colour
		// does not recolour other views that share the same resource drawable.
		GradientDrawable masukkeluarDrawable = (GradientDrawable) masukkeluar.getBackground().mutate();
		// Hidden first, so any masukkeluar value other than "m" or "k" (case-insensitive),
		// including an empty one, leaves the badge hidden on a recycled view.
		masukkeluar.setVisibility(View.GONE);
		if (item.getValue("masukkeluar").equalsIgnoreCase("m")) {
			String masukKeluarText = context.getString(R.string.umum_label_absenmasuk);
			masukkeluarDrawable.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.warna_masuk));
			masukkeluar.setVisibility(View.VISIBLE);
			masukkeluar.setText(masukKeluarText);
		} else if (item.getValue("masukkeluar").equalsIgnoreCase("k")) {
			String masukKeluarText = context.getString(R.string.umum_label_absenkeluar);
			masukkeluarDrawable.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.warna_keluar));
			masukkeluar.setVisibility(View.VISIBLE);
			masukkeluar.setText(masukKeluarText);
		}
	    
	    TextView teksKeterangan = (TextView) view.findViewById(R.id.teks_keterangan);
	    // An empty "keterangan" hides the description line. The flag switch below may still
	    // overwrite this text or hide the line again.
	    if (item.getValue("keterangan").equalsIgnoreCase("")) {
	    	teksKeterangan.setVisibility(View.GONE);
	    	teksKeterangan.setText("");
		} else {
	    	teksKeterangan.setVisibility(View.VISIBLE);
			teksKeterangan.setText(item.getValue("keterangan"));
		}
	    
	    TextView teksAlasanKonfirmasi = (TextView) view.findViewById(R.id.teks_alasankonfirmasi);
		// Hidden and emptied by default. Only the flags handled in the switch below make it
		// visible, so an unknown flag shows no reason.
		teksAlasanKonfirmasi.setVisibility(View.GONE);
		teksAlasanKonfirmasi.setText("");
		
	    // The switch compares the flag exactly, so it is case-sensitive, whereas the URL choice
	    // above and the attachment check below use equalsIgnoreCase.
	    switch (item.getValue("flag")) {
	    	case "tidak-terlambat":
				teksAlasanKonfirmasi.setText(context.getString(R.string.dashboardkonfirmasilembur_text_flagtidakterlambat));
				teksAlasanKonfirmasi.setVisibility(View.VISIBLE);
				break;
	    	case "tidak-pulangawal":
	    		teksAlasanKonfirmasi.setText(context.getString(R.string.dashboardkonfirmasilembur_text_flagtidakpulangawal));
	    		teksAlasanKonfirmasi.setVisibility(View.VISIBLE);
	    		break;
	    	case "ijintidakmasuk":
	    		// The single-letter codes s, i, d and a are replaced by their category labels. Any
	    		// other "keterangan" value keeps the raw text set above.
	    		if (item.getValue("keterangan").equalsIgnoreCase("s")) {
	    			teksKeterangan.setText(context.getString(R.string.umum_kategori_sakit));
	    		} else if (item.getValue("keterangan").equalsIgnoreCase("i")) {
	    			teksKeterangan.setText(context.getString(R.string.umum_kategori_ijin));
	    		} else if (item.getValue("keterangan").equalsIgnoreCase("d")) {
	    			teksKeterangan.setText(context.getString(R.string.umum_kategori_dispensasi));
	    		} else if (item.getValue("keterangan").equalsIgnoreCase("a")) {
	    			teksKeterangan.setText(context.getString(R.string.umum_kategori_alpha));
	    		}
	    		teksAlasanKonfirmasi.setText(context.getString(R.string.dashboardkonfirmasilembur_text_flagijintidakmasuk));
	    		teksAlasanKonfirmasi.setVisibility(View.VISIBLE);
	    		break;
	    	case "lembur":
	    		teksAlasanKonfirmasi.setText(context.getString(R.string.dashboardkonfirmasilembur_text_flaglembur));
	    		teksAlasanKonfirmasi.setVisibility(View.VISIBLE);
	    		break;
	    	case "lupaabsenmasuk":
	    		teksAlasanKonfirmasi.setText(context.getString(R.string.dashboard_logabsen_lupaabsenmasuk));
	    		teksAlasanKonfirmasi.setVisibility(View.VISIBLE);
	    		break;
	    	case "lupaabsenkeluar":
	    		teksAlasanKonfirmasi.setText(context.getString(R.string.dashboard_logabsen_lupaabsenkeluar));
	    		teksAlasanKonfirmasi.setVisibility(View.VISIBLE);
	    		break;
			case "logabsen":
				// "l" = location, "f" = face sample; both reasons may apply
				teksKeterangan.setVisibility(View.GONE);
				// contains is case-sensitive. For example "lf" shows the location reason followed
				// by "," and the face-sample reason. "f" alone shows only the face-sample reason,
				// because the text is still empty when it is checked.
				if (item.getValue("keterangan").contains("l")) {
					teksAlasanKonfirmasi.setText(context.getString(R.string.konfirmasi_karena_lokasi));
					teksAlasanKonfirmasi.setVisibility(View.VISIBLE);
				}
				if (item.getValue("keterangan").contains("f")) {
					teksAlasanKonfirmasi.setText(TextUtils.isEmpty(teksAlasanKonfirmasi.getText()) ?
							context.getString(R.string.konfirmasi_karena_sampel_wajah) :
							teksAlasanKonfirmasi.getText().toString() + "," + context.getString(R.string.konfirmasi_karena_sampel_wajah));
					teksAlasanKonfirmasi.setVisibility(View.VISIBLE);
				}
				break;
	    }
	    
	    final ImageView lampiranIjinTidakMasuk = (ImageView) view.findViewById(R.id.lampiranijintidakmasuk);
		View barisFoto = (View) view.findViewById(R.id.barisfoto);
	    // The attachment row appears only for ijintidakmasuk items. Every other flag hides both
	    // the image and its row, so a recycled view never shows a stale attachment.
	    if (!item.getValue("flag").equalsIgnoreCase("ijintidakmasuk")) {
	    	lampiranIjinTidakMasuk.setVisibility(View.GONE);
	    	barisFoto.setVisibility(View.GONE);
		} else {
		    try {
		    	lampiranIjinTidakMasuk.setVisibility(View.VISIBLE);
		    	barisFoto.setVisibility(View.VISIBLE);
				// The thumbnail path is built from the company id in Preferences, the item's "id"
				// and "_thumb". The click handler below requests the same path without that
				// suffix.
				imageLoader.loadImageWithPlaceholder(lampiranIjinTidakMasuk, ApiEndpoints.permitAttachmentFromUser + "/" + Preferences.load(context).idPerusahaan + "/" + item.getValue("id") + "/_thumb", R.drawable.noimage);
				lampiranIjinTidakMasuk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent viewGambar = new Intent(context, PhotoView.class);
						viewGambar.putExtra("alamat", ApiEndpoints.permitAttachmentFromUser + "/" + Preferences.load(context).idPerusahaan + "/" + item.getValue("id"));
						viewGambar.putExtra("headertoolbar", item.getValue("keterangan"));
						viewGambar.putExtra("placeholder", R.drawable.nopic);
						viewGambar.putExtra("gambarsebelumnya", lampiranIjinTidakMasuk.getDrawingCache());
						context.startActivity(viewGambar);
					}
				});
			} catch (Exception e) {
		    	// If any step of the attachment setup throws, the image and its row are hidden
		    	// rather than left half-configured.
		    	lampiranIjinTidakMasuk.setVisibility(View.GONE);
				barisFoto.setVisibility(View.GONE);
			}
	    }
	    
	    CardView formulirKonfirmasi = (CardView) view.findViewById(R.id.form);
	    // The reason badge gets its own drawable through mutate() before it is recoloured, for the
	    // same reason as the masukkeluar badge.
	    GradientDrawable teksAlasanKonfirmasiDrawable = (GradientDrawable) teksAlasanKonfirmasi.getBackground().mutate();
	    // "v" and "a" share a white card with dark text, while "c" and "na" use coloured cards
	    // with white text. Any other status sets no colours, so a recycled view keeps the previous
	    // item's scheme.
	    if (item.getValue("status").equalsIgnoreCase("v") || item.getValue("status").equalsIgnoreCase("a")) {
	    	formulirKonfirmasi.setCardBackgroundColor(Color.WHITE);
	    	primary.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black_text_1));
	    	masukkeluar.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white_text_1));
	    	teksKeterangan.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black_text_1));
	    	teksAlasanKonfirmasi.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white_text_1));
	    	teksAlasanKonfirmasiDrawable.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.status_c));
		} else if (item.getValue("status").equalsIgnoreCase("c")) {
			formulirKonfirmasi.setCardBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.status_c));
			primary.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white_text_1));
			masukkeluar.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white_text_1));
			teksKeterangan.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white_text_1));
			teksAlasanKonfirmasi.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white_text_1));
			// Unlike the checks above, this switch is case-sensitive: "m" and "k" pick the in/out
			// colours, and anything else, including "M", gets blue.
			switch (item.getValue("masukkeluar")) {
				case "m":
					teksAlasanKonfirmasiDrawable.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.warna_masuk));
					break;
				case "k":
					teksAlasanKonfirmasiDrawable.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.warna_keluar));
					break;
				default:
					teksAlasanKonfirmasiDrawable.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.blue));
					break;
			}
		} else if (item.getValue("status").equalsIgnoreCase("na")) {
	    	formulirKonfirmasi.setCardBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.status_na));
	    	primary.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white_text_1));
	    	masukkeluar.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white_text_1));
	    	teksKeterangan.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white_text_1));
	    	teksAlasanKonfirmasi.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white_text_1));
	    	teksAlasanKonfirmasiDrawable.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.status_c));
		}
	    // The cast requires context to be an Activity. The 4 dp radius is converted to pixels for
	    // the screen density on every bind.
	    formulirKonfirmasi.setRadius(AppUtils.dpToPx((Activity) context, 4));
	    
		return view;
	}
	
	/**
	 * Does nothing. On this screen the only click handling is on the photo and attachment views
	 * set up in createItemView.
	 */
	@Override
	public void onAddItem() {
    	
	}
	
	@Override
    public void onItemSelected(JsonPathHolder item, View v) {
		
	}
}
