/*
 * Closes the error dialog that LogoutTask shows when logout fails, leaving the user on the
 * settings screen, still logged in.
 */
package com.galvinor.employee.activity.pengaturan;

import android.content.DialogInterface;

final class LogoutErrorListener implements DialogInterface.OnClickListener {
    private PengaturanAkun.LogoutTask logoutTask;

    LogoutErrorListener(PengaturanAkun.LogoutTask logoutTask) {
        this.logoutTask = logoutTask;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
