package com.velnovel.android.mdm.usage;

import android.content.res.Resources;
import android.util.Log;

import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdmpaid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Traffic data for all time. This is the information needed to render a bar
 * chart with months on X axis.
 */
public final class AppDataForAllTime {
	/**
	 * Data items for bar chart.
	 */
	private static final class MonthEntry {
		public int year;
		public int month;
		public long bytes;
		public float percent;
	}
	
	private final List<MonthEntry> entries = new ArrayList<MonthEntry>();
	private float peakPercent;
	private long totalBytes;
	private final int alignment;

	/**
	 * Constructor
	 * @param alignment plan alignment. 0 for calendar months, otherwise the plan billing day
	 */
	public AppDataForAllTime(int alignment) {
		// The same value sets period bucketing in addUsage and the header wording in
		// getHeaderLabel.
		this.alignment = alignment;
	}

	/**
	 * Add usage for a given month
	 * @param date date inside the month for which to add usage
	 * @param quantity how much data was used 
	 */
	public final void addUsage(CalendarDate date, long quantity) {
		if (quantity >= 0) {
			// Usage is grouped by the year and month of the date returned for this alignment, not
			// by the raw date's month.
			final CalendarDate beginOfPeriod = PlanUtils.withDayOfMonth(date, alignment);
			final int year = beginOfPeriod.getYear();
			final int month = beginOfPeriod.getMonth();

			boolean found = false;
			for (MonthEntry entry : entries) {
				if (entry.year == year && entry.month == month) {
					found = true;
					entry.bytes += quantity;
					break;
				}
			}

			if (!found) {
				MonthEntry entry = new MonthEntry();
				entry.year = year;
				entry.month = month;
				entry.bytes = quantity;
				entries.add(entry);
			}
		}
		else {
			String errorMsg = "quantity is less than 0:" + quantity;
			Log.e("AppDataForAllTime", errorMsg);
		}
	}

	/**
	 * Compute percentages relative to total.
	 * This needs to be called before reading the values from this object.
	 */
	public final void computePercentages() {
		// totalBytes is not reset, so a second call adds all entries to it again.
		for (MonthEntry entry : entries) {
			totalBytes += entry.bytes;
		}

		Collections.sort(entries, new Comparator<MonthEntry>() {
			@Override
			public int compare(MonthEntry firstEntry, MonthEntry secondEntry) {
				// The arguments are reversed, so the newest month comes first. The key for March
				// 2021 is 2021 * 12 + 3 = 24255.
				return sortKey(secondEntry) - sortKey(firstEntry);
			}
			
			private int sortKey(MonthEntry entry) {
				return entry.year * 12 + entry.month; 
			}
		});

		for (MonthEntry entry : entries) {
			// If totalBytes is 0, every percent becomes NaN (0f / 0) and peakPercent stays 0.
			entry.percent = 100.0f * entry.bytes / totalBytes;
			if (peakPercent < entry.percent) {
				peakPercent = entry.percent;
			}
		}
	}

	public final int getEntryCount() {
		return entries.size();
	}
	public final float getPeakPercent() {
		return peakPercent;
	}
	public final long getTotalBytes() {
		return totalBytes;
	}
	public final long getBytes(int index) {
		return entries.get(index).bytes;
	}
	public final float getPercent(int index) {
		return entries.get(index).percent;
	}
	public final String getHeaderLabel(int index, Resources resources) {
		final MonthEntry entry = entries.get(index);
		// Day 1 is used only to name the month and year; the billing day is not shown.
		final CalendarDate calendarDate = new CalendarDate(entry.year, entry.month, 1);
		final String month = new SimpleDateFormat("MMMM").format(calendarDate.toDate());
		final String year = new SimpleDateFormat("yyyy").format(calendarDate.toDate());

		if (alignment == 0) {
			return String.format(resources.getString(R.string.header_month_mask), month, year);
		} else {
			return String.format(resources.getString(R.string.header_billing_month_mask), month, year);
		}
	}
}
