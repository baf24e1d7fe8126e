/*
 * Wraps a GregorianCalendar holding one instant, together with a DateFormat whose pattern each
 * constructor picks, so toString and toDateString print a date only, seconds or milliseconds
 * depending on how the object was made. Several constructors reset hours through milliseconds to
 * give midnight in the default zone, and the others keep the exact instant. equals and hashCode
 * look only at year, month and day, while isBefore, isAfter and compareWith compare full instants,
 * so two equal dates can still order apart. Mutators change the wrapped calendar in place. clone
 * copies the instant but starts again from the date-only pattern and a fresh default-zone
 * calendar.
 */
package com.velnovel.android.mdm.plan;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class CalendarDate implements Cloneable
{
    /**
     * Shared by every instance; holds the value most recently returned by getGmtOffsetSeconds on
     * any object.
     */
    private static int lastOffset;
    /**
     * Starts as a date-only pattern in every constructor, and some constructors replace it.
     * getGmtOffsetSeconds and useDefaultTimeZone change its zone, which changes what toString
     * prints.
     */
    private DateFormat formatter;
    private final GregorianCalendar calendar;
    
    /**
     * The current instant, printed with milliseconds.
     */
    public CalendarDate() {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
    }
    
    /**
     * The current day at midnight in the default zone; the byte only selects this overload and is
     * never read.
     */
    public CalendarDate(final byte b) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.resetSubDayFields();
    }
    
    /**
     * month is zero-based as in Calendar, so 0 is January. set leaves the current time of day in
     * place until resetSubDayFields clears it. With the default lenient calendar, day 32 of a
     * 31-day month rolls to day 1 of the next.
     */
    public CalendarDate(final int year, final int month, final int day) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.calendar.set(year, month, day);
        this.resetSubDayFields();
    }
    
    /**
     * The exact instant, printed to the second.
     */
    public CalendarDate(final long timeInMillis) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.calendar.setTimeInMillis(timeInMillis);
        this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }
    
    /**
     * Midnight of the day that contains the instant, in the default zone.
     */
    public CalendarDate(final long timeInMillis, final byte b) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.calendar.setTimeInMillis(timeInMillis);
        this.resetSubDayFields();
    }
    
    /**
     * The exact instant, printed with milliseconds; the char only selects this overload.
     */
    public CalendarDate(final long timeInMillis, final char c) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.calendar.setTimeInMillis(timeInMillis);
        this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
    }
    
    /**
     * Copies only the instant. The copy has the date-only pattern and default zones, whatever the
     * source used.
     */
    private CalendarDate(final CalendarDate calendarDate) {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.calendar.setTime(calendarDate.calendar.getTime());
    }
    
    /**
     * Parses date and time to the second as GMT, and the formatter stays in GMT, so toString also
     * prints GMT. Text without the time part throws ParseException.
     */
    public CalendarDate(final String text) throws ParseException {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        this.formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.calendar.setTime(this.formatter.parse(text));
    }
    
    /**
     * Unlike the one-argument form, both branches parse in the default zone. withTime false needs
     * only yyyy-MM-dd and yields midnight.
     */
    public CalendarDate(final String text, final boolean withTime) throws ParseException {
        this.formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.calendar = new GregorianCalendar();
        if (!withTime) {
            this.calendar.setTime(this.formatter.parse(text));
            this.resetSubDayFields();
        }
        else {
            this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            this.calendar.setTime(this.formatter.parse(text));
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
        resetField(calendarDate.calendar, Calendar.DAY_OF_MONTH);
        return calendarDate;
    }
    
    public static boolean isFirstDayOfWeek(final CalendarDate calendarDate) {
        // The first day of the week comes from the default locale.
        return calendarDate.calendar.getFirstDayOfWeek() == calendarDate.calendar.get(Calendar.DAY_OF_WEEK);
    }
    
    /**
     * Compares Calendar.MONTH and YEAR, so the same month in different years does not match; the
     * days are ignored.
     */
    public static boolean isSameMonth(final CalendarDate calendarDate, final CalendarDate calendarDate2) {
        return calendarDate.getMonth() == calendarDate2.getMonth() && calendarDate.getYear() == calendarDate2.getYear();
    }
    
    /**
     * Reads the formatter zone's offset at this instant in seconds (7200 for a zone two hours
     * east), stores it in the shared lastOffset, then switches the formatter to GMT. After that,
     * toString prints GMT times and a second call returns GMT's offset of 0.
     */
    public final int getGmtOffsetSeconds() {
        CalendarDate.lastOffset = this.formatter.getTimeZone().getOffset(this.calendar.getTime().getTime()) / 1000;
        this.formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return CalendarDate.lastOffset;
    }
    
    /**
     * Puts formatter and calendar on the same default zone, replacing a GMT formatter left by the
     * String constructor or getGmtOffsetSeconds.
     */
    public final void useDefaultTimeZone() {
        final TimeZone zone = TimeZone.getDefault();
        this.formatter.setTimeZone(zone);
        this.calendar.setTimeZone(zone);
    }
    
    /**
     * Gives the same offset as getGmtOffsetSeconds, but without changing the formatter.
     */
    public final int getZoneOffsetSeconds() {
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
    
    /**
     * Gives the same output as toString, with the pattern chosen by the constructor.
     */
    public final String toDateString() {
        return this.formatter.format(this.calendar.getTime());
    }
    
    /**
     * add carries into larger fields, and adding a month clamps the day: 31 January plus one month
     * is the last day of February.
     */
    public final void addSeconds(final int seconds) {
        this.calendar.add(Calendar.SECOND, seconds);
    }
    
    public final void addDays(final int days) {
        this.calendar.add(Calendar.DAY_OF_MONTH, days);
    }
    
    public final void addMonths(final int months) {
        this.calendar.add(Calendar.MONTH, months);
    }
    
    // Days beyond the end of the month move to the first day of the next month.
    public final void setDayOfMonth(final int day) {
        // In a 30-day month, day 31 becomes day 1 of the next month. Day 0 goes to set and, with
        // the lenient default, lands on the last day of the previous month.
        if (this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < day) {
            this.calendar.add(Calendar.MONTH, 1);
            this.calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        else {
            this.calendar.set(Calendar.DAY_OF_MONTH, day);
        }
    }
    
    /**
     * HOUR_OF_DAY is not touched, so 14:25 becomes 14:00; resetSubDayFields is what gives
     * midnight.
     */
    public final void clearTime() {
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);
    }
    
    /**
     * Compares full instants including time of day, so two objects that equals treats as the same
     * can still be before or after each other.
     */
    public final boolean isBefore(final CalendarDate calendarDate) {
        return this.calendar.before(calendarDate.calendar);
    }
    
    public final boolean isAfter(final CalendarDate calendarDate) {
        return this.calendar.after(calendarDate.calendar);
    }
    
    public final int getHour() {
        return this.calendar.get(Calendar.HOUR_OF_DAY);
    }
    
    public final int getDayOfMonth() {
        return this.calendar.get(Calendar.DAY_OF_MONTH);
    }
    
    public final int getMonth() {
        return this.calendar.get(Calendar.MONTH);
    }
    
    public final int getYear() {
        return this.calendar.get(Calendar.YEAR);
    }
    
    /**
     * Returns a new Date on each call, so changing it does not affect this object.
     */
    public final Date toDate() {
        return new Date(this.calendar.getTime().getTime());
    }
    
    public final long getTimeMillis() {
        return this.calendar.getTimeInMillis();
    }
    
    /**
     * Negative, zero or positive by instant, as in Calendar.compareTo.
     */
    public final int compareWith(final CalendarDate calendarDate) {
        return this.calendar.compareTo(calendarDate.calendar);
    }
    
    @Override
    public final boolean equals(final Object o) {
        // Each side reads its fields in its own calendar's zone, so the same instant can compare
        // unequal when the zones differ; time of day is ignored.
        boolean equal = false;
        if (o == null || !(o instanceof CalendarDate)) {
            equal = false;
        }
        else {
            final CalendarDate calendarDate = (CalendarDate)o;
            if (calendarDate == this) {
                equal = true;
            }
            else if (this.getDayOfMonth() == calendarDate.getDayOfMonth() && this.getMonth() == calendarDate.getMonth() && this.getYear() == calendarDate.getYear()) {
                equal = true;
            }
            else {
                equal = false;
            }
        }
        return equal;
    }
    
    /**
     * Month 1, day 3 of year 2 gives (2 * 12 + 1) * 31 + 3 = 778.
     */
    @Override
    public final int hashCode() {
        // Built from the same fields as equals, so equal dates hash alike.
        return (this.getYear() * 12 + this.getMonth()) * 31 + this.getDayOfMonth();
    }
    
    private void resetSubDayFields() {
        // Each field is set to its minimum of 0.
        resetField(this.calendar, Calendar.HOUR_OF_DAY);
        resetField(this.calendar, Calendar.MINUTE);
        resetField(this.calendar, Calendar.SECOND);
        resetField(this.calendar, Calendar.MILLISECOND);
    }
    
    /**
     * Sets a field to the smallest value it can take in the current month: 0 for the time fields
     * and 1 for DAY_OF_MONTH, which is how today() reaches the first of the month.
     */
    private static void resetField(final Calendar calendar, final int field) {
        calendar.set(field, calendar.getActualMinimum(field));
    }

}
