/*
 * Builds one read-only record of data use for a network in one billing period. create sends WiFi
 * to createWifi and home or roaming to createPlan. Each picks a billing day, turns the two given
 * dates into a period start with computeStartDate and a query range with computeRange, then asks
 * TrafficStatsQuery for per-app stats, earlier stats and a byte total. The private constructor
 * counts the days left until the plan's next renewal or end, measured from today rather than from
 * the given dates. formatPeriodLabel turns the stored period start into a label.
 */
package com.velnovel.android.mdm.plan;

import android.content.ContentResolver;
import android.util.Log;

import com.velnovel.android.mdm.codes.ContextStore;
import com.velnovel.android.mdm.codes.PlanController;
import com.velnovel.android.mdm.codes.TrafficStatsQuery;
import com.velnovel.android.mdm.plan.PlanConstants.CycleMode;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork;
import com.velnovel.android.mdm.plan.PlanConstants.PlanType;
import com.velnovel.android.mdm.usage.AppsDataForTimeSpan;

import java.text.SimpleDateFormat;

public final class PlanRefreshData
{
    /**
     * Per-app figures for the period; an empty instance when queries were skipped.
     */
    private final AppsDataForTimeSpan usage;
    private final long usageBytes;
    /**
     * True only when usageBytes is above zero.
     */
    private final boolean hasUsageBytes;
    private final boolean hasUsage;
    /**
     * Holds whether traffic stats exist before the period start; false when queries are skipped.
     */
    private final boolean hasEarlierStats;
    /**
     * True when the second date lies in the period that starts in the reference month; see
     * isInPeriod.
     */
    private final boolean isCurrentPeriod;
    private final boolean hasOverage;
    /**
     * Days until the next billing day or plan end, and 0 without a plan; computed in the
     * constructor.
     */
    private final int daysLeft;
    /**
     * For recurrent plans, createPlan sets this when the second date is before the end of the
     * plan's first billing cycle; otherwise it is false.
     */
    private final boolean isOverLimit;
    private final NetworkType networkType;
    private final Plan plan;
    /**
     * First day of the month in which the period starts; supplies the month and year for
     * formatPeriodLabel.
     */
    private final CalendarDate referenceDate;
    /**
     * False when the byte-sum query threw NullPointerException.
     */
    private final boolean hasData;
    
    public final boolean isOverLimit() {
        return this.isOverLimit;
    }
    
    public final long getUsageBytes() {
        return this.usageBytes;
    }
    
    public final int getDaysLeft() {
        return this.daysLeft;
    }
    
    public final boolean hasUsageBytes() {
        return this.hasUsageBytes;
    }
    
    public final boolean hasUsage() {
        return this.hasUsage;
    }
    
    public final boolean hasEarlierStats() {
        return this.hasEarlierStats;
    }
    
    public final boolean hasOverage() {
        return this.hasOverage;
    }
    
    public final NetworkType getNetworkType() {
        return this.networkType;
    }
    
    public final Plan getPlan() {
        return this.plan;
    }
    
    public final boolean hasData() {
        return this.hasData;
    }
    
    public final boolean isCurrentPeriod() {
        return this.isCurrentPeriod;
    }
    
