package com.velnovel.android.mdmpaid.gui.view;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;

import com.velnovel.android.mdm.adapter.AppHistoryAdapter;
import com.velnovel.android.mdm.codes.TrafficStatsQuery;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;

/**
 * One app's use on one network, month by month, titled with the app's name. Opened from an app
 * row of the dashboard with the extras PackageName, AppName and PlanArea.
 */
public class AppHistoryActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final NetworkType area = NetworkType.valueOf(intent.getStringExtra("PlanArea"));
        setTitle(intent.getStringExtra("AppName"));
        setListAdapter(new AppHistoryAdapter(this,
                TrafficStatsQuery.getAppStatsForPackage(getContentResolver(), area, intent.getStringExtra("PackageName"))));
    }

    @Override
    public void onUserLeaveHint() {
        sendBroadcast(new Intent("com.velnovel.android.mdmpaid.REQUEST_WIDGET_UPDATE"));
        super.onUserLeaveHint();
    }
}
