package com.velnovel.android.mdm.constants;

/**
 * Contains intervals (ex. A day length, a time span etc.) used in this
 * application
 */
public final class Intervals {
    /**
     * These fields are not final, so any class can reassign them at run time, and every reader
     * sees the latest value rather than the one written here.
     */
    public static int DAYS_RETAINED = 7;

    public static int WEEKS_SPAN = 3;

    public static int MAX_DAYS = 15;

    /** Seconds in an hour */
    public static int HOUR_SECONDS = 3600;

    /** Seconds in a day */
    public static int DAY_SECONDS = 86400;

    /** Seconds in an hour */
    public static int HOUR_SECONDS_SHORT = 60 * 60;

    /** Seconds in an hour */
    public static int HOUR_SECONDS_ALT = 60 * 60;

    /** Seconds in 90 days */
    public static long NINETY_DAYS_SECONDS = 60 * 60 * 24 * 90;

    /** Seconds in 2 minutes */
    public static int TWO_MINUTES = 2 * 60;

    /** Seconds in 10 minutes */
    public static int TEN_MINUTES = 10 * 60;

    /** Seconds between two reporter runs that still count as no clock change: the longest loop sleep */
    public static int TIME_CORRECTION_SECONDS = 3600;

    private static int ninetyDays = 90;

    public static int FORTY_COUNT = 40;
}
