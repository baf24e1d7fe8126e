/*
 * Keeps per-network data usage for home, roaming and wifi, and renders it into RemoteViews for
 * either the notification or the home-screen widget. refresh reloads today's figures into the
 * shared usage slots, and updateSlot marks one network's threshold as reached. buildViews writes
 * labels, progress bars and overage icons from a slot array, and raises notifyRequired and
 * alertTriggered the first time a capped plan goes over its limit. The flags carry state between
 * calls; callers read and clear them through isNotifyRequired, clearNotifyRequired,
 * consumeDataChanged, consumeAlertTriggered, isDirty and reset.
 */
package com.velnovel.android.mdm.refresh;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.plan.PlanRefreshData;
import com.velnovel.android.mdm.plan.PlanSnapshot;
import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdmpaid.R;

public final class DataRefresher
{
    /**
     * Mutable state for one network, indexed by homeOrdinal, roamingOrdinal and wifiOrdinal. A
     * limitBytes of -1 with unlimited false means no plan. overNotified persists across refreshes so
     * that an overage alert fires once per crossing.
     */
    public final class PlanUsage
    {
        public int daysLeft;
        public long usedBytes;
        public String planArea;
        public boolean unlimited;
        public long limitBytes;
        /**
         * Megabyte figure shown in the threshold message; only meaningful while thresholdReached
         * is true.
         */
        public long thresholdMb;
        /**
         * Set by updateSlot and cleared only by reset. While it is true, buildViews shows the
         * threshold message in place of the usage text.
         */
        public boolean thresholdReached = false;
        public boolean overNotified = false;
    }

    /**
     * Cleared at the start of each full buildViews and by clearNotifyRequired, so it reports only
     * crossings found in the most recent render.
     */
    private boolean notifyRequired = false;
    /**
     * True after any updateSlot until reset; refresh and buildViews never touch it.
     */
    private boolean dirty = false;
    /**
     * Set by updateSlot and cleared only when consumeDataChanged reads it.
     */
    private boolean dataChanged = false;
    /**
     * Raised together with notifyRequired, but buildViews does not clear it. It stays true until
     * consumeAlertTriggered reads it, so a crossing from an earlier render is not lost.
     */
    private boolean alertTriggered;
    /**
     * Shared with callers through getUsageSlots. refresh overwrites the numbers in place and keeps
     * the same objects.
     */
    private PlanUsage[] usageSlots;

    public DataRefresher()
    {
        this.notifyRequired = false;
        this.alertTriggered = false;
        this.usageSlots = new PlanUsage[3];
        // Every index from 0 to networkTypeCount-1 gets its own PlanUsage here, so later reads
        // need no null checks.
        for (int i = 0; i < PlanConstants.networkTypeCount; i++)
        {
            this.usageSlots[i] = new PlanUsage();
        }
    }

    public final PlanUsage[] getUsageSlots()
    {
        // Returns the live array, not a copy, so writes by callers and by refresh affect the same
        // objects.
        return this.usageSlots;
    }

    /**
     * Maps type 1 or 2 to the home slot, 3 or 4 to roaming and 5 to wifi, then records the
     * threshold and marks the refresher dirty and changed. Type must be 1 to 5: any other value
     * leaves ordinal at -1, and indexing the array throws ArrayIndexOutOfBoundsException.
     */
    public final void updateSlot(int type, long thresholdMb, String planArea)
    {

        int ordinal = -1;

        switch (type)
        {
        case 1:
        case 2:
            ordinal = PlanConstants.homeOrdinal;
            break;
        case 3:
        case 4:
            ordinal = PlanConstants.roamingOrdinal;
            break;
        // Wifi
        case 5:
            ordinal = PlanConstants.wifiOrdinal;
            break;
        }
        this.usageSlots[ordinal].thresholdReached = true;
        this.usageSlots[ordinal].thresholdMb = thresholdMb;
        this.usageSlots[ordinal].planArea = planArea;
        dirty = true;
        dataChanged = true;
    }

    /**
     * Clears every threshold flag and dirty. It leaves dataChanged, the usage numbers and
     * overNotified as they are, so an overage already alerted is not alerted again after a reset.
     */
    public final void reset()
    {
        for (int i = 0; i < PlanConstants.networkTypeCount; i++)
        {
            this.usageSlots[i].thresholdReached = false;
        }
        this.dirty = false;
    }

