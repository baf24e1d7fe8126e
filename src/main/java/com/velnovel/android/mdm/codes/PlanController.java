/*
 * Reads and writes data plans through a content provider, addressing each plan row by a plan_mode
 * URI whose # is replaced with the code PlanCodes gives for a network and plan type. setPlan
 * checks whether that row exists and then hands off to updatePlan or insertPlan, which both build
 * their values with planToContentValues. getCurrentPlan first reads the active plan code for the
 * network, maps it to a PlanType, then loads the row through queryPlan. Two more provider rows
 * hold the roaming and wifi check-box flags, stored as the integer 1 or 0.
 */
package com.velnovel.android.mdm.codes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.Plan;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork;
import com.velnovel.android.mdm.plan.PlanConstants.PlanType;

import java.sql.Timestamp;

public final class PlanController
{
	/**
	 * Reads the value column of the roaming row when type is ROAMING and of the wifi row for any
	 * other type; a null or empty cursor counts as unchecked, and only the stored integer 1 counts
	 * as checked.
	 */
	public static boolean isCheckBoxChecked(ContentResolver resolver, NetworkType type)
	{
		Cursor cursor = resolver.query(Uri.parse(NetworkType.ROAMING.equals(type) ? roamCheckBoxUri : wifiCheckBoxUri), null, null, null, null);
		
		if(cursor == null)
			return false;
		
		try
		{
			if(cursor.moveToFirst())
				return 1 == cursor.getInt(cursor.getColumnIndex("value"));

			return false;
		}
		finally
		{
			cursor.close();
		}
	}
	
	/**
	 * Writes 1 or 0 into the same row isCheckBoxChecked reads; the result is true when the
	 * provider reports at least one changed row.
	 */
	public static boolean setCheckBoxState(ContentResolver resolver, NetworkType net, boolean state)
	{
		Uri uri = Uri.parse(NetworkType.ROAMING.equals(net) ? roamCheckBoxUri : wifiCheckBoxUri);
		ContentValues values = new ContentValues();
		values.put("value", state ? 1 : 0);
		return 0 < resolver.update(uri, values, null, null);
	}
	
	public static boolean setPlan(ContentResolver resolver, PlanNetwork net, Plan plan)
	{
		// An invalid plan returns false before the provider is touched.
		if(!plan.isValid())
			return false;
		
		// Saving a roaming plan forces the roaming box on, so a later read of the roaming flag
		// reports checked.
		if(PlanNetwork.ROAMING.equals(net) && !isCheckBoxChecked(resolver, NetworkType.ROAMING)) // check ROAM mode box if not checked
			setCheckBoxState(resolver, NetworkType.ROAMING, true);
		
		Uri planUri = Uri.parse(planModeUri.replaceFirst("#", String.valueOf(PlanCodes.getCode(net, plan))));

		Cursor c = resolver.query(planUri, null,  null, null, null);
		
		boolean plan_exts = false;
		
		if(null != c)
		{
			try
			{
				// Any row at the plan's URI means the plan already exists; a null cursor is
				// treated like no row, which leads to an insert.
				plan_exts = (c.getCount() > 0);
			}
			finally
			{
				c.close();
			}
		}

		if(plan_exts)
			return updatePlan(resolver, net, plan);
		else
			return insertPlan(resolver, net, plan);
	}
	
	/// tries to load one of the plans, according to curPlanType
	public static Plan getCurrentPlan(ContentResolver resolver, PlanNetwork net)
	{
		// A null type covers an empty active-plan row or an unrecognised code; a null cursor
		// inside getCurrentPlanType reaches the caller as NullPointerException.
		PlanType type = getCurrentPlanType(resolver, net);
		
		if(null == type)
			return null;
					
		return queryPlan(resolver, net, type);
	}
	
	/// returns bill start day for the recurrent plan if exist
	public static int getBillStartDay(ContentResolver resolver, PlanNetwork net)
	{
		Plan plan;
		
		// getCurrentPlanType throws NullPointerException when the provider gives no cursor; that
		// case yields the same 0 as a missing or non-recurrent plan.
		try
		{
			plan = getCurrentPlan(resolver, net);
		}
		catch (NullPointerException e)
		{
			return 0;
		}
		
		if(null != plan && PlanType.RECURRENT.equals(plan.getType()))
			return plan.getBillingDay();
		
		return 0;
	}
	
