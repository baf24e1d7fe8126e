package com.velnovel.android.mdmpaid.engine;

/**
 * RuleRecord
 * 
 * Holds the values of one rule.
 */
public final class RuleRecord
{
	public int id;
	
	public String name;
	public String planType;
	public String mode;
	public String startDate;
	public String endDate;
	public int resetDay;
	
	public long threshold;
	public long usage;
	public boolean enabled;
	
	public RuleRecord()
	{
		// resetDay starts at -1, not 0. Strings stay null until assigned.
		resetDay = -1;
		threshold = 0;
		usage = 0;
	}
}
