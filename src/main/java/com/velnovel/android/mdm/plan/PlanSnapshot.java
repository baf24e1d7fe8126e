/*
 * Plain holder grouping a date, two flags and PlanRefreshData records.
 */
package com.velnovel.android.mdm.plan;

public final class PlanSnapshot
{
    public boolean hasEarlierStats;
    public boolean isCurrentMonth;
    public CalendarDate date;
    public PlanRefreshData[] refreshData;
}