    public final void clearNotifyRequired()
    {
        this.notifyRequired = false;
    }

    /**
     * Reloads today's usage for every network type. If building the snapshot throws a
     * NullPointerException, it returns false and leaves the slots untouched. Otherwise it
     * overwrites usedBytes, daysLeft, limitBytes and unlimited. The threshold and overNotified flags are
     * kept.
     */
    public final boolean refresh(Context context)
    {
        PlanSnapshot ret;
        CalendarDate selectedDate;
        ContentResolver cr;

        /* Grab the last deducted date */
        try
        {
            cr = context.getContentResolver();
            selectedDate = CalendarDate.today();
            ret = new PlanSnapshot();
            // The same lastDeductionDate object is passed to every create call and is then
            // compared with today in isSameMonth.
            CalendarDate lastDeductionDate = new CalendarDate((byte) 0);
            ret.date = selectedDate;
            ret.refreshData = new PlanRefreshData[PlanConstants.networkTypeCount];
            ret.hasEarlierStats = false;
            for (int i = 0; i < PlanConstants.networkTypeCount; i++)
            {
                ret.refreshData[i] = PlanRefreshData.create(cr, PlanConstants.NetworkType.values()[i], selectedDate,
                        lastDeductionDate, true);
                // OR-accumulates, so the snapshot reports earlier stats if any single network has
                // them.
                ret.hasEarlierStats |= ret.refreshData[i].hasEarlierStats();
            }
            ret.isCurrentMonth = CalendarDate.isSameMonth(selectedDate, lastDeductionDate);
        }
        catch (NullPointerException npe)
        {
            Log.e("DataRefresh", "NullPointerException: " + npe.getMessage());
            return false;
        }

        /* Convert the snapshot to usage slots */
        for (int i = 0; i < PlanConstants.networkTypeCount; i++)
        {
            this.usageSlots[i].usedBytes = ret.refreshData[i].getUsageBytes();
            this.usageSlots[i].daysLeft = ret.refreshData[i].getDaysLeft();
            // Without a plan, the slot gets limitBytes -1 with unlimited false, which is the pair
            // updateBar treats as no plan.
            if (ret.refreshData[i].getPlan() != null)
            {
                this.usageSlots[i].limitBytes = ret.refreshData[i].getPlan().getAmount();
                this.usageSlots[i].unlimited = ret.refreshData[i].getPlan().isUnlimited();
            }
            else
            {
                this.usageSlots[i].limitBytes = -1;
                this.usageSlots[i].unlimited = false;
            }
        }
        return true;
    }

