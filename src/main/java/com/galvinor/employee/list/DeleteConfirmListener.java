package com.galvinor.employee.list;

import android.content.DialogInterface;

import com.galvinor.employee.helper.ApiClient;

/**
 * Sends the delete request once the confirm dialog is accepted.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    // Request type passed to ApiClient
    private static final int REQUEST_DELETE = 4;

    final BaseListActivity activity;
    private String deleteUrl;

    DeleteConfirmListener(BaseListActivity activity, String url) {
        this.activity = activity;
        this.deleteUrl = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ApiClient client = new ApiClient(activity.context);
        // The callback removes the row once the server confirms the delete.
        client.deleteAsync(REQUEST_DELETE, deleteUrl, null, new DeleteCallback(this));
    }
}
