/*
 * Tracks how many bytes the active network interface moves and stores the running daily totals per
 * plan. getInstance or createInstance builds a singleton whose initialize() maps the connected
 * network to a slot in interfaceStats through setActiveNetworkType, which also records a baseline
 * reading of the counters. Each updateUsage call reads the current counters, either from
 * TrafficStats or, under the device flags, from MbmKEInterface for an interface name found by
 * getInterfaceName. It subtracts the baseline, adds the difference to the day totals and writes a
 * RuleRecord row and the raw counters through MbmContentProvider. onNetworkStateChanged and
 * refreshForegroundApp call updateUsage and charge the difference to the foreground package
 * through AppInfo. Nearly all state is static, so every instance shares the same counters,
 * baselines and cached interface names.
 */
package com.velnovel.android.mdmpaid.engine;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.PersistentLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;

public final class PlanStatsManager {
	/**
	 * Date of the last counted write in updateUsage. When it differs from today's day, month or
	 * year, the day totals are reloaded and the rollover is broadcast. It is null until the first
	 * write, so the first call never triggers a rollover.
	 */
	private static CalendarDate lastDay = null;
	/**
	 * Indexed by WifiInterfaceId (0), MobileInterfaceId (1) and WimaxInterfaceId (2). It is
	 * allocated in initialize, which must run before updateUsage indexes it with activeType.
	 */
	private static PlanStatsManager.InterfaceStats[] interfaceStats = null;
	private static PlanStatsManager instance = null;
	/**
	 * Holds InvalidInterfaceId (-1) while no interface is connected. In that state updateUsage
	 * returns -1 before reading any counter.
	 */
	private static int activeType = -1;
	/**
	 * Set only by onNetworkStateChanged. While it is still -1, updateUsage reads the counters but
	 * returns 0 without storing anything.
	 */
	private static int lastSubscriptionId = -1;
	/**
	 * Plan set from outside through setPlanId. updateUsage compares it with lastSubscriptionId to
	 * decide whether to write an extra zero-byte location row for this plan.
	 */
	private static int planId = -1;
	/**
	 * Plan that updateUsage last wrote for. A change of plan forces the slot's day totals to be
	 * reloaded from the database before counting.
	 */
	private static int lastReportedPlanId = -1;
	
	private static final int InvalidInterfaceId = -1;
	private static final int WifiInterfaceId = 0;
	private static final int MobileInterfaceId = 1;
	private static final int WimaxInterfaceId = 2;
	/**
	 * When 1, the next rebase in updateUsage takes the current counters as the new baseline and,
	 * once per process, may restore persisted counters. A completed write resets it to 0.
	 */
	private static int initialFlag = 1;
	/**
	 * True when an hour has begun but its first byte has not been stamped yet. The next call with
	 * a positive delta then writes snapDate.
	 */
	private static boolean pendingHourStart = false;
	/**
	 * Set by loadInterfaceStats when today's row is missing, is from another day, or was stamped
	 * in another hour. It makes the next non-first updateUsage treat the hour as dirty.
	 */
	private static boolean needsSnapshot = false;
	
	private static boolean reportingEnabled = false;
	private static MbmContentProvider contentProvider = null;
	private static Context appContext = null;
	private static ActivityManager activityManager = null;
	private static NetworkInfo2 carrierInfoProvider = null;
	private static final String DayRolloverAction = "com.velnovel.android.mdmpaid.DAY_ROLLOVER";
	private static final String WimaxInterfaceName = "WiMax";
	private static final String WifiInterfaceName = "WIFI";
	private static final String MobileInterfaceName = "MOBILE";
	
	/**
	 * Process id recorded by the first baseline that reaches the persisted-counter check. Once it
	 * is set, later baselines in the same process return 1 without looking at the persisted
	 * counters.
	 */
	private static int enginePid = -1;
	private static final String EmptyString = "";
	
	/**
	 * Cached interface names from getInterfaceName, in spite of the field names. A non-null value
	 * is reused by every later lookup, while a null result is recomputed on the next call.
	 */
	private static String wifiIpAddress = null;
	private static String wimaxIpAddress = null;
	private static String mobileIpAddress = null;
	
	/**
	 * Scratch counter handed to updateUsage. Each call clears it first, so after a call it holds
	 * only that call's delta.
	 */
	private UsageCounter deltaBuffer = new UsageCounter();
	/**
	 * Caps the candidate-interface arrays in getInterfaceName and the default-route array in
	 * findActiveInterfaceName at 50 entries.
	 */
	private static final int MaxDNSCount = 50;
	private static final int ExecBufSize = 1024;
	private static final int ReadBufSize = 4096;
	private static final String NetMaskFileName = "/proc/net/route";
	private WifiManager wifiManager = null;
	private ConnectivityManager connectivityManager = null;
	private boolean isSamsungSpecial = false;
	private boolean isLgeVs910 = false;

	/**
	 * Creates and initializes the singleton on the first call only. Every call replaces
	 * appContext, so the most recent context is the one used for broadcasts and package lookups.
	 */
	public static PlanStatsManager getInstance(Context context) {
		if (instance == null) {
			instance = new PlanStatsManager();
			instance.initialize(context);
		}
		
		appContext = context;

		return instance;
	}
	
	/**
	 * Always builds and initializes a fresh instance, which also replaces the static
	 * interfaceStats array, so earlier baselines are dropped. Setting initialFlag makes the next
	 * updateUsage take a new baseline.
	 */
	public static PlanStatsManager createInstance(Context context) {
        initialFlag = 1;
        instance = new PlanStatsManager();
        instance.initialize(context);

        appContext = context;

        return instance;
    }

