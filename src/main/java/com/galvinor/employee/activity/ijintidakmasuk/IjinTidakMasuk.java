package com.galvinor.employee.activity.ijintidakmasuk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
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
import com.cocosw.bottomsheet.BottomSheet;

public class IjinTidakMasuk extends BaseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ijintidakmasuk);
        setupToolbar(getString(R.string.ijintidakmasuk_label_toolbar));
        configureMenu(false, true, false, false, true, false);
        // The "{startfrom}" segment matches the key given to setStartFromKey on the next line.
        setUrl(ApiEndpoints.permitAbsence + "/{startfrom}");
        setStartFromKey("startfrom");

        // The image loader must exist before rows are built, because createItemView uses it for
        // every row.
        imageLoader = new ImageLoader(context, true);
        loadData(true);
    }

    @Override
    public final void onAddItem() {
        Intent intent = new Intent(context, IjinTidakMasuk_AddEdit.class);
        intent.putExtra("todo", 1);
        // Request code 10 marks an add, which onActivityResult uses to decide whether to reload.
        startActivityForResult(intent, 10);
    }

    @Override
    public final void onItemSelected(final JsonPathHolder aData, View aView) {
        // The row is marked selected even when its status opens no sheet.
        aView.setSelected(true);
        // Only permits with status "c" can be edited or deleted; selecting other statuses does
        // nothing more.
        if (aData.getValue("status").equalsIgnoreCase("c")) {
            new BottomSheet.Builder(activity)
                    .title(AppUtils.formatDateRange(context, aData.getValue("tanggalawal"),
                            aData.getValue("tanggalakhir")))
                    .sheet(R.menu.botsheet_tidakmasukdengangambar)
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The sheet is dismissed before the chosen action starts.
                            dialog.dismiss();
                            switch (which) {
                                case R.id.edit: {
                                    Intent intent = new Intent(context, IjinTidakMasuk_AddEdit.class);
                                    intent.putExtra("todo", 3);
                                    intent.putExtra("data", aData);
                                    startActivityForResult(intent, 20);
                                }
                                return;

                                case R.id.hapus: {
                                    // The delete URL is permitFromPegawai plus "/" plus the id;
                                    // for example, id 42 gives ".../42".
                                    confirmDelete(ApiEndpoints.permitFromPegawai + "/" + aData.getValue("id"));
                                }
                                return;
                            }
                        }
                    }).show();
        }
    }

    @Override
    public final View createItemView(final JsonPathHolder aData, View aConvertView, ViewGroup
            aParentView) {
        // A new card is inflated only when there is no recycled view.
        if (aConvertView == null) {
            aConvertView = LayoutInflater.from(context).inflate(R.layout
                    .ijintidakmasuk_adapter, aParentView, false);
        }

        TextView teksStatus = (TextView) aConvertView.findViewById(R.id.teks_status);
        String status = aData.getValue("status");
        // A status other than "a", "c" or "na" leaves the status text empty.
        String statusText = "";
        if (status.equalsIgnoreCase("a"))
            statusText = getString(R.string.notifikasi_ijintidakmasuk_a);
        else if (status.equalsIgnoreCase("c"))
            statusText = getString(R.string.notifikasi_ijintidakmasuk_c);
        else if (status.equalsIgnoreCase("na"))
            statusText = getString(R.string.notifikasi_ijintidakmasuk_na);
        teksStatus.setText(statusText);

        TextView teksPrimary = (TextView) aConvertView.findViewById(R.id.teks_primary);
        teksPrimary.setText(AppUtils.formatDateRange(context, aData.getValue("tanggalawal"),
                aData.getValue("tanggalakhir")));

        TextView teksKeterangan = (TextView) aConvertView.findViewById(R.id.teks_keterangan);
        // An empty description hides and clears the view. Resetting both matters because a
        // recycled card may still hold the previous row's text.
        if (aData.getValue("keterangan").equalsIgnoreCase(""))
        {
            teksKeterangan.setVisibility(View.GONE);
            teksKeterangan.setText("");
        }
        else
        {
            teksKeterangan.setVisibility(View.VISIBLE);
            teksKeterangan.setText(aData.getValue("keterangan"));
        }

        final ImageView lampiran = (ImageView) aConvertView.findViewById(R.id
                .lampiranijintidakmasuk);
        View barisFoto = aConvertView.findViewById(R.id.barisfoto);
        // The thumbnail comes from the permit's attachment path with "/_thumb" appended, and
        // noimage is used for both the placeholder and the error image.
        imageLoader.loadImage(lampiran, ApiEndpoints.permitAttachmentFromPegawai + "/" + aData
                .getValue("id") + "/_thumb", R.drawable.noimage, R.drawable.noimage);
        lampiran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhotoView.class);
                // The full image uses the same path without "/_thumb". The thumbnail's drawing
                // cache is sent along as "gambarsebelumnya".
                intent.putExtra("alamat", ApiEndpoints.permitAttachmentFromPegawai + "/" +
                        aData.getValue("id"));
                intent.putExtra("headertoolbar", context.getString(R.string
                        .ijintidakmasuk_toolbar_title));
                intent.putExtra("placeholder", R.drawable.noimage);
                intent.putExtra("gambarsebelumnya", lampiran.getDrawingCache());
                context.startActivity(intent);
            }
        });

        // With an empty "filename", both the thumbnail and its row are hidden, although loadImage
        // above has already been called for them.
        lampiran.setVisibility(aData.getValue("filename").equalsIgnoreCase("") ? View.GONE :
                View.VISIBLE);
        barisFoto.setVisibility(aData.getValue("filename").equalsIgnoreCase("") ? View.GONE :
                View.VISIBLE);

        CardView cardView = (CardView) aConvertView.findViewById(R.id.form);
        // Statuses "v" and "a" give a white card with dark text, while "c" and "na" use their own
        // card colours with light text. Any other status keeps the colours the recycled view last
        // had.
        if (aData.getValue("status").equalsIgnoreCase("v") || aData.getValue("status")
                .equalsIgnoreCase("a")) {
            cardView.setCardBackgroundColor(Color.WHITE);
            teksPrimary.setTextColor(ContextCompat.getColor(context, R.color.black_text_1));
            teksKeterangan.setTextColor(ContextCompat.getColor(context, R.color.black_text_1));
            teksStatus.setTextColor(ContextCompat.getColor(context, R.color.black_text_1));
        } else if (aData.getValue("status").equalsIgnoreCase("c")) {
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.status_c));
            teksPrimary.setTextColor(ContextCompat.getColor(context, R.color.white_text_1));
            teksKeterangan.setTextColor(ContextCompat.getColor(context, R.color.white_text_1));
            teksStatus.setTextColor(ContextCompat.getColor(context, R.color.white_text_1));
        } else if (aData.getValue("status").equalsIgnoreCase("na")) {
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.status_na));
            teksPrimary.setTextColor(ContextCompat.getColor(context, R.color.white_text_1));
            teksKeterangan.setTextColor(ContextCompat.getColor(context, R.color.white_text_1));
            teksStatus.setTextColor(ContextCompat.getColor(context, R.color.white_text_1));
        }
        // The corner radius is 4dp converted to pixels for this device.
        cardView.setRadius(AppUtils.dpToPx(activity, 4));

        return aConvertView;
    }

    /**
     * Created in onCreate and used by createItemView for thumbnails.
     */
    private ImageLoader imageLoader;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from an add (10) or an edit (20) reloads the list; a cancelled form
        // leaves it unchanged.
        if (resultCode == RESULT_OK && (requestCode == 10 || requestCode == 20))
            loadData(true);
    }
}
