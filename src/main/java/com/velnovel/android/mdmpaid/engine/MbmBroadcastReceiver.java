/*
 * Receives system and app broadcasts and hands each one to MdmService for queued processing. When
 * the service is absent or not running, it asks the service to start instead. The service
 * reference is cached on the receiver once a lookup returns an instance, so later broadcasts on
 * the same receiver skip the running check.
 */
package com.velnovel.android.mdmpaid.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.velnovel.android.mdm.plan.PersistentLogger;

public class MbmBroadcastReceiver extends BroadcastReceiver {

	/**
	 * All Intent actions tracked by MDM
	 */
	public static final String[] watchedActions = {
		Intent.ACTION_BOOT_COMPLETED,
		Intent.ACTION_PACKAGE_REPLACED,
		Intent.ACTION_SHUTDOWN,
		Intent.ACTION_SCREEN_ON,
		Intent.ACTION_SCREEN_OFF,
		ConnectivityManager.CONNECTIVITY_ACTION,
	    "com.velnovel.android.mdmpaid.WAKE_SERVICE",
	    "com.velnovel.android.mdmpaid.START_SERVICE",
		"com.velnovel.android.mdmpaid.LICENSING_CHANGE",
	    Intent.ACTION_PACKAGE_ADDED,
	    Intent.ACTION_PACKAGE_REMOVED,
		"com.velnovel.android.mdmpaid.REQUEST_WIDGET_UPDATE",
		"com.velnovel.android.mdmpaid.THRESHOLD_CLEAR",
	    "com.velnovel.android.mdmpaid.PROCESS_PLANS",
		"com.velnovel.android.mdmpaid.PROCESS_PLAN_RULES",
	    "com.velnovel.android.mdmpaid.PROCESS_APP_RULES",
	    "android.intent.action.TIME_SET",
	    "android.intent.action.TIMEZONE_CHANGED",
	    "com.velnovel.android.mdmpaid.HOME_PLAN_INSERT",
	    "com.velnovel.android.mdmpaid.ROAM_PLAN_INSERT",
	    "com.velnovel.android.mdmpaid.PLAN_CHANGE",
		"com.velnovel.android.mdmcommon.REQUEST_DUMP",
		"com.velnovel.android.mdmpaid.DAY_ROLLOVER",
		"com.velnovel.android.mdmpaid.REPORT_RESULT",
		"com.velnovel.android.mdmpaid.GUI_OPEN",
		"com.velnovel.android.mdmpaid.REPORTER_RECONFIG",
		"com.velnovel.android.mdmpaid.REPORTER_CHECK_IN",
		"com.velnovel.android.mdmpaid.ENABLE_REPORTER",
		"com.velnovel.android.mdmpaid.DISABLE_REPORTER",
		"com.velnovel.android.mdmcommon.REQUEST_BACKUP",
		"com.velnovel.android.mdmcommon.REQUEST_IMPORT",
		"com.velnovel.android.mdmpaid.REGISTER",
		"com.velnovel.android.mdmcommon.DUMP_READY",
		"com.velnovel.android.mdmcommon.DUMP_FAILED",
		"MBM_INTENT_INVALID" };

	/**
	 * Cached service singleton. Once it is non-null, every later broadcast on this receiver goes
	 * straight to enqueueIntent.
	 */
	private MdmService service = null;
	/**
	 * Content provider singleton taken when the receiver is created. Here it is only used to check
	 * initialization before a shutdown reset.
	 */
	private MbmContentProvider contentProvider = MbmContentProvider.getInstance();

	@Override
	public void onReceive(Context context, Intent intent) {

		PersistentLogger.debug("MbmBroadcastReceiver","Received action "+intent.getAction());

		// While the service is not running, this broadcast only triggers a start request and
		// returns without being enqueued. The service is fetched again after the request so that a
		// later broadcast can use it.
		if (service==null) {
			service = MdmService.getInstance();
			if (service==null || !MdmService.isServiceRunning()) {
				MdmService.requestServiceStart(context);
				service = MdmService.getInstance();
				// On shutdown with the service not running, persisted stats are reset directly
				// through the provider. This happens only if the provider is already initialized.
				if (intent.getAction().equals(Intent.ACTION_SHUTDOWN) && contentProvider.isInitialized())
					MbmContentProvider.getInstance().resetPersistedStats();
				return;
			}
		}
		if (service!=null) {
			service.enqueueIntent(intent);
		} else {
			Log.i("MbmBroadcastReceiver", "Unable to process action "+intent.getAction()+", because service or content provider is not ready yet.");
		}
		return;

	}
}
