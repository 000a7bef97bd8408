/*
 * Decides, once the dashboard request returns, which flag request options a history row's popup
 * menu offers, then shows that popup. ItemMenuListener passes in the popup, its flag item (already
 * hidden) and an empty list. This callback adds option labels to that list and makes the item
 * visible when an option is allowed. The same list object is held by MenuItemClickListener, which
 * later hands it to the flag request screen, so whatever is added here is what that screen
 * receives.
 */
package com.galvinor.employee.activity.riwayatkehadiran;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.JsonPathHolder;

import java.util.List;

final class FlagRequestCallback implements ApiClient.ResponseCallback 
{
    /**
     * owner supplies the row being acted on and, through its adapter, the activity used to look up
     * label strings.
     */
    private ItemMenuListener owner;
    private MenuItem item;
    private List list;
    private PopupMenu popup;

    FlagRequestCallback (ItemMenuListener owner, MenuItem item, List list,
        PopupMenu popup)
    {
        this.owner = owner;
        this.item = item;
        this.list = list;
        this.popup = popup;
    }

    @Override
    public void onResult (ApiClient.ApiResponse response)
    {
        // On a non-OK response nothing is added and the flag item keeps the hidden state
        // ItemMenuListener gave it, yet the popup below is still shown with the detail entry.
        if (response.isStatusOk())
        {
            JsonPathHolder holder = new JsonPathHolder (response.body);

            // The row's "masukkeluar" value picks the options, ignoring case: "m" can offer one
            // option, "k" up to two, and any other value offers none.
            if (owner.row.getValue ("masukkeluar").equalsIgnoreCase ("m")
            ) {
                if (holder.getValue ("employee_ijinkanpengajuantidakterlambat")
                    .equalsIgnoreCase ("y"))
                {
                    item.setVisible (true);
                    list.add (owner.adapter.activity.getResources().getString (
                        R.string.logabsenpengajuanflag_text_flagtidakterlambat));
                }
            }

            else if (owner.row.getValue ("masukkeluar").equalsIgnoreCase ("k")
            ) {
                // Both flags "t" means no option for this row, so the item stays hidden.
                if (holder.getValue ("employee_ijinkanpengajuantidakpulangawal")
                    .equalsIgnoreCase ("t")
                    && holder.getValue ("employee_ijinkanpengajuanlembur")
                    .equalsIgnoreCase ("t"))
                {
                    item.setVisible (false);
                }

                // The two checks are independent, so with both flags "y" the list becomes the
                // flagtidakpulangawal label followed by the flaglembur label.
                if (holder.getValue ("employee_ijinkanpengajuantidakpulangawal")
                    .equalsIgnoreCase ("y"))
                {
                    item.setVisible (true);
                    list.add (owner.adapter.activity.getResources().getString (
                        R.string.logabsenpengajuanflag_text_flagtidakpulangawal));
                }

                if (holder.getValue ("employee_ijinkanpengajuanlembur")
                    .equalsIgnoreCase ("y"))
                {
                    item.setVisible (true);
                    list.add (owner.adapter.activity.getResources().getString (
                        R.string.logabsenpengajuanflag_text_flaglembur));
                }
            }
        }

        // Shown only after visibility and the list are settled, so the user never sees a flag item
        // with an empty option list.
        popup.show();
    }
}
