/*
 * Asks for confirmation before logging out. A tap on the logout row opens a yes/no dialog built
 * from the activity's strings. Yes hands over to LogoutConfirmListener, which runs the logout
 * task, and no only closes the dialog.
 */
package com.galvinor.employee.activity.pengaturan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.galvinor.employee.R;

final class LogoutClickListener implements View.OnClickListener {
	final PengaturanAkun activity;

    LogoutClickListener(PengaturanAkun activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
        new AlertDialog.Builder(activity.context).setMessage(activity.getString(R.string.umum_label_logout) + " ?").setPositiveButton(activity.getResources().getString(R.string.umum_label_iya), new LogoutConfirmListener(this)).setNegativeButton(activity.getResources().getString(R.string.umum_label_tidak), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

	}
}
