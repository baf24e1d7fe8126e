/*
 * Fills a ListView with one row per entry of an AppDataForAllTime model. Each row shows a coloured
 * horizontal bar, a date label and a megabyte count. Bar widths are scaled against the model's
 * peak percent, so the largest entry spans 60% of the screen width and the others shrink in
 * proportion.
 */
package com.velnovel.android.mdm.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdm.usage.AppDataForAllTime;
import com.velnovel.android.mdmpaid.R;
import com.velnovel.android.mdmpaid.gui.view.views.Bar;

/**
 * Adapts over an AppDataForAllTime to populate a ListView
 */
public final class AppHistoryAdapter extends BaseAdapter
{
    private final AppDataForAllTime model;
    private final LayoutInflater inflater;
    private final Activity activity;

    /* Bar Fields */
    private final int barMaxWidth;

    public AppHistoryAdapter(Activity activity, AppDataForAllTime model)
    {
        this.model = model;
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();

        // Computed once at construction and final, so a later change in screen width is not picked
        // up by this adapter. For example, a 1080-pixel screen gives 648.
        this.barMaxWidth = (int) (PlanUtils.getScreenWidth(activity) * 0.6);
    }

    @Override
    public final int getCount()
    {
        return this.model.getEntryCount();
    }

    @Override
    public final Object getItem(int position)
    {
        // Returns the position itself rather than a model entry, so callers of getItem get back a
        // boxed Integer.
        return position;
    }

    @Override
    public final long getItemId(int position)
    {
        return (long) position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        /* Protect against retained/non-retained instances */
        if (convertView == null)
        {
            // Inflated with attachToRoot false because the ListView adds the row itself. A
            // recycled row skips this step, and every view in it is overwritten below.
            convertView = this.inflater.inflate(R.layout.app_history_item, parent, false);
        }

        /* Bar */
        Bar bar = (Bar) convertView.findViewById(R.id.app_history_item_bar);
        bar.setBarColor(PlanUtils.getPieColor(position));
        ViewGroup.LayoutParams barLayout = bar.getLayoutParams();

        float peakPercent = this.model.getPeakPercent();
        // Width is this entry's share of the peak: with barMaxWidth 648, percent 15 and peak 30
        // the bar is 324 px wide. When the peak is 0 the division is skipped and the bar gets zero
        // width.
        if (peakPercent != 0)
            barLayout.width = (int) ((barMaxWidth * this.model.getPercent(position)) / peakPercent);
        else
            barLayout.width = 0;
        // Assigning the params back is what makes the bar lay out again at the new width.
        bar.setLayoutParams(barLayout);

        // The model builds the label from the position and the activity's resources, so it can use
        // localised strings.
        String dateString = this.model.getHeaderLabel(position, activity.getResources());

        /* Label */
        ((TextView) convertView.findViewById(R.id.app_history_item_date)).setText(dateString);

        /* Bytes */
        ((TextView) convertView.findViewById(R.id.app_history_item_quantity)).setText(PlanUtils
                .formatMegabytes(this.model.getBytes(position))
                + " MB");

        return convertView;
    }
}
