/*
 * Click handler that posts a ScrollRunnable to its list's message queue, so the smooth scroll
 * starts on a later UI-thread pass.
 */
package com.galvinor.employee.helper;

import android.view.View;
import android.widget.ListView;

final class ScrollToTopListener implements View.OnClickListener {
    final ListView listView;

    ScrollToTopListener(ListView listView){
        this.listView = listView;
    }

    @Override
    public final void onClick(View v){
        this.listView.post(new ScrollRunnable(this));
    }

}
