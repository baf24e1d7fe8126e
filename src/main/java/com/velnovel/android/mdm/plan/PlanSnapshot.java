package com.velnovel.android.mdm.plan;

/**
 * Plain holder with public fields; nothing here fills or checks them.
 */
public final class PlanSnapshot
{
    public boolean refreshed;
    public boolean hasUnlimited;
    public CalendarDate date;
    public PlanRefreshData[] refreshData;
}
