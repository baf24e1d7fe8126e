/*
 * A multi-page dialog lets the user define the recurrent or non recurrent data plan of one
 * network, home or roaming, and store it through PlanController. onCreate finds the views and
 * wires the listeners, and refresh, which needs those views, then picks the network, rewinds every
 * page and prefills the fields from the stored plan. Next and the Enter key move forward: the type
 * page enforces the home/roaming plan-type rules, a branch's first page requires a limit, and the
 * last page builds a Plan and saves it. Previous walks back, and updateHeaderImage keeps the
 * header picture and labels matched to the page shown.
 */
package com.velnovel.android.mdm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velnovel.android.mdm.events.AppEvents;
import com.velnovel.android.mdm.codes.PlanController;
import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.Plan;
import com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork;
import com.velnovel.android.mdm.plan.PlanConstants.PlanType;
import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdmpaid.R;
import com.velnovel.android.mdmpaid.gui.view.views.NumberPicker;
import com.velnovel.android.mdmpaid.gui.view.views.Switcher;

/**
 * Wizard dialog for setting the home or roaming data plan. A non recurrent
 * plan's validity period is a number of days, at most 120.
 * 
 */
public final class PlanWizardDialog extends Dialog {

    /**
     * Outcome of savePlan, which itself returns only FAILED or SUCCEDDED; performNext dismisses on
     * both and stays open on STOPPED.
     */
    private enum SaveResult {
        SUCCEDDED, STOPPED, FAILED
    }

    /**
     * Fetched in onCreate; both button listeners use it to hide the keyboard from both limit
     * fields before changing page.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Its checked button decides, through isRecurrentSelected, which sub flipper, which
     * mainFlipper page and which kind of Plan every later step uses.
     */
    private RadioGroup planTypeGroup;

    private ImageView headerImage;

    private Button leftButton;
    private Button rightButton;

    private TextView headerText;

    /**
     * Limit texts, read by parseLimit as MB or GB according to the matching unit switcher.
     */
    private EditText recurrentLimitInput;
    private EditText nonRecurrentLimitInput;

    private TextView usedDataLabel;

    private TextView recurrentLimitLabel;

    private CheckBox unlimitedCheckBox;

    private NumberPicker recurrentBillingDay;

    /**
     * Validity in days, capped at 120 in onCreate, with a default of 30 from
     * resetNonRecurrentFields.
     */
    private NumberPicker nonRecurrentDaysLeft;

    /**
     * LEFT means megabytes in parseLimit; refresh puts both switchers back to LEFT.
     */
    private Switcher recurrentUnitSwitcher;

    private Switcher nonRecurrentUnitSwitcher;

    /**
     * Child 0 is the plan type page; performNext opens child 1 for a recurrent plan and child 2
     * for a non recurrent one.
     */
    private ViewFlipper mainFlipper;

    /**
     * Pages of the recurrent branch: performNext checks the limit only on child 0, and
     * updateHeaderImage accepts only children 0 and 1.
     */
    private ViewFlipper recurrentFlipper;

    private ViewFlipper nonRecurrentFlipper;

    /**
     * HOME is the default until refresh() sets the area.
     */
    private PlanNetwork planArea = PlanNetwork.HOME;

    public PlanWizardDialog(Context context) {
        super(context);
    }

