/*
 * Lets the user block apps per plan mode. It lists the exposed apps, and each entry carries home,
 * roaming and wifi rule state loaded from the content provider. onCreate fixes the three mode ids
 * before loadApps copies them into every entry. The apply methods then fill rule ids, triggers and
 * actions into the shared apps list that the adapter shows. Saving runs one pass per mode that
 * updates, deletes or inserts a rule for each uid, then reloads all three modes from the provider
 * and refreshes the list.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.velnovel.android.mdmpaid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MbmAppEnfInfoActivity extends Activity	{
	private String 					logTag 				= "MbmAppEnfInfoActivity";
	private ListView 				appListView;
	/**
	 * Shared by the adapter, the save handler and the apply methods. loadApps replaces the list,
	 * while the others change its entries in place.
	 */
	private List<AppEnfInfoEntry> 	apps;

	/**
	 * These stay -1 until onCreate sets them. loadApps and the apply methods read them, so they
	 * must be set first.
	 */
	private int						homeModeId 			= -1;
	private int						roamModeId 			= -1;
	private int						wifiModeId 			= -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);

		//-----------------------------------------------------
		Log.i(logTag, "onCreate is called.");
		try	{
			setContentView(R.layout.listview_appenfinfo);

			//-----------------------------------------------------
			//Plan mode ids
			homeModeId = 1;
			// These ids, together with homeModeId, become the plan_mode path segment of every rule
			// URI. The delete selections also match plan_id against them.
			roamModeId = 3;
			wifiModeId = 5;

			//-----------------------------------------------------
			//Save button processing
			final MbmAppEnfInfoActivity activity = this;
			final Button saveButton = (Button) findViewById(R.id.button_right);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					// The handler reaches the activity through the list view's context and then
					// works on that activity's apps list and mode id fields.
					MbmAppEnfInfoActivity currentActivity = (MbmAppEnfInfoActivity) activity.appListView.getContext();

					//-----------------------------------------------------
					//roaming
					try {     
						// Roaming pass: roam fields, with the entry's roamModeId as the plan_mode
						// segment.
						Iterator appIter1 = currentActivity.apps.iterator();
						// For each entry: an existing rule id with the app blocked updates that
						// rule's trigger and action. An existing id with the app not blocked
						// deletes the rule. No id with the app blocked inserts a new rule. No id
						// and not blocked writes nothing.
						ContentValues values1 = null;
						// Records each uid once it has been handled, so a later entry with the
						// same uid is skipped in this pass.
						Map<String, AppEnfInfoEntry> updateApps1 = new HashMap<String, AppEnfInfoEntry>();
						while(appIter1.hasNext()) {
							AppEnfInfoEntry itmp = (AppEnfInfoEntry)appIter1.next();				
							if(!updateApps1.containsKey(itmp.getAppInfo().getUid())) {
								values1 = new ContentValues();
								values1.put("trigger", itmp.getTriggerType());
								values1.put("action", itmp.getRoamAction());

								if(itmp.getRoamRule() != null) {
									Uri uri1 = DataOperation.buildUri("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/plan_mode/#/app_rule/#", new String[]{itmp.getRoamModeId(), itmp.getRoamRule()});
									if(itmp.isRoamBlocked()) {
										currentActivity.getContentResolver().update(uri1, values1, null, null);
									}
									else {
										// The selection names the activity's roamModeId as plan_id
										// and the entry's uid, in addition to the rule id already
										// in the URI.
										String[] whereArgs1 = new String[]{String.valueOf(currentActivity.roamModeId), itmp.getAppInfo().getUid()};
										int retValue1 = currentActivity.getContentResolver().delete(uri1, "plan_id=? AND uid=?", whereArgs1);
										// The rule id is cleared only when rows were deleted. An
										// entry whose delete removed nothing keeps its id and is
										// tried again on the next save.
										if(retValue1 > 0) {
											itmp.setRoamRule(null);
										}
									}
								}
								else {
									if(itmp.isRoamBlocked()) {
										// A new rule starts with zero threshold, interval and
										// severity and an mb threshold type. Only trigger and
										// action come from the entry.
										Uri uri1 = DataOperation.buildUri("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/plan_mode/#/app_rules", new String[]{itmp.getRoamModeId()});
										values1.put("uid", itmp.getAppInfo().getUid());
										values1.put("threshold", 0);		
										values1.put("interval", 0);		
										values1.put("severity", 0);
										values1.put("threshold_type", "mb");

										Uri resultUri1 = currentActivity.getContentResolver().insert(uri1, values1);
										// The new row's id is the last segment of the returned
										// URI. Keeping it makes the next save update this rule
										// instead of inserting another.
										itmp.setRoamRule(resultUri1.getLastPathSegment());
									}
								}

								updateApps1.put(itmp.getAppInfo().getUid(), itmp);
							}

						}
					}
					catch (Exception ex3) {
						// Each pass has its own catch, so an exception ends the rest of that
						// mode's pass while the other two passes still run.
						ex3.printStackTrace();
					}

					//-----------------------------------------------------
					//home
					try {
						// Home pass: home fields, with the entry's homeModeId as the plan_mode
						// segment.
						Iterator appIter = currentActivity.apps.iterator();
						ContentValues values = null;
						Map<String, AppEnfInfoEntry> updateApps = new HashMap<String, AppEnfInfoEntry>();
						while(appIter.hasNext()) {
							AppEnfInfoEntry itmp = (AppEnfInfoEntry)appIter.next();				
							if(!updateApps.containsKey(itmp.getAppInfo().getUid())) {
								values = new ContentValues();
								values.put("trigger", itmp.getTriggerType());
								values.put("action", itmp.getHomeAction());

								if(itmp.getHomeRule() != null) {
									Uri uri = DataOperation.buildUri("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/plan_mode/#/app_rule/#", new String[]{itmp.getHomeModeId(), itmp.getHomeRule()});
									if(itmp.isHomeBlocked()) {
										currentActivity.getContentResolver().update(uri, values, null, null);
									}
									else {
										String[] whereArgs = new String[]{String.valueOf(currentActivity.homeModeId), itmp.getAppInfo().getUid()};
										int retValue = currentActivity.getContentResolver().delete(uri, "plan_id=? AND uid=?", whereArgs);
										if(retValue > 0) {
											itmp.setHomeRule(null);
										}
									}
								}
								else {
									if(itmp.isHomeBlocked()) {
										Uri uri = DataOperation.buildUri("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/plan_mode/#/app_rules", new String[]{itmp.getHomeModeId()});
										values.put("uid", itmp.getAppInfo().getUid());
										values.put("threshold", 0);		
										values.put("interval", 0);		
										values.put("severity", 0);
										values.put("threshold_type", "mb");

										Uri resultUri = currentActivity.getContentResolver().insert(uri, values);
										itmp.setHomeRule(resultUri.getLastPathSegment());
									}
								}

								updateApps.put(itmp.getAppInfo().getUid(), itmp);
							}

						}

					}
					catch (Exception ex) {
						ex.printStackTrace();
					}

					//-----------------------------------------------------
					//wifi
					try {     
						// Wifi pass: wifi fields, with the entry's wifiModeId as the plan_mode
						// segment.
						Iterator appIter2 = currentActivity.apps.iterator();
						ContentValues values2 = null;
						Map<String, AppEnfInfoEntry> updateApps2 = new HashMap<String, AppEnfInfoEntry>();
						while(appIter2.hasNext()) {
							AppEnfInfoEntry itmp = (AppEnfInfoEntry)appIter2.next();				
							if(!updateApps2.containsKey(itmp.getAppInfo().getUid())) {
								values2 = new ContentValues();
								values2.put("trigger", itmp.getTriggerType());
								values2.put("action", itmp.getWifiAction());

								if(itmp.getWifiRule() != null) {
									Uri uri2 = DataOperation.buildUri("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/plan_mode/#/app_rule/#", new String[]{itmp.getWifiModeId(), itmp.getWifiRule()});
									if(itmp.isWifiBlocked()) {
										currentActivity.getContentResolver().update(uri2, values2, null, null);
									}
									else {
										String[] whereArgs2 = new String[]{String.valueOf(currentActivity.wifiModeId), itmp.getAppInfo().getUid()};
										int retValue2 = currentActivity.getContentResolver().delete(uri2, "plan_id=? AND uid=?", whereArgs2);
										if(retValue2 > 0) {
											itmp.setWifiRule(null);
										}
									}
								}
								else {
									if(itmp.isWifiBlocked()) {
										Uri uri2 = DataOperation.buildUri("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/plan_mode/#/app_rules", new String[]{itmp.getWifiModeId()});
										values2.put("uid", itmp.getAppInfo().getUid());
										values2.put("threshold", 0);		
										values2.put("interval", 0);		
										values2.put("severity", 0);
										values2.put("threshold_type", "mb");

										Uri resultUri2 = currentActivity.getContentResolver().insert(uri2, values2);
										itmp.setWifiRule(resultUri2.getLastPathSegment());
									}
								}

								updateApps2.put(itmp.getAppInfo().getUid(), itmp);
							}

						}
					}
					catch (Exception ex3) {
						ex3.printStackTrace();
					}        

					// Re-querying all three modes makes every entry show what the provider now
					// holds, and then notifyDataSetChanged redraws the rows.
					currentActivity.applyWifiRules();    
					currentActivity.applyHomeRules();
					currentActivity.applyRoamRules();
					AppEnfInfoAdapter adapter = (AppEnfInfoAdapter) activity.appListView.getAdapter();
					adapter.notifyDataSetChanged();
				}
			});

			//-----------------------------------------------------
			//Show application list
			this.appListView = (ListView) this.findViewById(R.id.appenf_list);
			// loadApps must run before the apply methods, which walk this.apps, and before the
			// adapter is built over that same list.
			loadApps();   

			applyWifiRules();
			applyHomeRules();
			applyRoamRules();

			final AppEnfInfoAdapter appAdapter = new AppEnfInfoAdapter(this, this.apps);
			this.appListView.setAdapter(appAdapter);
		} catch (Exception ex) {
			// Any exception here is printed and onCreate returns, leaving the screen with whatever
			// views were already set up.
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

		// Looks the list view up again if onCreate ended before assigning it.
		if(this.appListView == null) {
			this.appListView = (ListView) this.findViewById(R.id.appenf_list);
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
	 * Queries the exposed app list and turns each row's uid, app_name and package_name into an
	 * entry stamped with the three mode ids as strings. It then sorts the entries by label
	 * ignoring case, so "alpha" comes before "Beta". On an exception the error is logged and the
	 * entries read so far are kept. this.apps is assigned either way.
	 */
	private List<AppEnfInfoEntry> loadApps() {
		List<AppEnfInfoEntry> appsList = new ArrayList<AppEnfInfoEntry>();  
		try {
			String[] PROJECTION = {"uid", "app_name", "package_name"};

			final HashMap<String,String>[] retApps = DataOperation.queryMaps(this.getContentResolver(), "content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/app_list_exposed", PROJECTION);	
			// A null or empty result leaves the list empty rather than failing.
			if(retApps != null && retApps.length > 0) {
				for(int idx=0;idx < retApps.length;idx++) {
					String uid = retApps[idx].get("uid");
					String appName = retApps[idx].get("app_name");
					String packageName = retApps[idx].get("package_name");

					AppEnfInfoEntry appInfoEntry = new AppEnfInfoEntry(new AppInfo(appName, uid, packageName));
					appInfoEntry.setHomeModeId(String.valueOf(homeModeId));
					appInfoEntry.setRoamModeId(String.valueOf(roamModeId));
					appInfoEntry.setWifiModeId(String.valueOf(wifiModeId));

					appsList.add(appInfoEntry);
				}        		
			}		

			Collections.sort(appsList, new Comparator() {
				public int compare(Object o1, Object o2) { 
					AppEnfInfoEntry fe1=(AppEnfInfoEntry)o1;
					AppEnfInfoEntry fe2=(AppEnfInfoEntry)o2;
					return fe1.getAppInfo().getLabel().compareToIgnoreCase(fe2.getAppInfo().getLabel());
				}
			});        	      	
		} catch (Exception e) {
			Log.e(logTag, "Could not load the exposed apps", e);
		}

		this.apps = appsList;
		return appsList;
	}

	/**
	 * Loads the home mode's rules keyed by uid into each entry's home fields. Every entry's home
	 * action is cleared first, so apps with no stored rule show none.
	 */
	private void applyHomeRules() {
		Uri uri = null;
		try {
			uri = DataOperation.buildUri("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/plan_mode/#/app_rules", String.valueOf(homeModeId));
			// The result maps each uid that has a home rule to that rule's row, which is a map
			// from column name to string value.
			Map<String,Object> respApps =  DataOperation.queryMapByKey(getContentResolver(), uri, "uid");
			if(this.apps != null && this.apps.size() > 0) {
				Iterator appIter = this.apps.iterator();
				while(appIter.hasNext()) {
					AppEnfInfoEntry app = (AppEnfInfoEntry)appIter.next();
					app.clearHomeAction();
					String uid = app.getAppInfo().getUid();
					if(respApps.containsKey(uid)) {
						Map<String,String> appRule = (Map<String,String>)respApps.get(uid);
						app.setHomeRule(appRule.get("_id"));
						// trigger and action arrive as strings. A value that is not an integer
						// throws NumberFormatException, which ends the loop for all later entries.
						app.setHomeTriggerType(Integer.parseInt(appRule.get("trigger")));
						app.setHomeAction(Integer.parseInt(appRule.get("action")));
					}
				}
			}
		}
		catch (Exception ex) {			
			ex.printStackTrace();
		}        
	}

	/**
	 * Same as applyHomeRules for the roaming mode, filling the roam fields.
	 */
	private void applyRoamRules() {
		Uri uri = null;
		try {
			// Queries the rules stored under the roaming mode id, keyed by uid.
			uri = DataOperation.buildUri("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/plan_mode/#/app_rules", String.valueOf(roamModeId));
			Map<String,Object> roamApps =  DataOperation.queryMapByKey(getContentResolver(), uri, "uid");
			if(this.apps != null && this.apps.size() > 0) {
				Iterator appIter = this.apps.iterator();
				while(appIter.hasNext()) {
					AppEnfInfoEntry app = (AppEnfInfoEntry)appIter.next();
					app.clearRoamAction();
					String uid = app.getAppInfo().getUid();
					if(roamApps.containsKey(uid)) {
						Map<String,String> appRule = (Map<String,String>)roamApps.get(uid);
						app.setRoamRule(appRule.get("_id"));
						app.setRoamTriggerType(Integer.parseInt(appRule.get("trigger")));
						app.setRoamAction(Integer.parseInt(appRule.get("action")));
					}
				}
			}
		}
		catch (Exception ex) {			
			ex.printStackTrace();
		}        
	}

	/**
	 * Same as applyHomeRules for the wifi mode, filling the wifi fields.
	 */
	private void applyWifiRules() {
		Uri uri = null;
		try {
			// Queries the rules stored under the wifi mode id, keyed by uid.
			uri = DataOperation.buildUri("content://com.velnovel.android.mdmpaid.CONTENT_PROVIDER/plan_mode/#/app_rules", String.valueOf(wifiModeId));
			Map<String,Object> wifiApps =  DataOperation.queryMapByKey(getContentResolver(), uri, "uid");
			if(this.apps != null && this.apps.size() > 0) {
				Iterator appIter = this.apps.iterator();
				while(appIter.hasNext()) {
					AppEnfInfoEntry app = (AppEnfInfoEntry)appIter.next();
					app.clearWifiAction();
					String uid = app.getAppInfo().getUid();
					if(wifiApps.containsKey(uid)) {

						Map<String,String> appRule = (Map<String,String>)wifiApps.get(uid);
						app.setWifiRule(appRule.get("_id"));
						app.setWifiTriggerType(Integer.parseInt(appRule.get("trigger")));
						app.setWifiAction(Integer.parseInt(appRule.get("action")));
					}
				}
			}
		}
		catch (Exception ex) {			
			ex.printStackTrace();
		}        
	}

}
