/*
 * Reads and writes the three notification rule slots of a network's plan in the content provider,
 * each addressed as plan_mode/<network code>/rule/<1..3>. Reading turns each slot into a
 * NotificationRule or null. Writing stores all three slots with one shared threshold unit and then
 * broadcasts PROCESS_PLAN_RULES with the network code as plan_id.
 */
package com.velnovel.android.mdm.notifications;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnovel.android.mdm.codes.PlanCodes;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdm.plan.PlanConstants.ValueMode;

import java.util.ArrayList;
import java.util.List;

public final class NotificationController
{
	/**
	 * The list always has three entries in slot order, with null standing for a slot that is
	 * missing, disabled, of unknown unit or with a threshold of zero or less.
	 */
	public static List<NotificationRule> getNotificationRules(ContentResolver resolver, NetworkType net)
	{
		List<NotificationRule> list = new ArrayList<NotificationRule>();
		
		for (int i = 0; i < 3; ++i)
		{
			final Uri itemUri = buildRuleUri(net, i);
			final NotificationRule item = readNotificationRule(resolver, itemUri);
			list.add(item);
		}
		
		return list;
	}
	
	public static void setNotificationRules(Context context, NetworkType net, List<NotificationRule> items, ValueMode type)
	{

		
		// Any other size writes nothing and sends no broadcast.
		if (items.size() != 3)
		{
			Log.e(TAG, "notifies size must be equal to 3");
			return;
		}
		
		for (int i = 0; i < items.size(); ++i)
		{
			ContentResolver resolver = context.getContentResolver();
			
			final Uri itemUri = buildRuleUri(net, i);
			final NotificationRule item = items.get(i);
			
			ContentValues values = new ContentValues();
			
			String value_type;
			
			// The unit comes from the type argument, not from each rule's own type field, so all
			// three slots share it; an unknown mode falls back to mb.
			if (ValueMode.PERCENT.equals(type))
				value_type = "percent";
			else if (ValueMode.QUANTITY.equals(type))
				value_type = "mb";
			else
			{
				Log.e(TAG, "getThresoldType(...). no such NotificationType");
				value_type = "mb";
			}
			
			values.put("threshold_type", value_type);
			
			// A null entry disables its slot by writing threshold 0 and enabled false, which
			// readNotificationRule reads back as null.
			if (item == null)
			{
				values.put("threshold", 0);
				values.put("enabled", "false");
			}
			else
			{
				values.put("threshold", item.threshold);
				values.put("enabled", "true");
			}
			
			// The updated-row count is ignored, so a slot the provider does not update goes
			// unreported.
			resolver.update(itemUri, values, null, null);
		}
		
		Intent intent = new Intent();
		intent.setAction("com.velnovel.android.mdmpaid.PROCESS_PLAN_RULES");
		intent.putExtra("plan_id", PlanCodes.getNetworkCode(net));
		context.sendBroadcast(intent);
	}	
	
	private static Uri buildRuleUri(NetworkType net, int i)
	{
		// Fills the first # with the network code and the second with the one-based slot number,
		// so index 0 becomes rule/1 and index 2 becomes rule/3.
		return Uri.parse("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/plan_mode/#/rule/#".replaceFirst("#", "" + PlanCodes.getNetworkCode(net)).replaceFirst("#", "" + (i + 1)));		
	}

	private static NotificationRule readNotificationRule(ContentResolver resolver, Uri uri)
	{
		Cursor cursor = resolver.query(uri, null, null, null, null);
				
		if(cursor == null)
		{
			//mode is not set, just return null;
			return null;
		}
		
		try
		{
			if (!cursor.moveToFirst())
			{
				//mode is not set, just return null;
				return null;
			}
			
			final int INDEX_ENABLED = cursor.getColumnIndex("enabled");
			final int INDEX_THRESHOLD_TYPE = cursor.getColumnIndex("threshold_type");
			final int INDEX_THRESHOLD = cursor.getColumnIndex("threshold");

			String enabled = cursor.getString(INDEX_ENABLED);
			
			// Only the exact string false disables a slot; any other value, including a null
			// column, is read as enabled.
			if ("false".equals(enabled))
				return null;
			
			String thresholdTypeStr = cursor.getString(INDEX_THRESHOLD_TYPE);
			ValueMode thresholdType = null;
			
			if ("mb".equals(thresholdTypeStr))
				thresholdType = ValueMode.QUANTITY;
			else if ("percent".equals(thresholdTypeStr))
				thresholdType = ValueMode.PERCENT;
			
			if (thresholdType == null)
			{
				Log.e(TAG, "Notification type is unknown:" + thresholdTypeStr);
				return null;
			}
			
			final int threshold = cursor.getInt(INDEX_THRESHOLD);
			NotificationRule rule;
			
			// A zero or negative threshold is treated like a disabled slot.
			if  (0 >= threshold)
				rule = null;
			else
			{
				rule = new NotificationRule();
				rule.type = thresholdType;
				rule.threshold = threshold;
			}
			
			return rule;			
		}
		finally
		{
			cursor.close();
		}
	}
	
	/**
	 * threshold is read in the unit named by type.
	 */
	public static final class NotificationRule
	{
		public ValueMode type; 
		public int threshold;
	}

	private static final String TAG = "ControllerNotifications";
}
