package com.velnovel.android.mdmpaid.engine;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.velnovel.android.mdm.plan.PersistentLogger;

/*
 * Handles logic needed to manage current network context.
 */
public final class ContextManager
{
    // /////////////////////////////////////////////////////////////////////////
    // member variables
    // /////////////////////////////////////////////////////////////////////////
    private static WifiManager                 wifiManager            = null;
    private static boolean                     online                 = false;
    /**
     * Starts true until the first handleConnectivityChange reads the real roaming state.
     */
    private static boolean                     roaming                = true;
    // last mobile home plan id handed to the PlanStatsManager
    private int                                lastOperatorId         = -1;
    private ConnectivityManager                connectivityManager    = null;
    public Context                             context                = null;
    private static ContextManager              instance               = null;
    private MbmContentProvider                 mbmCntPrvdr          = null;
    private static boolean                     initialized            = false;
    private final String                       tag                    = "ContextMgr";
    private boolean                            connected              = false;
    private String                             subscriberId;
    private String                             phoneNumber;
    private int                                planModeId             = -1;

    public ContextManager()
    {
        // wifiManager is static, so this clears it for every instance, including the one
        // getInstance returns, until initialize runs again.
        wifiManager = null;
    }

    // /////////////////////////////////////////////////////////////////////////
    // member methods
    // /////////////////////////////////////////////////////////////////////////
    public static boolean isRoaming()
    {
    	return roaming;
    }

    /** The reporter sends nothing while offline or roaming on a mobile network. */
    public static boolean isRejectingLogging()
    {
        return !online;
    }

    /**
     * Null until some instance runs initialize. Only the first initialized instance is stored.
     */
    public static ContextManager getInstance()
    {
        return instance;
    }

    /*
     * Will return true if we have an ip and wifi is connected, otherwise false
     */
    static public boolean isWifiConnected(WifiManager wifiMgr)
    {
        boolean isConnected = false;

        // Only the ENABLED state with a nonzero IP address counts. getIpAddress is 0 while no
        // address is assigned.
        switch (wifiMgr.getWifiState())
        {
            case WifiManager.WIFI_STATE_ENABLED:
                final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                if (wifiInfo.getIpAddress() != 0)
                {
                    isConnected = true;
                }
                break;

            default:
                break;
        }

        return isConnected;
    }

    public final void initialize(Context ctx)
    {
        context = ctx;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // //////////////////////////////////////////////////
        // get Connectivity and WIFI managers //
        // //////////////////////////////////////////////////
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // //////////////////////////////////////////////////
        // create singleton instances //
        // //////////////////////////////////////////////////
        if (instance == null)
            instance = this;

        // Must be set before the handleConnectivityChange call below, which uses mbmCntPrvdr
        // throughout.
        mbmCntPrvdr = MbmContentProvider.getInstance();

        // //////////////////////////////////////////////////////////////
        // find out initial state of system. Previous network, etc. //
        // //////////////////////////////////////////////////////////////
        handleConnectivityChange(-1, false);

        // Set only after the first handleConnectivityChange, so that call sees initialized false
        // and the status is set to "disabled" even when MCC/MNC and online state are unchanged.
        initialized = true;
    }