    /**
     * Rewinds the wizard for the given network and prefills it from the stored plan. usedMax is a
     * byte count, subtracted from a non recurrent plan's amount to show what remains. The views it
     * touches are created in onCreate, so it has to run after the dialog exists.
     */
    public final void refresh(PlanNetwork shownPlanArea, long usedMax) {
        planArea = shownPlanArea;

        final Resources res = getContext().getResources();

        leftButton.setText(res.getString(R.string.btn_prev));
        rightButton.setText(res.getString(R.string.btn_next));

        // Every flipper returns to its first page, so a reopened wizard starts at the type choice.
        mainFlipper.setDisplayedChild(0);
        recurrentFlipper.setDisplayedChild(0);
        nonRecurrentFlipper.setDisplayedChild(0);

        recurrentUnitSwitcher.setSide(Switcher.Side.LEFT);
        nonRecurrentUnitSwitcher.setSide(Switcher.Side.LEFT);

        switch (planArea) {
            case HOME:
                setHeaderText(res.getString(R.string.plan_home_wizard_title));
                break;
            case ROAMING:
                setHeaderText(res.getString(R.string.plan_roaming_wizard_title));
                break;
            default:
                setHeaderText("");
                Log.e("PlanWizardDialog", "refresh(...), mPlanArea is strange");
                break;
        }

        usedDataLabel.setVisibility(View.INVISIBLE);

        // A NullPointerException from the lookup is treated the same as having no stored plan.
        Plan currentPlan = null;

        try {
            currentPlan = PlanController.getCurrentPlan(getContext().getContentResolver(), planArea);
        } catch (NullPointerException npe) {
            currentPlan = null;
        }

        // With no stored plan, recurrent is preselected with empty limits, the default billing day
        // and 30 days of validity.
        if (currentPlan == null) {
            planTypeGroup.check(R.id.radiobtn_type_recurrent);
            resetFields();
            resetNonRecurrentFields();
        } else {
            switch (currentPlan.getType()) {
                case RECURRENT:
                    planTypeGroup.check(R.id.radiobtn_type_recurrent);
                    // An unlimited recurrent plan shows an empty, disabled limit with the checkbox
                    // ticked.
                    if (currentPlan.isUnlimited()) {
                        recurrentLimitInput.setText("");
                        setUnlimited(true);
                    } else {
                        // Bytes go back to whole MB by integer division, so 1572864 bytes shows as
                        // 1; the switcher was already set to LEFT (MB) above.
                        recurrentLimitInput.setText("" + (currentPlan.getAmount() / (1024 * 1024)));
                        setUnlimited(false);
                    }
                    recurrentBillingDay.setValue(currentPlan.getBillingDay());
                    resetNonRecurrentFields();
                    break;
                case NONRECURRENT:
                    planTypeGroup.check(R.id.radiobtn_type_nonrecurrent);
                    // The recurrent fields take their defaults while the non recurrent ones carry
                    // the stored plan.
                    resetFields();
                    nonRecurrentLimitInput.setText("" + (currentPlan.getAmount() / (1024 * 1024)));
                    nonRecurrentDaysLeft.setValue(currentPlan.getValidityPeriod());

                    // Example: a 524288000-byte plan with usedMax 104857600 leaves 419430400
                    // bytes, so the label shows; zero or less keeps it hidden as set above.
                    long amountRemaining = currentPlan.getAmount() - usedMax;
                    if (amountRemaining > 0) {
                        usedDataLabel.setVisibility(View.VISIBLE);
                        String mask = getContext().getResources().getString(R.string.nonrecc_you_currently_have_xx_mb_mask);
                        usedDataLabel.setText(String.format(mask, PlanUtils.formatMegabytes(amountRemaining)));
                    }
                    break;
                default:
                    // Only RECURRENT and NONRECURRENT are handled; any other type stops refresh
                    // with an exception.
                    throw new IllegalStateException("Unknown plan.getType(): " + currentPlan.getType());
            }
        }

        updateHeaderImage();
    }

    private void setHeaderText(String headerText) {

        this.headerText.setText(headerText);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_plan_wizard);

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        leftButton = (Button) findViewById(R.id.btn_left);
        leftButton.setOnClickListener(new PreviousClickListener());
        rightButton = (Button) findViewById(R.id.btn_right);
        rightButton.setOnClickListener(new NextClickListener());

        usedDataLabel = (TextView) findViewById(R.id.nonrecc_you_currently_have_xx_mb);

        headerImage = (ImageView) findViewById(R.id.img_header);

        headerText = (TextView) findViewById(R.id.header_text);

        mainFlipper = (ViewFlipper) findViewById(R.id.flipper_main);
        recurrentFlipper = (ViewFlipper) findViewById(R.id.flipper_recurrent);
        nonRecurrentFlipper = (ViewFlipper) findViewById(R.id.flipper_nonrecurrent);

