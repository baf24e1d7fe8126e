package com.velnovel.android.mdm.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovel.android.mdm.notifications.NotificationController.NotificationRule;
import com.velnovel.android.mdm.plan.PlanConstants.ValueMode;
import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdmpaid.R;

import java.util.List;

/**
 * Backs one editable threshold row. bind must run before populate or appendEntry, since both use
 * the bound views.
 */
final class NotificationRow
{
    // Type of value to produce
    private ValueMode quantityType = ValueMode.QUANTITY;
    
    // The field containing the limit quantity
    private EditText valueField;
    
    // The label to use for the limit quantity
    private TextView signatureLabel;
    
    /**
     * Bind input fields to the provided view
     * 
     * @param view
     */
    public final void bind(final View view, final View.OnKeyListener onKeyListener)
    {
        // Find the edit text field
        valueField = (EditText) (view.findViewById(R.id.value));
        // Set the key listener
        valueField.setOnKeyListener(onKeyListener);
        // Find the text view that displays signature
        signatureLabel = (TextView) (view.findViewById(R.id.signature));
    }
    
    /**
     * Initialize the row with data from the provided notification rule.
     * A {@code null} rule indicates this row does not have any data. 
     * 
     * @param rule
     */
    public final void populate(final ValueMode quantityType,
                               final String signature,
                               final NotificationRule rule)
    {
        // The mode stored here is the type given to every rule that appendEntry builds later.
        this.quantityType       = quantityType;
        signatureLabel.setText(signature);
        if (rule == null)
        {
            valueField.setText("");
        }
        else
        {
            valueField.setText(rule.threshold + "");
        }
    }
    
    /**
     * Append the notification entry this row is representing. The value can be {@code null} 
     * if the value in this row is empty, non-numeric, or not positive.
     * 
     * @param rules
     */
    public final void appendEntry(final List<NotificationRule> rules)
    {
        // Every call adds exactly one element (a rule or null), which keeps each row's position in
        // the list.
        final NotificationRule rule = new NotificationRule();
        rule.type = quantityType;
        try
        {
            // The value is decimal, so "010" gives 10. Empty text throws and yields a null entry.
            rule.threshold = Integer.parseInt(valueField.getText().toString());
        }
        catch (final NumberFormatException e)
        {
            // A badly formatted value is treated as null
            rules.add(null);
            return;
        }
        // Filter out zero or negative values
        if (PlanUtils.isPositive(rule.threshold))
        {
            rules.add(rule);
        }
        else
        {
            rules.add(null);
        }
    }
}
