/*
 * Reads and writes single string settings through the provider's context URIs, with one URI per
 * setting. Getters go through queryContextValue, which reads the value column of the first row.
 * Setters go through updateContextValue, which writes that same column. Boolean and enum settings
 * are encoded as strings on top of these two helpers, and getBackupDirPath builds its path from
 * LogFileNames without touching the provider.
 */
package com.velnovel.android.mdm.codes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnovel.android.mdm.constants.LogFileNames;
import com.velnovel.android.mdm.plan.PlanConstants.CycleMode;

public final class ContextStore {

	
	/**
	 * Null or empty text reads as false, whether from no cursor, no row, or a null column. Other
	 * text must parse as an integer or Integer.parseInt throws NumberFormatException, and only 1
	 * means checked, so "2" reads as false.
	 */
	public static boolean isNotifCheckBoxChecked(ContentResolver cr) {

		final String value = queryContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/notif_check_box_state");
		
		boolean result;
		if((value == null) || value.equals(""))
			result = false;
		else
			result = Integer.parseInt(value) == 1;

		return result;
	}
	


	/**
	 * Decodes the same way as isNotifCheckBoxChecked: null or empty gives false, and only an
	 * integer equal to 1 gives true.
	 */
	public static boolean isReporterEnabled(ContentResolver cr) {

		final String value = queryContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/reporter_enabled");
		
		boolean result;
		if((value == null) || value.equals(""))
			result = false;
		else
			result = Integer.parseInt(value) == 1;

		return result;
	}
	
	
	
	public static void setNotifCheckBoxState(ContentResolver cr, boolean state) {
		
		final String newValue = state ? "1" : "0";
		updateContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/notif_check_box_state", newValue);
		
	}
	
	
	
	public static String getDemoExpiry(ContentResolver cr) {

		return queryContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/demo_expiry");

	}

	
	
	public static String getEngineBuildTag(ContentResolver cr) {

		return queryContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/engine_build_tag");

	}

	
	
	public static String getGuid(ContentResolver cr ) {

		return queryContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/guid");

	}
	
	
	
	/**
	 * Only the exact text "mobile" selects BILLING_DAY; null, the empty string returned when no
	 * row exists, and any other text all fall back to CALENDAR.
	 */
	public static CycleMode getWifiAlignment(ContentResolver cr) {
		
		final String value = queryContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/wifi_alignment");
		
		final CycleMode result;
		if ("mobile".equals(value)) 
			result = CycleMode.BILLING_DAY;
		else
			result = CycleMode.CALENDAR;
		
		return result;
		
	}
	
	


	public static void setWifiAlignment(ContentResolver cr, CycleMode alignment) {

		// getWifiAlignment compares only against "mobile", so the text written for BILLING_DAY
		// must stay identical to that literal. A null alignment throws NullPointerException at the
		// switch.
		switch (alignment) {
		case BILLING_DAY:
			updateContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/wifi_alignment", "mobile");
			break;
		case CALENDAR:						
			updateContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/wifi_alignment", "calender");
			break;
		default:
			throw new IllegalArgumentException();
		}
		
	}




	public static void setLicensed(ContentResolver cr, String value) {

		updateContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/licensed", value);

	}
	
	
	
	public static String getLicensed(ContentResolver cr) {

		return queryContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/licensed");

	}

	
	public static String getBackupDirPath() {
		return  LogFileNames.logRootName+"/"+LogFileNames.backupDirName;	
	}
	
	
	/**
	 * Returns the stored advertisement insertion status.
	 */
	public static String getAdvInsertionStatus(ContentResolver cr ) {

		return queryContextValue(cr, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/adv_insertion_status");

	}

	
	/**
	 * Returns "" when the provider gives no cursor or no row, and can return null when the first
	 * row's value column is null, so callers must handle both. The finally block closes the cursor
	 * even if reading the column throws.
	 */
	private static String queryContextValue(ContentResolver cr, String contextUriString) {

		final Uri				queriedUri		= Uri.parse(contextUriString);
		final Cursor			queryResult	= cr.query(queriedUri, null, null, null, null);
		String result = "";

		if (queryResult == null) {
			return result;
		}

		//
		//	Get the value
		//
		try {
			if (queryResult.moveToFirst()) {			
				final int indexValue = queryResult.getColumnIndex("value");
				result = queryResult.getString(indexValue);					
			}
		} finally {
			queryResult.close();
		}

		return result;
		
	}

	
	
	/**
	 * No selection is passed, so the URI alone decides which rows change. The updated row count is
	 * ignored, so an update that matches nothing is not reported to the caller.
	 */
	private static void updateContextValue(ContentResolver cr, String contextUriName, String value) {

		final ContentValues values = new ContentValues();

		values.put("value", value);

		final Uri		queriedUri	= Uri.parse(contextUriName);
		cr.update(queriedUri, values, null, null);
		
	}

}