        planTypeGroup = (RadioGroup) findViewById(R.id.plan_type_selector);
        // Changing the type on the first page swaps the third header label between cycle and
        // validity at once.
        planTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateHeaderImage();
            }
        });

        recurrentLimitInput = (EditText) findViewById(R.id.recurrent_limit);
        recurrentLimitLabel = (TextView) findViewById(R.id.recurrent_limit_text);
        recurrentUnitSwitcher = (Switcher) findViewById(R.id.recurrent_switcher_mb_gb);
        recurrentUnitSwitcher.loadDrawables();
        unlimitedCheckBox = (CheckBox) findViewById(R.id.chk_recurrent_is_unlimited);
        unlimitedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setUnlimited(isChecked);
            }
        });

        recurrentBillingDay = (NumberPicker) findViewById(R.id.recurrent_billing_day);
        // Billing days range up to 31.
        recurrentBillingDay.setRange(31);

        nonRecurrentLimitInput = (EditText) findViewById(R.id.nonrecurrent_limit);
        nonRecurrentUnitSwitcher = (Switcher) findViewById(R.id.nonrecurrent_switcher_mb_gb);
        nonRecurrentUnitSwitcher.loadDrawables();
        nonRecurrentDaysLeft = (NumberPicker) findViewById(R.id.nonrecurrent_days_left);
        nonRecurrentDaysLeft.setRange(120);

        // Only the recurrent limit field forces the keyboard open on focus; the non recurrent
        // field has no such listener.
        recurrentLimitInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });

        // add a listener to the input edit texts
        EnterKeyListener enterKeyListener = new EnterKeyListener();
        recurrentLimitInput.setOnKeyListener(enterKeyListener);
        nonRecurrentLimitInput.setOnKeyListener(enterKeyListener);

    }

    /**
     * Disables the recurrent limit input, label and unit switcher while unlimited, and clears the
     * text so no stale number is saved. When called from the checkbox's own listener, setChecked
     * gets the value the box already has, so the listener does not fire again.
     */
    private void setUnlimited(boolean isUnlimited) {
        recurrentLimitInput.setEnabled(!isUnlimited);
        recurrentLimitLabel.setEnabled(!isUnlimited);
        recurrentUnitSwitcher.setEnabled(!isUnlimited);
        if (isUnlimited) {
            recurrentLimitInput.setText("");
        }
        unlimitedCheckBox.setChecked(isUnlimited);
    }

    /**
     * Clears the recurrent page. A roaming wizard starts with the home plan's billing day from
     * PlanController, and a home wizard starts at day 1.
     */
    private void resetFields() {

        recurrentLimitInput.setText("");
        setUnlimited(false);
        recurrentBillingDay.setValue(PlanNetwork.ROAMING.equals(planArea) ? PlanController.getBillStartDay(getContext()
                .getContentResolver(), PlanNetwork.HOME) : 1);

    }

    private void resetNonRecurrentFields() {

        nonRecurrentLimitInput.setText("");
        nonRecurrentDaysLeft.setValue(30);
    }

    private boolean isRecurrentSelected() {

        return (planTypeGroup.getCheckedRadioButtonId() == R.id.radiobtn_type_recurrent);
    }

    /**
     * Builds a Plan from whichever branch is selected and stores it for planArea. An unlimited
     * recurrent plan gets amount -1 from parseLimit; the non recurrent branch always passes false
     * for unlimited. On success plansRefresh is emitted so other screens reload.
     */
    private SaveResult savePlan() {
        Plan pendingPlan = null;

        if (isRecurrentSelected()) {

            long amount = parseLimit(recurrentLimitInput, recurrentUnitSwitcher, unlimitedCheckBox.isChecked());

            int billingDay = recurrentBillingDay.getValue();

            pendingPlan = new Plan(PlanType.RECURRENT, amount, billingDay, 0, null, -1);

        } else {

            long amount = parseLimit(nonRecurrentLimitInput, nonRecurrentUnitSwitcher, false);

            int validityDays = nonRecurrentDaysLeft.getValue();

            pendingPlan = new Plan(PlanType.NONRECURRENT, amount, 0, validityDays, new CalendarDate(
                    (byte) 0), -1);

        }
        SaveResult result = null;
        if (!PlanController.setPlan(getContext().getContentResolver(), planArea, pendingPlan)) {
            Log.e("PlanWizardDialog", "Controller.setRecurringMainPlan returned false, plan is " + pendingPlan.toString());
            result =  SaveResult.FAILED;
        } else {
            AppEvents.plansRefresh.emit();
            result =  SaveResult.SUCCEDDED;
        }
        return result;
    }

    /**
     * True only when a plan is stored for the network and its type is RECURRENT; a
     * NullPointerException from the lookup counts as no plan.
     */
    private boolean isRecurrentPlan(PlanNetwork network) {
        Plan plan = null;
        try {
            plan = PlanController.getCurrentPlan(getContext().getContentResolver(), network);
        } catch (NullPointerException npe) {
            plan = null;
        }
        return plan != null && PlanType.RECURRENT.equals(plan.getType());
    }

    /**
     * Returns the limit in bytes. LEFT means MB, so 500 gives 524288000; the other position means
     * GB, so 2 gives 2147483648. The text is read as a decimal number, so "010" is 10. Empty or
     * non-numeric text yields 0.
     */
    private static long parseLimit(EditText editText, Switcher switcher, boolean unlimited) {
        // Stays 0 when parsing fails, and unlimited returns -1 before the text is read. The unit
        // factor is computed as an int, but multiplying it by the parsed long gives a long, so 3
        // GB yields 3221225472 without overflow.
        long amount = 0;
        try {
            amount = unlimited ? -1
                    : (Long.parseLong(editText.getText().toString()) * (switcher.getSide() == Switcher.Side.LEFT ? 1024 * 1024
                            : 1024 * 1024 * 1024));
        } catch (NumberFormatException e) {
        }
        return amount;
    }

    /** The listener for the next button */
    private final class NextClickListener implements View.OnClickListener {

        public final void onClick(View view) {
            performNext();
        }

        /**
         * Handles Next for both the button and the Enter key. On the type page it enforces the
         * plan-type rules and opens the branch; on a branch page it checks the limit, then either
         * advances or, on the last page, saves.
         */
        private void performNext() {
            // Make sure the keyboard is stowed away
            inputMethodManager.hideSoftInputFromWindow(recurrentLimitInput.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(nonRecurrentLimitInput.getWindowToken(), 0);

            if (mainFlipper.getDisplayedChild() == 0) {

                // move to next page

                // check plan network + plan type

                // a recurrent roaming plan needs a recurrent home plan
                if (PlanNetwork.ROAMING.equals(planArea) && isRecurrentSelected() && !isRecurrentPlan(PlanNetwork.HOME)) {
                    PlanUtils.showToast(R.string.plan_wizard_error_set_r_monthly_h_not_monthly, getContext());
                    return;
                }

                // a non recurrent home plan is not allowed while the roaming
                // plan is recurrent
                if (PlanNetwork.HOME.equals(planArea) && !isRecurrentSelected() && isRecurrentPlan(PlanNetwork.ROAMING)) {
                    PlanUtils.showToast(R.string.plan_wizard_error_set_h_not_monthly_r_monthly, getContext());
                    return;
                }

                mainFlipper.setDisplayedChild((isRecurrentSelected() ? 1 : 2));

                updateHeaderImage();

            } else {

                boolean validated = false;

                if (isRecurrentSelected()) {
                    // Only the branch's first page is checked. It passes with the unlimited box
                    // ticked or with any non-empty text, and parseLimit later turns text that is
                    // not a number into 0. Later pages always pass.
                    validated = recurrentFlipper.getDisplayedChild() != 0 || unlimitedCheckBox.isChecked()
                            || !"".equals(recurrentLimitInput.getText().toString());
                    if (!validated) {
                        PlanUtils.showToast(R.string.please_set_the_limit, getContext());
                    }
                } else {
                    validated = nonRecurrentFlipper.getDisplayedChild() != 0
                            || !"".equals(nonRecurrentLimitInput.getText().toString());
                    if (!validated) {
                        PlanUtils.showToast(R.string.please_set_the_limit, getContext());
                    }
                }

                if (validated) {
                    ViewFlipper flipper = isRecurrentSelected() ? recurrentFlipper : nonRecurrentFlipper;
                    // On the last page the plan is saved. Otherwise the flipper advances, and on
                    // reaching the last page the Next button reads Finish.
                    if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {

                        rightButton.setSelected(true);
                        final SaveResult saveResult = savePlan();

                        // FAILED and SUCCEDDED both close the wizard; savePlan has already logged
                        // the failure.
                        switch (saveResult) {
                            case FAILED:
                                dismiss();
                                break;
                            case STOPPED:
                                break;
                            case SUCCEDDED:
                                dismiss();
                                break;
                            default:
                                break;
                        }

                    } else {
                        flipper.showNext();
                        if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
                            rightButton.setText(R.string.btn_finish);
                        }
                    }

                    updateHeaderImage();

                }
            }
        }
    }

    /** The listener for the previous button */
    private final class PreviousClickListener implements View.OnClickListener {

        /**
         * After hiding the keyboard: on the type page the dialog is cancelled; on a branch's first
         * page mainFlipper returns to the type page; otherwise the branch steps back.
         */
        public final void onClick(View view) {
            // Make sure the keyboard is stowed away
            inputMethodManager.hideSoftInputFromWindow(recurrentLimitInput.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(nonRecurrentLimitInput.getWindowToken(), 0);

            if (mainFlipper.getDisplayedChild() == 0) {
                cancel();
            }

            ViewFlipper flipper = isRecurrentSelected() ? recurrentFlipper : nonRecurrentFlipper;

            if (flipper.getDisplayedChild() == 0) {

                mainFlipper.setDisplayedChild(0);

            } else {

                // This check runs before showPrevious, while the flipper is still on its last
                // page, so leaving the last page turns Finish back into Next.
                if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
                    rightButton.setText(R.string.btn_next);
                }
                flipper.showPrevious();

            }

            updateHeaderImage();

        }

    }

    /** The listener for the enter key on the limit inputs */
    private final class EnterKeyListener implements View.OnKeyListener {

        public final boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;

            if (KeyEvent.KEYCODE_ENTER == keyCode) {
                // One press sends a key-down and a key-up; only the key-down acts, as a click on
                // Next.
                if (KeyEvent.ACTION_DOWN == event.getAction()) {
                    new NextClickListener().performNext();
                }
                // Consuming both events stops the key from reaching the text field.
                result = true;
            }
            return result;
        }

    }

    /**
     * Picks the header picture and labels for the page shown. On the type page both plan types use
     * the first image and only the third label differs, cycle or validity. Inside a branch, sub
     * page 0 uses the second image and sub page 1 the third; any other index throws
     * IllegalStateException. It runs after each page move and on every plan type change.
     */
    final void updateHeaderImage() {
        // The resource id of the header image
        int headerImageId = 0;

        if (mainFlipper.getDisplayedChild() == 0) {
            final Resources res = getContext().getResources();
            ((TextView) findViewById(R.id.img_header_text_1)).setText(res.getString(R.string.plan_wizard_type));
            ((TextView) findViewById(R.id.img_header_text_2)).setText(res.getString(R.string.plan_wizard_data));
            final TextView thirdLabel = (TextView) findViewById(R.id.img_header_text_3);
            if (isRecurrentSelected()) {
                thirdLabel.setText(res.getString(R.string.plan_wizard_cycle));
                headerImageId = R.drawable.plans_wizard_header_1;
            } else {
                thirdLabel.setText(res.getString(R.string.plan_wizard_validity));
                headerImageId = R.drawable.plans_wizard_header_1;
            }
        } else {

            // Index of the current page within the selected branch's flipper.
            final int displayedChild = isRecurrentSelected() ? recurrentFlipper.getDisplayedChild() : nonRecurrentFlipper
                    .getDisplayedChild();
            switch (displayedChild) {
                case 0:
                    headerImageId = R.drawable.plans_wizard_header_2;
                    break;
                case 1:
                    headerImageId = R.drawable.plans_wizard_header_3;
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
        headerImage.setImageResource(headerImageId);

    }

}
