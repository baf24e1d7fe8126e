package com.velnovel.android.mdm.format;

import android.content.ContentResolver;
import android.content.res.Resources;

import com.velnovel.android.mdm.codes.ContextStore;
import com.velnovel.android.mdm.notifications.NotificationController;
import com.velnovel.android.mdm.notifications.NotificationController.NotificationRule;
import com.velnovel.android.mdm.plan.Plan;
import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdmpaid.R;

import java.util.Collections;
import java.util.List;

/**
 * Utility class for formatting strings.
 */
public final class StringFormatter {

    /**
     * Format plan title from plan info.
     *
     * @param plan      plan to extract info from
     * @param resources application resources
     * @return plan title
     */
    public static String formatPlanSignature(Plan plan, Resources resources) {
        // A null plan shows the "not chosen" text instead of failing; the default branch below
        // does the same for any other plan type.
        if (plan == null) {
            return resources.getString(R.string.plan_signature_not_chosen);
        }

        String result;

        switch (plan.getType()) {
            case RECURRENT:
                // The mask gets three arguments in this order: type label, limit text, billing
                // day. Reordering them changes what each placeholder shows.
                result = String.format(resources.getString(R.string.plan_recurring_signature_mask),
                        resources.getString(R.string.plan_type_recurrent), formatPlanLimit(plan, resources),
                        plan.getBillingDay());
                break;
            case NONRECURRENT:
                // Same argument order as the recurring case, but the validity period takes the
                // billing day's place.
                result = String.format(resources.getString(R.string.plan_nonrecurring_signature_mask),
                        resources.getString(R.string.plan_type_nonrecurrent), formatPlanLimit(plan, resources),
                        plan.getValidityPeriod());
                break;
            default:
               result = resources.getString(R.string.plan_signature_not_chosen);
               break;
        }

        return result;
    }

    /**
     * Format notification list from notifications info.
     *
     * @param networkType network type to format notifications for
     * @param resources   application resources
     * @param cR          content resolver to access data with
     * @return notifications list
     */
    public static String formatNotifications(PlanConstants.NetworkType networkType, Resources resources, ContentResolver cR) {
        List<NotificationRule> rules = NotificationController.getNotificationRules(cR, networkType);
        // Strips every null rule, not just the first. This changes the returned list, so that list
        // must allow removal.
        rules.removeAll(Collections.singletonList(null));
        int size = rules.size();
        // An empty list, or one holding only nulls, is shown as inactive.
        if (size == 0) {
            return resources.getString(R.string.notifications_inactive);
        }
        StringBuilder s = new StringBuilder();
        String notifMask = resources.getString(R.string.notification_mask);
        for (int i = 0; i < size; ++i) {
            // The separator goes only between items: thresholds 50 and 80 give mask(50) + ", " +
            // mask(80).
            if (i > 0) {
                s.append(", ");
            }
            s.append(String.format(notifMask, "" + rules.get(i).threshold));
        }
        return String.format(resources.getString(R.string.notifications_active_mask), s.toString());
    }

    /**
     * The amount part of plan signature.
     *
     * @param plan      plan to extract info from
     * @param resources application resources
     * @return plan limit formatted
     */
    private static String formatPlanLimit(Plan plan, Resources resources) {
        // An unlimited plan shows the unlimited text and never reads the amount.
        if (plan.isUnlimited()) {
            return resources.getString(R.string.amount_unlimited);
        }

        return String.format(resources.getString(R.string.plan_limit_mask), PlanUtils.formatMegabytes(plan.getAmount()));
    }


    /**
     * Return Wi-Fi Alignment String for application resources
     *
     * @param resources   application resources
     * @param cR          content resolver to access data with
     */
    public static String formatWifiAlignment(Resources resources, ContentResolver cR){
        PlanConstants.CycleMode currentAlignment = ContextStore.getWifiAlignment(cR);
        int stringResourceId = -1;
        // A null alignment makes this switch throw NullPointerException; any mode other than the
        // two below throws IllegalArgumentException.
        switch(currentAlignment){
            case CALENDAR:
                stringResourceId = R.string.wifi_alignment_calendar;
                break;
            case BILLING_DAY:
                stringResourceId = R.string.wifi_alignment_billing_day;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return resources.getString(stringResourceId);
    }
}
