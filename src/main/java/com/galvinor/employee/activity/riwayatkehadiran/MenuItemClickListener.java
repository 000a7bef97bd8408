/*
 * Turns a tap on a history row's popup item into a screen launch: the detail screen for the row,
 * or the flag request screen with the options FlagRequestCallback gathered.
 */
package com.galvinor.employee.activity.riwayatkehadiran;

import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.JsonPathHolder;

import java.util.ArrayList;
import java.util.List;

final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener
{ 
    private ItemMenuListener owner;
    private List list;
    
    MenuItemClickListener ( ItemMenuListener owner, List list )
    {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public boolean onMenuItemClick (MenuItem item)
    {
        // Returns true only for the two ids handled here; any other item returns false so the tap
        // is not consumed.
        int id = item.getItemId();
        
        if ( id == R.id.detail )
        {
            Intent intent = new Intent ( owner.adapter.activity, RiwayatKehadiran_Detail.class );
            intent.putExtra ("data", owner.row );
            // The cast needs the adapter's filteredItems to be an ArrayList at runtime, otherwise
            // a ClassCastException is thrown here.
            intent.putExtra ("lokasi", (ArrayList<JsonPathHolder>) owner.adapter.filteredItems );
            owner.adapter.activity.startActivity ( intent );
            return true;
        }
        else if ( id == R.id.pengajuan_flag )
        {
            Intent intent = new Intent ( owner.adapter.activity, 
                RiwayatKehadiran_PengajuanFlag.class);
            intent.putExtra ("data", owner.row);
            // Holds the option labels added by FlagRequestCallback; the item is visible only when
            // at least one was added.
            intent.putStringArrayListExtra ( "list", (ArrayList<String>) list );
            // Request code 20 identifies this screen's result when it returns to the hosting
            // activity.
            owner.adapter.activity.startActivityForResult ( intent, 20 );
            return true;
        }

        return false;
    }
}