    /**
     * Type 0 selects the notification view ids and type 1 the widget ids. Any other type, or a
     * null views or data, is logged and views is returned unchanged. showRoaming and showWifi
     * count as enabled only when they equal 1. Home is always shown.
     */
    public final RemoteViews buildViews(Context context, int type, RemoteViews views, PlanUsage[] data, int showRoaming,
            int showWifi)
    {
        /* Arrays for visibility of bars and text */
        int[] barSpaces = new int[5];
        int[] textSpaces = new int[5];
        boolean canRoam = false;
        boolean canWifi = false;

        /* Make sure stuff is not null */
        if (views == null || data == null)
        {
            if (views == null)
                Log.e("DataRefresh", "Views is null");
            if (data == null)
                Log.e("DataRefresh", "Data is null");
            return views;
        }
        // Cleared before any bar is updated, so after this call the flag reflects only crossings
        // found in this render; alertTriggered is deliberately left alone here.
        this.notifyRequired = false;

        /* Set the row stack according to type */
        int labelHome, labelRoam, labelWifi;
        int barHome, barRoam;
        int progHome, progRoam, progWifi;
        int progHomeWrapper, progRoamWrapper;
        int textHome, textRoam, textWifi;
        int noPlanHome, noPlanRoam;
        int overageHome, overageRoam;
        if (type == 0)
        {
            labelHome = R.id.notif_home_label;
            labelRoam = R.id.notif_roam_label;
            labelWifi = R.id.notif_wifi_label;
            barHome = R.id.notif_home_bar;
            barRoam = R.id.notif_roam_bar;
            progHome = R.id.notif_home_progressbar;
            progRoam = R.id.notif_roaming_progressbar;
            progWifi = R.id.notif_wifi_bar;
            progHomeWrapper = R.id.notif_home_progressbar_wrapper;
            progRoamWrapper = R.id.notif_roaming_progressbar_wrapper;
            overageHome = R.id.notif_home_img_overage;
            overageRoam = R.id.notif_roaming_img_overage;
            textHome = R.id.notif_home_text_data;
            textRoam = R.id.notif_roaming_text_data;
            textWifi = R.id.notif_wifi_text_data;
            noPlanHome = R.id.notif_home_img_no_plan;
            noPlanRoam = R.id.notif_roaming_img_no_plan;
            barSpaces[0] = R.id.notif_bar_space_top_3;
            barSpaces[1] = R.id.notif_bar_space_top_1;
            barSpaces[2] = R.id.notif_bar_space_mid_1;
            barSpaces[3] = R.id.notif_bar_space_bot_1;
            barSpaces[4] = R.id.notif_bar_space_bot_3;
            textSpaces[0] = R.id.notif_text_space_top_3;
            textSpaces[1] = R.id.notif_text_space_top_1;
            textSpaces[2] = R.id.notif_text_space_mid_1;
            textSpaces[3] = R.id.notif_text_space_bot_1;
            textSpaces[4] = R.id.notif_text_space_bot_3;
        }
        else if (type == 1)
        {
            labelHome = R.id.widget_home_label;
            labelRoam = R.id.widget_roam_label;
            labelWifi = R.id.widget_wifi_label;
            barHome = R.id.widget_home_bar;
            barRoam = R.id.widget_roam_bar;
            progHome = R.id.widget_home_progressbar;
            progRoam = R.id.widget_roaming_progressbar;
            progWifi = R.id.widget_wifi_bar;
            progHomeWrapper = R.id.widget_home_progressbar_wrapper;
            progRoamWrapper = R.id.widget_roaming_progressbar_wrapper;
            overageHome = R.id.widget_home_img_overage;
            overageRoam = R.id.widget_roaming_img_overage;
            textHome = R.id.widget_home_text_data;
            textRoam = R.id.widget_roaming_text_data;
            textWifi = R.id.widget_wifi_text_data;
            noPlanHome = R.id.widget_home_img_no_plan;
            noPlanRoam = R.id.widget_roaming_img_no_plan;
            barSpaces[0] = R.id.widget_bar_space_top_3;
            barSpaces[1] = R.id.widget_bar_space_top_1;
            barSpaces[2] = R.id.widget_bar_space_mid_1;
            barSpaces[3] = R.id.widget_bar_space_bot_1;
            barSpaces[4] = R.id.widget_bar_space_bot_3;
            textSpaces[0] = R.id.widget_text_space_top_3;
            textSpaces[1] = R.id.widget_text_space_top_1;
            textSpaces[2] = R.id.widget_text_space_mid_1;
            textSpaces[3] = R.id.widget_text_space_bot_1;
            textSpaces[4] = R.id.widget_text_space_bot_3;
        }
        else
        {
            Log.e("DataRefresh", "Unknown refresh ID: " + type);
            return views;
        }

        /* Enable labels according to if roaming / wifi is allowed */
        canRoam = showRoaming == 1;
        canWifi = showWifi == 1;

        int roamLabelVis = View.GONE;
        int wifiLabelVis = View.GONE;
        if (canRoam)
            roamLabelVis = View.VISIBLE;
        if (canWifi)
            wifiLabelVis = View.VISIBLE;
        views.setViewVisibility(labelHome, View.VISIBLE);
        views.setViewVisibility(labelRoam, roamLabelVis);
        views.setViewVisibility(labelWifi, wifiLabelVis);

        /* Enable / Disable rows according to if roaming / wifi is allowed */
        views.setViewVisibility(barHome, View.VISIBLE);
        views.setViewVisibility(barRoam, roamLabelVis);
        views.setViewVisibility(progWifi, wifiLabelVis);

        // Three visible rows show no spacers. Home alone shows only the outer top_3 and bot_3
        // pair. Two rows show the inner top_1, mid_1 and bot_1 set.
        if (canRoam == true && canWifi == true)
        {
            views.setViewVisibility(barSpaces[0], View.GONE);
            views.setViewVisibility(barSpaces[1], View.GONE);
            views.setViewVisibility(barSpaces[2], View.GONE);
            views.setViewVisibility(barSpaces[3], View.GONE);
            views.setViewVisibility(barSpaces[4], View.GONE);
            views.setViewVisibility(textSpaces[0], View.GONE);
            views.setViewVisibility(textSpaces[1], View.GONE);
            views.setViewVisibility(textSpaces[2], View.GONE);
            views.setViewVisibility(textSpaces[3], View.GONE);
            views.setViewVisibility(textSpaces[4], View.GONE);
        }
        else if (canRoam == false && canWifi == false)
        {
            views.setViewVisibility(barSpaces[0], View.VISIBLE);
            views.setViewVisibility(barSpaces[1], View.GONE);
            views.setViewVisibility(barSpaces[2], View.GONE);
            views.setViewVisibility(barSpaces[3], View.GONE);
            views.setViewVisibility(barSpaces[4], View.VISIBLE);
            views.setViewVisibility(textSpaces[0], View.VISIBLE);
            views.setViewVisibility(textSpaces[1], View.GONE);
            views.setViewVisibility(textSpaces[2], View.GONE);
            views.setViewVisibility(textSpaces[3], View.GONE);
            views.setViewVisibility(textSpaces[4], View.VISIBLE);
        }
        else
        {
            views.setViewVisibility(barSpaces[0], View.GONE);
            views.setViewVisibility(barSpaces[1], View.VISIBLE);
            views.setViewVisibility(barSpaces[2], View.VISIBLE);
            views.setViewVisibility(barSpaces[3], View.VISIBLE);
            views.setViewVisibility(barSpaces[4], View.GONE);
            views.setViewVisibility(textSpaces[0], View.GONE);
            views.setViewVisibility(textSpaces[1], View.VISIBLE);
            views.setViewVisibility(textSpaces[2], View.VISIBLE);
            views.setViewVisibility(textSpaces[3], View.VISIBLE);
            views.setViewVisibility(textSpaces[4], View.GONE);
        }

        /************************
         * Update Progress Bars
         ************************/
        updateBar(context, views, data[PlanConstants.homeOrdinal], textHome, progHome, progHomeWrapper, overageHome,
                noPlanHome);
        // Roaming and wifi slots are read only when their rows are shown, so their flags and
        // overNotified stay untouched otherwise.
        if (canRoam)
            updateBar(context, views, data[PlanConstants.roamingOrdinal], textRoam, progRoam, progRoamWrapper,
                    overageRoam, noPlanRoam);

        if (canWifi)
        {
            PlanUsage slot = data[PlanConstants.wifiOrdinal];
            // Wifi has no plan bar, no-plan icon or overage handling: the text is either the
            // threshold message or the megabytes used.
            String msg = slot.thresholdReached ? String.format(context.getString(R.string.threshold_reached),
                    slot.thresholdMb) : String.format(context.getString(R.string.mb_used),
                    PlanUtils.formatMegabytes(slot.usedBytes));
            views.setTextViewText(textWifi, msg);
        }

        return views;
    }

