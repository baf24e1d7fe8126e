/*
 * Builds selection strings for the provider's app stats and plan stats tables and folds the
 * returned rows into usage objects. Public methods choose a table URI and usually combine
 * dateRangeClause with areaClause. They then walk the cursor, adding download plus upload bytes
 * and logging and skipping rows with a negative count. Row timestamps go through parseDate.
 * getPlanTrafficLastDays fans out to fillPlanStats once per requested network table, and
 * getDataSum delegates to a private overload that reads the combined plan stats table.
 */
package com.velnovel.android.mdm.codes;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdm.usage.AppDataForAllTime;
import com.velnovel.android.mdm.usage.AppsDataForTimeSpan;
import com.velnovel.android.mdm.usage.TrafficDataForLastDays;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers over the provider's stats tables. Every method closes its cursor in a finally
 * block, and only getDataSum reports a missing cursor as an exception instead of logging it.
 */
public final class TrafficStatsQuery {
	
	
	
	/**
	 * Adds each row's download plus upload bytes under its package. Rows with a null package or
	 * name are also skipped. computeTotals runs on the null-cursor path and in the finally block,
	 * so totals exist even when reading stops early. Any exception is logged and the partly filled
	 * object is returned. Example: rows (dl 100, ul 20) and (dl -1, ul 5) for one package add 120
	 * and log the second row.
	 */
	public static AppsDataForTimeSpan collectAppStats(ContentResolver cr, NetworkType na, CalendarDate startDate, CalendarDate endDate) {
		
		AppsDataForTimeSpan appsStats = new AppsDataForTimeSpan();
		
		try {
			final String selection = dateRangeClause("date", startDate, endDate) + " AND " + areaClause("plan_id", na);
			final Cursor queryResult = cr.query(Uri.parse("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/appstats"), null, selection, null, null);
			
			if (queryResult == null) {
				Log.e("ControllerData", "App stats cursor for time span (" + startDate.toString() + ", " + endDate.toString() + ") is null");
				appsStats.computeTotals();
				return appsStats;
			}

			//
			//	Collect the statistics
			//
			try {
				if (queryResult.moveToFirst()) {

					final int indexName	= queryResult.getColumnIndex("app_name");
					final int indexPackage	= queryResult.getColumnIndex("package_name");
					final int indexDL		= queryResult.getColumnIndex("bytes_dl");
					final int indexUL		= queryResult.getColumnIndex("bytes_ul");

					//	Retrieving the application data
					do {
						final String packageName	= queryResult.getString(indexPackage);
						final String applicationName	= queryResult.getString(indexName);
						final long downloadedBytes	= queryResult.getLong	( indexDL	);
						final long uploadedBytes	= queryResult.getLong	( indexUL	);
						
						if ((downloadedBytes  >= 0) && (uploadedBytes  >= 0)  && (packageName != null) && (applicationName != null) ) {
							appsStats.addUsage(packageName, applicationName, downloadedBytes + uploadedBytes);
						}
						else {
							Log.e("ControllerData", "addAppStats(...). DL==" + downloadedBytes + ". UL==" + uploadedBytes + ". Package: " + packageName + ". Name: " + applicationName + ".");
						}
						
					} while (queryResult.moveToNext());
				}
			}
			finally {
				appsStats.computeTotals();				
				if (queryResult != null)
					queryResult.close();
			}
			
		} catch (Exception e) {
			Log.e("ControllerData", "addAppStats(...). An exception: " + e.toString());
		}

		return appsStats;
		
	}
		
	
	
