package com.velnovel.android.mdm.http;

import android.content.Context;
import android.util.Log;

import com.velnovel.android.mdm.http.TransactionResult.ResultStatus;
import com.velnovel.android.mdm.plan.PersistentLogger;
import com.velnovel.android.mdmpaid.engine.WakeLockManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Performs one HTTP GET on its own thread and reports the outcome through ResultReporter's static
 * listener. HttpPostTask reuses start and readResponse.
 */
public class HttpGetTask implements Runnable
{
    private Thread workThread = null;
    private ResultReporter recipient = null;
    private Context mContext;
    protected int mTimeoutMs;
    protected TransactionResult.TransactionType transactionType;
    final String url;
    protected long startTime;
    protected long bodyLength;
    protected String body;

    /**
     * Creates a new HttpGetTask that will perform data transactions to the specifed url
     */
    public HttpGetTask(final Context context, final String url, final int timeoutMs)
    {
        this.mContext = context;
        this.url = url;
        this.mTimeoutMs = timeoutMs;
    }

    /**
     * Starts the transaction on a worker thread
     *
     * @param transactionType    The type of transaction to be performed
     * @param recipient            Who will get the result
     * @param body                The request body
     */
    public synchronized final boolean start(final TransactionResult.TransactionType transactionType,
                                            final ResultReporter recipient, 
                                            final String body)
    {
        final String TAG = "HttpGet";
        boolean result = true;

        // A previous transfer gets up to mTimeoutMs to finish. If it is still running then, this
        // transfer is refused, since the running thread reads the fields set below.
        if (workThread != null)
        {
            try
            {
                workThread.join(mTimeoutMs);
                if (workThread.isAlive())
                {
                    return false;
                }
                workThread = null;
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        this.transactionType = transactionType;
        this.body = body;
        // body must not be null, because its length is taken here before any thread starts. The
        // length counts chars, which HttpPostTask writes as one byte each.
        this.bodyLength = this.body.length();
        this.recipient = recipient;

        workThread = new Thread(this);

        try
        {
            workThread.start();
        }
        catch (IllegalStateException ise)
        {
            Log.e(TAG, "Illegal thread start: " + ise.getMessage());
            workThread = null;
            result = false;
        }

        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        HttpURLConnection connection = null;
        // The wake lock is held from before connecting until after the result has been reported.
        WakeLockManager.acquire();
        try 
        {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection",    "Close");
            connection.setUseCaches(false);
            connection.setConnectTimeout(mTimeoutMs);
            connection.setReadTimeout(mTimeoutMs);
            // Timing starts just before connect, so the reported duration includes connection
            // setup.
            startTime = System.currentTimeMillis();
            connection.connect();
    
            // read response body and report it
            readResponse (connection);
            connection.disconnect();
        }
        catch (Exception ex)
        {
            // Failures while opening or connecting land here. readResponse reports its own
            // failures.
            ResultReporter.report(new TransactionResult(transactionType, ex));            
        }
        WakeLockManager.release();
    }
/**
     * Reads the server response
     */
    public final void readResponse (HttpURLConnection connection)
    {
        final String TAG      = "HttpGet";
        final int PACKET_SIZE = 1024 * 4;

        byte[]        packet    = new byte [PACKET_SIZE];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
        StringBuilder sb        = new StringBuilder ("");
        InputStream    input    = null;

        try
        {
            int responseCode = connection.getResponseCode();
            // Check return code
            if (HttpURLConnection.HTTP_OK != responseCode)
            {
                PersistentLogger.error(TAG,
                    "Invalid Connect Response. Code: " + responseCode + ", Message: " + connection.getResponseMessage());
                ResultReporter.report(new TransactionResult(transactionType, ResultStatus.FAILURE,
                    "Invalid Connect Response. Code: " + responseCode + ", Message: " + connection.getResponseMessage()));
            }
                
            else
            {
                PersistentLogger.debug(TAG, "Success! Code: " + responseCode);
    
                // getContentLength returns -1 when the server sends no length, for example with
                // chunked encoding. Such a response is complete once the stream ends.
                long totalBytes        = connection.getContentLength (),
                     bytesReceived    = 0,
                     packetTime        = 0;
    
                input    = connection.getInputStream();
                PersistentLogger.debug(TAG, "Total bytes: " + totalBytes);
    
                // Set a read timeout
                PersistentLogger.debug(TAG, "Read timeout: " + mTimeoutMs);
                connection.setReadTimeout(mTimeoutMs);
    
                try 
                {
                    // Read in each packet
                    int len = input.read (packet);
                    while (len != -1) 
                    {
                        PersistentLogger.debug (TAG, "Reading...");
                        packetTime        = System.currentTimeMillis();
                        // bytesReceived counts raw bytes, not decoded characters, so it can be
                        // compared with the Content-Length. The body is decoded once it is whole.
                        bytes.write (packet, 0, len);
                        bytesReceived    += len;
                        len                = input.read (packet);
                    }
    
                    // See if we received all the bytes
                    if  (bytesReceived == totalBytes || totalBytes == -1)
                    {
                        PersistentLogger.debug (TAG, "All bytes received");
                        sb.append (bytes.toString ("UTF-8"));
                        final TransactionResult result = new TransactionResult (
                                transactionType, bytesReceived, (packetTime - startTime));
                        result.setResponseBody(sb);
                        ResultReporter.report(result);
                    }
                    else
                    {
                        PersistentLogger.error (TAG, "Byte count mismatch: " + bytesReceived + "!=" + totalBytes);
                        ResultReporter.report(new TransactionResult (
                                transactionType, 
                                ResultStatus.FAILURE, 
                                "Byte Count does not match: " + bytesReceived + "!=" + totalBytes));
                    }
                }
                // Did we time out?
                catch (final SocketTimeoutException ste) 
                {
                    PersistentLogger.error (TAG, "SocketTimeoutException: " + ste.getMessage());
                    ResultReporter.report (new TransactionResult (transactionType, ResultStatus.TIMEDOUT, "Timed out"));
                }
            }
        }
        catch (Exception ex)
        {
            PersistentLogger.error (TAG, "Exception: " + ex.getMessage());
            ResultReporter.report(new TransactionResult(transactionType, ex));            
        }
                
        // input is still null when the response was not 200 or getInputStream threw.
        if (null != input)
        {
            try
            {
                input.close();
            }
            catch (Exception e)
            {
                PersistentLogger.error (TAG, "Exception: " + e.getMessage());
            }
        }
        PersistentLogger.debug(TAG, "Finished receiving response");
    }
}