    public final boolean isNotifyRequired()
    {
        return this.notifyRequired;
    }

    public final boolean isDirty()
    {
        return dirty;
    }

    /**
     * Returns the flag and clears it, so a second call with no updateSlot in between returns
     * false.
     */
    public final boolean consumeDataChanged()
    {
        boolean ret = this.dataChanged;
        this.dataChanged = false;
        return ret;
    }

    /**
     * Read-and-clear, like consumeDataChanged, so each overage crossing is reported to one caller
     * once.
     */
    public final boolean consumeAlertTriggered()
    {
        boolean ret = this.alertTriggered;
        this.alertTriggered = false;
        return ret;
    }

    /**
     * Fills one row for one of three cases: no plan, unlimited plan, or capped plan. A reached
     * threshold replaces the usage text in every case. Only the capped case draws a real progress
     * value or the overage icon, and only it can raise notifyRequired and alertTriggered. The
     * other two cases reset overNotified, so a later cap starts fresh.
     */
    private void updateBar(Context context, RemoteViews views, PlanUsage slot, int textId, int progressId,
            int wrapperId, int overageId, int noPlanId)
    {
        String msg = null;

        /* If plan limit == -1, then it is off */
        boolean isPlanOn = !(slot.limitBytes == -1 && !slot.unlimited);
        views.setViewVisibility(noPlanId, isPlanOn ? View.GONE : View.VISIBLE);

        /* Threshold override */
        if (slot.thresholdReached)
            msg = String.format(context.getString(R.string.threshold_reached), slot.thresholdMb);
        if (!isPlanOn)
        {
            /* Simple usage label */
            long used = slot.usedBytes;
            if (msg == null)
                msg = String.format(context.getString(R.string.mb_used), PlanUtils.formatMegabytes(used));
            views.setTextViewText(textId, msg);

            views.setViewVisibility(overageId, View.GONE);
            views.setViewVisibility(wrapperId, View.VISIBLE);
            // Max 100 with progress 0 draws an empty bar instead of hiding the bar.
            views.setProgressBar(progressId, 100, 0, false);
            slot.overNotified = false;
        }
        else if (slot.unlimited)
        {
            /* Simple usage label */
            long used = slot.usedBytes;
            int daysLeft = slot.daysLeft;
            if (msg == null)
            {
                // The singular string is used only for exactly one day; any other count, including
                // 0, uses the plural form with daysLeft.
                if (daysLeft == 1)
                    msg = String.format(context.getString(R.string.mb_used_1day_left), PlanUtils
                            .formatMegabytes(used));
                else
                    msg = String.format(context.getString(R.string.mb_used_days_left), PlanUtils
                            .formatMegabytes(used), daysLeft);
            }
            views.setTextViewText(textId, msg);

            views.setViewVisibility(overageId, View.GONE);
            views.setViewVisibility(wrapperId, View.VISIBLE);
            views.setProgressBar(progressId, 100, 0, false);
            slot.overNotified = false;
        }
        else
        {
            if (msg == null)
            {
                boolean unlim = slot.unlimited;
                long used = slot.usedBytes;
                long lim = slot.limitBytes;
                int daysLeft = slot.daysLeft;

                if (unlim == true)
                {
                    msg = String.format(context.getString(R.string.mb_used), PlanUtils.formatMegabytes(used));
                }
                else
                {
                    /* Over label */
                    if (used > lim)
                    {
                        // For example, used 1,200,000,000 bytes against a limit of 1,000,000,000
                        // shows 200,000,000 bytes over, formatted by formatMegabytes.
                        long over = used - lim;
                        if (daysLeft == 1)
                            msg = String.format(context.getString(R.string.mb_over_1day_left), PlanUtils
                                    .formatMegabytes(over));
                        else
                            msg = String.format(context.getString(R.string.mb_over_days_left), PlanUtils
                                    .formatMegabytes(over), daysLeft);
                    }
                    else
                    {
                        if (daysLeft == 1)
                            msg = String.format(context.getString(R.string.mb_1day_left), PlanUtils
                                    .formatMegabytes(used));
                        else
                            msg = String.format(context.getString(R.string.mb_days_left),
                                    PlanUtils.formatMegabytes(used), daysLeft);
                    }
                }
            }
            views.setTextViewText(textId, msg);

            /* Usage Bar */
            if (slot.usedBytes > slot.limitBytes && !slot.unlimited)
            {
                // overNotified makes the alert fire on the crossing only. The first render that
                // finds usage over the limit raises both flags, and later renders while still over
                // only keep the icon. Dropping back to or below the limit clears overNotified, so
                // the next crossing alerts again.
                if (!slot.overNotified)
                {
                    /* Trigger the notification since we have gone over */
                    this.notifyRequired = true;
                    this.alertTriggered = true;
                }

                slot.overNotified = true;
                views.setViewVisibility(overageId, View.VISIBLE);
                // The overage icon replaces the progress bar rather than showing a full bar.
                views.setViewVisibility(wrapperId, View.GONE);
            }
            else
            {
                slot.overNotified = false;

                // Integer percent of the limit, truncated: 750 of 1,000 bytes gives 75. A zero
                // limit shows 0, and 1,000 of 1,000 gives 100, since equal usage is not treated as
                // over.
                int percent = (slot.limitBytes == 0) ? 0 : (int) (slot.usedBytes * 100 / slot.limitBytes);

                views.setViewVisibility(overageId, View.GONE);
                views.setViewVisibility(wrapperId, View.VISIBLE);
                views.setProgressBar(progressId, 100, percent, false);
            }
        }
    }
}
