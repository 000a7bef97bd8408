package com.galvinor.employee.list;

import com.galvinor.employee.helper.ApiClient;

/**
 * Removes the selected row once the server answers that it deleted the record.
 */
final class DeleteCallback implements ApiClient.ResponseCallback {

    private DeleteConfirmListener listener;

    DeleteCallback(DeleteConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(ApiClient.ApiResponse response) {
        if (response.isStatusOk()) {
            listener.activity.removeSelected();
        }
    }
}
