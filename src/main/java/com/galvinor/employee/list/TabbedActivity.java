/*
 * Shows fragments as swipeable tabs using a ViewPager and TabLayout; subclasses set the content
 * view and then pass alternating title and fragment arguments to setupTabs.
 */
package com.galvinor.employee.list;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;

import com.galvinor.employee.R;
import com.galvinor.employee.inheriten.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

public class TabbedActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_add, menu);
        return true;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        // A null view falls back to the default tab layout, which must contain the ids pager and
        // tabs.
        if(view == null) {
            setContentView(R.layout.autolayout_tab);
        } else {
            super.setContentView(view);
        }
    }

    protected final void setupTabs(Object... objects) {
        List<String> tabTitle = new ArrayList<>();
        List<Fragment> tabFragment = new ArrayList<>();

        int length = objects.length;
        // e.g. ("A", f1, "B", f2, "C") has length 5 and 5/2 is 2, so two tabs are built and "C" is
        // ignored; odd positions must be Fragments or the cast throws.
        for(int i=0; i<Math.floor(length/2); i++) {
            tabTitle.add(String.valueOf(objects[i*2 + 0]));
            tabFragment.add((Fragment) objects[i*2 + 1]);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // A limit equal to the tab count keeps every tab's fragment alive while off screen.
        pager.setOffscreenPageLimit(tabTitle.size());
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabTitle, tabFragment));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The TabLayout builds its tabs from the pager's adapter and stays in step with swipes.
        tabLayout.setupWithViewPager(pager);
    }
}
