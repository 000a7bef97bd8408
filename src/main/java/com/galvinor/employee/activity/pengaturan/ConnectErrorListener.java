/*
 * Closes the error dialog shown by the data-capture connection task when connecting fails; the
 * task it holds is never used on click.
 */
package com.galvinor.employee.activity.pengaturan;

import android.content.DialogInterface;

final class ConnectErrorListener implements DialogInterface.OnClickListener {
    private PengaturanAkun.ConnectDataCaptureTask connectTask;

    ConnectErrorListener(PengaturanAkun.ConnectDataCaptureTask connectTask) {
        this.connectTask = connectTask;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
