package com.velnovel.android.mdm.plan;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Mutable wrapper around a GregorianCalendar in the default time zone. The byte, int-triple,
 * long-with-byte, Date and date-only String constructors set midnight; the others keep the time of
 * day. The formatter only decides what toString prints.
 */
public final class CalendarDate implements Cloneable
{
    private static int lastOffset;
    private DateFormat formatter;
    private final GregorianCalendar calendar;
    
    public CalendarDate() {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        // Replaces the date-only formatter, so toString includes time and milliseconds.
        this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
    }
    
    /**
     * The byte only selects this overload: now, truncated to midnight.
     */
    public CalendarDate(final byte b) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.resetSubDayFields();
    }
    
    public CalendarDate(final int n, final int n2, final int n3) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        // The month is zero-based, as in Calendar.
        this.calendar.set(n, n2, n3);
        this.resetSubDayFields();
    }
    
    public CalendarDate(final long timeInMillis) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.calendar.setTimeInMillis(timeInMillis);
        this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }
    
    public CalendarDate(final long timeInMillis, final byte b) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.calendar.setTimeInMillis(timeInMillis);
        this.resetSubDayFields();
    }
    
    public CalendarDate(final long timeInMillis, final char c) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.calendar.setTimeInMillis(timeInMillis);
        this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
    }
    
    private CalendarDate(final CalendarDate calendarDate) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        // Copies only the instant. The copy has the default zone and a date-only formatter,
        // whatever the source used.
        this.calendar.setTime(calendarDate.calendar.getTime());
    }
    
    public CalendarDate(final String s) throws ParseException {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // The text is read as GMT, and the formatter stays in GMT for toString; the calendar keeps
        // the default zone.
        this.formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.calendar.setTime(this.formatter.parse(s));
    }
    
    public CalendarDate(final String s, final boolean b) throws ParseException {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        // false parses a date and sets local midnight; true parses date and time in the default
        // zone.
        if (!b) {
            this.calendar.setTime(this.formatter.parse(s));
            this.resetSubDayFields();
        }
        else {
            this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            this.calendar.setTime(this.formatter.parse(s));
        }
    }
    
    public CalendarDate(final Date time) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.calendar.setTime(time);
        this.resetSubDayFields();
    }
    
    // Midnight on the first day of the current month.
    public static CalendarDate today() {
        final CalendarDate calendarDate = new CalendarDate((byte)0);
        resetField(calendarDate.calendar, 5);
        return calendarDate;
    }
    
    public static boolean isFirstDayOfWeek(final CalendarDate calendarDate) {
        // Field 7 is DAY_OF_WEEK; the first day of the week comes from the default locale.
        return calendarDate.calendar.getFirstDayOfWeek() == calendarDate.calendar.get(7);
    }
    
    /**
     * Compares month and year only, each read in its own calendar's zone.
     */
    public static boolean isSameMonth(final CalendarDate calendarDate, final CalendarDate calendarDate2) {
        return calendarDate.getMonth() == calendarDate2.getMonth() && calendarDate.getYear() == calendarDate2.getYear();
    }
    
    public final int getGmtOffsetSeconds() {
        // Stores the offset in a field shared by all instances, then switches this formatter to
        // GMT. A second call therefore returns 0, and toString prints GMT.
        CalendarDate.lastOffset = this.formatter.getTimeZone().getOffset(this.calendar.getTime().getTime()) / 1000;
        this.formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return CalendarDate.lastOffset;
    }
    
    public final void useDefaultTimeZone() {
        // Both formatter and calendar change, so printing and field reads agree.
        final TimeZone default1 = TimeZone.getDefault();
        this.formatter.setTimeZone(default1);
        this.calendar.setTimeZone(default1);
    }
    
    public final int getZoneOffsetSeconds() {
        // Uses the formatter's zone, which can differ from the calendar's.
        return this.formatter.getTimeZone().getOffset(this.calendar.getTime().getTime()) / 1000;
    }
    
    @Override
    public final CalendarDate clone() {
        return new CalendarDate(this);
    }
    
    @Override
    public final String toString() {
        return this.formatter.format(this.calendar.getTime());
    }
    
    public final String toDateString() {
        return this.formatter.format(this.calendar.getTime());
    }
    
    /**
     * Calendar field codes: 13 is SECOND, 5 DAY_OF_MONTH, 2 MONTH. add carries into larger fields,
     * and adding a month clamps the day: 31 January plus one month is the last day of February.
     */
    public final void addSeconds(final int n) {
        this.calendar.add(13, n);
    }
    
    public final void addDays(final int n) {
        this.calendar.add(5, n);
    }
    
    public final void addMonths(final int n) {
        this.calendar.add(2, n);
    }
    
    // Days beyond the end of the month move to the first day of the next month.
    public final void setDayOfMonth(final int n) {
        if (this.calendar.getActualMaximum(5) < n) {
            // Moving the month first keeps the result on the 1st of the next month: 31 in April
            // gives 1 May.
            this.calendar.add(2, 1);
            this.calendar.set(5, 1);
        }
        else {
            this.calendar.set(5, n);
        }
    }
    
    public final void clearTime() {
        // Clears minutes, seconds and milliseconds; the hour is kept.
        this.calendar.set(12, 0);
        this.calendar.set(13, 0);
        this.calendar.set(14, 0);
    }
    
    public final boolean isBefore(final CalendarDate calendarDate) {
        // Compares full instants, so the same day at different times is still ordered.
        return this.calendar.before(calendarDate.calendar);
    }
    
    public final boolean isAfter(final CalendarDate calendarDate) {
        return this.calendar.after(calendarDate.calendar);
    }
    
    public final int getHour() {
        return this.calendar.get(11);
    }
    
    public final int getDayOfMonth() {
        return this.calendar.get(5);
    }
    
    public final int getMonth() {
        return this.calendar.get(2);
    }
    
    public final int getYear() {
        return this.calendar.get(1);
    }
    
    public final Date toDate() {
        return new Date(this.calendar.getTime().getTime());
    }
    
    public final long getTimeMillis() {
        return this.calendar.getTimeInMillis();
    }
    
    public final int compareWith(final CalendarDate calendarDate) {
        return this.calendar.compareTo(calendarDate.calendar);
    }
    
    @Override
    public final boolean equals(final Object o) {
        // Equal when day, month and year match; time of day and zone are ignored.
        boolean b = false;
        if (o == null || !(o instanceof CalendarDate)) {
            b = false;
        }
        else {
            final CalendarDate calendarDate = (CalendarDate)o;
            if (calendarDate == this) {
                b = true;
            }
            else if (this.getDayOfMonth() == calendarDate.getDayOfMonth() && this.getMonth() == calendarDate.getMonth() && this.getYear() == calendarDate.getYear()) {
                b = true;
            }
            else {
                b = false;
            }
        }
        return b;
    }
    
    @Override
    public final int hashCode() {
        // Built from the same fields as equals, so equal dates hash alike.
        return (this.getYear() * 12 + this.getMonth()) * 31 + this.getDayOfMonth();
    }
    
    private void resetSubDayFields() {
        // 11 is HOUR_OF_DAY, followed by MINUTE, SECOND and MILLISECOND, each set to its minimum
        // of 0.
        resetField(this.calendar, 11);
        resetField(this.calendar, 12);
        resetField(this.calendar, 13);
        resetField(this.calendar, 14);
    }
    
    private static void resetField(final Calendar calendar, final int n) {
        calendar.set(n, calendar.getActualMinimum(n));
    }

}
