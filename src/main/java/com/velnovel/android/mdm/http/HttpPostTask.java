/*
 * Sends the body stored by HttpGetTask.start as an HTTP POST on the worker thread that start
 * launches, wrapped in a single multipart/form-data part. It then hands the connection to the
 * inherited readResponse, which reads the reply and reports the result through ResultReporter. A
 * wake lock is held and JVM-wide HTTP keep-alive is off for the whole run.
 */
package com.velnovel.android.mdm.http;

import android.content.Context;
import android.util.Log;

import com.velnovel.android.mdm.plan.PersistentLogger;
import com.velnovel.android.mdmpaid.engine.WakeLockManager;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpPostTask extends HttpGetTask
{
    /**
     * All types of transmission encoding
     */
    enum BodyEncoding
    {
        MULTIPART, ENCODED
    }

    private final BodyEncoding encoding = BodyEncoding.MULTIPART;

    public HttpPostTask(final Context context, final String url, final int timeoutMs)
    {
        super(context, url, timeoutMs);
    }
    /* (non-Javadoc)
     * @see com.velnovel.android.mdm.http.HttpGetTask#run()
     */
    @Override
    public final void run()
    {
        final String TAG = "HttpPost";
        WakeLockManager.acquire();
        String beginDelim 	= null;
        String endDelim 	= null;
        DataOutputStream output = null;
        HttpURLConnection connection = null;

        // Disable http keep-alive
        System.setProperty("http.keepAlive", "false");

        // The keep-alive property is process-wide, so other connections opened during this run
        // also see it off; it is set back to true after the catch.
        try
        {
            PersistentLogger.debug(TAG, "Running transaction to: " + url);

            // Open connection
            connection = (HttpURLConnection)(new URL(url)).openConnection ();

            // Transaction properties
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection",    "Close");

            switch (encoding)
            {
                case MULTIPART:
                {
                    // The filename embeds the body length; for example, a 200-character body is
                    // sent as request200.txt. The delimiter lines carry two more leading dashes
                    // than the boundary declared in Content-Type, and the closing line adds two
                    // trailing dashes, as multipart framing requires.
                    beginDelim 	= "\r\n-------------mdmjava013435547475\r\n" +
                        "Content-Disposition: form-data; name=\"MdmRequest\"; " +
                        "filename=\"request" + Long.toString(bodyLength)+".txt\"\r\n\r\n";
                    endDelim 	= "\r\n-------------mdmjava013435547475--\r\n";
    
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=-----------mdmjava013435547475");
                    // This counts characters of the body and both delimiters. The count equals the
                    // bytes sent because writeBytes writes one byte per character and drops the
                    // high byte.
                    connection.setRequestProperty("Content-Length",
                                                  Long.toString(bodyLength + beginDelim.length() + endDelim.length()));
                    break;
                }
    
                case ENCODED:
                {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Content-Length", ""+Long.toString(bodyLength));
    
                    break;
                }
            }

            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setConnectTimeout(mTimeoutMs);
            connection.setReadTimeout(mTimeoutMs);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            startTime = System.currentTimeMillis();

            // Open write stream
            output = new DataOutputStream(connection.getOutputStream());

            // Write the request body
            if (null != beginDelim)
            {
                output.writeBytes(beginDelim);
            }
            output.writeBytes(body);
            if (null != endDelim)
            {
                output.writeBytes(endDelim);
            }

            // Close connection
            PersistentLogger.debug (TAG, "Closing write stream");
            output.flush();
            output.close();
            // Nulling output after closing keeps the catch block from closing it a second time.
            output = null;

            // Read response body and report it
            readResponse (connection);

            // Disconnect
            connection.disconnect();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Exception writing report: "+t.getMessage());
            if (output != null)
            {
                try {output.close();} catch (Exception ex){}
            }

            if (connection != null)
            {
                try {connection.disconnect();} catch (Exception ex) {}
            }
            // transactionType was set by start before the thread began. Nothing is rethrown, so
            // keep-alive is restored and the wake lock released on both paths.
            ResultReporter.report(new TransactionResult(super.transactionType, t));            
        }
        // Restore http keep-alive
        System.setProperty("http.keepAlive", "true");
        WakeLockManager.release();
    }

}
