package com.velnovel.android.mdmpaid.engine;

import android.database.Cursor;

import com.velnovel.android.mdm.plan.CalendarDate;

/*
 * RuleEngine.java
 * 
 * Pulls plan and rule data from MbmContentProvider, compares the plan usage
 * against the rule thresholds and queues the plan workflows of exceeded rules.
 */

public final class RuleEngine {
	private final String tag = "MbmRuleEngine";
	
	private static RuleEngine instance = null;
	/**
	 * One MB here is 1048576 bytes, so a 50 MB rule triggers at 52428800 bytes.
	 */
	public static long bytesPerMb = 1048576; // 1024*1024

	/**
	 * Only records the instance. All working methods are static.
	 */
	public RuleEngine() {
		instance = this;
	}
	
	// resets the executed rules of each plan of a subscriber
	public static void applyPlanRules(String subscriberId)
	{
		Cursor plans = null;
		int mode = 0;

		// let's fetch active plans
		plans = MbmContentProvider.getPlansForSubscriber(subscriberId);

		// The cursor must not be null. Columns 0, 1 and 2 are read as id, integer type and type
		// name. Rows with any other type name are skipped.
		if (plans.getCount() > 0) {
			plans.moveToFirst();
			while (!plans.isAfterLast()) {
				int planId = plans.getInt(0);
				
				int intType = plans.getInt(1);
				String stringType = plans.getString(2);
				// Mode numbers are home 1, roam 3 and wifi 5. The same values go to
				// resetExecutedRules and getPlanRules.
				if (stringType.equals("Mobile-Home")) {
					mode = 1;
				} else if (stringType.equals("Mobile-Roam")) {
					mode = 3;
				}
				else if (stringType.equals("Wifi")) {
					mode = 5;
					
						if (MbmContentProvider.getWifiAlignment().equals("calender")) {
							intType = 1; // calendar alignment starts on the first day of the month
						}
					
				}
				else {
					plans.moveToNext();
					continue;
				}
				
				// intType is used as a day of month.
				String day = formatDay(intType);
				if (day != null)
					MbmContentProvider.getInstance().resetExecutedRules(mode, subscriberId, day);
				
				plans.moveToNext();
			}
		}
		if (plans != null && !plans.isClosed() ) {
			plans.close();
			plans = null;
		}
	}
	
	public static void reloadRules() {
		MbmContentProvider.getInstance().performDailyReset();
	}

	/**
	 * Formats the day into the correct format
	 * 
	 * @param day - Day to use to format date
	 * @return String for that day in the current month if the day is less than or equal to the current day, otherwise in the previous month
	 */
	public static String formatDay(int day) {
		// For example, on the 10th, day 15 gives the 15th of last month and day 5 the 5th of this
		// month.
		String formattedCurrentDate = null;
		CalendarDate calendarDate = new CalendarDate((byte) 0);
		CalendarDate comparisonCalendarDate = new CalendarDate((byte) 0);
		comparisonCalendarDate.setDayOfMonth(day);

		int currentDayOfMonth = calendarDate.getDayOfMonth();

		if (day > currentDayOfMonth) {
			// Should create date for last month
			comparisonCalendarDate.addMonths(-1);
		}

		formattedCurrentDate = comparisonCalendarDate.toDateString();
		return formattedCurrentDate;
	}
	
	/**
	 * Rounds to one decimal, e.g. 1572864 bytes gives 1.5.
	 */
	private static double bytesToMb(long bytes) {
		double inMb = (double)bytes / (double)bytesPerMb;
		final double scale = Math.pow(10, 1);
		double result = Math.round(inMb * scale) / scale;
		return result;
	}
	
