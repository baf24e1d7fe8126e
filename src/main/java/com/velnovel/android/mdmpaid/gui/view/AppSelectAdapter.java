/*
 * Feeds a selection list with one row per AppEnfInfoEntry, showing its label, its icon and one
 * check box for whether the app is exposed. A row is inflated once and its widgets are kept in a
 * SelectViewHolder tag. When a row is recycled, it is rebound to the entry at its new position. A
 * single ExposedClickListener reads the holder back on a click, updates every entry with the same
 * uid and writes the new exposed value to the content provider. Icons come from the
 * installed-package list, with bundled assets for the catch-all row and for apps not found.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovel.android.mdmpaid.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class AppSelectAdapter extends BaseAdapter
{   
    // Defined for row entry usage
    static final class SelectViewHolder
    {
        public TextView nameView;
        public AppEnfInfoEntry entry;
        public CheckBox selectBox;
        public ImageView iconView;
        
        public SelectViewHolder(AppEnfInfoEntry ent, TextView text, CheckBox box, ImageView image)
        {
            super();
            entry = ent;
            nameView = text;
            selectBox = box;
            iconView = image;
        }
    }    
    
    /**
     * Package-private because ExposedClickListener walks these entries and uses the context for
     * its content resolver update.
     */
    List<AppEnfInfoEntry> entries;
    Context context;
    private LayoutInflater inflater;
    private int layoutId;
    
    public AppSelectAdapter(Context ctx, List<AppEnfInfoEntry> list)
    {
        super ();
        entries = list;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutId = R.layout.app_list_selection;
        context = ctx;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) 
    {
        RelativeLayout rowView = null;
        
       try
       {
           AppEnfInfoEntry entry = entries.get(position);
           TextView nameView;
           CheckBox selectBox;
           ImageView iconView;
           
           if (convertView == null) 
           {
               rowView = (RelativeLayout) inflater.inflate(R.layout.appselect_rowentry, parent, false);
               
               nameView = (TextView) rowView.findViewById(R.id.AppNameSelect);
               iconView = (ImageView) rowView.findViewById(R.id.AppImageSelect);
               selectBox = (CheckBox) rowView.findViewById(R.id.selectCheckBox);
               selectBox.setOnClickListener(clickListener);
               rowView.setTag(new SelectViewHolder(entry, nameView, selectBox, iconView));
           } 
           else
           {
               rowView = (RelativeLayout) convertView;
               SelectViewHolder holder = (SelectViewHolder) rowView.getTag();
               // Repointing the reused holder keeps clicks on a recycled row tied to the app the
               // row now shows.
               holder.entry = entry;
               nameView = holder.nameView;
               iconView = holder.iconView;
               selectBox = holder.selectBox;
           }

           nameView.setText(entry.getAppInfo().getLabel());
           String pkgName = entry.getAppInfo().getPackageName();
           
           List<PackageInfo> pkgInfos = context.getPackageManager().getInstalledPackages(0);
           
           Drawable iconDrawable = null;
           
           // Same sentinel as in AppEnfInfoAdapter: the catch-all row uses its asset icon without
           // scanning packages.
           if ("__velnovel_mbm_pkg_name_for_other__".equals(pkgName))
           {
               iconDrawable = loadOtherIcon(context.getAssets());
           }
           else
           {
               if (pkgInfos != null)
               {
                    for (PackageInfo info : pkgInfos)
                    {
                        if (info.versionName != null && info.applicationInfo != null && info.packageName != null)
                        {
                            if (info.packageName.equals(pkgName))
                            {
                                iconDrawable = info.applicationInfo.loadIcon(context.getPackageManager());
                                break;
                            }
                        }
                    }
               }
               
               if (iconDrawable == null)
               {
                   // Load default icon
                   iconDrawable = loadDefaultIcon(context.getAssets());
               }
           }
           
           iconView.setImageDrawable(iconDrawable);
           
           // Checked means the wrapped AppInfo's exposed value is exactly 1.
           selectBox.setChecked(entry.isExposed());
       }
       catch (Exception e)
       {
           Log.e("MbmAppSelectListAdapter", e.getMessage());
           // Unlike AppEnfInfoAdapter, a failed bind here discards the row and returns null, not a
           // partly bound row.
           rowView = null;
       }
        
        return rowView;
    }
    
    @Override
    public final int getCount() 
    {
        return entries.size();
    }

    @Override
    public final Object getItem(int index) 
    {
        return entries.get(index);
    }

    @Override
    public final long getItemId(int index) 
    {
        // The position doubles as the id.
        return index;
    }
    
 // Load default icon for no-name app
    private static Drawable loadDefaultIcon(AssetManager am)
    {
        // Returns null when the asset can't be opened or decoded, which leaves the row's image
        // empty.
        Drawable ret = null;

        InputStream is;
        try {
            is = am.open("ic_default_app.png");
            ret = Drawable.createFromStream(is, null);
            is.close();
        } catch (IOException ignore) {
        }

        return ret;
    }

    // Load other icon for app other
    private static Drawable loadOtherIcon(AssetManager am)
    {
        // Returns null on any I/O failure, so the catch-all row then shows no icon.
        Drawable ret = null;

        InputStream is;
        try {
            is = am.open("ic_item_other.png");
            ret = Drawable.createFromStream(is, null);
            is.close();
        } catch (IOException ignore) {
        }

        return ret;
    }
    
    /**
     * Created during construction, before any row is bound. A single instance serves every row's
     * box.
     */
    private View.OnClickListener clickListener = new ExposedClickListener(this);
}
