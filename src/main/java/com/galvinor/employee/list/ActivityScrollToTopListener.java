/*
 * Posts a smooth scroll-to-top runnable to the activity's list when the move-to-top button is
 * clicked.
 */
package com.galvinor.employee.list;

import android.view.View;

final class ActivityScrollToTopListener implements View.OnClickListener {

    final BaseListActivity activity;

    ActivityScrollToTopListener(BaseListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.listView.post(new ActivityScrollToTopRunnable(this));
    }
}