	public static AppDataForAllTime getAppStatsForPackage(ContentResolver cr, NetworkType network, String packageName) {

		int billStartDay;
		// Chooses the day the per-app history is aligned to. WIFI borrows the HOME plan's start
		// day when the wifi alignment setting is BILLING_DAY and uses 0 for CALENDAR. HOME and
		// ROAMING use their own plan's start day. This runs outside the try block, so an unknown
		// network throws IllegalArgumentException to the caller.
		switch(network) {
			case WIFI			:	
				switch(ContextStore.getWifiAlignment(cr)) {
				case BILLING_DAY	:	billStartDay = PlanController.getBillStartDay(cr, PlanConstants.PlanNetwork.HOME);	break;
				case CALENDAR		:	billStartDay = 0;												break;
				default			:	throw new IllegalArgumentException();
				}
				break;
				
			case HOME		:	billStartDay = PlanController.getBillStartDay(cr, PlanConstants.PlanNetwork.HOME		);	break;
			case ROAMING		:	billStartDay = PlanController.getBillStartDay(cr, PlanConstants.PlanNetwork.ROAMING	);	break;
	
			default			:	throw new IllegalArgumentException();
		}


		AppDataForAllTime appTotals = new AppDataForAllTime(billStartDay);
		
		try {
			//	Quotes are doubled so the package name stays a single SQL literal
			final String selection = "package_name='" + String.valueOf(packageName).replace("'", "''") + "' AND " + areaClause("plan_id", network);
			final Cursor queryResult = cr.query(Uri.parse("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/appstats"), null, selection, null, null);
			if (queryResult == null) {
				Log.e("ControllerData", "addOneAppStats cursor is null");
				return appTotals;
			}

			//
			//	Collect the statistics
			//
			try {
				if (queryResult.moveToFirst()) {

					final int indexDL		= queryResult.getColumnIndex("bytes_dl");
					final int indexUL		= queryResult.getColumnIndex("bytes_ul");
					final int indexDate	= queryResult.getColumnIndex("date");

					//	Retrieving the application data
					do {
						final long downloadedBytes	= queryResult.getLong	( indexDL	);
						final long uploadedBytes	= queryResult.getLong	( indexUL	);
						final String usageDate		= queryResult.getString	( indexDate	);
						
						if ((downloadedBytes  >= 0) && (uploadedBytes  >= 0)) {
							// A malformed date gives null, which is passed to addUsage as is. A
							// null date string makes the parser throw, which the outer catch logs,
							// and the remaining rows are not read.
							final CalendarDate date = parseDate(usageDate);
							appTotals.addUsage(date, downloadedBytes + uploadedBytes);
						}
						else {
							Log.e("ControllerData", "addOneAppStats(...). DL==" + downloadedBytes + ". UL==" + uploadedBytes + ".");
						}
						
					} while (queryResult.moveToNext());
				}
			}
			finally {
				// computePercentages runs even when the loop stops early, so the percentages
				// reflect the rows added before the stop.
				appTotals.computePercentages();
				if (queryResult != null)
					queryResult.close();
			}
		} catch (Exception e) {
			Log.e("ControllerData", "getOneAppStats(...). An exception: " + e.toString());
		}
		
		return appTotals;
		
	}



	public static boolean planStatsExistBefore(ContentResolver cr, NetworkType na, CalendarDate endDate) {

		boolean exists = false;
		
		try {
			final Uri queriedUri;
			// Each network has its own plan stats table, so no plan_id clause is added here.
			switch(na) {
			case HOME:			queriedUri =  Uri.parse("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/planstats_home");	break;
			case WIFI	:	queriedUri =  Uri.parse("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/planstats_wifi");	break;
			case ROAMING:		queriedUri =  Uri.parse("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/planstats_roam");	break;
			default		:	throw new IllegalArgumentException("Unknown area: " + na);
			}
			
			// Matches rows dated strictly before endDate. The COUNT(*) projection yields one row
			// whose column 0 holds the count, so any count above zero means earlier stats exist.
			// Exceptions, including the IllegalArgumentException for an unknown network, are
			// logged and give false.
			final String selection = "DATE(date)<'" + endDate.toDateString() + "'";
			final Cursor queryResult = cr.query(queriedUri, new String[] {"COUNT(*)"}, selection, null, null);
			
			if (queryResult == null) {
				Log.e("ControllerData", "Plan stats cursor for time till " + endDate.toString() + ") is null");
				return exists;
			}

			//
			//	Collect the statistics
			//
			try {
				if (queryResult.moveToFirst()) {

					final int count = queryResult.getInt(0);
					exists = count > 0;	
					
				}
			}
			finally {
				if (queryResult != null)
					queryResult.close();
			}
		} catch (Exception e) {
			Log.e("ControllerData", "isPlanStatsTillDateExist(...). Exception: " + e.toString());
		}

		return exists;
		
	}





