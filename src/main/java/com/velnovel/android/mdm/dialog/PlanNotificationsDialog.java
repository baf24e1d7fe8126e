/*
 * Edits up to three notification thresholds for one network area: HOME, ROAMING or WIFI. onCreate
 * binds three NotificationRow helpers to their layout blocks and wires the buttons, and
 * showPlanArea must then be called to set the header and load that area's saved rules into the
 * rows. On Set, each row appends either a rule or null. Duplicate thresholds block the save with a
 * toast; otherwise the list is stored for the area and a workflows refresh is emitted. A shared
 * key listener hides the soft keyboard on Enter.
 */
package com.velnovel.android.mdm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovel.android.mdm.events.AppEvents;
import com.velnovel.android.mdm.notifications.NotificationController;
import com.velnovel.android.mdm.notifications.NotificationController.NotificationRule;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdm.plan.PlanConstants.ValueMode;
import com.velnovel.android.mdmpaid.R;

import java.util.ArrayList;
import java.util.List;

public final class PlanNotificationsDialog extends Dialog
{
    // Plan Notification entries
    final NotificationRow notif1Row = new NotificationRow();    
    final NotificationRow notif2Row = new NotificationRow();    
    final NotificationRow notif3Row = new NotificationRow();    
    
    // Plan labels
    private final String limitMbLabel;
    private final String limitPercentLabel;
    private final String homeTitle;
    private final String roamingTitle;
    private final String wifiTitle;
    
    // Plan details 
    NetworkType planArea;

    // Header text view
    private TextView headerText;
    private InputMethodManager inputMethodManager;

    /**
     * Resource strings are resolved once here, so showPlanArea can swap header and label text
     * without further lookups.
     */
    public PlanNotificationsDialog(Context context)
    {
        super(context);
        final Resources r = context.getResources();
        limitMbLabel      = r.getString(R.string.notif_limit_mb);
        limitPercentLabel = r.getString(R.string.notif_limit_percent);
        homeTitle         = r.getString(R.string.plan_home_notif_title);
        roamingTitle      = r.getString(R.string.plan_roaming_notif_title);
        wifiTitle         = r.getString(R.string.plan_wifi_notif_title);
    }
    
