/*
 * Holds the widgets of one plan panel, home or roaming as set by planType, and fills them from a
 * PlanRefreshData. The constructor creates the chart flipper and the app usage model and adapter;
 * bindViews must then run once on the inflated panel before bindData or the chart methods, since
 * they all use the widgets and flipper it binds. bindData copies per-app usage into the shared
 * model, builds the header label and runs a PlanSummaryBinder whose view is the inner
 * PlanSummaryUpdater, which writes into this holder's widgets and draws the pie chart from the
 * same model. The add and configure buttons open activity dialogs chosen by planType.
 */
package com.velnovel.android.mdm.format;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.adapter.AppUsageAdapter;
import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.plan.PlanRefreshData;
import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdm.usage.AppsDataForTimeSpan;
import com.velnovel.android.mdmpaid.R;
import com.velnovel.android.mdmpaid.gui.view.views.PieChartView;
import com.velnovel.android.mdmpaid.gui.view.views.PieChartView.ChartConfig;
import com.velnovel.android.mdmpaid.gui.view.views.PieChartView.Slice;

import java.util.ArrayList;
import java.util.List;

public final class PlanViewHolder {

    /**
     * Opens a different dialog for home and roaming panels; any other network type does nothing.
     * planType is final, so the choice is fixed for the holder's life.
     */
    private final View.OnClickListener addListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            switch (planType) {
            case HOME:
                activity.showDialog(45);
                break;
            case ROAMING:
                activity.showDialog(51);
                break;
            default:
                break;
            }
        }

    };

    /**
     * Same pattern as addListener, with its own pair of dialog ids.
     */
    private final View.OnClickListener configureListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            switch (planType) {
            case HOME:
                activity.showDialog(43);
                break;
            case ROAMING:
                activity.showDialog(44);
                break;
            default:
                break;
            }
        }

    };

    private final Activity activity;
    private final PlanFlipper chartFlipper;
    private final Resources resources;

    private AppUsageAdapter appsAdapter;
    /**
     * Never reassigned after construction: bindData refills this same object with copyFrom, and it
     * is the object the adapter was built with and the pie builder reads.
     */
    private AppsDataForTimeSpan appUsageModel;

    private RelativeLayout planProgressLayout;
    private LinearLayout subPlanLayout;
    private ListView appsBar;
    private FrameLayout pieContainer;

    private ProgressBar progressBar;
    private View overageView;
    private TextView usedText;
    private LinearLayout absentCurrentMonth;
    private LinearLayout absentOtherMonths;
    private View dataView;
    private View addUsedButton;
    private View configureButton;

    /**
     * Null until the first bindData call with non-null usage.
     */
    private String headerText;

    public final PlanConstants.NetworkType planType;

    public PlanViewHolder(final Activity a, final Resources r, final PlanConstants.NetworkType type) {

        this.planType = type;
        this.activity = a;
        this.resources = r;

        // One animated page per ChartStyle constant and no page listener; page index equals the
        // enum ordinal, which getChartType and toggleChartType rely on.
        chartFlipper = new PlanFlipper(true, null, PlanConstants.ChartStyle.values().length);

        appUsageModel = new AppsDataForTimeSpan();
        appsAdapter = new AppUsageAdapter(activity, appUsageModel, planType);
    }

    public final void bindViews(final View panel) {

        planProgressLayout = (RelativeLayout) panel.findViewById(R.id.plan_progress_layout);
        subPlanLayout = (LinearLayout) panel.findViewById(R.id.sub_plan_layout);
        appsBar = (ListView) panel.findViewById(R.id.apps_bar);
        pieContainer = (FrameLayout) panel.findViewById(R.id.apps_pie);

        progressBar = (ProgressBar) panel.findViewById(R.id.progress);
        overageView = panel.findViewById(R.id.progress_overage);
        usedText = (TextView) panel.findViewById(R.id.text_used);
        absentCurrentMonth = (LinearLayout) panel.findViewById(R.id.data_absent_cur_month);
        absentOtherMonths = (LinearLayout) panel.findViewById(R.id.data_absent_other_months);
        dataView = panel.findViewById(R.id.data);
        addUsedButton = panel.findViewById(R.id.btn_add_used);
        configureButton = panel.findViewById(R.id.btn_configure_settings);

        ((TextView) panel.findViewById(R.id.btn_add_used_text)).setText(resources.getString(R.string.add_used));

        // Each array's length must equal the ChartStyle count the flipper was built with, or init
        // throws IllegalArgumentException.
        final int[] chartFlipperLayouts = new int[] { 0, 0 };
        final int[] chartFlipperActiveIds = new int[] { 0, 0 };
        final int[] chartFlipperInactiveIds = new int[] { 0, 0 };
        chartFlipper.init(panel, R.id.flipper_charts, chartFlipperLayouts, chartFlipperActiveIds, chartFlipperInactiveIds);

        appsBar.setAdapter(appsAdapter);

        addUsedButton.setOnClickListener(addListener);
        configureButton.setOnClickListener(configureListener);
    }

    /**
     * Maps the displayed flipper child back to a ChartStyle by ordinal.
     */
    public final PlanConstants.ChartStyle getChartType() {
        return PlanConstants.ChartStyle.values()[chartFlipper.getCurrentIndex()];
    }

    /**
     * Flips between PIE and BAR with animation; any other style throws IllegalArgumentException.
     */
    public final void toggleChartType() {
        switch (getChartType()) {
        case PIE:
            chartFlipper.showPage(PlanConstants.ChartStyle.BAR.ordinal());
            break;
        case BAR:
            chartFlipper.showPage(PlanConstants.ChartStyle.PIE.ordinal());
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    public final String getHeaderText() {
        return headerText;
    }

    /**
     * A null usage leaves every widget untouched. Otherwise the subplan layout is shown and the
     * progress layout hidden only after the summary update has run.
     */
    public final void bindData(final Resources resources, final PlanRefreshData usage) {
        if (usage != null) {

            // The model must be filled before the summary update, because showChart builds the
            // pie chart from appUsageModel.
            appUsageModel.copyFrom(usage.getUsage());
            // The adapter's maximum comes from the model's peak percent, so it has to be set after
            // copyFrom.
            appsAdapter.setMaxUsage(appUsageModel.getPeakPercent());
            appsAdapter.notifyDataSetChanged();

            final Resources r = activity.getResources();
            // formatPeriodLabel receives all three masks and picks the header form. These strings
            // come from the activity's resources, while the summary binder uses the resources
            // argument.
            headerText = usage.formatPeriodLabel(activity.getContentResolver(),
                    r.getString(R.string.header_month_mask),
                    r.getString(R.string.header_billing_month_mask),
                    r.getString(R.string.header_active_plan));

            new PlanSummaryBinder(resources, usage, new PlanSummaryUpdater()).update();

            subPlanLayout.setVisibility(View.VISIBLE);
            planProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adapts each binder call onto this holder's widgets. It keeps no state of its own, so a new
     * one per bindData is enough.
     */
    private final class PlanSummaryUpdater implements PlanSummaryBinder.PlanSummaryView {

        @Override
        public void setUsageText(final String text) {
            usedText.setText(text);
        }

        @Override
        public void setUsageMode(final PlanSummaryBinder.PlanSummaryView.UsageMode mode) {
            // Shows exactly one of the progress bar and the overage view; an unknown mode throws
            // IllegalStateException.
            switch (mode) {
            case NORMAL: {
                progressBar.setVisibility(View.VISIBLE);
                overageView.setVisibility(View.GONE);
                break;
            }
            case OVERAGED: {
                progressBar.setVisibility(View.GONE);
                overageView.setVisibility(View.VISIBLE);
                break;
            }
            default:
                throw new IllegalStateException();
            }
        }

        @Override
        public void setProgress(final long usage, final long amount) {

            // Scales usage to a percentage of 100 with double division: usage 250 of amount 1000
            // gives 25. Usage above the amount gives more than 100, which ProgressBar clamps to
            // its max.
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressBar.setProgress((int) ((double) (usage * 100L) / amount));
        }

        @Override
        public void showNoData() {

            progressBar.setVisibility(View.GONE);
            overageView.setVisibility(View.GONE);
        }

        @Override
        public void showChart() {
            // Rebuilds the pie on every call: old views are removed and a new PieChartView with
            // merged slices is added, then both absent-data panels are hidden.
            dataView.setVisibility(View.VISIBLE);

            final PieChartBuilder builder = new PieChartBuilder();

            pieContainer.removeAllViews();

            final ChartConfig pieStyle = new PieChartView.ChartConfig();
            pieStyle.background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_pie_shadow);
            pieStyle.textSize = 14;
            pieStyle.legendTextSize = 11;
            pieStyle.radius = 94;
            pieStyle.dotRadius = 4;
            pieStyle.bottomInset = 60;

            pieContainer.addView(new PieChartView(activity, builder.buildSlices(appUsageModel), pieStyle));

            absentOtherMonths.setVisibility(View.GONE);
            absentCurrentMonth.setVisibility(View.GONE);
        }

        @Override
        public void showAbsentData(final boolean currentPeriod) {

            dataView.setVisibility(View.GONE);

            if (currentPeriod) {
                absentCurrentMonth.setVisibility(View.VISIBLE);
                absentOtherMonths.setVisibility(View.GONE);
            }
            else {
                absentCurrentMonth.setVisibility(View.GONE);
                absentOtherMonths.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void setAddButtonVisibility(final int vis) {
            addUsedButton.setVisibility(vis);
        }

        @Override
        public void setConfigureVisibility(final int vis) {
            configureButton.setVisibility(vis);
        }

    };

    private final class PieChartBuilder {

        public PieChartBuilder() {
        }

        /**
         * Merges the smallest entries on a fresh copy instead of on appTotals itself. Colours
         * follow position after merging, so the slice at position i gets getPieColor(i).
         */
        public final List<Slice> buildSlices(final AppsDataForTimeSpan appTotals) {

            final List<Slice> result = new ArrayList<Slice>();

            final AppsDataForTimeSpan data = new AppsDataForTimeSpan();
            data.copyFrom(appTotals);
            data.mergeSmallest();

            for (int i = 0; i < data.getEntryCount(); i++) {
                final Slice slice = new Slice();

                slice.color = PlanUtils.getPieColor(i);
                slice.label = data.getLabel(i);
                slice.percent = data.getPercent(i);
                slice.usage = data.getBytes(i);
                result.add(slice);
            }

            return result;
        }

    }

}
