/*
 * Handles a click on an exposure check box in AppSelectAdapter's rows. It finds the row's entry
 * through the holder tag, applies the box's new state to every entry with that uid, and writes
 * each change to the app_list table of the content provider.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

final class ExposedClickListener implements View.OnClickListener
{
    private AppSelectAdapter adapter;
    
    ExposedClickListener(AppSelectAdapter adapterIn)
    {
        super();
        adapter = adapterIn;
    }

    @Override
    public final void onClick(View v) 
    {
        // The box's direct parent must be the RelativeLayout row that carries the SelectViewHolder
        // tag.
        RelativeLayout parent = (RelativeLayout) v.getParent();
        
        if (parent != null)
        {
            AppSelectAdapter.SelectViewHolder holder = (AppSelectAdapter.SelectViewHolder) parent.getTag();
            
            String uid = holder.entry.getAppInfo().getUid();
            
            if (uid != null)
            {
                // Parsed before the try, so a uid that isn't a decimal integer raises
                // NumberFormatException from onClick.
                int nuid = Integer.valueOf(uid);
                
                boolean value = ((CheckBox) v).isChecked();
                
                try
                {
                    // Errors inside the loop or the update are swallowed; entries after the
                    // failing one stay unchanged.
                    int cnt = 0;
                    
                    for (AppEnfInfoEntry entry : adapter.entries) 
                    {
                        if (uid.equals(entry.getAppInfo().getUid()))
                        {
                            entry.setExposed(value);
                            
                            // Update the <app_list> table immediately
                            ContentValues values = new ContentValues();
                            
                            String[] appId = new String[1];
                            appId[0] = Integer.toString(nuid);

                            values.put("exposed", Integer.valueOf(entry.getExposed()));
                            // The "#" is filled with the uid, so uid "10023" updates
                            // .../app_list/10023 with exposed set to 1 or 0.
                            Uri uri = DataOperation.buildUri("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/app_list/#", appId);
                            
                            // One update is issued for each matching entry, and each one targets
                            // the same row.
                            adapter.context.getContentResolver().update(uri, values, null, null);

                            cnt++;
                        }
                    }
                    
                    // With a single match, the clicked box already shows the new state. Other rows
                    // sharing the uid need a redraw.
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