	/// returns bill valid for days if exist
	public static int getValidForDays(ContentResolver resolver, PlanNetwork net)
	{
		Plan plan;
		
		// As in getBillStartDay, a missing cursor, a missing plan or a recurrent plan all yield
		// -1.
		try
		{
			plan = getCurrentPlan(resolver, net);
		}
		catch (NullPointerException e)
		{
			return -1;
		}
		
		if(null != plan && PlanType.NONRECURRENT.equals(plan.getType()))
			return plan.getValidityPeriod();
		
		return -1;
	}
	
	/// updates the already used data amount of the recurrent plan in specific mode
	public static boolean updateDataLimitUsed(ContentResolver resolver, PlanNetwork net, long usedDataLimit)
	{
		// Always targets the recurrent plan row of the network, whichever plan is currently
		// active.
		Uri recurrentPlanUri = Uri.parse(planModeUri.replaceFirst("#",  String.valueOf(PlanCodes.getCode(net, PlanType.RECURRENT))));
		
		ContentValues planValues = new ContentValues();
		planValues.put("data_limit_already_used", usedDataLimit);
		
		int count;
		try
		{
			count = resolver.update(recurrentPlanUri, planValues, null, null);
		}
		catch(Exception e)
		{
			Log.e(TAG, "changePlan(...), update failed: " + e.toString());			
			return false;
		}
		
		// Only exactly one updated row counts as success; zero or several rows return false.
		return 1 == count;		
	}
	
