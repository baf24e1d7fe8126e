package com.velnovel.android.mdm.usage;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Traffic data for application list. This is the information needed to render
 * the list of applications that consumed data in a period of time. The list is
 * sorted descending by byte consumption.
 */
public final class AppsDataForTimeSpan {
    public static final class AppEntry {
        public long bytes;
        public float percent;
        public String packageName;
        public String label;
    }

    private final List<AppEntry> entries = new ArrayList<AppEntry>();
    private float peakPercent;
    private long totalBytes;

    /**
     * Copy details from another application list.
     * @param otherEntry another application list
     */
    public final void copyFrom(AppsDataForTimeSpan otherEntry) {
        // Entries are rebuilt through addUsage as new objects, so later changes to the other list
        // do not reach this one.
        entries.clear();
        for (AppEntry otherApp : otherEntry.entries) {
            addUsage(otherApp.packageName, otherApp.label, otherApp.bytes);
        }
        // The total is copied rather than summed again, so percentages match the source even if it
        // was merged or trimmed.
        totalBytes = otherEntry.totalBytes;
        recomputePercentages();
    }

    /**
     * Add consumption for a given package name.
     * @param packageName package name
     * @param label package name formatted for display
     * @param quantity how much data was consumed
     */
    public final void addUsage(String packageName, String label, long quantity) {
        if (quantity >= 0) {
            for (AppEntry entry : entries) {
                // Entries are matched by package name only. The first label seen is kept, and a
                // null stored package name throws here.
                if (entry.packageName.equals(packageName)) {
                    entry.bytes += quantity;
                    return;
                }
            }

            AppEntry entry = new AppEntry();
            entry.packageName = packageName;
            entry.label = label;
            entry.bytes = quantity;
            entries.add(entry);
        } else {
            String errorMsg = "quantity is less than 0:" + quantity;
            Log.e("AppsDataForTimeSpan", errorMsg);
        }
    }

    /**
     * Compute totals.
     * This must be called before reading values from this object.
     */
    public final void computeTotals() {
        // totalBytes is not reset, so a repeated call counts all entries twice.
        for (AppEntry entry : entries) {
            totalBytes += entry.bytes;
        }

        Collections.sort(entries, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry firstEntry, AppEntry secondEntry) {
                // Comparing instead of subtracting avoids overflow when the long difference is
                // cast to int. Larger consumers come first.
                return firstEntry.bytes == secondEntry.bytes ? 0 : (firstEntry.bytes > secondEntry.bytes ? -1 : 1);
            }
        });

        recomputePercentages();
    }

    /**
     * Merge the smallest entries and add a new entry for those.
     * The list is trimmed to 8 items, the first 7 items being the largest consuming application,
     * and the last item is "Other" label.
     */
    public final void mergeSmallest() {
        // leave only top 7
        if (entries.size() > 8) {
            long other = 0;
            // Removing from the end keeps the indexes still to visit valid. Indexes 0 to 6 remain,
            // which are the top seven only after computeTotals has sorted. For example, 12 entries
            // lose 5 and end at 8.
            for (int index = entries.size() - 1; index >= 7; --index) {
                other += entries.get(index).bytes;
                entries.remove(index);
            }
            // "Other" is appended last. The moved bytes keep the total unchanged, so percentages
            // still add up to the same sum.
            addUsage("__velnovel_mbm_pkg_name_for_other__", "Other", other);
            recomputePercentages();
        }
    }

    public final int getEntryCount() {
        return entries.size();
    }
    public final AppEntry getEntry(int index) {
        return entries.get(index);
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
    public final String getLabel(int index) {
        return entries.get(index).label;
    }
    public final String getPackageName(int index) {
        return entries.get(index).packageName;
    }
    public final float getPercent(int index) {
        return entries.get(index).percent;
    }

    private void recomputePercentages() {
        // When totalBytes is 0, the old percents are kept and peakPercent stays 0.
        peakPercent = 0;
        if (totalBytes > 0) {
            for (AppEntry entry : entries) {
                entry.percent = 100.0f * entry.bytes / totalBytes;
                if (peakPercent < entry.percent) {
                    peakPercent = entry.percent;
                }
            }
        }
    }
}
