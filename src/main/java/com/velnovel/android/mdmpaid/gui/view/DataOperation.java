/*
 * Helpers for the content provider. buildUri fills "#" placeholders in a URI template. queryMaps
 * turns every row of a query into a map from column name to string value. queryMapByKey indexes
 * those maps by one column's value. The query path times each call with two static Time objects
 * shared by all calls, and logs the duration for non-empty results. A failure surfaces as a null
 * array from queryMaps and as an empty map from queryMapByKey.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// Defined for common data operations
public final class DataOperation 
{
	private static String logTag = "MbmDataOperation";
    private static Time queryStart;
    private static Time queryEnd;
    
    static
    {
        queryStart = new Time();
        queryEnd = new Time();
    }
    
    // Build a new query Uri via situational variable values
    public static Uri buildUri(String uriPrefix, String[] variables)
    {
        String newUriString = uriPrefix;
        
        if (variables.length > 0)
        {
            for (int i = 0; i < variables.length; i++)
            {
                int symbolIndex = newUriString.indexOf("#");
                newUriString = newUriString.substring(0, symbolIndex) 
                    + variables[i] + newUriString.substring(symbolIndex + 1);
            }
        }

        return Uri.parse(newUriString);
    }
    
    public static Uri buildUri(String uriPrefix, String variable)
    {
        // A null variable yields an empty array, so the template is parsed unchanged with any "#"
        // left in place.
        if (variable != null)
        {
            String[] variables = {variable};
            return buildUri(uriPrefix, variables);
        }
        else
        {
            String[] variables = {};
            return buildUri(uriPrefix, variables);
        }
    }
    
    // Query content from ContentProvider, then return it with an associative
    // array
    public static HashMap<String, String>[] queryMaps(ContentResolver res, 
                    String queryString, String[] columns)
    {
        Uri uri = Uri.parse(queryString);
        return queryMaps(res, uri, columns);
    }
    
    private static HashMap<String, String>[] queryMaps(ContentResolver res, 
                    Uri queryUri, String[] columns)
    {
        Cursor mCursor = null;
        HashMap<String, String>[] listMap = null;
        
        try 
        {
            // The times bracket only the query call, not the reading of rows.
            queryStart.setToNow();

            mCursor = res.query(queryUri, columns, null, null, null);
            
            queryEnd.setToNow();
            
            String[] outColumns = columns;
            
            // Null columns means every column the cursor reports is copied.
            if (outColumns == null)
            {
                outColumns = mCursor.getColumnNames();
            }
            
            // An empty result returns a zero-length array, not null, so callers can tell "no rows"
            // from a failed query.
            if (mCursor.getCount() == 0)
            {
                mCursor.close();
                listMap = new HashMap[0];
                return listMap;
            }
            else
            {
                long end = queryEnd.toMillis(false);
                long start = queryStart.toMillis(false);
                long dtMs = end - start;
                Log.w(logTag, "Database query on " + queryUri.toString() 
                                + " spent: " + dtMs + "(ms)");
                // The array is sized to the row count, and the loop below fills one index per row.
                listMap = new HashMap[mCursor.getCount()];
            }
            
            mCursor.moveToFirst();
            
            int entry = 0;
            
            while (!mCursor.isAfterLast()) 
            {
                HashMap<String, String> listMapEntry = new HashMap<String, String>();
                
                for (int i = 0; i < outColumns.length; ++i)
                {
                    // A null cell is kept as a null value.
                    listMapEntry.put(outColumns[i], 
                                    // Get String type data via column name
                                    mCursor.getString(mCursor
                                                    .getColumnIndex(outColumns[i])));
                }
                
                listMap[entry] = listMapEntry;
                
                mCursor.moveToNext();
                
                entry++;
            }
            
            mCursor.close();
        } 
        catch (Exception e) 
        {
            // Any failure, including a null cursor from the resolver, closes whatever cursor was
            // opened and makes the method return null.
            e.printStackTrace();
            
            if (mCursor != null)
            {
                mCursor.close();
            }
            
            listMap = null;
            mCursor = null;
        }
        
        return listMap;
    }
    
    // Here the key field is a column of entries which MUST be unique
    public static Map<String, Object> queryMapByKey(ContentResolver res,
                    Uri queryUri, String key)
    {
        // Rows are stored under their value in the key column. If two rows share that value, the
        // later row replaces the earlier. A null or empty query result gives an empty map.
        Map<String, Object> retMap = new HashMap<String, Object>();
        HashMap<String, String>[] array = queryMaps(res, queryUri, null);
        
        if (array != null && array.length > 0)
        {
            for (int i = 0; i< array.length; i++)
            {
                retMap.put(array[i].get(key), array[i]);
            }
        }
        
        return retMap;
    }

}
