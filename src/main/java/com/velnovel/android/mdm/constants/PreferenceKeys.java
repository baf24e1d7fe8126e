package com.velnovel.android.mdm.constants;

/**
 * Contains constants used as keys for the application's preference storage
 * 
 */
public final class PreferenceKeys {
	/** The name of this app's file used for the app preferences */
	public static String preferencesName = "mdm_preferences";

	/** Key for the last version of the application */
	private static String lastVersionKey = "last_version";

	/** Key for the last user version of the application */
	public static String lastUserVersionKey = "last_user_version";

	/** Vibration pattern of the usage notifications, in milliseconds */
	public static final long vibratePattern[] = { 100, 80, 120, 50, 150, 50, 350, 300 };
}
