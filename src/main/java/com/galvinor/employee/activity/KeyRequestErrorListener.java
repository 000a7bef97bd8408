/*
 * Closes the key-request error dialog and then finishes the splash screen it reaches through the
 * callback's activity field.
 */
package com.galvinor.employee.activity;

import android.content.DialogInterface;

final class KeyRequestErrorListener implements DialogInterface.OnClickListener {
    private KeyRequestCallback callback;

    KeyRequestErrorListener(KeyRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        callback.activity.finish();
    }
}
