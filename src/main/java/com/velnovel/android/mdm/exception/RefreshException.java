/*
 * A checked exception with no extra state, created either bare or with a message.
 */
package com.velnovel.android.mdm.exception;

@SuppressWarnings("serial")
public final class RefreshException extends Exception
{
    public RefreshException()
    {
        super();
    }

    public RefreshException(String message)
    {
        super(message);
    }
}