	/**
	 * Returns the total plan data traffic for each of the last 30 days (today, today - 1, ... today - 29).
	 * @return	A class that stores the plan data traffic per day
	 */
	public static TrafficDataForLastDays getPlanTrafficLastDays(ContentResolver cr, boolean includeRoaming, boolean includeWifi) {

		final int NUM_DAYS = 30;
		
		final CalendarDate todayCal = new CalendarDate((byte) 0);
		
		// Example: with NUM_DAYS at 30, startDate becomes today minus 29 and endDate becomes
		// tomorrow. Because dateRangeClause excludes the end, this covers exactly today and the 29
		// days before it. Each bound is cloned so that addDays on one leaves todayCal and the
		// other bound unchanged.
		final CalendarDate startDate = todayCal.clone();
		startDate.addDays(-(NUM_DAYS - 1));
		
		final CalendarDate endDate = todayCal.clone();
		endDate.addDays(1);
		
		
		final TrafficDataForLastDays stats = new TrafficDataForLastDays();
		
		// The HOME table is read on every call, and the roaming and wifi tables only when their
		// flags are set.
		try {
			
			
			//	Home
			fillPlanStats(stats, cr, startDate, endDate, PlanConstants.NetworkType.HOME, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/planstats_home");
			
			//	Roaming
			if(includeRoaming)
				fillPlanStats(stats, cr, startDate, endDate, PlanConstants.NetworkType.ROAMING, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/planstats_roam");

			//	Wifi
			if(includeWifi)
				fillPlanStats(stats, cr, startDate, endDate, PlanConstants.NetworkType.WIFI, "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/planstats_wifi");
			
		} finally {
			// recalculate runs even if a table query throws. There is no catch, so that exception
			// still reaches the caller afterwards.
			stats.recalculate(startDate, endDate);
		}

		return stats;
		
	}



	//	Adds the daily traffic stored in the given plan stats table to the stats
	private static void fillPlanStats(TrafficDataForLastDays stats, ContentResolver cr, CalendarDate startDate, CalendarDate endDate, PlanConstants.NetworkType na, String tableUri) {

		// Filters only by date. The caller's table URI already selects the network, and na just
		// tags the quantities added. A null cursor is logged and adds nothing.
		final String selection = dateRangeClause("date", startDate, endDate);
		
		final Uri queriedUri = Uri.parse(tableUri); 
		
		final Cursor queryResult = cr.query(queriedUri, null, selection, null, null);
		
		if (queryResult == null) {
			Log.e("ControllerData", "Plan stats cursor for time span (" + startDate.toString() + ", " + endDate.toString() + ") is null");
			return;
		}

		try {
			if (queryResult.moveToFirst()) {

				final int indexDL		= queryResult.getColumnIndex("bytes_dl"	);
				final int indexUL		= queryResult.getColumnIndex("bytes_ul"	);
				final int indexDate	= queryResult.getColumnIndex("date"		);

				//	Retrieving the plan data
				do {
					final long downloadedBytes	= queryResult.getLong	( indexDL	);
					final long uploadedBytes	= queryResult.getLong	( indexUL	);

					
					if ((downloadedBytes  >= 0) && (uploadedBytes  >= 0)) {
						// A date that fails to parse is logged and its row skipped. Otherwise only
						// the year, month and day of the timestamp reach stats.
						final CalendarDate date = parseDate(queryResult.getString(indexDate));
						if (date == null)
							Log.e("ControllerData", "getTrafficDataForLastDays(...), date is null");
						else 
							stats.addQuantity(date.getYear(), date.getMonth(), date.getDayOfMonth(), downloadedBytes + uploadedBytes, na);
					}
					else {
						Log.e("ControllerData", "getTrafficDataForLastDays(...). DL==" + downloadedBytes + ". UL==" + uploadedBytes + ".");
					}
					
				} while (queryResult.moveToNext());
			}
		} finally {
			queryResult.close();
		}
		
	}
	
	
	
	private static String dateRangeClause(String dateColumnName, CalendarDate startDate, CalendarDate endDate) {
		// Produces a half-open range: a row dated startDate is included, and one dated endDate is
		// not. The comparison is between strings, so toDateString must produce the same text form
		// that DATE() returns for the ordering to hold.
		return "(DATE(" + dateColumnName + ")>='" + startDate.toDateString() + "' AND DATE(" + dateColumnName + ")<'" + endDate.toDateString() + "')";
	}
	
	
	
	private static String areaClause(String columnName, PlanConstants.NetworkType network) {
		// HOME and ROAMING match both the recurrent and the nonrecurrent plan code of that
		// network. WIFI matches the single code PlanCodes gives for the network.
		String clause = null;
		switch(network) {
		
			case HOME		:	clause = mobileAreaClause(columnName, PlanConstants.PlanNetwork.HOME		);	break;
			case ROAMING		:	clause = mobileAreaClause(columnName, PlanConstants.PlanNetwork.ROAMING	);	break;
			case WIFI			:	clause = "(" +  columnName + "=" + PlanCodes.getNetworkCode(network) + ")";	break;
			default			:	throw new IllegalArgumentException();
					
		}
		
		return clause;
	}
	
	
	
	/** Defines a clause like "(column=recurrentCode OR column=nonrecurrentCode)" */ 
	private static String mobileAreaClause(String columnName, PlanConstants.PlanNetwork network) {
		
		final int recurrent = PlanCodes.getCode(network, PlanConstants.PlanType.RECURRENT);
		final int nonrecurrent = PlanCodes.getCode(network, PlanConstants.PlanType.NONRECURRENT);
		
		return "(" + columnName + "=" + recurrent + " OR " + columnName + "=" + nonrecurrent + ")";
		
	}

	
	
	private static CalendarDate parseDate(String dateTimeStr) {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// calls. On a ParseException the stack trace is printed and null is returned, so callers
		// must check for null.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		CalendarDate date;
		try {
			final Date completeDate = formatter.parse(dateTimeStr);
			date = new CalendarDate(completeDate);
		} catch (ParseException e) {
			date = null;
			e.printStackTrace();
		}		
		return date;
	}
	
	
	
	
	/**
	 * Sums the downloaded and uploaded plan bytes of the network within the date range.
	 * @throws NullPointerException if the plan stats query returns no cursor
	 */	
	public static long getDataSum(ContentResolver cr, CalendarDate startDate, CalendarDate endDate, NetworkType na) {
		
		// Any NullPointerException from the inner query, including the one thrown for a missing
		// cursor, is rethrown as a new NullPointerException with no message or cause.
		final String selection = dateRangeClause("date", startDate, endDate) + " AND " + areaClause("plan_id", na);

		try {
			
			return getDataSum(cr, startDate, endDate, selection);
			
		} catch (NullPointerException e) {
			throw new NullPointerException();
		}
		
	}


	

	private static long getDataSum(ContentResolver cr, CalendarDate startDate, CalendarDate endDate, String selection) {

		// Reads the combined planstats table, so the selection must carry the plan_id filter built
		// by the public overload. Example: rows (dl 300, ul 50) and (dl 10, ul -2) sum to 350.
		// With no rows the result is 0.
		final Cursor queryResult = cr.query(Uri.parse("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/planstats"), null, selection, null, null);
		
		if (queryResult == null) {
			Log.e("ControllerData", "Plan stats cursor for time span (" + startDate.toString() + ", " + endDate.toString() + ") is null");
			throw new NullPointerException();
		}

		long dataSum = 0;
		
		//
		//	Collect the statistics
		//
		try {
			if (queryResult.moveToFirst()) {

				final int indexDL		= queryResult.getColumnIndex("bytes_dl"	);
				final int indexUL		= queryResult.getColumnIndex("bytes_ul"	);

				//	Retrieving the plan data
				do {
					final long downloadedBytes	= queryResult.getLong	( indexDL	);
					final long uploadedBytes	= queryResult.getLong	( indexUL	);
					
					if ((downloadedBytes  >= 0) && (uploadedBytes  >= 0)) {
						dataSum += (downloadedBytes + uploadedBytes);
					}
					else {
						Log.e("ControllerData", "getDataSum(...). DL==" + downloadedBytes + ". UL==" + uploadedBytes + ".");
					}
					
				} while (queryResult.moveToNext());
			}
		}
		finally {
			if (queryResult != null)
				queryResult.close();
		}

		return dataSum;
		
	}




}
