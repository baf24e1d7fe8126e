/*
 * Shows traffic for the last several days as a bar chart and a pie chart, which sit on two pages
 * of a flipper that the options menu toggles. onCreate reads the roaming and wifi checkbox
 * settings and runs one TrafficDataForLastDays query with them. Both charts get that same data,
 * and buildPieSlices sums the pie slices from it. The flipper's page index is also used as a
 * ChartStyle ordinal, so currentChartType, the menu label and the toggle all depend on the pages
 * being in enum order.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.codes.PlanController;
import com.velnovel.android.mdm.codes.TrafficStatsQuery;
import com.velnovel.android.mdm.format.PlanFlipper;
import com.velnovel.android.mdm.format.SwipeGestureDetector;
import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.plan.PlanConstants.ChartStyle;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdm.usage.TrafficDataForLastDays;
import com.velnovel.android.mdmpaid.R;
import com.velnovel.android.mdmpaid.gui.view.views.PieChartView;
import com.velnovel.android.mdmpaid.gui.view.views.PieChartView.Slice;
import com.velnovel.android.mdmpaid.gui.view.views.UsageBarChart;

import java.util.ArrayList;
import java.util.List;

public class LastDaysActivity 
extends Activity 
{
	private static String							titleFormat				= null;			
	private TextView 								headerText 				= null;
	private View 									headerView 				= null;
	private View 									goBackView 				= null;
	
	private FrameLayout								barChartLayout			= null;			
	private FrameLayout								pieChartLayout			= null;		
	
	private boolean									roamingOnly				= false;
	private boolean									wifiOnly				= false;
	
	/**
	 * Sized with one page per ChartStyle value, which lets currentChartType index
	 * ChartStyle.values() with the current page index.
	 */
	private final PlanFlipper						chartState 				= new PlanFlipper(false, null, PlanConstants.ChartStyle.values().length);
	
	//------------------------------------------------
	// ACTIVITY LIFECYCLE
	//------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//Setup title
		titleFormat = getResources().getString(R.string.last_days);
		
		//Set layout
		setContentView(R.layout.last_days);
		
		//Get roaming and wifi checkbox values		
		roamingOnly = PlanController.isCheckBoxChecked(this.getContentResolver(), 
				PlanConstants.NetworkType.ROAMING);
		// Together with roamingOnly, this flag selects which traffic the last-days query below
		// returns, so both must be read before that query.
		wifiOnly = PlanController.isCheckBoxChecked(this.getContentResolver(), 
				PlanConstants.NetworkType.WIFI);
		
		//Get the last days data
		final TrafficDataForLastDays lastDays = TrafficStatsQuery.getPlanTrafficLastDays(this.getContentResolver(), roamingOnly, wifiOnly);
		
		goBackView = findViewById(R.id.go_back);
		headerText = (TextView)findViewById(R.id.header_text);
		headerView = findViewById(R.id.header);
		
		barChartLayout = (FrameLayout) findViewById(R.id.layout_bar_chart);
		pieChartLayout = (FrameLayout) findViewById(R.id.layout_pie_chart);
		//---------------------------
		
		final int[] colors = { 0, 0 };
		final int[] bgColors = { 0, 0 };
		final int[] sizes = { 0, 0 }; 

		// Initializes the flipper over the flipper view inside the main layout before any page is
		// switched. All three arrays are passed with both entries set to zero.
		chartState.init(findViewById(R.id.main_layout), R.id.flipper, colors, bgColors, sizes);
		
		//---------------------------
		goBackView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public final void onClick(View view) 
			{
				finish();
			}
		});
		
		// The last_days resource is a format string, filled with the number of days the query
		// actually returned.
		headerText.setText( String.format(titleFormat, lastDays.getDayCount()));				
		headerView.setOnTouchListener(new View.OnTouchListener()
		{
			// Each header touch is forwarded to this detector, and its return value tells Android
			// whether the touch was consumed. What happens on a completed swipe is left to the
			// FinishOnDoneListener built with this activity.
			private final SwipeGestureDetector swipeDetector 	= new SwipeGestureDetector(new FinishOnDoneListener(LastDaysActivity.this));
			
			@Override
			public final boolean onTouch(View view, MotionEvent motionEvent)
			{
				return swipeDetector.onTouch(motionEvent);
			}
		});
		
		//---------------------------
		final UsageBarChart.ChartStyle barStyle = new UsageBarChart.ChartStyle();
		barStyle.headerPadding = 48;
		barStyle.footerPadding = 40;
		barStyle.labelTextSize = 14;
		barStyle.valueTextSize = 12;
		barStyle.iconSize = 4;
		barChartLayout.addView(new UsageBarChart(this, lastDays, barStyle));
		//---------------------------
		final List<Slice> slices = buildPieSlices(lastDays);
		final PieChartView.ChartConfig pieConfig = new PieChartView.ChartConfig();
		pieConfig.background = BitmapFactory.decodeResource(getResources(),R.drawable.img_pie_shadow);
		pieConfig.textSize = 14;
		pieConfig.legendTextSize = 11;
		pieConfig.radius = 94;
		pieConfig.dotRadius = 4;
		pieConfig.bottomInset = 60;
		pieChartLayout.addView(new PieChartView(this, slices, pieConfig));
		//---------------------------
	}

	@Override
	public void onUserLeaveHint() 
	{
		// Runs when the user leaves by choice, such as pressing Home, and broadcasts the widget
		// update request before the activity goes to the background.
		this.sendBroadcast(new Intent("com.velnovel.android.mdmpaid.REQUEST_WIDGET_UPDATE"));
		super.onUserLeaveHint();
	}
	
	//------------------------------------------------
	// OPTIONS MENU
	//------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) 
	{	
		ChartStyle chartStyle = currentChartType();
    	
    	// The item's group and id are both 100 + Menu.FIRST (101), which is the id
    	// onOptionsItemSelected switches on. Its label and icon come from PlanUtils for the style
    	// currently shown.
    	final MenuItem chartItem = menu.add(Menu.FIRST + 100, 100 + Menu.FIRST, 0, PlanUtils.getChartToggleLabel(getResources(), chartStyle));
    	chartItem.setIcon(PlanUtils.getChartToggleIcon(chartStyle));
    	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int itemid = item.getItemId();
		
		switch (itemid)
        {
        	case 100 + Menu.FIRST:
        	{
        		// Switches to the other chart page: PIE shows BAR and BAR shows PIE. Any other
        		// style throws, because the toggle handles only these two.
        		switch (currentChartType())
        		{
        			case PIE:
        				chartState.showPage(PlanConstants.ChartStyle.BAR.ordinal());
        					break;
        			case BAR:
        				chartState.showPage(PlanConstants.ChartStyle.PIE.ordinal());
        					break;
    				default: 
    					throw new IllegalArgumentException();
        		}
				
        		// Read again after showPage so the item's title and icon match the page now on
        		// screen.
        		ChartStyle chartStyle = currentChartType();					
				item.setTitle(PlanUtils.getChartToggleLabel(getResources(), chartStyle));
				item.setIcon(PlanUtils.getChartToggleIcon(chartStyle));
				
				break;
        	}
        }
        
        return true;
	}
	//------------------------------------------------
	// HELPER METHODS
	//------------------------------------------------
	private ChartStyle currentChartType() 
	{
		return ChartStyle.values()[chartState.getCurrentIndex()];
	}

	
	/**
	 * Builds one slice per network type, indexed by NetworkType ordinal, with that type's usage
	 * summed over every day in the data. Percent, color and label are filled only when total
	 * traffic is positive, so with no traffic every slice keeps its default fields. For example,
	 * usages of 300 and 100 give a total of 400 and percents of 75 and 25.
	 */
	private List<Slice> buildPieSlices(final TrafficDataForLastDays lastDays) 
	{		
		final List<Slice> result = new ArrayList<Slice>();
		final Resources res = getResources();
		
		for (int i = 0; i < PlanConstants.networkTypeCount; i++) 
		{
			result.add(new Slice());
		}
		
		long totalTraffic = 0;

		for (int d = 0; d < lastDays.getDayCount(); d++)
		{
			for (int i = 0; i < PlanConstants.networkTypeCount; i++)
			{
				final NetworkType networkType = NetworkType.values()[i];

				long traffic = lastDays.getNetworkDayTotal(networkType, d);
				result.get(i).usage += traffic;
				totalTraffic += traffic;
			}
		}
		
		if (totalTraffic > 0) 
		{
			for (int i = 0; i < PlanConstants.networkTypeCount; i++) 
			{
				// Float math keeps the fraction, so 1 of 3 gives 33.333334 rather than the integer
				// 33.
				result.get(i).percent = (result.get(i).usage * 100.0f) / (float)  totalTraffic;
				result.get(i).color = PlanConstants.BAR_COLORS[i];
				result.get(i).label = PlanUtils.getNetworkLabel(res,  NetworkType.values()[i]);
			}
		}
		
		return result;
	}
}
