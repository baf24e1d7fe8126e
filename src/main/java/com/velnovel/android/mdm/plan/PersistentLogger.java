/*
 * Static logger that writes each message to the Android log and, when external storage is
 * writable, appends it to a file for its severity in a directory there. The four public methods
 * filter by the fixed logLevel and pass a severity to writeLog, which stamps the message with a
 * CalendarDate, picks the file and Android log priority by severity, and opens, appends and closes
 * the file on each call.
 */
package com.velnovel.android.mdm.plan;

import android.os.Environment;

import com.velnovel.android.mdm.constants.LogFileNames;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class PersistentLogger {

    /**
     * Messages whose severity is below this threshold are dropped, and the threshold comes from
     * LogFileNames.logLevel. Nothing here changes it, so the level is fixed for the life of the
     * process.
     */
    private static int logLevel = LogFileNames.logLevel;

    /**
     * Private so the class is used only through its static methods.
     */
    private PersistentLogger() {
    }

    // Severity levels: 0 debug, 1 info, 2 warning, 3 error.
    public static void debug(final String tag, final String message) {
        if (logLevel <= 0) {
            writeLog(tag, message, 0);
        }
    }

    public static void info(final String tag, final String message) {
        if (logLevel <= 1) {
            writeLog(tag, message, 1);
        }
    }

    public static void warning(final String tag, final String message) {
        if (logLevel <= 2) {
            writeLog(tag, message, 2);
        }
    }

    public static void error(final String tag, final String message) {
        if (logLevel <= 3) {
            writeLog(tag, message, 3);
        }
    }

    private static void writeLog(final String tag, final String message, final int severity) {

        final CalendarDate cd = new CalendarDate(System.currentTimeMillis(), '\0');
        final String logMessage = cd.toString() + " " + tag + ":: " + message;

        String file;

        // Warnings and errors both use the Android error priority but separate files; any unlisted
        // severity falls through to debug.
        switch (severity) {
        case 1:
            file = LogFileNames.infoLogFile;
            android.util.Log.i(tag, logMessage);
            break;
        case 2:
            file = LogFileNames.warningLogFile;
            android.util.Log.e(tag, logMessage);
            break;
        case 3:
            file = LogFileNames.errorLogFile;
            android.util.Log.e(tag, logMessage);
            break;
        default: // debug
            file = LogFileNames.debugLogFile;
            android.util.Log.d(tag, logMessage);
            break;
        }

        try {
            if (Environment.getExternalStorageDirectory().canWrite()) {
                final File sd = new File(Environment.getExternalStorageDirectory(), LogFileNames.logRootName + "/" + LogFileNames.logDirName);

                if (!sd.exists()) {
                    // The mkdirs result is not checked; if the directory is still missing, the
                    // FileWriter below throws an IOException that the catch logs.
                    sd.mkdirs();
                }
                final File f = new File(sd, file);
                // Append mode keeps earlier entries, and the writer is closed in finally even when
                // the append fails.
                final FileWriter fw = new FileWriter(f, true);
                try {
                    fw.append(logMessage + "\n");
                    fw.flush();
                }
                finally {
                    fw.close();
                }
            }
            else {
                android.util.Log.e("PersistentLog", "Cannot write to SD card");
            }
        }
        catch (final IOException e) {
            // IOException stops here, so a failed write does not reach the caller.
            android.util.Log.e("PersistentLog", "Could not write persistent log " + e.getMessage());
        }
    }

}
