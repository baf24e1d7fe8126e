package com.velnovel.android.mdmpaid.gui.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

/**
 * Click listener for the home block checkbox inside an app row. It sends the row's uid and the new
 * checked state to the owning adapter.
 */
final class ReporterCheckListener implements View.OnClickListener {
    /* Inherit docs */
    @Override
    public void onClick(View v) {
        // The parent is null when the checkbox is not attached to a row, and the click is then
        // ignored.
        RelativeLayout parent = (RelativeLayout) v.getParent();
        if (parent != null)
        {
            // The row's tag must be an EnfInfoViewHolder. The uid is stored as a String, and a
            // non-numeric value makes Integer.valueOf throw NumberFormatException. isChecked is
            // read after the click has toggled the box, so it is the new state.
            String uid = ((AppEnfInfoAdapter.EnfInfoViewHolder)parent.getTag()).entry.getAppInfo().getUid();
            if (uid != null)
                owner.setHomeBlocked(Integer.valueOf(uid), ((CheckBox)v).isChecked());
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Construction
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Constructor
     * @param owner The adapter that created the instance
     */
    ReporterCheckListener(AppEnfInfoAdapter owner){
        this.owner = owner;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Data Members
    ///////////////////////////////////////////////////////////////////////////
    /** The owning adapter */
    private AppEnfInfoAdapter owner;   
}
