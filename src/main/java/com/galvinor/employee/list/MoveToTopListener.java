/*
 * Click handler that posts a scroll-to-first-row task to the activity's list view instead of
 * scrolling during the click itself.
 */
package com.galvinor.employee.list;

import android.view.View;

final class MoveToTopListener implements View.OnClickListener {
    final SearchListActivity activity;

    MoveToTopListener(SearchListActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        this.activity.listView.post(new MoveToTopRunnable(this));
    }
}