	/**
	 * Returns -1 only when setActiveNetworkType rejects the network type name. With no connected
	 * network it returns 0 and leaves activeType unchanged.
	 */
	private int initialize(Context context) {
		contentProvider = MbmContentProvider.getInstance();
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		carrierInfoProvider = NetworkInfo2.getInstance(context);
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		NetworkInfo carrierInfo;
		boolean connectedFlag = false;
		String typeName = null;
		
		carrierInfo = connectivityManager.getActiveNetworkInfo();
		
		// Each new InterfaceStats starts with every counter at -1. The first updateUsage therefore
		// sees absDownBytes and absUpBytes at -1 and loads the day totals from the database.
		interfaceStats = new InterfaceStats[3];
		interfaceStats[PlanStatsManager.MobileInterfaceId] =	new InterfaceStats();
		interfaceStats[PlanStatsManager.WifiInterfaceId] = new InterfaceStats();
		interfaceStats[PlanStatsManager.WimaxInterfaceId] = new InterfaceStats();
		
		
		// Requires SDK_INT above 8 plus a matching manufacturer and model prefix. When the flag is
		// set, Wifi counters come from MbmKEInterface and the device-wide totals are not
		// persisted.
		isSamsungSpecial = (Build.VERSION.SDK_INT > 8) && 
				Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
				(Build.MODEL.startsWith("GT-S5830") || 
					Build.MODEL.startsWith("GT-S5660") ||
					Build.MODEL.startsWith("GT-S5570") ||
					Build.MODEL.startsWith("SCH-i509"));
		
		PersistentLogger.debug("MbmPlanStatsManager", "Manu is: " + Build.MANUFACTURER + " and Model is: " + Build.MODEL);

		// On the LG VS910 the mobile counters are read through the kernel interface.
		isLgeVs910 = Build.MANUFACTURER.equalsIgnoreCase("lge") && 
					Build.MODEL.startsWith("VS910");
		
		// Only a connected network sets a type. A null or disconnected active network leaves the
		// state untouched.
		if ( (null != carrierInfo) && (carrierInfo.isConnected()) ) {
			connectedFlag = true;
			typeName = carrierInfo.getTypeName();
			
			// A connected Wifi overrides the reported network type
	    if (ContextManager.isWifiConnected(wifiManager) 
					&& typeName.compareToIgnoreCase(WifiInterfaceName) != 0) {
				// For example, when the active network reports "MOBILE" while Wifi is connected,
				// the type becomes "WIFI" and the Wifi slot is used.
				Log.i("MbmPlanStatsManager",
						"Override ConnectityManager provided network type. reported=" + typeName 
						+ ",overriden=" + WifiInterfaceName);
				typeName =	WifiInterfaceName;
			} else if (typeName.compareToIgnoreCase(MobileInterfaceName) == 0) {
				// A network whose type name is "MOBILE" but whose type is TYPE_WIMAX is tracked in
				// the WiMax slot.
				if (carrierInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
				typeName = WimaxInterfaceName;
				}
			}
			
			// setActiveNetworkType fails only for a name outside WIFI, MOBILE and WiMax, compared
			// without case.
			if (0 != setActiveNetworkType(connectedFlag,typeName)) {
			    Log.e("MbmPlanStatsManager","Failed to set active network type.");
				return -1;
			}
		}
		
		return 0;
	}

	public static void setReportingEnabled(boolean reported) {
		reportingEnabled = reported;
	}

	public static void setPlanId(int id) {
		planId = id;
	}

	/**
	 * Flushes usage for the old network to the foreground app, switches to the new network type,
	 * then rebases. When wifiSwitched is set with an unchanged subscription, it only flushes and
	 * leaves the network type alone.
	 */
	public final int onNetworkStateChanged(int subscriptionId, boolean connected, String networkType, boolean roaming, boolean wifiSwitched) {
		// Holds the possibly corrected type. A "MOBILE" report on a WiMax network is rewritten to
		// "WiMax" before it is compared with activeType.
		String current_active_network = networkType;
	    boolean update = false;
	    String current_packageName = null;
	    
		// For the same subscription without a Wifi switch, nothing is flushed while on Wifi
		// (activeType 0), when disconnected, or when the network maps to the slot already active.
		// For example, with activeType 1 and a connected non-WiMax "mobile" report, it returns 0
		// at once.
		if (lastSubscriptionId == subscriptionId && !wifiSwitched) {
		    if (0 == activeType || !connected) {
		        return 0;
		    }
		    
			if (networkType.compareToIgnoreCase(MobileInterfaceName) == 0) {
				NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
				if (null != netInfo) {
					if (netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
						current_active_network = WimaxInterfaceName;
					}
				}
			}
			
			if ( (current_active_network.compareToIgnoreCase(MobileInterfaceName) == 0 && 1 == activeType)
					|| (current_active_network.compareToIgnoreCase(WimaxInterfaceName) == 0 && 2 == activeType)) {
				return 0;
			}
		} else if (lastSubscriptionId == subscriptionId && wifiSwitched) {
		    // A Wifi switch on the same subscription only flushes the pending bytes to the
		    // foreground app. The active type is not changed.
		    update = true;
		}
		
		// Counts the bytes still pending on the old interface before anything is switched, so they
		// are charged to the old network.
		updateUsage(deltaBuffer, false);
        
        PackageManager packageManager = appContext.getPackageManager();
        ActivityInfo activityInfo;
        // Uses the top task's top activity to pick the package that is charged. This assumes
        // getRunningTasks returns at least one task.
        ActivityManager.RunningTaskInfo foregroundTaskInfo =
			activityManager.getRunningTasks(1).get(0);
        ComponentName cn = foregroundTaskInfo.topActivity;
        
        try {
            activityInfo = packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
            current_packageName = activityInfo.packageName;
        } catch (NameNotFoundException e) {
            // Falls back to the package name AppInfo already holds when the top activity cannot be
            // resolved.
            current_packageName = AppInfo.getCurrentPackageName();
        }
        
        AppInfo.getInstance(appContext).recordUsage(current_packageName, deltaBuffer, false);
        
        if (!update) {
            if (connected && current_active_network.compareToIgnoreCase(MobileInterfaceName) == 0) {
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (null != netInfo) {
                    if (netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                        current_active_network = WimaxInterfaceName;
                    } 
                }
            }
            
            // Switches the slot, marks its day totals as -1 and seeds its baseline from the new
            // interface, so the next updateUsage reloads today's totals for the plan.
            setActiveNetworkType(connected, current_active_network);
            
            lastSubscriptionId = subscriptionId;
            
            AppInfo.planId = subscriptionId;
            AppInfo.roamingFlag = roaming;
            // Forces the following updateUsage to rebase on the current counters and, once per
            // process, to consider the persisted counters.
            initialFlag = 1;
            AppInfo.mode = 1;
            
            // This second call performs the rebase. It normally returns 1 with an empty
            // deltaBuffer, but after a restore deltaBuffer holds the bytes counted since the
            // persisted counters.
            updateUsage(deltaBuffer, false);
            // A positive planId is the id of a plan whose stored counters were restored. Its
            // bytes are credited to that plan by swapping AppInfo.planId temporarily and then
            // putting it back.
            if(deltaBuffer.planId > 0) {
                // The bytes belong to the plan in deltaBuffer.planId, so AppInfo.planId is swapped
                // for that plan for this one recordUsage call and then restored.
                int cached_planId = AppInfo.planId;
                AppInfo.planId = deltaBuffer.planId;
                AppInfo.getInstance(appContext).recordUsage(current_packageName, deltaBuffer, false);
                AppInfo.planId = cached_planId;
                // Cleared so that a later recordUsage with this buffer is not charged to the
                // restored plan again.
                deltaBuffer.planId = 0;
            } else {
                AppInfo.getInstance(appContext).recordUsage(current_packageName, deltaBuffer, false);
            }
        } 
		
		return 0;
	}
	
