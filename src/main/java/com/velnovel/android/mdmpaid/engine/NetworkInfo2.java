/*
 * Reads Wi-Fi and cell network details from Android system services, substituting U/A for missing
 * values. getInstance must run first, because it stores the service managers in static fields that
 * getBssid and getCellInfo use.
 */
package com.velnovel.android.mdmpaid.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public final class NetworkInfo2 {
	
	private static Context context = null; 
	private static LocationManager locationManager = null;
	private static TelephonyManager telephonyManager = null;
	private static WifiManager wifiManager = null;

	private static Location lastLocation = null;

	private static NetworkInfo2 instance = null;

	/**
	 * The service managers come from the context of the first call only. Later calls replace just
	 * the stored context.
	 */
	public static NetworkInfo2 getInstance(Context context) {

		if (instance == null) {
			instance = new NetworkInfo2();

			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		/* Always gets a fresh copy. */
		instance.context = context;

		return instance;

	}

	public static String getBssid() {

		String bssid = wifiManager.getConnectionInfo().getBSSID();
		if (bssid == null || bssid.equals(""))
			bssid = "U/A";

		return bssid;

	}

	public final class CellSnapshot {
		int cellId;
		String countryIso;
		String operatorName;
	}

	public final CellSnapshot getCellInfo() {

		CellSnapshot cellInfo = new CellSnapshot();
		// A null location gives a cell id of -1. So does a location that isn't a GsmCellLocation,
		// because the cast throws.
		CellLocation location = telephonyManager.getCellLocation();
		int networkType = telephonyManager.getNetworkType();

		try {
			if (location != null)
				cellInfo.cellId = ((GsmCellLocation) location).getCid();
			else
				cellInfo.cellId = -1;

		} catch (Exception except) {

			cellInfo.cellId = -1;

		}
		
		cellInfo.countryIso = telephonyManager.getNetworkCountryIso();
		cellInfo.operatorName = telephonyManager.getNetworkOperatorName();

		// Null or empty country and operator strings both become U/A, the same substitution
		// getBssid makes for the BSSID.
		if (cellInfo.countryIso == null || cellInfo.countryIso.equals(""))
			cellInfo.countryIso = "U/A";
		if (cellInfo.operatorName == null || cellInfo.operatorName.equals(""))
			cellInfo.operatorName = "U/A";

		return cellInfo;
	}
}
