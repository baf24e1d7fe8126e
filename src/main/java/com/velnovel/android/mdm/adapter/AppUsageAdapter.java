/*
 * Fills a ListView with one row per app from an AppsDataForTimeSpan model: a coloured bar, the app
 * label, its percent share, its megabytes and its icon. Bars are scaled against maxUsage, which
 * starts at the model's peak percent and can be replaced through setMaxUsage. Tapping a row starts
 * AppHistoryActivity for that package, passing the package name, label and network type as extras.
 * The catch-all entry gets no click handling.
 */
package com.velnovel.android.mdm.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdm.usage.AppsDataForTimeSpan;
import com.velnovel.android.mdmpaid.R;
import com.velnovel.android.mdmpaid.gui.view.AppHistoryActivity;
import com.velnovel.android.mdmpaid.gui.view.views.Bar;

import java.util.List;

/**
 * Adapts over an AppsDataForTimeSpan to populate a ListView
 */
public final class AppUsageAdapter extends BaseAdapter
{
    private final AppsDataForTimeSpan model;
    /**
     * Lists all the packages that are installed on the device.
     */
    private final List<PackageInfo> installedPackages;
    private final LayoutInflater inflater;
    private final Activity activity;
    private final PlanConstants.NetworkType planArea;

    /* Bar Fields */
    private final int barMaxWidth;
    /**
     * Denominator for every bar width; a value of 0 makes every bar zero wide. A new value affects
     * only rows drawn afterwards, so rows already on screen change only when getView runs for them
     * again.
     */
    private float maxUsage;

    /**
     * Opens the history screen for one row. The position is fixed when the listener is made, so
     * getView attaches a fresh listener each time it binds a recycled row.
     */
    private final class AppClickListener implements View.OnClickListener
    {
        private AppUsageAdapter adapter;
        private final int position;

        AppClickListener(int position)
        {
            this.adapter = AppUsageAdapter.this;
            this.position = position;
        }

        @Override
        public final void onClick(View v)
        {
            Intent intent = new Intent(adapter.activity, AppHistoryActivity.class);
            intent.putExtra("PackageName", adapter.model.getPackageName(position));
            intent.putExtra("AppName", adapter.model.getLabel(position));
            // The network type is sent as its toString form, so it arrives as a string rather than
            // an enum.
            intent.putExtra("PlanArea", adapter.planArea.toString());
            adapter.activity.startActivity(intent);
        }
    }

    public AppUsageAdapter(Activity activity, AppsDataForTimeSpan model, PlanConstants.NetworkType planArea)
    {
        this.model = model;
        this.activity = activity;
        this.planArea = planArea;
        this.inflater = this.activity.getLayoutInflater();
        // Fetched once with flags 0 and reused for every icon lookup in getView, so apps installed
        // after construction are not in this list.
        this.installedPackages = this.activity.getPackageManager().getInstalledPackages(0);

        // Bars get at most 45% of the screen width, for example 486 px on a 1080 px screen.
        this.barMaxWidth = (int) (PlanUtils.getScreenWidth(activity) * 0.45);
        this.maxUsage = this.model.getPeakPercent();
    }

    @Override
    public final int getCount()
    {
        return this.model.getEntryCount();
    }

    @Override
    public final Object getItem(int position)
    {
        // Unlike AppHistoryAdapter, this returns the model's entry object for the position, not
        // the position.
        return this.model.getEntry(position);
    }

    @Override
    public final long getItemId(int position)
    {
        return (long) position;
    }

    public final void setMaxUsage(float newMaxUsage)
    {
        this.maxUsage = newMaxUsage;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        /* Protect against retained/non-retained instances */
        if (convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.apps_bar_item, parent, false);
        }

        /* Bar */
        Bar bar = (Bar) convertView.findViewById(R.id.apps_bar_item_bar);
        bar.setBarColor(PlanUtils.getPieColor(position));

        // The percent is shown with one decimal through String.format, which uses the default
        // locale, so the separator may be a comma.
        float percent = this.model.getPercent(position);
        long bytes = this.model.getBytes(position);
        String packageName = this.model.getPackageName(position);
        String label = this.model.getLabel(position);

        ViewGroup.LayoutParams barLayout = bar.getLayoutParams();
        // Width = barMaxWidth * percent / maxUsage: with 486 px, 20% and a maxUsage of 40 the bar
        // is 243 px wide.
        if (maxUsage != 0)
            barLayout.width = (int) ((barMaxWidth * percent) / maxUsage);
        else
            barLayout.width = 0;
        bar.setLayoutParams(barLayout);

        /* Label */
        ((TextView) convertView.findViewById(R.id.apps_bar_item_name)).setText(label);
        /* Percent */
        ((TextView) convertView.findViewById(R.id.apps_bar_item_percent)).setText(
                String.format("%.1f", percent) + "%");
        /* Bytes */
        ((TextView) convertView.findViewById(R.id.apps_bar_item_quantity)).setText(PlanUtils
                .formatMegabytes(bytes)
                + " MB");

        /* Find the Icon */
        ((ImageView) convertView.findViewById(R.id.apps_bar_item_icon)).setImageDrawable(PlanUtils.getAppIcon(
                packageName, installedPackages, activity));
        final ImageView showHistoryIcon = (ImageView) convertView.findViewById(R.id.apps_bar_item_show_history);

        // Rows are recycled, so both branches must set the listener and the icon visibility;
        // otherwise a reused row would keep the previous app's listener. The marker package name
        // identifies the aggregated entry, which has no history screen. INVISIBLE rather than GONE
        // keeps the row's layout width the same.
        if (!"__velnovel_mbm_pkg_name_for_other__".equals(packageName))
        {
            convertView.setOnClickListener(new AppClickListener(position));
            showHistoryIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            // This is Miscellaneous
            convertView.setOnClickListener(null);
            showHistoryIcon.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
