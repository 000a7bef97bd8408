/*
 * On the yes button of the logout dialog, starts a new LogoutTask on the thread pool executor, so
 * it does not queue behind other AsyncTasks.
 */
package com.galvinor.employee.activity.pengaturan;

import android.content.DialogInterface;
import android.os.AsyncTask;

final class LogoutConfirmListener implements DialogInterface.OnClickListener {
    private LogoutClickListener owner;

    LogoutConfirmListener(LogoutClickListener owner) {

		this.owner = owner;
	}

    public final void onClick(DialogInterface dialog, int which) {
        (owner.activity.new LogoutTask((byte)0)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

}