	/**
	 * Every failure, including the NullPointerException thrown here for a null cursor and the
	 * exception Timestamp.valueOf throws for a start_date it cannot parse, is caught below and
	 * becomes a null result.
	 */
	private static Plan queryPlan(ContentResolver resolver, PlanNetwork net, PlanType type) throws NullPointerException
	{
		try
		{
			Uri planUri2 = Uri.parse(planModeUri.replaceFirst("#", String.valueOf(PlanCodes.getCode(net, type))));
	
			Cursor cur = resolver.query(planUri2, null, null, null, null);
			
			if(cur == null)
				throw new NullPointerException();
			
			try
			{
				if (!cur.moveToFirst())
				{
					Log.e(TAG, "tryGetCurrentPlan(..., "+net+", "+type+"). Can't parse cursor");
					return null;
				}
			
				final int INDEX_DATA_LIMIT = cur.getColumnIndex("data_limit");
				final int INDEX_VALID_DAYS = cur.getColumnIndex("valid_for_days");
				final int INDEX_BILL_DAY = cur.getColumnIndex("bill_start_day");
				final int INDEX_START_DATE = cur.getColumnIndex("start_date");
				final int INDEX_DATA_LIMIT_USED = cur.getColumnIndex("data_limit_already_used");
									
				// start_date must be text in the yyyy-[m]m-[d]d hh:mm:ss[.f...] form that
				// Timestamp.valueOf accepts.
				final Timestamp t = Timestamp.valueOf(cur.getString(INDEX_START_DATE));
				
				if(t == null)
				{
					Log.e(TAG, "tryGetCurrentPlan, start date is null");
					return null;
				}
				
				CalendarDate startDate = new CalendarDate(t.getTime());
				
				// Both the validity days and the billing day are read whatever the type, so the
				// plan also carries whatever the row holds in the column its type does not use.
				return new Plan(type, cur.getLong(INDEX_DATA_LIMIT), 
						cur.getInt(INDEX_BILL_DAY), cur.getInt(INDEX_VALID_DAYS), startDate, cur.getLong(INDEX_DATA_LIMIT_USED));
	
			}
			finally
			{
				cur.close();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getCurrentPlan(...). Exception: " + e.toString());
			return null;
		}
	}
	
	private static boolean insertPlan(ContentResolver resolver, PlanNetwork net, Plan plan)
	{
		Uri contentUri = Uri.parse(planModeUri.replaceFirst("#", String.valueOf(PlanCodes.getCode(net, plan))));
		ContentValues planValues = planToContentValues(plan);
		
		if(null == planValues)
			return false;
		
		try
		{
			Uri uri = resolver.insert(contentUri, planValues);
			// A null URI from insert is treated as failure, as is any thrown exception; both are
			// logged.
			if (uri == null)
			{
				Log.e(TAG, "addPlan(...), insert failed, returned uri is null ");
				return false;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "addPlan(...), insert failed: " + e.toString());
			return false;
		}
	
		return true;
	}
	
	private static boolean updatePlan(ContentResolver resolver, PlanNetwork net, Plan plan)
	{
		Uri planUri = Uri.parse(planModeUri.replaceFirst("#", String.valueOf(PlanCodes.getCode(net, plan))));
		ContentValues planValues = planToContentValues(plan);
		
		if(null == planValues)
			return false;
		
		int count;
		try
		{
			count = resolver.update(planUri, planValues, null, null);
		}
		catch(Exception e)
		{
			Log.e(TAG, "changePlan(...), update failed: " + e.toString());			
			return false;
		}
		
		// Success requires exactly one updated row.
		return 1 == count;
	}
	
	/**
	 * Returns null for a plan type other than RECURRENT or NONRECURRENT, which makes insertPlan
	 * and updatePlan return false.
	 */
	private static ContentValues planToContentValues(Plan plan)
	{
		ContentValues planValues = new ContentValues();
		planValues.put("data_limit", plan.getAmount());
		// -1 marks a plan with no overage.
		planValues.put("data_limit_already_used", plan.hasOverage() ? plan.getOverage() : -1L);
		
		// Only the column for the plan's own type is written, so an update leaves the other type's
		// column as it was stored.
		switch (plan.getType())
		{
			case RECURRENT:
				planValues.put("bill_start_day", plan.getBillingDay());
				break;
				
			case NONRECURRENT:
				planValues.put("valid_for_days", plan.getValidityPeriod());
				break;
	
			default:
			{
				Log.e(TAG, "setPlanContentValues(...). Unknown plan type" + plan.getType());
				return null;
			}
		}
		
		return planValues;
	}
	
	/**
	 * Throws IllegalArgumentException for a network other than HOME or ROAMING and
	 * NullPointerException when the provider returns no cursor; an empty row or a non-numeric
	 * value returns null.
	 */
	private static PlanType getCurrentPlanType(ContentResolver resolver, PlanNetwork net) throws NullPointerException
	{
		String uri;
		
		switch (net)
		{
			case HOME:
				uri = "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/active_home_plan";
				break;
			case ROAMING:
				uri = "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/active_roam_plan";
				break;
			default:
				throw new IllegalArgumentException();
		}
		
		Uri activePlanModeUri = Uri.parse(uri);
					
		Cursor cPlanType = resolver.query(activePlanModeUri, null, null, null, null);
				
		if (cPlanType == null)
			throw new NullPointerException();
		
		try
		{
			if(!cPlanType.moveToFirst())
				return null;

			final int INDEX_VALUE = cPlanType.getColumnIndex("value");
			String curPlanTypeStr = cPlanType.getString(INDEX_VALUE);
			int actualNetworkCode;
			
			try
			{
				// The value is stored as text, so a non-integer string is logged and reported as
				// no active plan.
				actualNetworkCode = Integer.valueOf(curPlanTypeStr);
			}
			catch (NumberFormatException e)
			{
				Log.e(TAG, "getCurPlanType(...), NumberFormatException. curPlanTypeStr: " + curPlanTypeStr);
				return null;
			}
			
			PlanType type;
			
			// plan mode codes: 1/2 home recurrent/nonrecurrent, 3/4 roaming recurrent/nonrecurrent
			switch (net)
			{		
				case HOME:
					switch(actualNetworkCode)
					{
					case 1:
						type = PlanType.RECURRENT;
						break;
					case 2:
						type = PlanType.NONRECURRENT;
						break;
					default:
						type = null;
					}
					break;
					
				case ROAMING:
					// Codes are checked per network: a roaming query that reads 1 returns null,
					// because 1 is only a home code.
					switch(actualNetworkCode)
					{
					case 3:
						type = PlanType.RECURRENT;
						break;
					case 4:
						type = PlanType.NONRECURRENT;
						break;
					default:
						type = null;
					}
					break;
					
				default:
					throw new IllegalArgumentException();				
			}			
			
			return type;
		}
		finally
		{
			cPlanType.close();
		}
	}
	
	static private final String TAG = "ControllerPlans";
	/**
	 * Template for a single plan row; its # is replaced with a plan code by replaceFirst before
	 * parsing.
	 */
	static private final String planModeUri = "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/plan_mode/#";
	static private final String roamCheckBoxUri = "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/roam_check_box_state";
	static private final String wifiCheckBoxUri = "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/context/wifi_check_box_state";
}
