/*
 * Turns one PlanRefreshData snapshot into display decisions and pushes them to a PlanSummaryView,
 * so the logic never touches concrete widgets. A caller builds it with resources, data and view,
 * then calls update, which reruns five separate decisions in order: usage indicator mode, usage
 * text with progress, chart or absent-data panel, add-used button, and configure button. Wi-Fi, a
 * missing plan, a period other than the current one and an unlimited plan are the conditions that
 * recur through those decisions, each tested afresh from the data.
 */
package com.velnovel.android.mdm.format;

import android.content.res.Resources;
import android.view.View;

import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.plan.PlanRefreshData;
import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdmpaid.R;

final class PlanSummaryBinder {

    /**
     * Receiver for every decision. update calls some methods only on certain branches, so an
     * implementation must cope with, for example, setProgress never being called for unlimited
     * plans or on Wi-Fi.
     */
    public interface PlanSummaryView {

        /**
         * NORMAL is chosen when used bytes are at or below the plan amount, OVERAGED when they are
         * strictly above it.
         */
        enum UsageMode {
            NORMAL, OVERAGED
        }

        void setAddButtonVisibility(int vis);

        void setProgress(long used, long amount);

        void setUsageMode(UsageMode mode);

        void setUsageText(String text);

        /**
         * currentPeriod is passed straight from isCurrentPeriod, letting implementations show
         * different empty-state panels for the current period and for past ones.
         */
        void showAbsentData(boolean currentPeriod);

        void showNoData();

        void showChart();

        void setConfigureVisibility(int vis);

    }

    private Resources resources;
    private PlanRefreshData usageData;
    private PlanSummaryView view;

    /**
     * Only references are stored; the data object is first read when update runs, so changes made
     * to it before then are reflected.
     */
    public PlanSummaryBinder(final Resources resources, final PlanRefreshData usageData, final PlanSummaryView view) {
        this.resources = resources;
        this.usageData = usageData;
        this.view = view;
    }