	/**
	 * Maps a type name to a slot, sets activeType and marks the slot's day totals as -1 so the
	 * next updateUsage reloads them. It seeds lastDownBytes and lastUpBytes as the counter
	 * baseline. Returns -1 only for an unknown connected type.
	 */
	private int setActiveNetworkType(boolean connected, String networkType) {
		if (connected) {
			 if (networkType.compareToIgnoreCase(MobileInterfaceName) == 0 ) {
				activeType = MobileInterfaceId;
				interfaceStats[MobileInterfaceId].absDownBytes = -1;
				interfaceStats[MobileInterfaceId].absUpBytes = -1;
				if (isLgeVs910) {
					if (null != getMobileIp(wifiManager, connectivityManager)) {
						// The kernel query is used only when it returns at least one entry.
						// Otherwise the slot keeps its previous baseline.
						MbmTetherInfo[] info = MbmKEInterface.getInstance().queryIfStats(PlanStatsManager.mobileIpAddress);
						if (info != null && info.length > 0) {
							interfaceStats[MobileInterfaceId].lastDownBytes = info[0].rxBytes;
							interfaceStats[MobileInterfaceId].lastUpBytes = info[0].txBytes;
						} 
					}
				} else {
					interfaceStats[MobileInterfaceId].lastDownBytes = TrafficStats.getMobileRxBytes();
					interfaceStats[MobileInterfaceId].lastUpBytes = TrafficStats.getMobileTxBytes();
				}	
			} else if (networkType.compareToIgnoreCase(WifiInterfaceName) == 0) {
				activeType = PlanStatsManager.WifiInterfaceId;
				interfaceStats[WifiInterfaceId].absDownBytes = -1;
				interfaceStats[WifiInterfaceId].absUpBytes = -1;
				if (isSamsungSpecial) {
					if (null != getWifiIp(wifiManager)) {
						MbmTetherInfo[] info = MbmKEInterface.getInstance().queryIfStats(PlanStatsManager.wifiIpAddress);
						if (info != null && info.length > 0) {
							interfaceStats[WifiInterfaceId].lastDownBytes = info[0].rxBytes;
							interfaceStats[WifiInterfaceId].lastUpBytes = info[0].txBytes;
						}
					}
				}  else {
					// Without the device flag, the Wifi slot uses the device-wide TrafficStats
					// totals, which count every interface.
					interfaceStats[WifiInterfaceId].lastDownBytes = TrafficStats.getTotalRxBytes();
					interfaceStats[WifiInterfaceId].lastUpBytes = TrafficStats.getTotalTxBytes();
				}
			} else if (networkType.compareToIgnoreCase(WimaxInterfaceName) == 0) {
				activeType = WimaxInterfaceId;
				interfaceStats[WimaxInterfaceId].absDownBytes = -1;
				interfaceStats[WimaxInterfaceId].absUpBytes = -1;
				if (null != getWimaxIp(wifiManager, connectivityManager)) {
					MbmTetherInfo[] info = MbmKEInterface.getInstance().queryIfStats(PlanStatsManager.wimaxIpAddress);
					if (info != null && info.length > 0) {
						interfaceStats[WimaxInterfaceId].lastDownBytes = info[0].rxBytes;
						interfaceStats[WimaxInterfaceId].lastUpBytes = info[0].txBytes;
					}
				}
	 		} else {
				Log.e("MbmPlanStatsManager","Unhandled network type=" + networkType);
				return -1;
			}
		} else {
			// Disconnecting sets activeType to -1 without clearing any slot, so updateUsage
			// returns -1 until a type is set again.
			activeType = PlanStatsManager.InvalidInterfaceId;
		}
		
		// activeType is mirrored into AppInfo.activeType, so AppInfo sees the same slot.
		AppInfo.activeType = activeType;
		return 0;
	}
	
	/**
	 * Loads the stored totals of planId for curDate into stats and sets needsSnapshot and
	 * pendingHourStart. Returns -1 only when the stored date cannot be parsed, leaving the totals
	 * at 0 and stats.date unset.
	 */
	private static int loadInterfaceStats(PlanStatsManager.InterfaceStats stats, int planId, CalendarDate curDate) {
		boolean beenSet = false;
		Cursor cursor;
		long bytesDLValue;
		long bytesULValue;
		String calDateStr;
		CalendarDate retrievedDate = null;
		String locSnapStr;
		CalendarDate locSnapDate = null;		
		
		// Both totals start at 0, so a missing row or a row from another day means the day starts
		// with nothing counted.
		stats.absDownBytes = 0L;
		stats.absUpBytes = 0L;
		// Cleared first. It ends up true only when today's row is from the current hour and has no
		// location snapshot date.
		pendingHourStart = false;

        cursor = MbmContentProvider.getPlanStatsCursor(MbmContentProvider.getDatabaseHelper(), planId, curDate.toDateString());
		
		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {

			try {
			    calDateStr = cursor.getString(cursor.getColumnIndex("date"));
				retrievedDate = new CalendarDate(calDateStr,true);
			} catch (ParseException e) {
				e.printStackTrace();
				cursor.close();
				return -1;
			}
			
			// The stored totals are used only when the row's date matches curDate by day, month
			// and year. Any other row is treated as a new day.
			if (retrievedDate.getDayOfMonth() == curDate.getDayOfMonth() && 
					retrievedDate.getMonth() == curDate.getMonth() 	&&
					retrievedDate.getYear() == curDate.getYear()) {
				bytesDLValue = cursor.getLong(cursor.getColumnIndex("bytes_dl"));
				bytesULValue = cursor.getLong(cursor.getColumnIndex("bytes_ul"));
				stats.absDownBytes = bytesDLValue;
				stats.absUpBytes = bytesULValue;
				// A row from another hour marks the hour as unstamped. For example, a row saved at
				// 09:40 that is read at 10:05 sets beenSet.
				beenSet = (retrievedDate.getHour() != curDate.getHour());

				locSnapStr = cursor.getString(cursor.getColumnIndex("loc_snap_date"));
				if (null != locSnapStr && !locSnapStr.equals(EmptyString)) {
					try {
					    locSnapDate = new CalendarDate(locSnapStr, true);
					} catch (ParseException e) {
						PersistentLogger.error("MbmPlanStatsManager", "Could not parse location snap date: " + locSnapStr);
						locSnapDate = null;
					}
				} else {
					locSnapDate = null;
				}
				// A row with no location snapshot date, or with one that cannot be parsed, means
				// the hour began without a stamped first byte.
				if (null == locSnapDate) {
					pendingHourStart = true;
				}
				
			}  else {
				beenSet = true;
			}
		} else {
			beenSet = true;
		}
		
		cursor.close();
		// stats.date becomes the reference hour for the dirty check in updateUsage.
		stats.date=curDate;
		
		// beenSet overrides the earlier pendingHourStart, so only a row from the current hour can
		// leave pendingHourStart true and needsSnapshot false.
		if (beenSet) {
			needsSnapshot = true;
			pendingHourStart = false;
		} else {
			needsSnapshot = false;
		}
		
		return 0;
	}

