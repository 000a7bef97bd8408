package com.galvinor.employee.activity.riwayatkehadiran;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.ImageLoader;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.ToolbarActivity;

/**
 * One attendance log entry, which arrives as the "data" extra: time, in or out, machine, remark
 * and the photo taken.
 */
public class RiwayatKehadiran_Detail extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.riwayatkehadiran_detail);
        setupToolbar(getString(R.string.riwayatkehadiran_label_detail));

        JsonPathHolder data = getIntent().getParcelableExtra("data");

        TextView waktu = (TextView) findViewById(R.id.waktu);
        waktu.setText(AppUtils.formatDateLong(context, data.getValue("waktu")));

        // "m" is a check-in and "k" a check-out; any other value leaves the label empty.
        TextView masukkeluar = (TextView) findViewById(R.id.masukkeluar);
        if (data.getValue("masukkeluar").equalsIgnoreCase("m"))
            masukkeluar.setText(getString(R.string.umum_label_absenmasuk));
        else if (data.getValue("masukkeluar").equalsIgnoreCase("k"))
            masukkeluar.setText(getString(R.string.umum_label_absenkeluar));

        TextView mesin = (TextView) findViewById(R.id.mesin);
        mesin.setText(data.getValue("mesin"));

        TextView keterangan = (TextView) findViewById(R.id.keterangan);
        keterangan.setText(data.getValue("flagketerangan"));

        // The full photo is the thumbnail URL of the list row without "/_thumb".
        ImageView foto = (ImageView) findViewById(R.id.foto);
        new ImageLoader(context, false).loadImage(foto, ApiEndpoints.attendanceLog + "/" + data.getValue("id") + "/"
                + android.support.a.a_2.Preferences.load(context).idPerusahaan, R.drawable.nopic, R.drawable.nopic);
    }
}
