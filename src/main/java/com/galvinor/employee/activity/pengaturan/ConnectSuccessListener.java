/*
 * Closes the confirmation dialog shown by the data-capture connection task after a successful
 * connect; clicking only dismisses it.
 */
package com.galvinor.employee.activity.pengaturan;

import android.content.DialogInterface;

final class ConnectSuccessListener implements DialogInterface.OnClickListener {
    private PengaturanAkun.ConnectDataCaptureTask connectTask;

    ConnectSuccessListener(PengaturanAkun.ConnectDataCaptureTask connectTask) {
        this.connectTask = connectTask;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