	public static void deleteStatsBefore(long curDate) {
		// Converts the millisecond time to a CalendarDate and passes its date string to
		// MbmContentProvider.deactivatePlanStats.
		CalendarDate trimDate = new CalendarDate(curDate, (byte) 0);
        MbmContentProvider.deactivatePlanStats(trimDate.toDateString());
	}

	/**
	 * Return values are: -1 with no active interface; 0 with no subscription, on reset or invalid
	 * counters, or when nothing changed; 1 when the baseline was just (re)established; otherwise
	 * the bytes counted in this call. The download and upload parts go into
	 * deltaCounter.downBytes and deltaCounter.upBytes.
	 */
	public final int updateUsage(UsageCounter deltaCounter, boolean firstUpdate) {
        String interface_type = null;

		// The plan counted is always the one last set by onNetworkStateChanged.
		int current_plan_id = lastSubscriptionId;
		long current_bytes_dl = 0L;
		long current_bytes_ul = 0L;
		// Device-wide totals, filled only when isTotalSet is true, on the mobile and WiMax paths
		// with isSamsungSpecial unset.
		long bytes_dl = -1L;
		long bytes_ul = -1;
		boolean isTotalSet = false;
		boolean statsRestored = false;
		// Both directions summed and cast to int. This is the method's return value on the
		// counting paths.
		int delBytes;
		Cursor cursor;
		CalendarDate current_date = new CalendarDate();
		
		boolean dirtyFlag = false;
		RuleRecord row;
		CalendarDate tmpDate;

		// deltaCounter is cleared on every call so it only ever reports this call's delta. planId
		// is nonzero only when restored bytes belong to another plan.
		if (null != deltaCounter) {
			// Clearing the buffer means a reset, invalid or unchanged reading leaves it at 0.
			deltaCounter.planId = 0;
			deltaCounter.upBytes = 0;
			deltaCounter.downBytes = 0;
			deltaCounter.dirty = false;
		}

		// Reads the current counters for the active slot. If the kernel query returns nothing, the
		// readings stay 0, which is below any positive baseline and is then handled as a counter
		// reset.
		if (activeType == PlanStatsManager.WifiInterfaceId) {
			interface_type = WifiInterfaceName;
			if (isSamsungSpecial) {
				if (null != getWifiIp(wifiManager)) {
					MbmTetherInfo[] info = MbmKEInterface.getInstance().queryIfStats(PlanStatsManager.wifiIpAddress);
					if (info != null && info.length > 0) {
						current_bytes_dl = info[0].rxBytes;
						current_bytes_ul = info[0].txBytes;
					}
				}
			}  else {
				current_bytes_dl = TrafficStats.getTotalRxBytes();
				current_bytes_ul = TrafficStats.getTotalTxBytes();
			}
		} else if (activeType == PlanStatsManager.MobileInterfaceId) {
			// The lowercase "mobile" is the key under which persisted counters for the mobile slot
			// are saved and looked up.
			interface_type = "mobile";
			if (isLgeVs910) {
				if (null != getMobileIp(wifiManager, connectivityManager)) {
					MbmTetherInfo[] info = MbmKEInterface.getInstance().queryIfStats(PlanStatsManager.mobileIpAddress);
					if (info != null && info.length > 0) {
						current_bytes_dl = info[0].rxBytes;
						current_bytes_ul = info[0].txBytes;
					}
				}
			} else {
				current_bytes_dl = TrafficStats.getMobileRxBytes();
				current_bytes_ul = TrafficStats.getMobileTxBytes();
			}
			// Total counters are also persisted under the Wifi entry
			if (!isSamsungSpecial) {
				// The device-wide totals are read here and saved under the WIFI key with plan 0.
				isTotalSet = true;
				bytes_dl = TrafficStats.getTotalRxBytes();
				bytes_ul = TrafficStats.getTotalTxBytes();
			}	 
		} else if (activeType == PlanStatsManager.WimaxInterfaceId) {
		      interface_type = WimaxInterfaceName;
		      if (null != getWimaxIp(wifiManager, connectivityManager)) {
                MbmTetherInfo[] info = MbmKEInterface.getInstance().queryIfStats(PlanStatsManager.wimaxIpAddress);
                if (info != null && info.length > 0) {
                    current_bytes_dl = info[0].rxBytes;
                    current_bytes_ul = info[0].txBytes;
                }
	          }
		      if (!isSamsungSpecial) {
                isTotalSet = true;
                bytes_dl = TrafficStats.getTotalRxBytes();
                bytes_ul = TrafficStats.getTotalTxBytes();
            }
	      } else {
			return -1;
		} 

		// No subscription yet, so nothing is counted or stored.
		if (current_plan_id == -1)
			return 0;
		
		// TrafficStats reports -1 when counters are unsupported. Such a reading skips straight to
		// the warning and returns 0.
		if ((current_bytes_dl != -1 && current_bytes_ul != -1)) {
			// Rebases when the plan changed since the last write, or when setActiveNetworkType or
			// a fresh InterfaceStats left the day totals at -1.
			if (lastReportedPlanId != current_plan_id || 
					(interfaceStats[activeType].absDownBytes == -1 && 
							interfaceStats[activeType].absUpBytes == -1)) {
				interfaceStats[activeType].absDownBytes = 0;
				interfaceStats[activeType].absUpBytes = 0;
				interfaceStats[activeType].lastDownBytes = 0;
				interfaceStats[activeType].lastUpBytes = 0;
				
				// Loads today's totals for the plan. The baseline was zeroed just above, so
				// without initialFlag the whole current counter value would count as new bytes.
				loadInterfaceStats(interfaceStats[activeType], current_plan_id, current_date);
				Log.i("MbmPlanStatsManager",
						"Added new if "
								+ activeType + "[abdDL=" + interfaceStats[activeType].absDownBytes + ",abdUL="
								+ interfaceStats[activeType].absUpBytes + ",TSDL="
								+ interfaceStats[activeType].lastDownBytes + ",TSUL="
								+ interfaceStats[activeType].lastUpBytes + "]");

				// On a baseline call the current counters become the baseline, so traffic from
				// before now is never counted, and the call returns 1.
				if (initialFlag == 1) {
					lastReportedPlanId = current_plan_id;
					interfaceStats[activeType].lastDownBytes = current_bytes_dl;
					interfaceStats[activeType].lastUpBytes = current_bytes_ul;
					
					// Only the first baseline in a process checks the persisted counters. Later
					// ones return 1 at once.
					if (-1 != enginePid) {
						return 1;
					}
					
					enginePid = android.os.Process.myPid();
					// The first three columns of the persisted row are read as download bytes,
					// upload bytes and plan id. A null or empty cursor counts as zeros.
					cursor = MbmContentProvider.getPersistedStats(interface_type);
                    long store_bytes_dl;
                    long store_bytes_ul;
                    int store_plan_id;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            store_bytes_dl = cursor.getLong(0);
                            store_bytes_ul = cursor.getLong(1);
                            store_plan_id = cursor.getInt(2);
                        } else {
                            store_bytes_dl = 0L;
                            store_bytes_ul = 0L;
                            store_plan_id = 0;
                        }

                        cursor.close();
                    } else {
                        store_bytes_dl = 0L;
                        store_bytes_ul = 0L;
                        store_plan_id = 0;
                    }

                    // Nothing was persisted, so the plain baseline stands.
                    if (store_bytes_dl <= 0L && store_bytes_ul <= 0L) {
                        return 1;
                    }

                    PersistentLogger.info("MbmPlanStatsManager",
                            "Engine Process respawned with PID: "
                                    + enginePid
                                    + " Uptime(ms) is: "
                                    + SystemClock.elapsedRealtime());

                    // The persisted counters are used only when neither current counter is below
                    // them and they are not both equal. With stored 500/200, a reading of 800/200
                    // restores, 500/200 and 800/150 return 1.
                    if (current_bytes_dl <= store_bytes_dl && current_bytes_ul <= store_bytes_ul) {
                        return 1;
                    }

                    if (current_bytes_dl < store_bytes_dl) {
                        return 1;
                    }

                    if (current_bytes_ul < store_bytes_ul) {
                        return 1;
                    }

                    // Marks the result dirty for the caller once the counting path completes.
                    statsRestored = true;

                    // Restored bytes that belong to another plan are credited to that plan instead
                    // of the current one. This is possible only when the device-wide totals were
                    // read.
                    if (isTotalSet && store_plan_id > 0
                            && store_plan_id != current_plan_id) {
                        /*
                         * Stored counters belong to another plan
                         */
                        PlanStatsManager.StatsSnapshot statsSnapshot = new PlanStatsManager.StatsSnapshot();
                        // The snapshot groups the stored values, the current values and both plan
                        // ids for the transfer below.
                        statsSnapshot.dayStamp = current_date;
                        statsSnapshot.storedPlanId = store_plan_id;
                        statsSnapshot.tsDownBytes = bytes_dl;
                        statsSnapshot.tsUpBytes = bytes_ul;
                        statsSnapshot.storedDownBytes = store_bytes_dl;
                        statsSnapshot.storedUpBytes = store_bytes_ul;
                        statsSnapshot.currentDownBytes = current_bytes_dl;
                        statsSnapshot.currentUpBytes = current_bytes_ul;
                        statsSnapshot.planId = current_plan_id;
                        statsSnapshot.networkType = interface_type;
                        PlanStatsManager.InterfaceStats storedStats = new PlanStatsManager.InterfaceStats();
                        storedStats.absDownBytes = 0L;
                        storedStats.absUpBytes = 0L;
                        loadInterfaceStats(storedStats, statsSnapshot.storedPlanId,
                                statsSnapshot.dayStamp);

                        // Bytes moved since the counters were persisted. For example, stored 1000
                        // and current 1500 add 500 to the stored plan's row for today.
                        long bytesDl = statsSnapshot.currentDownBytes - statsSnapshot.storedDownBytes;
                        long bytesUl = statsSnapshot.currentUpBytes - statsSnapshot.storedUpBytes;

                        storedStats.absDownBytes += bytesDl;
                        storedStats.absUpBytes += bytesUl;
                        RuleRecord storedRow = new RuleRecord();
                        storedRow.date = statsSnapshot.dayStamp.toDateString();
                        storedRow.downBytes = storedStats.absDownBytes;
                        storedRow.upBytes = storedStats.absUpBytes;
                        storedRow.planId = statsSnapshot.storedPlanId;
                        // Persisted counters now hold the current readings under the current plan,
                        // and the totals under WIFI with plan 0, so a later restore starts from
                        // here.
                        contentProvider.savePersistedStats(statsSnapshot.currentUpBytes,statsSnapshot.currentDownBytes,statsSnapshot.networkType,statsSnapshot.planId);
                        contentProvider.savePersistedStats(statsSnapshot.tsUpBytes,statsSnapshot.tsDownBytes, WifiInterfaceName, 0);
                        contentProvider.writePlanStats(storedRow, MbmContentProvider.getDatabaseHelper(), true);
                        if (null != deltaCounter) {
                            deltaCounter.downBytes = bytesDl;
                            deltaCounter.upBytes = bytesUl;
                            deltaCounter.dirty = true;
                            deltaCounter.planId = statsSnapshot.storedPlanId;
                            // Tagging the buffer with the stored plan lets onNetworkStateChanged
                            // charge these bytes to that plan in AppInfo.
                            delBytes = (int) (bytesDl + bytesUl);
                        } else {
                            delBytes = 0;
                        }
                        // The current plan's totals are reloaded and the baseline is set to now,
                        // so the bytes already credited to the other plan are not counted again.
                        loadInterfaceStats(interfaceStats[activeType], current_plan_id, current_date);
                        interfaceStats[activeType].lastDownBytes = current_bytes_dl;
                        interfaceStats[activeType].lastUpBytes = current_bytes_ul;
                        initialFlag = 0;
                        return delBytes;
                    }

					// Count the traffic since the stored counters
					interfaceStats[activeType].lastDownBytes = store_bytes_dl;
					// Otherwise the baseline drops back to the persisted counters, so the delta
					// below counts the bytes since then for the current plan. For example, stored
					// 1000 and current 1500 give a delta of 500.
					interfaceStats[activeType].lastUpBytes = store_bytes_ul;
				}
			}