    /**
     * Sets the plan area this dialog edits and fills the rows with its saved
     * notification rules. The dialog views must already be created.
     * 
     * @param planArea
     */
    public final void showPlanArea(final NetworkType planArea)
    {
        // planArea is kept for the Set handler, which saves under whichever area was last shown.
        // onCreate must have run first, because headerText and the rows' views are bound there.
        this.planArea = planArea;
        switch (this.planArea)
        {
        case HOME:
        {
            headerText.setText(homeTitle);
            break;
        }
        case ROAMING:
        {
            headerText.setText(roamingTitle);
            break;
        }
        case WIFI:
        {
            headerText.setText(wifiTitle);
            break;
        }
        default:
            // Any value outside the three handled areas aborts here, before any rule is read.
            throw new IllegalStateException("Unknown mPlanArea: " + this.planArea);
        }
        final List<NotificationRule> rules =
            NotificationController.getNotificationRules(getContext().getContentResolver(), this.planArea);
        
        // Initialize the data
        final ValueMode limitMode = ValueMode.QUANTITY;
        // limitMode is fixed at QUANTITY, so every row gets the MB label and is later saved as
        // QUANTITY.
        final String limitText = (limitMode == ValueMode.PERCENT) ? limitPercentLabel : limitMbLabel;
        // A null or empty rule list leaves all three rows blank. Rows are filled in list order and
        // rules past the third are not shown; for example, five saved rules fill the rows with
        // rules 0, 1 and 2.
        if ((rules != null) && (rules.size() != 0))
        {
            if (rules.size() == 1)
            {
                notif1Row.populate(limitMode, limitText, rules.get(0));
                notif2Row.populate(limitMode, limitText, null);
                notif3Row.populate(limitMode, limitText, null);
            }
            else if (rules.size() == 2)
            {
                notif1Row.populate(limitMode, limitText, rules.get(0));
                notif2Row.populate(limitMode, limitText, rules.get(1));
                notif3Row.populate(limitMode, limitText, null);
            }
            else if (rules.size() >= 3)
            {
                notif1Row.populate(limitMode, limitText, rules.get(0));
                notif2Row.populate(limitMode, limitText, rules.get(1));
                notif3Row.populate(limitMode, limitText, rules.get(2));
            }
        }
        else
        {
            notif1Row.populate(limitMode, limitText, null);
            notif2Row.populate(limitMode, limitText, null);
            notif3Row.populate(limitMode, limitText, null);
        }
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set the main dialog view
        setContentView(R.layout.dialog_plan_notifications);
        // Input manager
        inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Init all the Controls in class scope
        headerText        = (TextView) findViewById(R.id.header_text);
        // One listener instance serves all three value fields; it uses inputMethodManager, which
        // is set just above.
        final View.OnKeyListener onKeyListener = new SoftInputHider();
        notif1Row.bind(findViewById(R.id.notif_1), onKeyListener);
        notif2Row.bind(findViewById(R.id.notif_2), onKeyListener);
        notif3Row.bind(findViewById(R.id.notif_3), onKeyListener);
        // Cancel Button
        final Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
        // On Cancel button Clicked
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
                // The list always ends with three entries, one per row in order, because
                // appendEntry adds null for an empty, non-numeric or non-positive value. For
                // inputs "50", "" and "-5" it is [rule 50, null, null].
                final List<NotificationRule> newRuleSet = new ArrayList<NotificationRule>();
                
                // Rule1
                notif1Row.appendEntry(newRuleSet);
                // Rule2
                notif2Row.appendEntry(newRuleSet);
                // Rule3
                notif3Row.appendEntry(newRuleSet);
                
                // Now, we need to do some sanity checking to be sure unique, entered values in each entry
                final boolean dupesFound = hasDuplicateValues(newRuleSet);
                // On duplicates only a toast is shown and the dialog stays open with the rows
                // unchanged, so the user can edit and press Set again.
                if (dupesFound)
                {
                    Toast.makeText(getContext(), getContext().getResources().getString(
                            R.string.notifications_check_error_same_values), Toast.LENGTH_LONG
                    ).show();
                }
                // Set the result code
                final SaveResult rc = (dupesFound) ? SaveResult.CANCELLED : SaveResult.DONE;
                // Only a DONE result saves. The null entries are passed to NotificationController
                // as they are, so each rule keeps its row position.
                if (!SaveResult.CANCELLED.equals(rc))
                {
                    // Save the new notification rules
                    NotificationController.setNotificationRules(getContext(), planArea, newRuleSet, ValueMode.QUANTITY);
                    // trigger a refresh
                    AppEvents.workflowsRefresh.emit();
                    // done
                    dismiss();
                }
            }
        });
    }
    
    /**
     * Scans all the notification rules in the given list, and returns true
     * if any of them contains duplicate threshold values.
     * 
     * Values are compared amongst all rules not null. Duplicates will be found
     * even if two rules have different ValueMode's.
     * 
     * @param newRules
     * @return
     */
    private static boolean hasDuplicateValues(final List<NotificationRule> newRules)
    {
        // Compares every pair i < j once, skips null entries and returns on the first equal
        // threshold. For example, [100, null, 100] gives true at i=0, j=2, and [50, 100, null]
        // checks 50 against 100 only and gives false. ValueMode is not compared.
        for (int i = 0; i < newRules.size(); i++) 
        {
            final NotificationRule rule1 = newRules.get(i);
            if (rule1 != null) 
            {
                for (int j = i + 1; j < newRules.size(); j++) 
                {
                    final NotificationRule rule2 = newRules.get(j);
                    if (rule2 != null) 
                    {
                        if (rule1.threshold == rule2.threshold)
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Hides the soft keyboard when "enter" is pressed
     */
    private final class SoftInputHider implements View.OnKeyListener
    {
        /*
         * 
         * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
         */
        public final boolean onKey(final View view, final int keyCode, final KeyEvent event)
        {
            boolean handled = false;
            // The key action is not checked, so both the key-down and the key-up of Enter hide the
            // keyboard. Returning true consumes the event, so the field never receives Enter
            // itself; other keys return false and reach the field as usual.
            if (KeyEvent.KEYCODE_ENTER == keyCode)
            {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        }
    }
    /**
     * Outcome of saving the notification rules
     */
    enum SaveResult
    {
        /**
         * Used only to decide whether the Set handler saves; CANCELLED means duplicates were
         * found.
         */
        DONE, 
        CANCELLED;
    };
}
