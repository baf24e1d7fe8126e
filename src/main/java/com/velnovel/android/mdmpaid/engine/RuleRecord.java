package com.velnovel.android.mdmpaid.engine;

/**
 * RuleRecord
 * 
 * Holds the values of one plan stats row: the day's download and upload totals of a plan, the
 * hour's first-byte stamp and where the device was (SSID, or cell, country and operator).
 */
public final class RuleRecord
{
	public int cellId;
	
	public String date;
	public String snapDate;
	public String ssid;
	public String country;
	public String operator;
	public int planId;
	
	public long upBytes;
	public long downBytes;
	public boolean active;
	
	public RuleRecord()
	{
		// planId starts at -1, not 0. Strings stay null until assigned.
		planId = -1;
		upBytes = 0;
		downBytes = 0;
	}
}
