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

    /** Seconds between two usage samples */
    public static int UPDATE_INTERVAL_SECONDS = 15;

    /** Seconds in an hour */
    public static int HOUR_SECONDS = 3600;

    /** Seconds between two reports, a day unless the server sets it */
    public static int REPORT_INTERVAL_SECONDS = 86400;

    /** Seconds before the first retry of a failed report */
    public static int RETRY_BACKOFF_SECONDS = 60 * 60;

    /** Seconds that one report row covers, an hour unless the server sets it */
    public static int REPORT_GRANULARITY_SECONDS = 60 * 60;

    /** Seconds of report history kept, 90 days unless the server sets it */
    public static long REPORT_HISTORY_SECONDS = 60 * 60 * 24 * 90;

    /** Seconds in 2 minutes */
    public static int TWO_MINUTES = 2 * 60;

    /** Seconds in 10 minutes */
    public static int TEN_MINUTES = 10 * 60;

    /** Seconds between two reporter runs that still count as no clock change: the longest loop sleep */
    public static int TIME_CORRECTION_SECONDS = 3600;

    private static int ninetyDays = 90;

    public static int FORTY_COUNT = 40;
}
