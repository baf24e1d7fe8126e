/*
 * Shows every app from the provider's app_list in a list. Each app is wrapped in an
 * AppEnfInfoEntry whose AppInfo also carries the exposed flag, and the list is sorted by label and
 * shown through AppSelectAdapter. onCreate loads the list before it builds the adapter over it.
 * onResume only looks the list view up again if it is still missing.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.velnovel.android.mdmpaid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MbmAppInfoSelect extends Activity {
	private String logTag = "MbmAppInfoSelectActivity";
	private ListView appListView;
	/**
	 * Assigned by loadApps and passed to the adapter, which shows this same list.
	 */
	private List<AppEnfInfoEntry> apps;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
    	//-----------------------------------------------------
    	Log.i(logTag, "onCreate is called.");
    	try {
	        setContentView(R.layout.app_list_selection);
	        
	        //Show application list
			this.appListView = (ListView) this.findViewById(R.id.appselect_list);
			loadApps();      	        	    		
	        
			final AppSelectAdapter appAdapter = new AppSelectAdapter(this, this.apps);
			this.appListView.setAdapter(appAdapter);
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
    @Override
    public void onDestroy() {	
    	super.onDestroy();	
    	Log.i(logTag, "onDestroy is called.");    	
    }
    
    @Override
	protected void onRestart() {
		super.onRestart();		
    	Log.i(logTag, "onRestart is called.");    	
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
    	Log.i(logTag, "onResume is called.");    	

    	if(this.appListView == null) {
			this.appListView = (ListView) this.findViewById(R.id.appselect_list);
    	}
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
    	Log.i(logTag, "onStart is called.");    	
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
    	Log.i(logTag, "onStop is called.");    	
	}    
    
	/**
	 * Unlike the loader in MbmAppEnfInfoActivity, this one reads the full app list, also reads the
	 * exposed column, and sets no mode ids. exposed is parsed as an int, and a value that is not
	 * an integer throws, leaving only the entries read before it.
	 */
	private List<AppEnfInfoEntry> loadApps() {
        List<AppEnfInfoEntry> appsList = new ArrayList<AppEnfInfoEntry>();          
        try {
        	String[] PROJECTION = {"uid", "app_name", "package_name", "exposed"};

			final HashMap<String,String>[] retApps = DataOperation.queryMaps(this.getContentResolver(), "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/app_list", PROJECTION);
			if(retApps != null && retApps.length > 0) {
				for(int idx=0;idx < retApps.length;idx++) {
					String uid = retApps[idx].get("uid");
					String appName = retApps[idx].get("app_name");
					String packageName = retApps[idx].get("package_name");
					int exposed = Integer.parseInt(retApps[idx].get("exposed"));
										
					appsList.add(new AppEnfInfoEntry(new AppInfo(appName, uid, packageName, exposed)));
				}        		
			}		               
	          
	        // Entries whose labels differ only by case keep their query order, since
	        // Collections.sort is stable.
	        Collections.sort(appsList, new Comparator() {
	            public int compare(Object o1, Object o2) { 
	            	AppEnfInfoEntry fe1=(AppEnfInfoEntry)o1;
	            	AppEnfInfoEntry fe2=(AppEnfInfoEntry)o2;
	                return fe1.getAppInfo().getLabel().compareToIgnoreCase(fe2.getAppInfo().getLabel());
	            }
	        });
        } catch (Exception e) {
        }
        
        // Set even after a failure, so the adapter in onCreate gets a list, which may be empty.
        this.apps = appsList;
        return appsList;
    }    
}
