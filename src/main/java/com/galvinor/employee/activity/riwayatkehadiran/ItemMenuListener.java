/*
 * Opens a popup menu for one history row when its menu icon is tapped, but leaves showing it to
 * FlagRequestCallback once the dashboard request says which flag requests are allowed. Each tap
 * builds a new list and popup, so options gathered for an earlier tap never carry over.
 */
package com.galvinor.employee.activity.riwayatkehadiran;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.JsonPathHolder;

import java.util.ArrayList;
import java.util.List;

final class ItemMenuListener implements View.OnClickListener
{ 
    /**
     * Both fields are read by MenuItemClickListener and FlagRequestCallback through this listener.
     */
    final RiwayatKehadiranAdapter adapter;
    final JsonPathHolder row;

    ItemMenuListener (RiwayatKehadiranAdapter adapter, JsonPathHolder row)
    {
        this.adapter = adapter;
        this.row = row;
    }

    @Override
    public void onClick (View view)
    {
        // One list is shared: FlagRequestCallback fills it and MenuItemClickListener forwards it,
        // so both must get this same object.
        final List data = new ArrayList();
        final PopupMenu popup = new PopupMenu (view.getContext(), view);
        popup.getMenuInflater().inflate (R.menu.botsheet_logabsen, popup.getMenu());
        popup.setOnMenuItemClickListener (new MenuItemClickListener (this, data));
        
        final MenuItem flagMenuItem = popup.getMenu().findItem (R.id.pengajuan_flag);
        // Kept hidden until the callback finds an allowed option.
        flagMenuItem.setVisible(false);

        // Periksa konfigurasi pengajuan flag sebelum menampilkan menu
        new ApiClient (adapter.activity).executeAsync (1, 
            ApiEndpoints.dashboard, null, false,
            new FlagRequestCallback (this, flagMenuItem, data, popup));
    }
}
