/*
 * Handles a click on a row's roaming check box in AppEnfInfoAdapter. It sets the roaming block of
 * every entry sharing the row's uid to the box's new state. The change stays in memory; nothing is
 * written here.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

final class RoamClickListener implements View.OnClickListener 
{
    private AppEnfInfoAdapter adapter;
    
    RoamClickListener(AppEnfInfoAdapter adapterIn)
    {
        super();
        adapter = adapterIn;
    }

    @Override
    public final void onClick(View v) 
    {
        // The parent row carries the EnfInfoViewHolder tag set in getView, whose entry was updated
        // on the last bind.
        RelativeLayout parent = (RelativeLayout) v.getParent();
        
        if (parent != null)
        {
            AppEnfInfoAdapter.EnfInfoViewHolder holder = (AppEnfInfoAdapter.EnfInfoViewHolder) parent.getTag();
            
            String uid = holder.entry.getAppInfo().getUid();
            
            if (uid != null)
            {
                boolean value = ((CheckBox)v).isChecked();
                
                try 
                {
                    int cnt = 0;
                    
                    for (AppEnfInfoEntry entry : adapter.entries)
                    {
                        if (uid.equals(entry.getAppInfo().getUid()))
                        {
                            entry.setRoamBlocked(value);
                            
                            cnt++;
                        }
                    }
                    
                    // A redraw is needed only when other rows share the uid, since the clicked box
                    // already shows the new state.
                    if (cnt > 1)
                    {
                        // Refresh the list view
                        adapter.notifyDataSetChanged();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

}