	// executes rules scoped to one plan
	// queues workflows if rules are exceeded
	public static void applyUsageRules(int planId, String subscriberId)
	{	
		String type;
		String planName;
		int mode;
		Boolean isGb = false;
		Boolean periodic = false;
		long totalPlanUsage = 0;
		long planLimit = 0;
		int planDay = 0;
		Cursor planDetails = null;
		Cursor rules = null;
		boolean useCalendar = false;

		// let's fetch the details for this specified plan
		
		planDetails = MbmContentProvider.getPlanDetails(planId);
		// determine mode
		if (planDetails != null) {
			if (planDetails.moveToFirst()) {
				type = planDetails.getString(0);

				if (type.equals("Mobile-Home")) {
					mode = 1;
				} else if (type.equals("Mobile-Roam")) {
					// Roam and wifi plans are skipped unless their check-box context value is
					// positive.
					int isRoamChecked = MbmContentProvider.getContextInt("roam_check_box_state");
					if(isRoamChecked <= 0) {
						planDetails.close();
						return;
					}
					mode = 3;
				} else if (type.equals("Wifi")) {
					int isWifiChecked = MbmContentProvider.getContextInt("wifi_check_box_state");
					if(isWifiChecked <= 0) {
						planDetails.close();
						return;
					}
					mode = 5;
					
						if (MbmContentProvider.getWifiAlignment().equals("calender")) {
							useCalendar = true;
						}
					
				}

				else {
					planDetails.close();
					return; 
				}
			}
			else {
				planDetails.close();
				return;
			}
		} else {
			return;
		}

		// Reads the first row, where the cursor still sits after the mode checks.
		String isPeriodic = planDetails.getString(1);
		planLimit = planDetails.getLong(3);
		planDay = planDetails.getInt(4);
		planName = planDetails.getString(5);
		
		// parseBoolean returns false for null or any text other than "true" (any case), so such
		// plans take the non-periodic branch.
		periodic = Boolean.parseBoolean(isPeriodic);
		
		// A negative limit counts as zero in the usage sums below.
		if (planLimit < 0) { 
			planLimit = 0; 
		}
		
		if (useCalendar) {
			planDay = 1;
		}
		
		if (periodic) {
			MbmContentProvider contentProvider = MbmContentProvider.getInstance();
			
			// fetch all rules for this plan and iterate, checking against TOTAL usage
			rules = MbmContentProvider.getPlanRules(mode, subscriberId);

			if (rules.getCount() > 0) {
				CalendarDate today = new CalendarDate((byte) 0);
				CalendarDate periodStart = new CalendarDate((byte) 0);
				// the period starts on planDay of this month, or of last month if that day is still ahead
				if (today.getDayOfMonth() < planDay) {
					periodStart.addMonths(-1);
				}
				periodStart.setDayOfMonth(planDay);
				// Whole days since the period start. For example, a start on the 5th and today the
				// 12th gives 7.
				int daysInPeriod = (int) ((today.getTimeMillis() - periodStart.getTimeMillis()) / 86400000L);

				// A negative day count skips all rule checks.
				if (daysInPeriod >= 0) {
					// fetch TOTAL usage for this plan
					totalPlanUsage = MbmContentProvider.getPlanUsageForDays(planId, type, subscriberId, daysInPeriod) + planLimit;

					rules.moveToFirst();
					while(!rules.isAfterLast())
					{
						int ruleId = rules.getInt(0);
						long ruleValue = rules.getLong(1);

						// ruleValue is the threshold in MB
						if (totalPlanUsage >= (bytesPerMb * ruleValue)) {
							bytesToMb(totalPlanUsage);
							contentProvider.queuePlanWorkflow(ruleId, mode, subscriberId, ruleValue, "MB");
						}
						rules.moveToNext();
					}
				}
			}
			rules.close();
			rules = null;
		}
		else {
			// Column 6 is read only for non-periodic plans. Usage here comes from plan name and
			// hard-reset flag, not a day count.
			boolean hasHardReset = Boolean.parseBoolean(planDetails.getString(6));
			MbmContentProvider contentProvider = MbmContentProvider.getInstance();
			
			// fetch all rules for this plan and iterate, checking against TOTAL usage
			rules = MbmContentProvider.getPlanRules(mode, subscriberId);

			if (rules.getCount() > 0) {
				// fetch TOTAL usage for this plan
				totalPlanUsage = MbmContentProvider.getPlanUsage(type, subscriberId, planName, hasHardReset) + planLimit;

				rules.moveToFirst();
				while(!rules.isAfterLast())
				{
					int ruleId = rules.getInt(0);
					long ruleValue = rules.getLong(1);

					// ruleValue is the threshold in MB
					if (totalPlanUsage >= (bytesPerMb * ruleValue)) {
						bytesToMb(totalPlanUsage);
						contentProvider.queuePlanWorkflow(ruleId, mode, subscriberId, ruleValue, "MB");
					}
					rules.moveToNext();
				}
			}
			rules.close();
			rules = null;
		}

		planDetails.close();
		planDetails = null;
		
	}
}
