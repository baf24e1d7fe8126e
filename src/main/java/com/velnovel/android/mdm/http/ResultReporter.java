package com.velnovel.android.mdm.http;

/**
 * Routes every transaction result to a single process-wide listener.
 */
public final class ResultReporter
{
    private static DataReporter listener = null;

    /**
     * Assigns the provided data transfer listener to receive transfer results
     *
     * @param reporter listener to be assigned
     */
    public ResultReporter (final DataReporter reporter)
    {
        // Constructing an instance replaces the static listener for all tasks. Results reported
        // while no listener is set are dropped.
        listener = reporter;
    }

    /**
     * Fires a OnTransmissionResult event report()
     *
     * @param result details of the transmission
     */
    public static void report (final TransactionResult result)
    {
        if (null != listener)
        {
            listener.onTransmissionResult (result);
        }
    }
}
