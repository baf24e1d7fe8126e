package com.velnovel.android.mdm.constants;

/**
 * Defines list of log file names and log directory name
 * 
 */
public final class LogFileNames {

	/** Lowest severity written to the log files: 0 debug, 1 info, 2 warning, 3 error */
	public static int logLevel = 3;

	/** The root name used for all log files */
	public static String logRootName = "mdm";

	/** The name of the backup directory */
	public static String backupDirName = "backup";

	/** The name of the log directory */
	public static String logDirName = "log";

	/** name of the file for debug log */
	public static String debugLogFile = "debug.log";

	/** Name of the file for info log */
	public static String infoLogFile = "info.log";

	/** Name of the file for warning log */
	public static String warningLogFile = "warning.log";

	/** Name of the file for error log */
	public static String errorLogFile = "error.log";
}
