/*
 * Lets the user choose the Wi-Fi alignment mode, calendar or billing day, stored through
 * ContextStore as a CycleMode. onCreate builds the views and wires the buttons, and
 * restoreSelection then copies the stored mode onto the radio group. The Set button maps the
 * checked button back to a mode, saves it, emits a usage refresh and closes. Cancel closes without
 * saving.
 */
package com.velnovel.android.mdm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnovel.android.mdm.codes.ContextStore;
import com.velnovel.android.mdm.events.AppEvents;
import com.velnovel.android.mdm.plan.PlanConstants.CycleMode;
import com.velnovel.android.mdmpaid.R;

public final class AlignmentDialog extends Dialog
{
    /**
     * Bound in onCreate, so it stays null until the dialog is created; restoreSelection and the
     * Set handler both depend on it.
     */
    RadioGroup  mAlignmentSelector;
    // Header text view
    private TextView mHeaderText;
    
    public AlignmentDialog(Context context)
    {
        super(context);
    }
    
    /**
     * Loads the saved alignment mode into the dialog
     */
    public final void restoreSelection()
    {
        // The dialog must already be created, since mAlignmentSelector is null before onCreate
        // runs. Only CALENDAR and BILLING_DAY map to a button; any other stored mode throws
        // IllegalArgumentException.
        CycleMode mode = ContextStore.getWifiAlignment(getContext().getContentResolver());
        switch (mode)
        {
        case CALENDAR:
        {
            mAlignmentSelector.check(R.id.radiobtn_alignment_calendar);
            break;
        }
        case BILLING_DAY:
        {
            mAlignmentSelector.check(R.id.radiobtn_alignment_billing_day);
            break;
        }
        default:
            throw new IllegalArgumentException();
        }
    }
    
    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set the main dialog view
        setContentView(R.layout.dialog_configure_wifi);
        // Init all the Controls
        // alignment
        mAlignmentSelector = (RadioGroup) findViewById(R.id.alignment_selector);
        mHeaderText        = (TextView) findViewById(R.id.header_text);
        
        mHeaderText.setText(getContext().getResources().getString(R.string.dlg_configure_wifi_title));
        // Cancel Button
        final Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
        // On Cancel Button Clicked
        cancelBtn.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                cancel();
            }
        });
        // Set Button
        final Button setBtn = (Button) findViewById(R.id.btn_set);
        // On Set button Clicked
        setBtn.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                CycleMode mode;
                // With no button checked the id is -1, which falls to the default branch and
                // throws.
                switch (mAlignmentSelector.getCheckedRadioButtonId())
                {
                case R.id.radiobtn_alignment_calendar:
                {
                    mode = CycleMode.CALENDAR;
                    break;
                }
                case R.id.radiobtn_alignment_billing_day:
                {
                    mode = CycleMode.BILLING_DAY;
                    break;
                }
                default:
                    throw new IllegalArgumentException();
                }
                // update
                ContextStore.setWifiAlignment(getContext().getContentResolver(), mode);
                // trigger a usage refresh
                AppEvents.usageRefresh.emit();
                // dismiss
                dismiss();
            }
        });
    }
}
