/*
 * Drains the provider's workflows table. Each row the query returns is copied into an EntryList
 * with its description, type and _id and then deleted by _id, so a later call no longer gets it. A
 * null or empty cursor yields an empty list.
 */
package com.velnovel.android.mdm.notifications;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnovel.android.mdm.table.EntryList;

public final class WorkflowController
{
	public static EntryList loadWorkflows(ContentResolver resolver)
	{
		EntryList list = new EntryList();
		
		Cursor cur = resolver.query(Uri.parse(workflowUri), null, null, null, null);
		
		if (cur == null)
		{
			Log.e(TAG, "getWorkflowData(...), cursor for workflows is null");
			return list;
		}
		
		try
		{
			if (!cur.moveToFirst())
				return list;
		
			final int INDEX_DESCRIPTION = cur.getColumnIndex("description");
			final int INDEX_TYPE = cur.getColumnIndex("type");
			final int INDEX_ID = cur.getColumnIndex("_id");

			do
			{
				final String description = cur.getString(INDEX_DESCRIPTION);
				final String type = cur.getString(INDEX_TYPE);
				final int id = cur.getInt(INDEX_ID);
				
				// Each row is added to the list before its delete call, and the delete result is
				// not checked.
				list.addEntry(description, type, id);
				
				// delete each loaded workflow
				resolver.delete(Uri.parse(workflowUri), "_id=" + id, null);
			}
			while (cur.moveToNext());
		}
		finally
		{
			cur.close();
		}
		
		return list;
	}	

	private static final String TAG = "ControllerWorkflow";
	
	private static final String workflowUri = "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/workflows";
}
