/*
 * Static helpers for the plan screens: labels and icons for the enums, megabyte formatting to one
 * decimal, the day arithmetic PlanRefreshData uses to find periods and days left, app icons from
 * the installed package list or bundled assets, and recursive pausing or resuming of WebView
 * timers in a view tree. The only state is the pie colour table, filled once in the static block.
 * formatNumber depends on PlanConstants.LESS_THAN_PREFIX, which itself calls
 * getDefaultDecimalText, so the two classes load together.
 */
package com.velnovel.android.mdm.plan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.velnovel.android.mdm.plan.PlanConstants.ChartStyle;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdmpaid.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class PlanUtils
{
    private static final int[] pieColors;
    
    /**
     * A null argument makes the switch throw NullPointerException.
     */
    public static NetworkType convertPlanNetwork(final PlanConstants.PlanNetwork planNetwork) {
        NetworkType networkType = null;
        switch (planNetwork) {
            case HOME:
                networkType = PlanConstants.NetworkType.HOME;
                break;
            case ROAMING:
                networkType = PlanConstants.NetworkType.ROAMING;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return networkType;
    }
    
    public static boolean isPositive(final int value) {
        return value > 0;
    }
    
    /**
     * Converts bytes to megabytes by dividing by 1048576 (2 to the 20th), so 1572864 bytes gives
     * "1.5".
     */
    public static String formatMegabytes(long quantity) {
        return formatNumber(quantity / 1048576.0);
    }

    /**
     * Rounds to one decimal: 2.34 becomes 23.4, rounds to 23, divides back to 2.3 and prints
     * "2.3". A value of 3.0 has no fraction, so it prints "3".
     */
    public static String formatNumber(final double value) { 
        final double pow = Math.pow(10, 1);
        final double rounded = Math.round(value * pow) / pow;
        String text;
        // Values that round to zero but are not zero are shown as "<0.1"
        if (rounded == 0 && value > 0) {
            text = PlanConstants.LESS_THAN_PREFIX;
        }
        else {
            final int whole = (int)rounded;
            if (rounded > whole) {
                text = "" + rounded;
            }
            else {
                text = "" + whole;
            }
        }
        return text;
    }
    
    // Number of days stepped from the first date until it reaches the second; -1 if the first is later.
    public static int countDaysBetween(final CalendarDate calendarDate, final CalendarDate calendarDate2) {
        // Steps one day at a time, so the cost grows with the gap, and equal instants give 0. The
        // comparison uses full instants, so midnight and noon of the same day give 1.
        final CalendarDate day = calendarDate.clone();
        int days;
        if (day.isAfter(calendarDate2)) {
            days = -1;
        }
        else {
            for (days = 0; day.isBefore(calendarDate2); ++days) {
                day.addDays(1);
            }
        }
        return days;
    }
    
    /**
     * The sentinel package name selects the bundled icon for other apps. Otherwise the first
     * package with a matching name and non-null versionName and applicationInfo supplies the icon.
     * No match or a null list falls back to the default asset, and a failed asset read returns
     * null.
     */
    public static Drawable getAppIcon(final String packageName, final List<PackageInfo> list, final Context context) {
        Drawable icon = null;
        if ("__velnovel_mbm_pkg_name_for_other__".equals(packageName)) {
            icon = loadOtherIcon(context.getAssets());
        }
        else {
            if (list != null) {
                for (final PackageInfo packageInfo : list) {
                    if (packageInfo.versionName != null && packageInfo.applicationInfo != null && packageInfo.packageName != null && packageInfo.packageName.equals(packageName)) {
                        return packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                    }
                }
            }
            icon = loadDefaultIcon(context.getAssets());
        }
        return icon;
    }
    
    /**
     * The index wraps, so 10 picks the same colour as 2 with an eight-entry table. A negative index
     * gives a negative remainder and throws.
     */
    public static int getPieColor(final int index) {
        return pieColors[index % pieColors.length];
    }
    
    /**
     * Width in pixels of the default display.
     */
    public static int getScreenWidth(final Activity activity) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }
    
    /**
     * The double 0.1 converted to a string, which is "0.1".
     */
    public static String getDefaultDecimalText() {
        return "" + 0.1;
    }
    
    // First day of the month in which the period containing the date starts, for the given billing day.
    public static CalendarDate withDayOfMonth(final CalendarDate calendarDate, final int billingDay) {
        // With billing day 15, a date on day 10 gives the first of the previous month and a date
        // on day 20 gives the first of its own month. Billing day 0 always gives the first of the
        // date's own month. The argument is not changed.
        final CalendarDate monthStart = calendarDate.clone();
        monthStart.setDayOfMonth(1);
        if (billingDay != 0 && calendarDate.getDayOfMonth() < billingDay) {
            monthStart.addMonths(-1);
        }
        return monthStart;
    }
    
    public static void requestAdIfNeeded(final AdView adView) {
        if (!adView.a_4()) {
            adView.a(new com.google.ads.b());
        }
    }
    
    public static void stopAd(final AdView adView) {
        adView.a();
    }
    
    /**
     * Walks the child views depth first. A WebView is paused without descending into it, since
     * WebView is itself a ViewGroup.
     */
    public static void pauseWebViews(final ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View child = viewGroup.getChildAt(i);
            if (child instanceof WebView) {
                ((WebView)child).pauseTimers();
            }
            else if (child instanceof ViewGroup) {
                pauseWebViews((ViewGroup)child);
            }
        }
    }
    
    /**
     * Walks the tree the same way as pauseWebViews, resuming instead of pausing.
     */
    public static void resumeWebViews(final ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View child = viewGroup.getChildAt(i);
            if (child instanceof WebView) {
                ((WebView)child).resumeTimers();
            }
            else if (child instanceof ViewGroup) {
                resumeWebViews((ViewGroup)child);
            }
        }
    }
    
    public static String getNetworkLabel(final Resources resources, final NetworkType networkType) {
        String label = null;
        switch (networkType) {
            case HOME:
                label = resources.getString(R.string.home_network);
                break;
            case ROAMING:
                label = resources.getString(R.string.roaming);
                break;
            case WIFI:
                label = resources.getString(R.string.wifi);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return label;
    }
    
    /**
     * Returns the label for switching to the other style, so PIE gives the bar-chart text.
     */
    public static String getChartToggleLabel(final Resources resources, final ChartStyle chartStyle) {
        String label = null;
        switch (chartStyle) {
            case PIE:
                label = resources.getString(R.string.show_bar_chart);
                break;
            case BAR:
                label = resources.getString(R.string.show_pie_chart);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return label;
    }
    
    /**
     * Returns the icon for the other style, matching getChartToggleLabel.
     */
    public static int getChartToggleIcon(final ChartStyle chartStyle) {
        int icon = 0;
        switch (chartStyle) {
            case PIE:
                icon = R.drawable.ic_menu_bar;
                break;
            case BAR:
                icon = R.drawable.ic_menu_pie;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return icon;
    }
    
    /**
     * An IOException from open or close yields null.
     */
    private static Drawable loadDefaultIcon(final AssetManager assetManager) {
        Drawable drawable = null;
        try {
            final InputStream stream = assetManager.open("ic_default_app.png");
            drawable = Drawable.createFromStream(stream, null);
            stream.close();
        }
        catch (IOException ex) {
            drawable = null;
        }
        return drawable;
    }
    
    private static Drawable loadOtherIcon(final AssetManager assetManager) {
        Drawable drawable = null;
        try {
            final InputStream stream = assetManager.open("ic_item_other.png");
            drawable = Drawable.createFromStream(stream, null);
            stream.close();
        }
        catch (IOException ex) {
            drawable = null;
        }
        return drawable;
    }

    /**
     * Looks up the string itself and shows it for the long duration.
     */
    public static void showToast(final int resId, final Context context) {
        Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_LONG).show();
    }
    
    static {
        final int[] colors = { -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182, -3066069, -42752, -11776, -8992214, -10961968, -5607974, -10724124, -2008182 };
        // Class loading fails if the table has fewer than eight entries; getPieColor wraps indexes
        // over the table's full length.
        if (colors.length < 8) {
            throw new IllegalStateException("Utils.getInitialColorsForPieChart(). the length of the list is less than GlobalConstants.MAX_ITEMS_IN_APPS_LIST");
        }
        pieColors = colors;
    }
}
