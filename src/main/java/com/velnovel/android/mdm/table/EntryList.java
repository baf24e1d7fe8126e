package com.velnovel.android.mdm.table;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Holds a list of entries.
 * </p>
 * 
 */
public final class EntryList {

    /**
     * The list of entries for this group.
     */
    private final List<Entry> entries = new ArrayList<Entry>();

    /**
     * <p>
     * Stores information about an entry row.
     * </p>
     * 
     */
    private static final class Entry {

        /** The value of this entry. */
        public int value;

        /** The title of this entry. */
        public String title;

        /** Name of the entry. */
        public String label;

        /**
         * <p>
         * Instantiates an entry.
         * </p>
         * 
         * @param label
         *            the label
         * @param title
         *            the title
         * @param value
         *            the value
         */
        Entry(String label, String title, int value) {
            this.value = value;
            this.title = title;
            this.label = label;
        }
    }

    /**
     * <p>
     * Adds an entry.
     * </p>
     * 
     * @param label
     *            the label of the entry
     * @param title
     *            the title of the entry
     * @param value
     *            the value of the entry
     */
    public final void addEntry(String label, String title, int value) {
        // Entries keep insertion order, so a position means the order of addEntry calls.
        // Duplicates and null label or title are stored as given.
        this.entries.add(new Entry(label, title, value));
    }

    /**
     * <p>
     * Gets the number of entries.
     * </p>
     * 
     * @return the number of entries
     */
    public final int size() {
        return this.entries.size();
    }

    /**
     * <p>
     * Gets the label of an entry.
     * </p>
     * 
     * @param entryPosition
     *            the entry position
     * @return the label
     */
    public final String getLabel(int entryPosition) {
        // A position outside 0 to size()-1 throws IndexOutOfBoundsException from the list. The
        // same holds for getValue and getTitle.
        return this.entries.get(entryPosition).label;
    }

    /**
     * <p>
     * Gets the value of an entry.
     * </p>
     * 
     * @param entryPosition
     *            the entry position
     * @return the value
     */
    public final int getValue(int entryPosition) {
        return this.entries.get(entryPosition).value;
    }

    /**
     * <p>
     * Gets the string title of an entry.
     * </p>
     * 
     * @param entryPosition
     *            the entry position
     * @return the title
     */
    public final String getTitle(int entryPosition) {
        return this.entries.get(entryPosition).title;
    }

}
