package com.velnovel.android.mdm.usage;

import android.util.Log;

import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Traffic data for last N days. This is the information needed to render a bar
 * chart with days on X axis.
 */
public final class TrafficDataForLastDays {
    /**
     * Data items for bar chart.
     */
	public static final class DayEntry {
		public int year;
		public int month;
		public int day;
		public final long[] bytesByNetwork;
		
		DayEntry() {
			bytesByNetwork = new long[PlanConstants.networkTypeCount];
		}
	}
	private List<DayEntry> days = new ArrayList<DayEntry>();
	private long peakTotal;
	private final long[] totalsByNetwork = new long[PlanConstants.networkTypeCount];
	
	/**
	 * Add daily consumption for a given date and network.
	 * @param year year
	 * @param month month
	 * @param day day
	 * @param quantity how much data was consumed
	 * @param networkType which network type was used
	 */
	public final void addQuantity(int year, int month, int day, long quantity, NetworkType networkType) {
		// Negative quantities are logged and dropped, so no day's value is ever reduced.
		if (quantity >= 0) {
		    // There is at most one entry per date. Repeated calls for the same date and network
		    // are summed.
		    for (DayEntry entry : days){
		        if (entry.year == year && entry.month == month && entry.day == day){
		            entry.bytesByNetwork[networkType.ordinal()] += quantity;
		            return;
		        }
		    }
		    addEntry(year, month, day, quantity, networkType);
		}
		else{
			String errorMsg = "quantity is less than 0: " + quantity;
			Log.e("TrafficDataForLastDays", errorMsg);
		}
	}
	
	/**
	 * Recompute daily totals.
	 * This is needed to render bar chart efficiently.
	 * @param begin start calendar date
	 * @param end end calendar date
	 */
	public final void recalculate(CalendarDate begin, CalendarDate end) {
		// begin equal to end is allowed; it only recomputes totals and sorting.
		if (begin.isAfter(end)) throw new IllegalArgumentException("recalcHelperData() begin " + begin + " end " + end);

		// fill-in missing days
		for (CalendarDate iter = begin.clone(); iter.isBefore(end); iter.addDays(1)) {
			int year = iter.getYear();
			int month = iter.getMonth();
			int day = iter.getDayOfMonth();

			boolean found = false;
			for(DayEntry entry : days){
				if(entry.year == year && entry.month == month && entry.day == day){
					found = true;
					break;
				}
			}
			if(!found){
			    addEntry(year, month, day, 0L, PlanConstants.NetworkType.HOME);
			}
		}

		// The sums start afresh, so a later call counts every day once again.
		Arrays.fill(totalsByNetwork, 0L);
		peakTotal = 0;
		for (DayEntry entry : days) {
			long dayTotal = 0;
			for (int i = 0; i < PlanConstants.networkTypeCount; ++i) {
				totalsByNetwork[i] += entry.bytesByNetwork[i];
				dayTotal += entry.bytesByNetwork[i];
			}

			if (peakTotal < dayTotal) {
				peakTotal = dayTotal;
			}
		}

		// Ascending order puts the oldest day at index 0, which the index-based getters rely on.
		Collections.sort(days, new Comparator<DayEntry>() {
			@Override
			public int compare(DayEntry firstEntry, DayEntry secondEntry) {
				return sortKey(firstEntry) - sortKey(secondEntry);
			}
			
			private int sortKey(DayEntry entry) {
				// Months take steps of 33 and years steps of 396, so the key grows with the date.
				// For example, 2020-03-15 gives 799920 + 99 + 15 = 800034.
				return entry.year * 12 * 33 + entry.month * 33 + entry.day; 
			}
		});
	}

	public final int getDayCount() {
		return days.size();
	}
	public final long getPeakTotal() {
		return peakTotal;
	}
	public final long getTotal(NetworkType networkType) {
		return totalsByNetwork[networkType.ordinal()];
	}
	public final long getNetworkDayTotal(NetworkType networkType, int index) {
		return days.get(index).bytesByNetwork[networkType.ordinal()];
	}
	public final long getDayTotal(int index) {
		long total = 0;
		for (int i = 0; i < PlanConstants.networkTypeCount; ++i) {
			total += days.get(index).bytesByNetwork[i];
		}
		return total;
	}
	public final CalendarDate getDay(int index) {
		return new CalendarDate(days.get(index).year,days.get(index).month,days.get(index).day);
	}
	
	private void addEntry(int year, int month, int day, long quantity, NetworkType networkType){
	    DayEntry newEntry = new DayEntry();
        newEntry.year = year;
        newEntry.month = month;
        newEntry.day = day;
        // Only the given network's slot gets the quantity; the other slots stay 0.
        newEntry.bytesByNetwork[networkType.ordinal()] += quantity;
        days.add(newEntry);
	}
}