    /**
     * The progress or overage mode is set only when the network is not Wi-Fi, a plan exists,
     * isCurrentPeriod is true and the plan is not unlimited. In every other case both indicators are
     * hidden.
     */
    public final void update() {
        // update usage display mode
        if (PlanConstants.NetworkType.WIFI.equals(usageData.getNetworkType()) || usageData.getPlan() == null || !usageData.isCurrentPeriod()
                || usageData.getPlan().isUnlimited()) {
            view.showNoData();
        }
        else {
            final long amount = usageData.getPlan().getAmount();
            // The plan amount and used bytes are compared directly: an amount of 1000 with usage
            // 1001 gives OVERAGED, while usage 1000 stays NORMAL.
            final PlanSummaryView.UsageMode mode = isOverage(usageData.getUsageBytes(), amount) ? PlanSummaryView.UsageMode.OVERAGED : PlanSummaryView.UsageMode.NORMAL;

            view.setUsageMode(mode);
        }

        // display usage
        if (PlanConstants.NetworkType.WIFI.equals(usageData.getNetworkType()) || usageData.getPlan() == null || !usageData.isCurrentPeriod()) {
            // This plain "used" text applies on Wi-Fi, with no plan, or when isCurrentPeriod is
            // false. Missing usage bytes show as "0".
            final String mbUsedFormat = resources.getString(R.string.mb_used);
            if (usageData.hasUsageBytes()) {
                final long bytes = usageData.getUsageBytes();
                // formatMegabytes fills the first slot of the format, and the resource string
                // supplies the wording around it.
                view.setUsageText(String.format(mbUsedFormat, PlanUtils.formatMegabytes(bytes)));
            }
            else {
                view.setUsageText(String.format(mbUsedFormat, "0"));
            }
        }
        else {
            // Chooses the plural or single-day string: 2 or more uses the days-left format with
            // the count, while 1, 0 or a negative value uses the one-day format without it.
            final int daysLeft = usageData.getDaysLeft();

            // Unlimited plans show used megabytes and days left but never call setProgress.
            if (usageData.getPlan().isUnlimited()) {
                if (usageData.hasUsageBytes()) {
                    final long bytes = usageData.getUsageBytes();

                    if (daysLeft > 1) {
                        final String mbUsedDaysLeftFormat = resources.getString(R.string.mb_used_days_left);
                        view.setUsageText(String.format(mbUsedDaysLeftFormat, PlanUtils.formatMegabytes(bytes), daysLeft));
                    }
                    else {
                        final String mbUsed1DayLeftFormat = resources.getString(R.string.mb_used_1day_left);
                        view.setUsageText(String.format(mbUsed1DayLeftFormat, PlanUtils.formatMegabytes(bytes)));
                    }
                }
                else {
                    if (daysLeft > 1) {
                        final String mbUsedDaysLeftFormat = resources.getString(R.string.mb_used_days_left);
                        view.setUsageText(String.format(mbUsedDaysLeftFormat, "0", daysLeft));
                    }
                    else {
                        final String mbUsed1DayLeftFormat = resources.getString(R.string.mb_used_1day_left);
                        view.setUsageText(String.format(mbUsed1DayLeftFormat, "0"));
                    }
                }
            }
            else {
                // Limited plans always get setProgress before their text, with 0 used when no
                // usage bytes are present, so the bar is reset rather than left at an old value.
                final long amount = usageData.getPlan().getAmount();
                if (usageData.hasUsageBytes()) {
                    final long bytes = usageData.getUsageBytes();

                    view.setProgress(bytes, amount);

                    // Over the limit, the text shows the plan amount and the excess: an amount of
                    // 1000 and usage of 1250 pass 1000 and 250 to formatMegabytes.
                    if (isOverage(bytes, amount)) {
                        if (daysLeft > 1) {
                            final String allUsedDaysLeftFormat = resources.getString(R.string.all_used_days_left);
                            view.setUsageText(String.format(allUsedDaysLeftFormat, PlanUtils.formatMegabytes(amount), PlanUtils.formatMegabytes(bytes - amount), daysLeft));
                        }
                        else {
                            final String allUsed1DayLeftFormat = resources.getString(R.string.all_used_1day_left);
                            view.setUsageText(String.format(allUsed1DayLeftFormat, PlanUtils.formatMegabytes(amount), PlanUtils.formatMegabytes(bytes - amount)));
                        }
                    }
                    else {
                        if (daysLeft > 1) {
                            final String mbOfMbUsedDaysLeftFormat = resources.getString(R.string.mb_of_mb_used_days_left);
                            view.setUsageText(String.format(mbOfMbUsedDaysLeftFormat, PlanUtils.formatMegabytes(bytes), PlanUtils.formatMegabytes(amount), daysLeft));
                        }
                        else {
                            final String mbOfMbUsed1DayLeftFormat = resources.getString(R.string.mb_of_mb_used_1day_left);
                            view.setUsageText(String.format(mbOfMbUsed1DayLeftFormat, PlanUtils.formatMegabytes(bytes), PlanUtils.formatMegabytes(amount)));
                        }
                    }
                }

                else {
                    view.setProgress(0, amount);

                    if (daysLeft > 1) {
                        final String mbOfMbUsedDaysLeftFormat = resources.getString(R.string.mb_of_mb_used_days_left);
                        view.setUsageText(String.format(mbOfMbUsedDaysLeftFormat, "0", PlanUtils.formatMegabytes(amount), daysLeft));
                    }
                    else {
                        final String mbOfMbUsed1DayLeftFormat = resources.getString(R.string.mb_of_mb_used_1day_left);
                        view.setUsageText(String.format(mbOfMbUsed1DayLeftFormat, "0", PlanUtils.formatMegabytes(amount)));
                    }
                }
            }
        }

        // set plan info display mode
        if (usageData.hasUsage()) {
            // When usage exists, the chart is shown. Otherwise showAbsentData chooses which "no
            // data" panel appears.
            view.showChart();
        }
        else {
            view.showAbsentData(usageData.isCurrentPeriod());
        }

        // set add used button visibility
        if (PlanConstants.NetworkType.WIFI.equals(usageData.getNetworkType())) {
            // On Wi-Fi the add button hides whatever the plan state is.
            view.setAddButtonVisibility(View.GONE);
        }
        else {
            // The add-used button appears only off Wi-Fi, with a plan that is over its limit, of
            // recurrent type, with isCurrentPeriod true and no overage.
            if (usageData.getPlan() == null || !usageData.isOverLimit()) {
                view.setAddButtonVisibility(View.GONE);
            }
            else {
                if (PlanConstants.PlanType.RECURRENT.equals(usageData.getPlan().getType()) && usageData.isCurrentPeriod() && !usageData.hasOverage()) {
                    view.setAddButtonVisibility(View.VISIBLE);
                }
                else {
                    view.setAddButtonVisibility(View.GONE);
                }
            }
        }

        // set configure button visibility
        if (PlanConstants.NetworkType.WIFI.equals(usageData.getNetworkType()) || !usageData.isCurrentPeriod() || usageData.getPlan() != null) {
            // The configure button appears only off Wi-Fi, with isCurrentPeriod true and no plan at
            // all.
            view.setConfigureVisibility(View.GONE);
        }
        else {
            view.setConfigureVisibility(View.VISIBLE);
        }
    }

    /**
     * Strictly greater, so usage equal to the amount is not an overage; both the mode and the text
     * choice use this one test so they always agree.
     */
    private static boolean isOverage(final long usage, final long amount) {
        return usage > amount;
    }

}
