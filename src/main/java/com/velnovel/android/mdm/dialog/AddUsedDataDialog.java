/*
 * A small dialog where the user types a whole number of megabytes already used, recorded against
 * one plan network through PlanController.updateDataLimitUsed. setPlanArea must be called before
 * the dialog is shown, and onCreate logs an error and cancels when no network was set. Set
 * converts the number to bytes, stores it, emits plansRefresh only when the update succeeds, and
 * then dismisses; Cancel just cancels.
 */
package com.velnovel.android.mdm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovel.android.mdm.codes.PlanController;
import com.velnovel.android.mdm.events.AppEvents;
import com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork;
import com.velnovel.android.mdmpaid.R;

public final class AddUsedDataDialog extends Dialog {

    /**
     * Network the used amount is written to, supplied by setPlanArea before show.
     */
    PlanNetwork planArea;

    private TextView headerText;

    EditText valueInput;

    public AddUsedDataDialog(Context context) {

        super(context);

    }

    public final void setPlanArea(PlanNetwork network) {

        planArea = network;

    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The plan area should have been set before calling show.
        if (planArea == null) {
            Log.e("AddUsedDataDialog", "onCreate(...). mPlanArea == null");
            cancel();
        }

        setContentView(R.layout.dialog_add_used_data);

        valueInput = (EditText) findViewById(R.id.value);
        headerText = (TextView) findViewById(R.id.header_text);

        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                cancel();
            }
        });

        Button setButton = (Button) findViewById(R.id.btn_set);
        setButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                int val = 0;
                try {
                    // The value is decimal. Empty or invalid text leaves val at 0, and the update
                    // still runs.
                    val = Integer.parseInt(valueInput.getText().toString());
                } catch (NumberFormatException e) {
                    
                }
                // Megabytes become bytes in long arithmetic: 500 gives 524288000, and 3000 gives
                // 3145728000, which would overflow an int. A leading minus sign parses, so a
                // negative count is passed on unchanged.
                if (PlanController.updateDataLimitUsed(getContext().getContentResolver(), planArea, val * 1024L * 1024L)) {
                    // Other screens are told to reload only when the controller reports success;
                    // the dialog closes either way.
                    AppEvents.plansRefresh.emit();
                }
                dismiss();
            }
        });
        headerText.setText(getContext().getResources().getString(R.string.dlg_add_used_title));

    }

}
