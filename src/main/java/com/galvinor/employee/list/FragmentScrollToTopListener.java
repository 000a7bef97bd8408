package com.galvinor.employee.list;

import android.view.View;

/**
 * Posts the scroll to the list so it runs on the list's message queue.
 */
final class FragmentScrollToTopListener implements View.OnClickListener {

    final BaseListFragment fragment;

    FragmentScrollToTopListener(BaseListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.listView.post(new FragmentScrollToTopRunnable(this));
    }
}