    /**
     * Month name and year come from the default locale and are passed as the two arguments of
     * format or format2. WiFi picks a format by its stored alignment. A current non-recurrent plan
     * uses the fixed text s, and a recurrent plan uses format2. No plan, or a past non-recurrent
     * period, uses format.
     */
    public final String formatPeriodLabel(final ContentResolver contentResolver, final String format, final String format2, final String s) {
        String label;
        final String month = new SimpleDateFormat("MMMM").format(this.referenceDate.toDate());
        final String year = new SimpleDateFormat("yyyy").format(this.referenceDate.toDate());
        if (NetworkType.WIFI.equals(this.networkType)) {
            switch (ContextStore.getWifiAlignment(contentResolver)) {
                case CALENDAR:
                    label = String.format(format, month, year);
                    break;
                case BILLING_DAY:
                    label = String.format(format2, month, year);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        else if (this.plan != null && PlanType.NONRECURRENT.equals(this.plan.getType()) && this.isCurrentPeriod) {
            label = s;
        }
        else if (this.plan != null && PlanType.RECURRENT.equals(this.plan.getType())) {
            label = String.format(format2, month, year);
        }
        else {
            label = String.format(format, month, year);
        }
        return label;
    }
    
    public final AppsDataForTimeSpan getUsage() {
        return this.usage;
    }
    
    /**
     * The first date supplies the year and month, the second the day used to find the period. With
     * skipQueries true the usage and earlier-stats queries are skipped, but the byte sum is still
     * queried.
     */
    public static PlanRefreshData create(final ContentResolver contentResolver, final NetworkType networkType, final CalendarDate calendarDate, final CalendarDate calendarDate2, final boolean skipQueries) {
        // An unknown type throws IllegalArgumentException, and a null networkType makes the switch
        // throw NullPointerException.
        PlanRefreshData planRefreshData = null;
        switch (networkType) {
            case WIFI:
                planRefreshData = createWifi(contentResolver, calendarDate, calendarDate2, skipQueries);
                break;
            case HOME:
                planRefreshData = createPlan(contentResolver, PlanNetwork.HOME, calendarDate, calendarDate2, skipQueries);
                break;
            case ROAMING:
                planRefreshData = createPlan(contentResolver, PlanNetwork.ROAMING, calendarDate, calendarDate2, skipQueries);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return planRefreshData;
    }
    
    /**
     * hasUsage calls usage.getTotalBytes, so usage must not be null.
     */
    private PlanRefreshData(final boolean hasData, final Plan plan, final NetworkType networkType, final AppsDataForTimeSpan usage, final boolean isCurrentPeriod, final long usageBytes, final boolean hasOverage, final boolean isOverLimit, final boolean hasEarlierStats, final CalendarDate referenceDate) {
        this.hasData = hasData;
        this.plan = plan;
        this.networkType = networkType;
        this.usage = usage;
        this.usageBytes = usageBytes;
        this.hasUsageBytes = (this.usageBytes > 0L);
        this.hasUsage = (this.usage.getTotalBytes() > 0L);
        this.hasEarlierStats = hasEarlierStats;
        this.isCurrentPeriod = isCurrentPeriod;
        this.hasOverage = hasOverage;
        int days;
        if (this.plan == null) {
            days = 0;
        }
        else {
            switch (this.plan.getType()) {
                case RECURRENT: {
                    // Counts from today at midnight. If today's day is before the billing day, the
                    // renewal is this month; otherwise it is next month. On day 10 with billing
                    // day 15 the result is 5. On day 20, or on day 15 itself, it counts to day 15
                    // of the next month, so the result is never 0. Billing day 31 in a 30-day
                    // month moves to the first of the month after.
                    final CalendarDate nextBillingDate = new CalendarDate((byte)0);
                    final int dayOfMonth = nextBillingDate.getDayOfMonth();
                    final int billingDay = this.plan.getBillingDay();
                    if (dayOfMonth < billingDay) {
                        nextBillingDate.setDayOfMonth(billingDay);
                        days = PlanUtils.countDaysBetween(new CalendarDate((byte)0), nextBillingDate);
                        break;
                    }
                    nextBillingDate.addMonths(1);
                    nextBillingDate.setDayOfMonth(billingDay);
                    days = PlanUtils.countDaysBetween(new CalendarDate((byte)0), nextBillingDate);
                    break;
                }
                case NONRECURRENT: {
                    // The end date is start plus validity days. Once it has passed,
                    // countDaysBetween gives -1, so daysLeft can be -1.
                    final CalendarDate endDate = this.plan.getStartDate();
                    if (endDate == null) {
                        Log.e("PlanStuffRefreshData", "calcDaysLeft(...), Plan is wrong: " + this.plan.toString());
                        days = 0;
                        break;
                    }
                    endDate.addDays(this.plan.getValidityPeriod());
                    days = PlanUtils.countDaysBetween(new CalendarDate((byte)0), endDate);
                    break;
                }
                default: {
                    Log.e("PlanStuffRefreshData", "calcDaysLeft(...), Unknown plan type: " + this.plan.getType());
                    days = 0;
                    break;
                }
            }
        }
        this.daysLeft = days;
        this.isOverLimit = isOverLimit;
        this.referenceDate = referenceDate;
    }
    
    private static PlanRefreshData createWifi(final ContentResolver contentResolver, final CalendarDate calendarDate, final CalendarDate calendarDate2, final boolean skipQueries) {
        // With CALENDAR alignment the billing day stays 0, so the period is a calendar month;
        // BILLING_DAY borrows the home plan's bill start day.
        final CycleMode wifiAlignment = ContextStore.getWifiAlignment(contentResolver);
        int billStartDay = 0;
        if (CycleMode.BILLING_DAY.equals(wifiAlignment)) {
            billStartDay = PlanController.getBillStartDay(contentResolver, PlanNetwork.HOME);
        }
        final CalendarDate startDate = computeStartDate(calendarDate, calendarDate2, billStartDay);
        final DateRange range = computeRange(startDate, billStartDay);
        final boolean inPeriod = isInPeriod(startDate, calendarDate2, billStartDay);
        final AppsDataForTimeSpan usage = skipQueries ? new AppsDataForTimeSpan() : TrafficStatsQuery.collectAppStats(contentResolver, NetworkType.WIFI, range.start, range.end);
        boolean earlierStats;
        if (skipQueries) {
            earlierStats = false;
        }
        else {
            earlierStats = TrafficStatsQuery.planStatsExistBefore(contentResolver, NetworkType.WIFI, range.start);
        }
        long usageBytes = 0L;
        boolean hasData = false;
        // A NullPointerException from the sum leaves usageBytes at 0 and hasData false.
        try {
            usageBytes = TrafficStatsQuery.getDataSum(contentResolver, range.start, range.end, NetworkType.WIFI);
            hasData = true;
        }
        catch (NullPointerException ex) {}
        // WiFi has no plan, no overage and is never over limit.
        return new PlanRefreshData(hasData, null, NetworkType.WIFI, usage, inPeriod, usageBytes, false, false, earlierStats, startDate);
    }
    
    private static PlanRefreshData createPlan(final ContentResolver contentResolver, final PlanNetwork planNetwork, final CalendarDate calendarDate, final CalendarDate calendarDate2, final boolean skipQueries) {
        Plan plan;
        try {
            // With skipQueries false a failure is rethrown as a new NullPointerException; with
            // skipQueries true the refresh continues without a plan.
            plan = PlanController.getCurrentPlan(contentResolver, planNetwork);
        }
        catch (NullPointerException ex) {
            plan = null;
            if (!skipQueries) {
                throw new NullPointerException();
            }
        }
        int billStartDay;
        // The plan's own billing day is used only when getValidForDays returns -1. Otherwise, and
        // when there is no plan, the home network's bill start day is used, roaming included.
        if (plan != null && -1 == PlanController.getValidForDays(contentResolver, planNetwork)) {
            billStartDay = Plan.billingDayOf(plan);
        }
        else {
            billStartDay = PlanController.getBillStartDay(contentResolver, PlanNetwork.HOME);
        }
        final CalendarDate startDate = computeStartDate(calendarDate, calendarDate2, billStartDay);
        final DateRange range = computeRange(startDate, billStartDay);
        final boolean inPeriod = isInPeriod(startDate, calendarDate2, billStartDay);
        DateRange dateRange;
        // For a current non-recurrent plan, usage is queried from its start date to the start plus
        // its validity days instead of over the monthly range. Working on clones leaves the plan's
        // own date unchanged.
        if (plan != null && inPeriod && PlanType.NONRECURRENT.equals(plan.getType())) {
            final CalendarDate planStart = plan.getStartDate();
            final CalendarDate endDate = planStart.clone();
            endDate.addDays(plan.getValidityPeriod());
            dateRange = new DateRange(planStart.clone(), endDate);
        }
        else {
            dateRange = computeRange(startDate, billStartDay);
        }
        final NetworkType networkType = PlanUtils.convertPlanNetwork(planNetwork);
        final AppsDataForTimeSpan usage = skipQueries ? new AppsDataForTimeSpan() : TrafficStatsQuery.collectAppStats(contentResolver, networkType, dateRange.start, dateRange.end);
        boolean hasOverage = false;
        if (plan != null) {
            hasOverage = plan.hasOverage();
        }
        boolean isOverLimit = false;
        if (plan != null) {
            switch (plan.getType()) {
                case RECURRENT: {
                    // Finds the plan's first billing cycle: the billing day in the start date's
                    // month, moved back a month when the start day is before it. With start day 20
                    // and billing day 5, the cycle runs from day 5 of that month to day 5 of the
                    // next. With start day 3, it starts on day 5 of the previous month.
                    // isOverLimit is true while the second date is before the cycle end.
                    final CalendarDate planStart = plan.getStartDate();
                    final int billingDay = plan.getBillingDay();
                    final CalendarDate cycleStart = planStart.clone();
                    cycleStart.setDayOfMonth(billingDay);
                    if (planStart.getDayOfMonth() < billingDay) {
                        cycleStart.addMonths(-1);
                    }
                    final CalendarDate cycleEnd = cycleStart.clone();
                    cycleEnd.addMonths(1);
                    isOverLimit = calendarDate2.isBefore(cycleEnd);
                    break;
                }
                case NONRECURRENT:
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
        boolean earlierStats;
        if (skipQueries) {
            earlierStats = false;
        }
        else {
            // Uses the monthly range start, even when usage was queried over the plan's own range.
            earlierStats = TrafficStatsQuery.planStatsExistBefore(contentResolver, networkType, range.start);
        }
        long usageBytes = 0L;
        // The overage is counted into the total only for a recurrent plan in the current period
        // with isOverLimit set.
        if (inPeriod && isOverLimit && plan != null && PlanType.RECURRENT.equals(plan.getType())) {
            usageBytes = plan.getOverage();
        }
        // If the byte-sum query fails, usageBytes keeps only the overage.
        boolean hasData = false;
        try {
            usageBytes += TrafficStatsQuery.getDataSum(contentResolver, dateRange.start, dateRange.end, networkType);
            hasData = true;
        }
        catch (NullPointerException ex) {}
        return new PlanRefreshData(hasData, plan, networkType, usage, inPeriod, usageBytes, hasOverage, isOverLimit, earlierStats, startDate);
    }
    
    /**
     * Takes the year and month of the first date and the day of the second, then steps to the
     * first of the month in which that day's period starts. A second date on day 10 with billing
     * day 15 gives the first of the month before, and billing day 0 gives the first of the same
     * month. A day past the month end, such as 31 in a 30-day month, first rolls into the next
     * month.
     */
    private static CalendarDate computeStartDate(final CalendarDate calendarDate, final CalendarDate calendarDate2, final int billingDay) {
        final CalendarDate clone = calendarDate.clone();
        clone.setDayOfMonth(calendarDate2.getDayOfMonth());
        return PlanUtils.withDayOfMonth(clone, billingDay);
    }
    
    /**
     * Spans one month from the given date, and a non-zero day moves both ends onto that day. From
     * the first of a month with day 15, the range runs from day 15 to day 15 of the next month;
     * with 0 it runs from the given date itself.
     */
    private static DateRange computeRange(final CalendarDate calendarDate, final int dayOfMonth) {
        final CalendarDate start = calendarDate.clone();
        final CalendarDate end = start.clone();
        end.addMonths(1);
        if (dayOfMonth != 0) {
            start.setDayOfMonth(dayOfMonth);
            end.setDayOfMonth(dayOfMonth);
        }
        return new DateRange(start, end);
    }
    
    /**
     * True when the second date's period starts in the same month and year as the given start
     * date.
     */
    private static boolean isInPeriod(final CalendarDate calendarDate, final CalendarDate calendarDate2, final int billingDay) {
        return CalendarDate.isSameMonth(calendarDate, PlanUtils.withDayOfMonth(calendarDate2, billingDay));
    }

    /**
     * Start and end of a query range, passed straight to TrafficStatsQuery.
     */
    private static final class DateRange
    {
        public CalendarDate start;
        public CalendarDate end;

        public DateRange(final CalendarDate start, final CalendarDate end) {
            this.start = start;
            this.end = end;
        }
    }
}
