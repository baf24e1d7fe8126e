/*
 * Shows a list of strings from a Vector, one TextView per row. A parallel names array can be read
 * back by position through getName, but only the items are ever displayed. Row count, getItem and
 * the row text all come from items.
 */
package com.velnovel.android.mdm.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnovel.android.mdmpaid.R;

import java.util.Vector;

public final class RestoreAdapter extends BaseAdapter
{
    /**
     * The caller's Vector is kept by reference, so later changes to it change what the adapter
     * reports.
     */
    private Vector<String> items;
    private final String[] names;
    private final LayoutInflater inflater;

    @Override
    public final Object getItem(int i)
    {
        return getItemAt(i);
    }

    public RestoreAdapter(Activity activity, String[] names, Vector<String> items)
    {
        this.names = names;
        this.items = items;
        this.inflater = activity.getLayoutInflater();
    }

    public final int getCount()
    {
        return this.items.size();
    }

    private String getItemAt(int position)
    {
        return this.items.get(position);
    }

    public final String getName(int position)
    {
        // Expects names to line up index for index with items. getCount uses items, so if names is
        // shorter, later positions throw ArrayIndexOutOfBoundsException.
        return this.names[position];
    }

    public final long getItemId(int position)
    {
        return (long) position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        /* Protect against retained/non-retained instances */
        if (convertView == null)
        {
            // Inflated only when no recycled row is offered; the label is set on every call either
            // way.
            convertView = this.inflater.inflate(R.layout.restore_item, parent, false);
        }

		/* Label */
        ((TextView) convertView.findViewById(R.id.restore_item_name)).setText(getItemAt(position));

        return convertView;
    }

}