			if (null != lastDay 
					&& (lastDay.getDayOfMonth() != current_date.getDayOfMonth()
					|| lastDay.getMonth() != current_date.getMonth()
					|| lastDay.getYear() != current_date.getYear()) ) {
				// Day rolled over, reload the counters.
				interfaceStats[activeType].absDownBytes = 0L;
				// After a day change the slot's totals restart from today's stored row, rules are
				// reloaded and DAY_ROLLOVER is broadcast to the app.
				interfaceStats[activeType].absUpBytes = 0L;
				
				loadInterfaceStats(interfaceStats[activeType], current_plan_id,	current_date);

				new RuleEngine();
				RuleEngine.reloadRules();

				appContext.sendBroadcast(new Intent(PlanStatsManager.DayRolloverAction));
			} 

			// Counting needs both counters at or above the baseline. If either went down, the else
			// branch treats it as a reset.
			if ((current_bytes_dl >= interfaceStats[activeType].lastDownBytes)
					&& (current_bytes_ul >= interfaceStats[activeType].lastUpBytes)) {
				// For example, a baseline of 10,000 and a reading of 10,600 give bytesDl 600. The
				// baseline moves to 10,600 and the day total grows by 600.
				long bytesDl = current_bytes_dl - interfaceStats[activeType].lastDownBytes;
				long bytesUl = current_bytes_ul - interfaceStats[activeType].lastUpBytes;
				
				interfaceStats[activeType].lastDownBytes = current_bytes_dl;
				interfaceStats[activeType].lastUpBytes = current_bytes_ul;
				interfaceStats[activeType].absDownBytes += bytesDl;
				interfaceStats[activeType].absUpBytes += bytesUl;

				// The row carries the day's running totals, not the delta, because writePlanStats
				// stores totals per plan and date.
				row = new RuleRecord();
				row.date = current_date.toDateString();
				row.downBytes = interfaceStats[activeType].absDownBytes;
				row.upBytes = interfaceStats[activeType].absUpBytes;
				row.snapDate = null;
				row.active = reportingEnabled;
				row.ssid = EmptyString;
				row.cellId = 0;
				row.country = EmptyString;
				row.operator = EmptyString;
				row.planId = current_plan_id;

				if (bytesDl != 0 || bytesUl != 0) {
					if (deltaCounter != null) {
						deltaCounter.downBytes = bytesDl;
						deltaCounter.upBytes = bytesUl;
					}
					delBytes = (int) (bytesDl + bytesUl);
				} else {
					delBytes = 0;
				}

				// A first update skips the hour and location stamping and leaves needsSnapshot
				// unchanged.
				if (!firstUpdate) {
					tmpDate = interfaceStats[activeType].date;
					
					// A slot that never had a date takes the current time, so it is not dirty for
					// this hour.
					if (null == tmpDate) {
						interfaceStats[activeType].date = current_date;
						tmpDate = interfaceStats[activeType].date;
					}
					
					// Dirty when needsSnapshot is set or the slot's stamped hour differs from now.
					// For example, stamped at 09:58 and read at 10:02 is dirty.
					dirtyFlag = needsSnapshot
							|| !(tmpDate.getHour() == current_date.getHour()
							&& tmpDate.getDayOfMonth() == current_date.getDayOfMonth()
							&& tmpDate.getMonth() == current_date.getMonth()
							&& tmpDate.getYear() == current_date.getYear());
					
					// Adds a zero-byte row with cell, country and operator for the separately set
					// planId. This happens only when the hour is dirty, that plan is not the one
					// being counted, and either needsSnapshot is clear or the content provider
					// reports a date change for that plan.
					if (dirtyFlag && lastSubscriptionId != planId && 
							(!needsSnapshot || MbmContentProvider.hasDateChanged(planId, current_date))) {
							RuleRecord locationRow = new RuleRecord();
							NetworkInfo2.CellSnapshot cell = carrierInfoProvider.getCellInfo();
							locationRow.date = current_date.toDateString();
							locationRow.downBytes = 0;
							locationRow.upBytes = 0;
							locationRow.snapDate = EmptyString;
							locationRow.active = false;
							locationRow.ssid = EmptyString;
							locationRow.cellId = cell.cellId;
							locationRow.country = cell.countryIso;
							locationRow.operator = cell.operatorName;
							locationRow.planId = planId;
							contentProvider.writePlanStats(locationRow, MbmContentProvider.getDatabaseHelper(), false);
					}

					// && binds tighter than ||, so the row is stamped when the hour is dirty, or
					// when a stamp is pending and this call counted bytes.
					if (pendingHourStart && delBytes > 0 || dirtyFlag) {
                        // Moving the slot's date to now keeps later calls in the same hour from
                        // being dirty.
                        interfaceStats[activeType].date = current_date;
                        if (delBytes > 0) {
                            PersistentLogger.debug("MbmPlanStatsManager",
                                    "Detected first byte of the hour on interface "
                                            + activeType
                                            + " at "
                                            + current_date.toString());
                            // snapDate carries the time of the hour's first byte. It is left empty
                            // when the hour had no data yet.
                            row.snapDate = current_date.toDateString();
                            pendingHourStart = false;
                        } else {
                            PersistentLogger
                                    .debug("MbmPlanStatsManager",
                                            "Detected hour rollover but no data on interface "
                                                    + activeType + " at "
                                                    + current_date.toString());
                            row.snapDate = EmptyString;
                            // The stamp stays pending, so the hour's first byte is stamped on a
                            // later call.
                            pendingHourStart = true;
                        }

                        if (activeType == WifiInterfaceId) {
                            // Wifi rows store the BSSID as the ssid. Other interfaces store cell id,
                            // country and operator.
                            row.ssid = NetworkInfo2.getBssid();
                        } else {
                            // Non-Wifi rows take the cell id, country ISO and operator name from
                            // the current cell snapshot.
                            NetworkInfo2.CellSnapshot cellRecord = carrierInfoProvider
                                    .getCellInfo();
                            row.cellId = cellRecord.cellId;
                            row.country = cellRecord.countryIso;
                            row.operator = cellRecord.operatorName;

                        }
                    }
                    // Cleared after any non-first update, so a snapshot demand from
                    // loadInterfaceStats is honoured once.
                    needsSnapshot = false;
                }

				// The raw counters are saved so the persisted-counter restore after a process
				// restart can pick up from here.
				contentProvider.savePersistedStats(current_bytes_ul,current_bytes_dl,interface_type,row.planId);
		        if (isTotalSet) {
                    contentProvider.savePersistedStats(bytes_ul, bytes_dl, WifiInterfaceName, 0);
                }

                // A restore from persisted counters is reported as dirty even when the delta is
                // small.
                if (statsRestored && null != deltaCounter) {
                    deltaCounter.dirty = true;
                }

                contentProvider.writePlanStats(row, MbmContentProvider.getDatabaseHelper(), true);

                // Recording the day and plan here drives the rollover and rebase checks on the
                // next call.
                lastDay = current_date;
                lastReportedPlanId = current_plan_id;
                initialFlag = 0;

                return delBytes;
            } else {
                //
                // Counters seem to have been reset; restart from the current values.
                //
                Log.i("MbmPlanStatsManager", "Traffic stats reset for interface " + activeType + ",curTSDl="
                        + current_bytes_dl + ",curTSUl=" + current_bytes_ul
                        + ",absDl=" + interfaceStats[activeType].absDownBytes + ",abdUl="
                        + interfaceStats[activeType].absUpBytes);
                Log.i("MbmPlanStatsManager", "Traffic stats reset for interface " + activeType + ",curTSDl="
                        + current_bytes_dl + ",curTSUl=" + current_bytes_ul
                        + ",lastDl=" + interfaceStats[activeType].lastDownBytes + ",lastUl="
                        + interfaceStats[activeType].lastUpBytes);
                // The baseline jumps to the current readings while the day totals stay as they
                // were, so counting resumes from here. For example, a baseline of 9000 and a
                // reading of 200 give a baseline of 200 and a return value of 0.
                interfaceStats[activeType].lastDownBytes = current_bytes_dl;
                interfaceStats[activeType].lastUpBytes = current_bytes_ul;
                
                return 0;
            }
        } 

        // Reached only when a counter read as -1. Nothing is stored and the baseline is kept.
        Log.w("MbmPlanStatsManager", "Invalid stats values received for interface.");
        return 0;
    } 

	public final int refreshForegroundApp(Context context) {
		// Flushes the pending delta and charges it to the package of the top activity. The package
		// manager comes from the context passed in, but AppInfo uses the stored appContext. Always
		// returns 0.
		updateUsage(deltaBuffer, false);
        AppInfo appInfoInstance = AppInfo.getInstance(appContext);
        PackageManager packageManager = context.getPackageManager();
        ActivityManager.RunningTaskInfo foregroundTaskInfo =
			activityManager.getRunningTasks(1).get(0);
        ComponentName cn = foregroundTaskInfo.topActivity;
        ActivityInfo activityInfo;
        String current_packageName = null;
        
        try {
            activityInfo = packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
            current_packageName = activityInfo.packageName;
        } catch (NameNotFoundException e) {
            // Falls back to AppInfo's current package when the top activity cannot be resolved.
            current_packageName = AppInfo.getCurrentPackageName();
        }
        appInfoInstance.recordUsage(current_packageName, deltaBuffer, false);
        
		return 0;
	}
	
	/**
	 * Obtains the interface name for the Wifi interface.
	 * 
	 * @param wifiManager
	 * @return The interface name, null if error/unavailable.
	 */
	private static String getWifiIp(WifiManager wifiManager) {
		int ipAddress;
		// Returns the cached name once one was found. A null result is not kept, so the next call
		// searches again.
		if (null != wifiIpAddress) {
			return wifiIpAddress;
		} else {
			// Passes the connection's integer IP with request 0, so getInterfaceName matches it in
			// either byte order against each interface address.
			ipAddress = wifiManager.getConnectionInfo().getIpAddress();
			wifiIpAddress = getInterfaceName(ipAddress,WifiInterfaceId);			
			return wifiIpAddress;
		}
	}
	
	/**
	 * Obtains the interface name for the Wimax interface.
	 * 
	 * @param wifiManager
	 * @param connectivityManager
	 * @return The interface name, null if error/unavailable.
	 */
	private static String getWimaxIp(WifiManager wifiManager, ConnectivityManager connectivityManager) {
		// Resolves a name only while the active network is connected WiMax and Wifi is not
		// connected. Otherwise it returns null and caches nothing.
		if (null != wimaxIpAddress) {
			return wimaxIpAddress;
		} else {
		    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		    if (null != networkInfo) {
		        if (networkInfo.isConnected()) {
	                if (!ContextManager.isWifiConnected(wifiManager) && networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) { 
	                    // Request 2 makes getInterfaceName test the dhcp.<name>.dns1 property when
	                    // several interfaces are candidates.
	                    wimaxIpAddress = getInterfaceName(0,WimaxInterfaceId);
		            return wimaxIpAddress;
	                } else {
	                    return null;
	                }
		        } else {
		            return null;
		        }
		    } else {
		        return null;
		    }
		}
	}
	
	/**
	 * Obtains the interface name for the mobile interface
	 * 
	 * @param wifiManager
	 * @param connectivityManager
	 * @return The interface name, null if error/unavailable.
	 */
	private static String getMobileIp(WifiManager wifiManager,ConnectivityManager connectivityManager) {
		// Resolves a name only while the active network is connected mobile and Wifi is not
		// connected. Otherwise it returns null.
		if (null != mobileIpAddress) {
			return mobileIpAddress;
		} else {
	        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	        if (null != networkInfo) {
	            if (networkInfo.isConnected()) {
	                if (!ContextManager.isWifiConnected(wifiManager) && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	                    // Request 1 makes getInterfaceName test the net.<name>.dns1 property when
	                    // several interfaces are candidates.
	                    mobileIpAddress = getInterfaceName(0,MobileInterfaceId);
	                    return mobileIpAddress;
	                } else {
	                    return null;
	                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
	}
	
	// With interfaceRequest 0 finds the interface holding rawIP; otherwise picks the
	// interface that has a DNS server set, falling back to the default route.
  private static String getInterfaceName(int rawIP, int interfaceRequest) {
    // Returns null when enumeration fails, when no candidate is found, or, for request 0, when no
    // address matches rawIP. For other requests it falls back to the default route.
    int ip;
    int interfaceCount = 0;
    int addressCount;
    Enumeration<NetworkInterface> networkInterfaces;
    NetworkInterface possibleInterface;
    Enumeration<InetAddress> ipAddressEnumerator;
    InetAddress possibleIPAddress;
    String possibleInterfaceName = null;
    String possibleDefaultInterfaceName = null;
    String possibleInterfacesNames[] = null;
    String dnsServerStr = null;
    int DNSEntryCount = 0;
    String definitiveInterfaceNames[] = null;

    try {
      networkInterfaces = NetworkInterface.getNetworkInterfaces();
      if (null == networkInterfaces) {
        return null;
      }
    } catch (SocketException e) {
      e.printStackTrace();
      return null;
    }

    // The candidate array is needed only for DNS selection. Request 0 returns from inside the loop
    // or ends with a count of 0.
    if (0 != interfaceRequest) {
      possibleInterfacesNames = new String[MaxDNSCount];
    }
    while (networkInterfaces.hasMoreElements()) {
      possibleInterface = networkInterfaces.nextElement();
      ipAddressEnumerator = possibleInterface.getInetAddresses();
      addressCount = 0;
      while (ipAddressEnumerator.hasMoreElements()) {
        possibleIPAddress = ipAddressEnumerator.nextElement();
        if (!possibleIPAddress.isLoopbackAddress()) {
          byte[] ipBytes = possibleIPAddress.getAddress();
          if (null != ipBytes && ipBytes.length >= 4) {
            ip = (ipBytes[0] & 0xFF) << 24;
            ip += (ipBytes[1] & 0xFF) << 16;
            ip += (ipBytes[2] & 0xFF) << 8;
            ip += ipBytes[3] & 0xFF;
          } else {
            ip = -1;
          }
          if (0 == interfaceRequest) {
            // The IP might have its bytes swapped
            int reverseBytes = Integer.reverseBytes(rawIP);
            // rawIP 0x0501A8C0 reversed is 0xC0A80105, so either byte order of the same address
            // matches.
            if ((ip == rawIP) || (ip == reverseBytes)) {
              return possibleInterface.getName();
            }
          } else {
            // More than 50 candidate interfaces makes the lookup give up and return null.
            if (interfaceCount >= MaxDNSCount) {
              return null;
            }
            // Each interface is listed once
            if (0 == addressCount) {
              // addressCount restarts for each interface, so an interface with several
              // non-loopback addresses is listed only once.
              possibleInterfacesNames[interfaceCount++] = possibleInterface.getName();
            }
            addressCount++;
          }
        } // Not loopback
      } // end of enumerating IP addresses
    } // End of enumerating interfaces
    
    // A single candidate is returned without checking any DNS property.
    if (1 == interfaceCount) {
      possibleInterfaceName = possibleInterfacesNames[0];
      return possibleInterfaceName;
    } else if (0 == interfaceCount) {
      return null;
    } else {
       definitiveInterfaceNames = new String[MaxDNSCount];
       for (int i = 0; i < interfaceCount; i++) {
         if (2 == interfaceRequest) { 
           // Reads dhcp.<name>.dns1 for request 2 and net.<name>.dns1 otherwise, through getprop.
           dnsServerStr = runCommand("getprop dhcp." + possibleInterfacesNames[i] + ".dns1");
         } else {
           dnsServerStr = runCommand("getprop net." + possibleInterfacesNames[i] + ".dns1");
         }

         // Only non-blank output counts as a DNS server. A failed command returns null and does
         // not count.
         if (null != dnsServerStr && dnsServerStr.trim().compareTo(EmptyString) != 0) {
           definitiveInterfaceNames[DNSEntryCount] = possibleInterfacesNames[i];
           DNSEntryCount++;
         }
       }

       if (1 == DNSEntryCount) {
         possibleDefaultInterfaceName = definitiveInterfaceNames[0];
       }
    }

    // When zero or several candidates have a DNS server, the interface of the default route
    // decides.
    if (1 != DNSEntryCount) {
      possibleDefaultInterfaceName = findActiveInterfaceName();
    }

    return possibleDefaultInterfaceName;
  }

  /**
   * Runs the command through Runtime.exec without a shell and reads standard output in
   * 1024-character chunks until read returns no characters, then waits for the process. Returns an
   * empty string for no output and null on an I/O error or interruption.
   */
  private static String runCommand(String command) {
    BufferedReader processOutputReader = null;
    String processOutput = null;
    Process process;
    int processOutputChar;
    char processOutputCharArray[];
    StringBuffer processOutputStringBuffer;
    Runtime shellRuntime;

    try {
      shellRuntime = Runtime.getRuntime();
      process = shellRuntime.exec(command);
      processOutputReader = new BufferedReader(new InputStreamReader(process.getInputStream()),
          ExecBufSize);
      processOutputStringBuffer = new StringBuffer();
      processOutputCharArray = new char[ExecBufSize];
      do {
        processOutputChar = processOutputReader.read(processOutputCharArray);
        if (0 < processOutputChar) {
          processOutputStringBuffer.append(processOutputCharArray, 0, processOutputChar);
        } else {
          break;
        }
      } while (true);

      processOutputReader.close();
      process.waitFor();
      processOutput = processOutputStringBuffer.toString();
    } catch (IOException e) {
      processOutput = null;
    } catch (InterruptedException e) {
      processOutput = null;
    }

    return processOutput;
  }

  /**
   * Lists the default routes from /proc/net/route and returns the only one, or the one not named
   * by the wifi.interface property when there are two. Any other count, a failed read, or no match
   * returns null.
   */
  private static String findActiveInterfaceName() {
    String possibleInterfaceName = null;
    BufferedReader netmaskFileReader = null;
    int entryField = 0;
    int entryId = 0;
    long destinationIP;
    long netMask;
    String netMaskEntryLine = null;
    StringTokenizer netMaskEntryTokens = null;
    Process process;
    String defaultRoutes[] = null;

    try {
      // The route table is read by running cat through runCommand-style exec rather than opening
      // the file directly.
      process = Runtime.getRuntime().exec("cat " + PlanStatsManager.NetMaskFileName);
      netmaskFileReader = new BufferedReader(new InputStreamReader(process.getInputStream()),
          PlanStatsManager.ReadBufSize);
      // Room for 50 default routes.
      defaultRoutes = new String[MaxDNSCount];
      entryField = 0;
      while ((netMaskEntryLine = netmaskFileReader.readLine()) != null) {
        if (0 == entryId) {
          entryId++;
          continue; // The first entry is a header we do not care about
        }

        // Fields are separated by whitespace and parsed as hexadecimal. The second field is the
        // destination and the third is the Gateway column in the standard layout.
        netMaskEntryTokens = new StringTokenizer(netMaskEntryLine);
        if (netMaskEntryTokens.countTokens() >= 3) {
          possibleInterfaceName = netMaskEntryTokens.nextToken();
          destinationIP = Long.parseLong(netMaskEntryTokens.nextToken(), 16);
          netMask = Long.parseLong(netMaskEntryTokens.nextToken(), 16);
          // For example, "wlan0 00000000 0101A8C0 …" has destination 0 and a nonzero third field,
          // so wlan0 is recorded as a default route.
          if (0L == destinationIP) { // A default route
            if (0L != netMask) {
              defaultRoutes[entryField++] = possibleInterfaceName;
            } // Zero third field... skip
          } // Not a default route... skip
        } // Not enough tokens... skip
      } // For each entry in the file

      netmaskFileReader.close();
      process.waitFor();

      /*
       * With two default routes, drop the one on the Wifi interface.
       */
      if (1 == entryField) {
        // Returns the only default route found.
        return defaultRoutes[0];
      } else if (2 == entryField) {
        // With two default routes, the one whose name equals the wifi.interface property is
        // dropped and the other is returned.
        possibleInterfaceName = runCommand("getprop wifi.interface").trim();
        if (null != possibleInterfaceName
            && possibleInterfaceName.compareTo(EmptyString) != 0) {
          if (defaultRoutes[0].compareTo(possibleInterfaceName) == 0) {
            return defaultRoutes[1];
          } else if (defaultRoutes[1].compareTo(possibleInterfaceName) == 0) {
            return defaultRoutes[0];
          }
        }
      }
    } catch (IOException e) {
      possibleInterfaceName = null;
    } catch (InterruptedException e) {
      possibleInterfaceName = null;
    }

    return null;
  } 

	/**
	 * Per-slot state: absDownBytes and absUpBytes are the plan's running totals for today,
	 * lastDownBytes and lastUpBytes are the counter baseline, and -1 marks values not yet loaded.
	 * date is the hour last stamped and serves as the reference for the dirty check.
	 */
	private final class InterfaceStats {
		long absDownBytes = -1;
		long absUpBytes = -1;
		long lastDownBytes = -1;
		long lastUpBytes = -1;
		CalendarDate date = null;
	}

	/**
	 * Values used only by the updateUsage path that credits restored bytes to another plan.
	 * Stored, device-wide and current counters are kept together with both plan ids and the day of
	 * the row written.
	 */
	private final class StatsSnapshot {
        long storedDownBytes = -1;
        long storedUpBytes = -1;
        long tsDownBytes = -1;
        long tsUpBytes = -1;
        long currentDownBytes = -1;
        long currentUpBytes = -1;
        int storedPlanId = -1;
        int planId = -1;
        String networkType = null;
        private SimpleDateFormat dateFormat=null;
        CalendarDate dayStamp = null;
	}
}
