/*
 * Holds the enums shared by the plan code, along with chart colours and corner sizes, all fixed in
 * the static block. The ordinal fields copy NetworkType's order (HOME 0, ROAMING 1, WIFI 2, count
 * 3), so reordering the enum changes them too. LESS_THAN_PREFIX is built by PlanUtils, so loading
 * this class also loads PlanUtils.
 */
package com.velnovel.android.mdm.plan;

import android.graphics.Color;

public final class PlanConstants
{
    /**
     * Evaluates to "<0.1"; PlanUtils.formatNumber returns it for small positive values.
     */
    public static final String LESS_THAN_PREFIX = "<" + PlanUtils.getDefaultDecimalText();
    private static int ALERT_COLOR;
    public static final float[] CORNER_RADII;
    public static final int[] PIE_COLORS;
    public static final int[] BAR_COLORS;
    public static int networkTypeCount;
    public static int wifiOrdinal;
    public static int homeOrdinal;
    public static int roamingOrdinal;
    
    public enum PlanType
    {
        RECURRENT, 
        NONRECURRENT;
    }
    
    /**
     * Chooses how WiFi periods align: CALENDAR uses whole months, and BILLING_DAY uses the home
     * plan's bill start day.
     */
    public enum CycleMode
    {
        CALENDAR, 
        BILLING_DAY;
    }
    
    public enum ChartStyle
    {
        BAR, 
        PIE;
    }
    
    public enum NetworkType
    {
        HOME, 
        ROAMING, 
        WIFI;
    }
    
    /**
     * The networks that can have a plan; PlanUtils.convertPlanNetwork maps each onto NetworkType.
     */
    public enum PlanNetwork
    {
        HOME, 
        ROAMING;
    }
    
    public enum ValueMode
    {
        QUANTITY, 
        PERCENT;
    }
    
    static {
        PlanConstants.ALERT_COLOR = Color.rgb(255, 0, 46);
        CORNER_RADII = new float[] { 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f };
        PIE_COLORS = new int[] { -12276996, -4286, -6628259 };
        BAR_COLORS = new int[] { -12291332, -208572, -8536510 };
        PlanConstants.networkTypeCount = NetworkType.values().length;
        PlanConstants.wifiOrdinal = NetworkType.WIFI.ordinal();
        PlanConstants.homeOrdinal = NetworkType.HOME.ordinal();
        PlanConstants.roamingOrdinal = NetworkType.ROAMING.ordinal();
    }
}
