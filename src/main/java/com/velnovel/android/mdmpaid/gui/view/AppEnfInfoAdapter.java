/*
 * Feeds a list view with one row per AppEnfInfoEntry, showing the app's label, its icon and three
 * check boxes that mirror the entry's home, Wi-Fi and roaming block flags. getView inflates a row
 * once and keeps the row's widgets in an EnfInfoViewHolder set as the row's tag. When a row is
 * recycled, getView reuses that holder and only rebinds it to the entry now shown. Click listeners
 * on the boxes read the holder back from the row tag and update every entry that shares the row's
 * uid, so the holder must always point at the entry on screen. setHomeBlocked performs the same
 * uid-wide update for the home flag.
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

public final class AppEnfInfoAdapter extends BaseAdapter
{
    // Defined for row entry usage
    static final class EnfInfoViewHolder
    {
        public AppEnfInfoEntry entry;
        public TextView nameView;
        public ImageView iconView;
        public CheckBox homeBox;
        public CheckBox wifiBox;
        public CheckBox roamBox;
        
        public EnfInfoViewHolder(AppEnfInfoEntry enf, TextView text, ImageView image, CheckBox home, CheckBox wifi, CheckBox roam)
        {
            super();
            entry = enf;
            nameView = text;
            iconView = image;
            homeBox = home;
            wifiBox = wifi;
            roamBox = roam;
        }
        
    }
    
    /**
     * Package-private so the click listeners can walk every entry. The field holds the list that
     * was passed in, so changes made through either reference are seen by both.
     */
    List<AppEnfInfoEntry> entries;
    private LayoutInflater inflater;
    private int layoutId;
    private Context context;
    
    public AppEnfInfoAdapter(Context ctx, List<AppEnfInfoEntry> list)
    {
        super ();
        entries = list;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutId = R.layout.listview_appenfinfo;
        context = ctx;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) 
    {
        // Null until the row is inflated or recycled. If binding throws, the row is returned as
        // far as it was bound.
        RelativeLayout rowView = null;
        
       try
       {
           AppEnfInfoEntry entry = entries.get(position);
           TextView nameView;
           ImageView iconView; 
           CheckBox homeBox; 
           CheckBox wifiBox; 
           CheckBox roamBox;
           
           // There is no view to recycle, so a fresh row is inflated and its listeners are wired.
           // This is the only place listeners are set; recycled rows keep theirs.
           if (convertView == null) 
           {
               rowView = (RelativeLayout) inflater.inflate(R.layout.listview_appenf_rowentry, parent, false);
               
               nameView = (TextView) rowView.findViewById(R.id.AppName);
               iconView = (ImageView) rowView.findViewById(R.id.AppImage);
               homeBox = (CheckBox) rowView.findViewById(R.id.BlockCheckBox3GHOME);
               wifiBox = (CheckBox) rowView.findViewById(R.id.BlockCheckBoxWIFI);
               roamBox = (CheckBox) rowView.findViewById(R.id.BlockCheckBox3GROAM);
               homeBox.setOnClickListener(homeClickListener);
               wifiBox.setOnClickListener(wifiClickListener);
               roamBox.setOnClickListener(roamClickListener);
               rowView.setTag(new EnfInfoViewHolder(entry, nameView, iconView, homeBox, wifiBox, roamBox));
           } 
           else
           {
               rowView = (RelativeLayout) convertView;
               EnfInfoViewHolder holder = (EnfInfoViewHolder) rowView.getTag();
               // A recycled row keeps its old holder. Repointing the holder's entry makes a later
               // click on this row act on the app it now shows, not on the app it showed before.
               holder.entry = entry;
               nameView = holder.nameView;
               iconView = holder.iconView;
               homeBox = holder.homeBox;
               wifiBox = holder.wifiBox;
               roamBox = holder.roamBox;
           }
           
           nameView.setText(entry.getAppInfo().getLabel());
           String pkgName = entry.getAppInfo().getPackageName();
           
           // The full installed-package list is fetched on every bind and scanned for the entry's
           // package. Flag 0 asks for no extra package details.
           List<PackageInfo> pkgInfos = context.getPackageManager().getInstalledPackages(0);
           
           Drawable iconDrawable = null;
           
           // This sentinel package name marks the catch-all row. That row gets its bundled asset
           // icon and skips the package scan.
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
                        // A package whose version name, application info or name is null is
                        // skipped, so such an app falls through to the default icon.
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
               
               // Reached when no installed package matched. loadDefaultIcon itself returns null if
               // the asset can't be read, which leaves the image view empty.
               if (iconDrawable == null)
               {
                   // Load default icon
                   iconDrawable = loadDefaultIcon(context.getAssets());
               }
           }
           
           iconView.setImageDrawable(iconDrawable);
           
           // Each box is checked only when that network's action is 2 under trigger type 2.
           homeBox.setChecked(entry.isHomeBlocked());
           wifiBox.setChecked(entry.isWifiBlocked());
           roamBox.setChecked(entry.isRoamBlocked());
       }
       catch (Exception e)
       {
           Log.e("MbmAppEnfInfoListAdapter", "Could not bind row " + position, e);
       }
        
        return rowView;
    }
    
    @Override
    public final int getCount() 
    {
        // The row count follows the shared list directly, so entries added or removed elsewhere
        // show up after notifyDataSetChanged.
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
        // The position doubles as the id, so ids don't stay with an entry when the list changes.
        return index;
    }
    
    // Load default icon for no-name app
    private static Drawable loadDefaultIcon(AssetManager am)
    {
        // Returns the decoded bundled icon, or null when the asset can't be opened or decoded.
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
     * Field initializers run during construction, so these listeners exist before any getView call
     * attaches them. One instance per network serves every row.
     */
    private View.OnClickListener homeClickListener = new ReporterCheckListener(this);
    private View.OnClickListener roamClickListener = new RoamClickListener(this);
    private View.OnClickListener wifiClickListener = new WifiClickListener(this);


    /** Sets the home block state of every entry with this uid; the twin of RoamClickListener's loop. */
    void setHomeBlocked(Integer uid, boolean checked)
    {
        // Every error is swallowed. A null uid, for example, fails at the first comparison, so no
        // entry is changed and nothing is redrawn.
        try
        {
            int cnt = 0;
            for (AppEnfInfoEntry entry : entries)
            {
                // The uid is compared by its decimal text, so 10023 matches an entry whose uid
                // string is "10023".
                if (uid.toString().equals(entry.getAppInfo().getUid()))
                {
                    entry.setHomeBlocked(checked);
                    cnt++;
                }
            }
            // A redraw is requested only when two or more entries matched; with exactly one match
            // the list is not refreshed here.
            if (cnt > 1)
            {
                notifyDataSetChanged();
            }
        }
        catch (Exception e)
        {
        }
    }
}