    /*
     * Uses Connectivity manager to determine current network, then updates the active plan mode and
     * informs the PlanStatsManager and the service of the new network state
     */
    public final int handleConnectivityChange(int ignoreLoc, boolean wifiSwitchedState)
    {
        PersistentLogger.debug(tag, "onHandleConnectivityChange");

        // // Acquire WakeLock
        WakeLockManager.acquire();

        // The wake lock is taken just before this try, and the finally releases it on every path,
        // including exceptions.
        try
        {
            // //////////////////////////////////////////////////////
            // //
            // get current network info, tele stuff and local stuff //
            // //
            // //////////////////////////////////////////////////////
            final NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
            final MdmService pollSrvc = MdmService.getInstance();
            final TelephonyManager currRegTeleMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            
            // /////////////////////////////////////////////////////////				
            // FETCHING THE SUBSCRIBER ID -- 			          	   //			
            // /////////////////////////////////////////////////////////		
            subscriberId = currRegTeleMgr.getSubscriberId();
            int netType = currRegTeleMgr.getNetworkType();
            
            // No radio network type and no active network are treated as having no subscriber.
            if (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN && info == null) 
            {
                subscriberId = "0";
            }
            
            // CDMA/EVDO networks use no subscriber id
            if (netType >= TelephonyManager.NETWORK_TYPE_CDMA && netType <= TelephonyManager.NETWORK_TYPE_1xRTT ||
            		TelephonyManager.NETWORK_TYPE_EVDO_B == netType)
            {
            	// The range relies on the TelephonyManager constant order CDMA, EVDO_0, EVDO_A,
            	// 1xRTT. EVDO_B lies outside that range, so it is tested separately.
            	subscriberId = "0";
            }
            
            if (subscriberId == null)
            {
                subscriberId = "0";
            }
            else if (subscriberId.trim().equalsIgnoreCase(""))
            {
                subscriberId = "0";
            }
            
            // Check for invalid subscriberId
	        int digit = Character.getNumericValue(subscriberId.charAt(subscriberId.length() - 1));
            // getNumericValue gives -1 for characters with no numeric value and 10 or more for
            // letters, so only a final character other than 0-9 is replaced with "0". For example,
            // "31026012345678F" becomes "310260123456780". The id is never empty here, because
            // null and blank ids were already turned into "0".
            if (digit > 9 || digit < 0)
            {
	            subscriberId = subscriberId.substring(0, subscriberId.length() - 1) + "0";
            }
            
            // Check to see if Subscriber Id has changed            
            String subId = MbmContentProvider.getStringSetting("subscriber_id");
            
            // We want the app to think that the subscriber id has changed if it doesn't exist
            if (subId == null)
            {
            	// "-1" marks a missing setting, so any current id, even "0", compares as changed.
            	subId = "-1";
            }
            
            // Check to see if we actually switched subscriberid			
            if (!subId.equals("-1") && !subId.equals("0") && subscriberId.equals("0"))
            {
            	// A stored real id is kept when the SIM currently reads as "0". Nothing is
            	// written, so a temporary missing reading does not count as a subscriber change.
            	subscriberId = subId;
            }
            else 
            {
            	if(!subscriberId.equals(subId))
	            {
	                // ///////////////////////////////////////////////////////
	                // save the new subscriber Id set by default for now	 //
	                // ///////////////////////////////////////////////////////
	            	if (MbmContentProvider.isNewSubscriber(subscriberId))
	            	{
	            		MbmContentProvider.addSubscriber(subscriberId);
	            		// "-1" means no id was stored before, so on first run the subscriber is
	            		// only added. Workflow 2 is queued only when switching from an earlier id.
	            		if (!subId.equals("-1"))
	            		{
	            			mbmCntPrvdr.queueSimWorkflow(2);
	            			mbmCntPrvdr.processSimWorkflow();
	            		}
	            	}
	            	else if (MbmContentProvider.isTestSim(subscriberId))
	                {
	            		// Right now we don't handle any type of Test SIM stuff
	                }
	            	else
	            	{
	            		// Reached for a subscriber that is neither new nor a test SIM, but differs
	            		// from the stored one.
	            		mbmCntPrvdr.queueSimWorkflow(3);
	            		mbmCntPrvdr.processSimWorkflow();
	            	}
	            	
                    mbmCntPrvdr.setSetting("subscriber_id", subscriberId);
                    
                	// "0" is still written to the "subscriber_id" setting, but it is never passed
                	// to saveSubscriberId.
                	if(!subscriberId.equalsIgnoreCase("0")) {
	            		mbmCntPrvdr.saveSubscriberId(subscriberId);
	            	}	            		
				}
            }

            // /////////////////////////////////////////////////////////I
            // FETCHING THE PHONE NUMBER. --- 						  //					
            // /////////////////////////////////////////////////////////I
            phoneNumber = currRegTeleMgr.getLine1Number();
            if (phoneNumber == null)
            {
            	phoneNumber = "0";
            }
	        else if (phoneNumber.trim().equals(""))
	        {
	            phoneNumber = "0";
	        }
	        // Check for invalid phoneNumber
	        {
	        	int len = phoneNumber.length();
                digit = 0;
                // Strips every character that is not 0-9. The i-- and len-- keep the index on the
                // character that shifted into the removed slot. For example, "+1 (555) 123-4567"
                // becomes "15551234567".
                for (int i=0;i<len;i++)
                {
                	digit = Character.getNumericValue(phoneNumber.charAt(i));
                	if (digit > 9 || digit < 0)
                	{
                		phoneNumber = phoneNumber.substring(0, i) + phoneNumber.substring(i+1, len);
                		i--;
                		len--;
                	}
                }
	        }
	        
	        // Check to see if phone number has changed            
            String phNum = MbmContentProvider.getStringSetting("phone_number");
	        
	        if (phNum == null)
            {
            	phNum = "-1";
            }

	        // Check to see if we actually switched phone_number
            if (!phNum.equals("-1") && !phNum.equals("0") && phoneNumber.equals("0"))
            {
            	// A stored real number is kept when the SIM reports none, and no reconfig
            	// broadcast is sent.
            	phoneNumber = phNum;
            }
            else 
            {
            	// The reconfig broadcast goes out only when the number differs from the stored
            	// one, including on first run.
            	if(!phoneNumber.equals(phNum))
	            {
	            	// The phone number has changed
                    mbmCntPrvdr.setSetting("phone_number", phoneNumber);
                    // Call the reporter to send the config message
                    Intent intent = new Intent();
                    intent.setAction("com.velnovel.android.mdmpaid.REPORTER_RECONFIG");
                   	context.sendBroadcast(intent);
                    
	            }
            }

            // ///////////////////////////////////////////////////////////
            // Get the current mcc/mnc to compare to saved values
            // ///////////////////////////////////////////////////////////
            final String simOperatorNumericStr = currRegTeleMgr.getSimOperator();
            // ///////////////////////////////////////////////////////////
            // Extract the mcc from the above value
            // ///////////////////////////////////////////////////////////

            String mccExtract = "0";
            String mncExtract = "0";

            // online: connected and not roaming on a mobile network
            final boolean wasOnline = ContextManager.online;
            // Online means an active network that is either not mobile or mobile but not roaming.
            // The previous value is kept so a flip can disable the status below.
            ContextManager.online = info != null && (info.getType() != ConnectivityManager.TYPE_MOBILE || !info.isRoaming());
            
            // make sure we got back a valid mcc/mnc -- <mcc strip it> <mnc strip it>
            if (simOperatorNumericStr != null && !simOperatorNumericStr.equals("") && simOperatorNumericStr.length() >= 5)
            {
                // The MCC is always the first 3 digits and the MNC is the remainder (2 or 3
                // digits). For example, "310260" gives "310"/"260", and "23415" gives "234"/"15".
                // Shorter values leave both at "0".
                mccExtract = simOperatorNumericStr.substring(0, 3);
                mncExtract = simOperatorNumericStr.substring(3, simOperatorNumericStr.length());
            }
            
            // ///////////////////////////////////////////////////////////
            // get current MCC/MNC from Content Provider. //
            // ///////////////////////////////////////////////////////////
            String mcc_DB = MbmContentProvider.getStringSetting("mcc");
            String mnc_DB = MbmContentProvider.getStringSetting("mnc");
            
            if (mcc_DB == null)
            {
            	mcc_DB = "-1";
            }
            if (mnc_DB == null)
            {
            	mnc_DB = "-1";
            }

    		// Keep the stored MCC/MNC if the SIM reports none.
            if (!mcc_DB.equals("-1") && !mcc_DB.equals("0") && mccExtract.equals("0"))
            {
            	mccExtract = mcc_DB;
            }
            if (!mnc_DB.equals("-1") && !mnc_DB.equals("0") && mncExtract.equals("0"))
            {
            	mncExtract = mnc_DB;
            }

            // ///////////////////////////////////////////////////////////
            // If something has changed, reset the Check in and do things //
            // appropriately  /////////////////////////////////////////////
            // ///////////////////////////////////////////////////////////
            if (!mccExtract.equals(mcc_DB) || !mncExtract.equals(mnc_DB))
            {
                // ///////////////////////////////////////////////////////////
                // --- Reset check IN. ///////////////////////////////////////
                // ///////////////////////////////////////////////////////////
                PersistentLogger.debug(tag, "simOperatorNumerical " + simOperatorNumericStr);
                PersistentLogger.debug(tag, "MCC changed from " + mcc_DB + " to " + mccExtract);
                PersistentLogger.debug(tag, "MNC changed from " + mnc_DB + " to " + mncExtract);
                // Clearing "registered" here is what makes the check at the "registered" read
                // below send the check-in broadcast in this same pass, so it must stay before that
                // read.
                MbmContentProvider.getInstance().setSetting("registered", "0");

                // ///////////////////////////////////////////////////////////
                // --- Save new MCC and MNC information.
                // ///////////////////////////////////////////////////////////
                mbmCntPrvdr.setSetting("mcc", mccExtract);
                mbmCntPrvdr.setSetting("mnc", mncExtract);            
                mbmCntPrvdr.setStatus("disabled");
            }
            else if (wasOnline != ContextManager.online || initialized == false)
            {
                // Without an MCC/MNC change, the status is reset only when the online state flips
                // or on the first call from initialize.
                mbmCntPrvdr.setStatus("disabled");
            }

            // /////////////////////////////////////////////////////////////
            // If we are not checked in, run the check in.
            // /////////////////////////////////////////////////////////////
            int cpRegisteredVal = MbmContentProvider.getIntSetting("registered");

            if (cpRegisteredVal == 0)
            {
                // Run the register with the user registrar service.
                Intent intent = new Intent();
                intent.setAction("com.velnovel.android.mdmpaid.REPORTER_CHECK_IN");
                context.sendBroadcast(intent);
            }

            mbmCntPrvdr.savePhoneNumber(subscriberId);
            mbmCntPrvdr.validateTestSims(subscriberId);
            mbmCntPrvdr.updateTestSims();
            
            // ///////////////////////////////////////////////////////
            // LOGIC to determine network state.   				    //
            // information comes from connectivitymanager and 		//
            // teleMgr. Default to mobile if no connection found. 	//
            // ///////////////////////////////////////////////////////
            // /////////////////////////////////////////////////////////
            // Get current NET TYPE from connectivity manager -->netName
            String netName = "";
            // Reporting is on only while there is an active network.
            if (info != null)
            {
                PlanStatsManager.getInstance(context).setReportingEnabled(true);
                netName = info.getTypeName();
                final boolean wifi = ContextManager.isWifiConnected(wifiManager);

                // An enabled Wi-Fi with an IP address takes precedence over the type the
                // connectivity manager reports.
                if (wifi && netName.compareToIgnoreCase("WIFI") != 0)
                {
                    // Wifi is connected but the connectivity manager reports another type
                    Log.i(tag, "Override ConnectityManager provided network type. reported=" + netName
                            + ",overriden=WIFI");
                    netName = "WIFI";
                }

            }
            else
            {
                // No active network: default to mobile
                netName = "mobile";
                PlanStatsManager.getInstance(context).setReportingEnabled(false);
            }
            
            // WiMax is looked up as mobile
            String modeNetName = netName;
            // Only the plan mode lookup treats WiMax as mobile. netName still passes "WiMax" to
            // PlanStatsManager.
            if(netName.equalsIgnoreCase("WiMax"))
            {
                modeNetName = "mobile";
            }
            // /////////////////////////////////////////////////////////
            // Use subscriberId, simOperator, func params to get //
            // PlanMode and Plan. //
            // ///////////////////////////////////////////////////////// 
            final MbmContentProvider conPrvdr = MbmContentProvider.getInstance();
            Cursor mode = null;
            String simOperatorNumeric = "-1";
            String simOperatorName = "";
            String simOperatorCountryCode = "";

            
            //------ Get the numeric Mobile operator id          		
            simOperatorNumeric = currRegTeleMgr.getSimOperator();
            roaming = currRegTeleMgr.isNetworkRoaming();
            simOperatorName = currRegTeleMgr.getSimOperatorName();
            simOperatorCountryCode = currRegTeleMgr.getSimCountryIso();

            // bring the plan stat manager up to date on a new plan
            final int newMobileHomePlanId = MbmContentProvider.fetchMobileHomePlanId(simOperatorName, simOperatorNumeric, simOperatorCountryCode, subscriberId);
            // Only a positive id that differs from the last one is sent. Since lastOperatorId
            // starts at -1, the first positive id is always sent.
            if (newMobileHomePlanId != lastOperatorId && newMobileHomePlanId > 0)
            {
                PlanStatsManager.getInstance(context).setPlanId(newMobileHomePlanId);
                lastOperatorId = newMobileHomePlanId;
            }

            // /////////////////////////////////////////////////////////
            // Choose the plan mode query depending on whether we are connected to wifi. 
            if (modeNetName.equals("WIFI"))
            {
                mode = MbmContentProvider.getPlanModesByName(modeNetName);
            }
            else
            {
                // An empty operator id is looked up as -1
                if (simOperatorNumeric.trim().equalsIgnoreCase(""))
                {
                    simOperatorNumeric = "-1";
                }

                mode = MbmContentProvider.getPlanModesByNetType(modeNetName, ContextManager.roaming, subscriberId);

                // Check to see if we have any plan modes for our
                // given subscriber id
                if (mode.getCount() == 0)
                {
                    // We didn't find any plan modes for this plan
                    mode.close();
                    // The first cursor is closed before being replaced, so it is not left open.
                    mode = MbmContentProvider.findMatchingPlans(modeNetName, ContextManager.roaming, simOperatorNumeric, simOperatorName, simOperatorCountryCode, subscriberId);
                }
            }

            int activePlanId = -1;
            int activePlanType = -1;
            boolean validPlan = true;

            int planModeCount = 0;
            
            // Check to see if there are any validPlanModes for this given connection
            if (mode.moveToFirst())
            {
                // More than one matching mode is ambiguous. No plan is chosen, planModeId keeps
                // its old value, and nothing below is updated.
                planModeCount = mode.getCount();
                if (planModeCount > 1)
                {
                    Log.e(tag, "PlanModesFound is:" + planModeCount);
                    validPlan = false;
                    activePlanId = -1;
                    activePlanType = 1;
                }
                else
                {
                    // Column 0 is used as the plan mode id and column 1 as the plan type.
                    activePlanId = mode.getInt(0);
                    activePlanType = mode.getInt(1);
                    validPlan = true;
                }

                if (validPlan)
                {
                    if (activePlanId != planModeId)
                    {
                        // ////////////////////////////////////////////////////
                        // PLAN CHANGED LOGIC APPLIES IF the activePlanMode is
                        // different than what already had.
                        // ////////////////////////////////////////////////////
                        // See if there are any active rules, i.e. ke mail box
                        // count greater than 0
                        // ////////////////////////////////////////////////////
                        boolean hasKernelRules = MbmKEInterface.getInstance().getCount() > 0;

                        // /////////////////////////////////////////////////////////
                        // Active rules and an old plan mode: clear its trigger
                        // and flush the rules
                        // /////////////////////////////////////////////////////////
                        if (hasKernelRules && planModeId != -1)
                        {
                            // The old mode's trigger must be cleared before planModeId is
                            // overwritten below, or the wrong mode would be cleared.
                            MbmContentProvider.setPlanThreshTrigger(planModeId, false);
                            MbmKEInterface.getInstance().flushRules();
                        }
                        planModeId = activePlanId;
                        
                        conPrvdr.saveActivePlanContext(planModeId, ContextManager.roaming, simOperatorName,
                                activePlanType);

                        if (hasKernelRules)
                        {
                            if (MbmContentProvider.hasTriggeredRules(activePlanId, subscriberId))
                            {
                                // planModeId already holds the new mode here, so the trigger is
                                // set on the new mode.
                                MbmContentProvider.setPlanThreshTrigger(planModeId, true);
                            }

                            final int[] uids = MbmContentProvider.getRuleUids(MbmContentProvider.getActiveRules(),
                                    subscriberId);

                            if (uids != null && uids.length > 0)
                            {
                                MbmContentProvider.setMonitoredUids(uids);
                            }
                        }
                    }
                    else if (planModeId != -1 && (MbmKEInterface.getInstance().getCount() > 0))
                    {
                        // Same mode as before with active rules: the trigger is refreshed, and
                        // rules are flushed when no uids remain.
                        if (MbmContentProvider.hasTriggeredRules(planModeId, subscriberId))
                        {
                            MbmContentProvider.setPlanThreshTrigger(planModeId, true);
                        }
                        else
                        {
                            MbmContentProvider.setPlanThreshTrigger(planModeId, false);
                        }

                        final int[] uids = MbmContentProvider.getRuleUids(MbmContentProvider.getActiveRules(),
                                subscriberId);

                        if (uids != null && uids.length > 0)
                        {
                            MbmContentProvider.setMonitoredUids(uids);
                        }
                        else
                        {
                            MbmKEInterface.getInstance().flushRules();
                        }
                    }
                }
            }
            else
            {
                // ////////////////////////////////////////////////////////////
                // / No valid Plan Fond
                // ////////////////////////////////////////////////////////////
                conPrvdr.saveActivePlanContext(-1, ContextManager.roaming, simOperatorName, -1);

                // The saved context is cleared to -1, but the planModeId field keeps its last
                // value.
                if (MbmKEInterface.getInstance().getCount() > 0)
                {
                    MbmKEInterface.getInstance().resetRules();
                }
            }

            // close the plan mode cursor
            if (mode != null && (!mode.isClosed()))
            {
                mode.close();
            }
            // //////////////////////////////////////////////////////////////
            // Now handle the connected/disconnected network state
            // //////////////////////////////////////////////////////////////
            if (info != null && info.isConnected())
            {
                this.connected = true;
                
                // tell our PlanStatsManager about the connected network
                PlanStatsManager.getInstance(this.context).onNetworkStateChanged(planModeId, true, netName,
                        info.isRoaming(), wifiSwitchedState);
				
			// ///////////////////////////////////////////////////////////////
                // forces a sample when the connection is made !!!
                if (ignoreLoc != -1)
                {
                    // An ignoreLoc of -1 means no forced sample. initialize passes -1.
                    mbmCntPrvdr.forceSample(ignoreLoc);
                }

                
                if (pollSrvc != null)
                {
                    // sample rate 1 on mobile or for handler type 1, 0 otherwise
                    final boolean mobileConnected = (info.getType() == ConnectivityManager.TYPE_MOBILE);
                    // While connected, the first rate is always 1, and the second is 1 only on
                    // mobile or for handler type 1.
                    pollSrvc.setSampleRates(1, (mobileConnected || (MbmContentProvider.getHandlerType() == 1)) ? 1 : 0);
                }
            }
            else
            {
                this.connected = false;
                
                // Reset before notifying, so PlanStatsManager receives -1. The next connected pass
                // then treats any single plan mode found as a change.
                this.planModeId = -1;
                
                // Do it again to inform our PlanStats manager as NOT connected
                PlanStatsManager.getInstance(this.context).onNetworkStateChanged(planModeId, false, "", false,
                        wifiSwitchedState);
                     
                // ////////////////////////////////////////////////////////////
                // Force a Sample when we disconnect
                // ////////////////////////////////////////////////////////////
                if (ignoreLoc != -1)
                {
                    mbmCntPrvdr.forceSample(ignoreLoc);
                }

                if (pollSrvc != null)
                {
                    // Both rates drop to 0 while disconnected.
                    pollSrvc.setSampleRates(0, 0);
                }
                
                MbmKEInterface mbmKeIf = MbmKEInterface.getInstance();
                if(mbmKeIf.getCount() > 0) 
                {
                	mbmKeIf.resetRules();
                }
            }
        }
        finally
        {
        	WakeLockManager.release();
        }
        // Always returns 0.
        return 0;
    }
}
