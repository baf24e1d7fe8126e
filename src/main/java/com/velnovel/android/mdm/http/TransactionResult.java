package com.velnovel.android.mdm.http;

/**
 * Holds the result details of a transaction, such as success or failure
 */
public final class TransactionResult
{
    /**
     * All types of transactions that the Transaction can perform 
     */
    enum TransactionType
    {
        /**
         * Identifies which request produced a result; it is carried through unchanged.
         */
        REGISTER, CHECK_IN, REPORT
    }
    /**
     * The outcome of the transaction
     */
    enum ResultStatus
    {
        /**
         * describe() has a branch for each status; a new status would produce an empty
         * description.
         */
        NOTRUN, SUCCESS, TIMEDOUT, EXCEPTION, FAILURE
    }

    private final TransactionType transactionType;
    private final ResultStatus    status;
    private final long            duration;
    private final long            bytesReceived;
    private final String          failureMessage;
    private final Throwable        error;
    /**
     * This is the only mutable field. It stays null unless setResponseBody is called, which
     * HttpGetTask does only for a complete successful read.
     */
    private      StringBuilder    responseBody;

    /**
     * Creates a new <code>TransactionResult</code> with data for success outcome
     */
    public TransactionResult(final TransactionType transactionType, final long bytesReceived, final long duration)
    {
        this.transactionType     = transactionType;
        this.status            = ResultStatus.SUCCESS;
        this.duration        = duration;
        this.bytesReceived    = bytesReceived;
        this.failureMessage    = null;
        this.error            = null;
    }

    /**
     * Creates a new <code>TransactionResult</code> with data for exception outcome
     */
    public TransactionResult(final TransactionType transactionType, final Exception error)
    {
        // The Exception and Throwable constructors behave the same: status EXCEPTION, with
        // duration and byte count both zero.
        this.transactionType    = transactionType;
        this.status             = ResultStatus.EXCEPTION;
        this.duration           = 0;
        this.bytesReceived      = 0;
        this.failureMessage     = null;
        this.error              = error;
    }

    /**
     * Creates a new <code>TransactionResult</code> with data for exception outcome
     */
    public TransactionResult(final TransactionType transactionType, final Throwable error)
    {
        this.transactionType    = transactionType;
        this.status             = ResultStatus.EXCEPTION;
        this.duration           = 0;
        this.bytesReceived      = 0;
        this.failureMessage     = null;
        this.error              = error;
    }

    /**
     * Creates a new <code>TransactionResult</code> with other outcomes like 
     * timeouts and errors besides exceptions.
     */
    public TransactionResult(final TransactionType transactionType, final ResultStatus status, final String message)
    {
        // The status is taken as given. Duration and byte count stay zero even if SUCCESS is
        // passed, and describe() shows the message only for FAILURE.
        this.transactionType    = transactionType;
        this.status             = status;
        this.failureMessage     = message;
        this.duration           = 0;
        this.bytesReceived      = 0;
        this.error              = null;
    }

    /**
     * Returns true if the transaction ran successfully to completion
     */
    public final boolean isSuccess()
    {
        return ResultStatus.SUCCESS == status;
    }

    /**
     * Returns true if the transaction timed out
     */
    public final boolean isTimedOut()
    {
        return ResultStatus.TIMEDOUT == status;
    }

    /**
     * Returns true if the transaction threw an exception
     */
    public final boolean isException()
    {
        return ResultStatus.EXCEPTION == status;
    }

    public final TransactionType getTransactionType()
    {
        return transactionType;
    }

    public final void setResponseBody(final StringBuilder response)
    {
        responseBody = response;
    }

    public final StringBuilder getResponseBody()
    {
        return responseBody;
    }
    
    /**
     * Returns a descriptive string of the outcome of the transaction
     */
    public final StringBuffer describe()
    {
        // A StringBuffer is returned so callers can append further detail.
        StringBuffer sb = new StringBuffer ("");

        switch (status)
        {
            case SUCCESS:
            sb.append ("Success! Bytes: ").
                append (bytesReceived).append (", Duration: ").
                append (duration);
            break;

            case EXCEPTION:
            // getMessage may return null, which is appended as the text "null".
            sb.append ("Exception: ").append(error.getMessage());
            break;

            case FAILURE:
            sb.append ("Failed: ").append (failureMessage);
            break;

            case TIMEDOUT:
            sb.append ("TimedOut");
            break;

            case NOTRUN:
            sb.append ("Not Run");
            break;
        }

        return sb;
    }

    /**
     * Returns an easy-to-read decription of the transaction result
     */
    public final String getMessage()
    {
        // For EXCEPTION this is the exception's localized message. Otherwise it is failureMessage,
        // which is null for successful results.
        return (ResultStatus.EXCEPTION == status)? error.getLocalizedMessage(): failureMessage;
    }
}
