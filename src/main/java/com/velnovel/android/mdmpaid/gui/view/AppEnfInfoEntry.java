/*
 * Holds one app's blocking state for three networks (home, roaming and Wi-Fi) as an integer
 * action, a rule string and a mode id per network, plus one trigger type shared by all three. The
 * adapters use the boolean view: the isXBlocked checks and the setXBlocked writers. setXAction and
 * setXTriggerType accept raw values and store them. For recognised values they then go through
 * applyXAction, which writes the same action back via setXBlocked. Exposure is not held here; it
 * is read from and written to the wrapped AppInfo, so entries that share an AppInfo share it.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.util.Log;

// Trigger type 2 is the only valid trigger; action 0 clears a block, action 2 sets one
public final class AppEnfInfoEntry 
{
    private final String logTag = "MbmAppEnfInfoEntryClass";
    private AppInfo appInfo = null;
    private int homeAction;
    private int roamAction;
    private int wifiAction;
    private String homeRule = null;
    private String roamRule = null;
    private String wifiRule = null;
    /**
     * The constructor never sets mode ids, so they stay null until the setters run.
     */
    private String homeModeId = null;
    private String roamModeId = null;
    private String wifiModeId = null;
    /**
     * One trigger type covers all three networks, so changing it through any setXTriggerType
     * changes what every isXBlocked returns.
     */
    private int triggerType = 2;
    
    public AppEnfInfoEntry(AppInfo app)
    {
        super();
        appInfo = app;
        // A new entry starts with no block on any network.
        homeAction = 0;
        roamAction = 0;
        wifiAction = 0;
        homeRule = null;
        roamRule = null;
        wifiRule = null;
        triggerType = 2;
    }

    public final int getHomeAction() {
        return homeAction;
    }

    public final int getRoamAction() {
        return roamAction;
    }

    public final int getWifiAction() {
        return wifiAction;
    }
    
    /**
     * Returns the raw AppInfo value; isExposed reads 1 as exposed.
     */
    public final int getExposed()
    {
        return appInfo.getExposed();
    }
    
    public final String getHomeRule() 
    {
        return homeRule;
    }
    
    public final String getRoamRule()
    {
        return roamRule;
    }
    
    public final String getWifiRule()
    {
        return wifiRule;
    }
    
    public final AppInfo getAppInfo()
    {
        return appInfo;
    }
    
    public final String getHomeModeId()
    {
        return homeModeId;
    }
    
    public final String getRoamModeId()
    {
        return roamModeId;
    }
    
    public final String getWifiModeId()
    {
        return wifiModeId;
    }
    
    public final int getTriggerType()
    {
        return triggerType;
    }
   
    public final boolean isHomeBlocked()
    {
        // A trigger type other than 2 reads as not blocked, and so does any action other than 0 or
        // 2.
        if (triggerType == 2)
        {
            if (homeAction == 0)
            {
                return false;
            }
            if (homeAction == 2)
            {
                return true;
            }
        }
        return false;
    }
    
    public final boolean isRoamBlocked()
    {
        if (triggerType == 2)
        {
            if (roamAction == 0)
            {
                return false;
            }
            if (roamAction == 2)
            {
                return true;
            }
        }
            return false;
    }
    
    public final boolean isWifiBlocked()
    {
        if (triggerType == 2)
        {
            if (wifiAction == 0)
            {
                return false;
            }
            if (wifiAction == 2)
            {
                return true;
            }
        }
            return false;
    }
    
    public final void setHomeAction(int action)
    {
        // The value is stored even when it is invalid, and is only logged. For example,
        // setHomeAction(1) leaves homeAction at 1, and isHomeBlocked returns false.
        homeAction = action;
        if ((homeAction == 2) || (homeAction == 0))
        {
            // This has an effect only while triggerType is 2, where it writes the same action
            // back. Under any other trigger type the stored action is kept but reads as not
            // blocked.
            applyHomeAction();
        }
        else
        {
            Log.e(logTag, "Invalid action value " + homeAction);
        }
    }
    
    public final void setRoamAction(int action)
    {
        // Same rule as setHomeAction: an invalid value is kept and logged, and reads as not
        // blocked.
        roamAction = action;
        if ((roamAction == 2) || (roamAction == 0))
        {
            applyRoamAction();
        }
        else
        {
            Log.e(logTag, "Invalid action value " + roamAction);
        }
    }
    
    public final void setWifiAction(int action)
    {
        // Same rule as setHomeAction: only 0 and 2 are applied, and any other value is kept,
        // logged and read as not blocked.
        wifiAction = action;
        if ((wifiAction == 2) || (wifiAction == 0))
        {
            applyWifiAction();
        }
        else
        {
            Log.e(logTag, "Invalid action value " + wifiAction);
        }
    }
    
    public final void setHomeRule(String rule)
    {
        homeRule = rule;
    }
    

    
    public final boolean isExposed()
    {
        // Only the value 1 counts as exposed; 0, 2 or any other number reads as hidden.
        return appInfo.getExposed() == 1 ? true : false;
    }
    
    public final void setRoamRule(String rule)
    {
        roamRule = rule;
    }
    
    public final void setWifiRule(String rule)
    {
        wifiRule = rule;
    }    
    
    /**
     * Either branch also forces the shared trigger type to 2. For example, if the type was 5,
     * setHomeBlocked(true) also makes isRoamBlocked and isWifiBlocked honour their stored actions
     * again.
     */
    public final void setHomeBlocked(boolean value)
    {
        if (value == true)
        {
            //We are setting a block on this app
            triggerType = 2;
            homeAction = 2;
        }
        else
        {
            //We are clearing the block here
            triggerType = 2;
            homeAction = 0;
        }
    }
    
    /**
     * Writes 1 or 0 through to the wrapped AppInfo, so every entry holding the same AppInfo sees
     * the change.
     */
    public final void setExposed(boolean value)
    {
        if (value == true)
        {
            appInfo.setExposed(1);
        }
        else
        {
            appInfo.setExposed(0);
        }
    }
    
    public final void setRoamBlocked(boolean value)
    {
        if (value == true)
        {
            //We are setting a block on this app
            triggerType = 2;
            roamAction = 2;
        }
        else
        {
            //We are clearing the block here
            triggerType = 2;
            roamAction = 0;
        }
    }
    
    public final void setWifiBlocked(boolean value)
    {
        if (value == true)
        {
            //We are setting a block on this app
            triggerType = 2;
            wifiAction = 2;
        }
        else
        {
            //We are clearing the block here
            triggerType = 2;
            wifiAction = 0;
        }
    }
    
    /**
     * Unlike setHomeBlocked(false), this also drops the rule string. The mode id is kept.
     */
    public final void clearHomeAction()
    {
        homeAction = 0;
        homeRule = null;
        triggerType = 2;
    }
    
    public final void clearRoamAction()
    {
        roamAction = 0;
        roamRule = null;
        triggerType = 2;
    }
    
    public final void clearWifiAction()
    {
        wifiAction = 0;
        wifiRule = null;
        triggerType = 2;
    }
    
    public final void setHomeModeId(String modeId)
    {
        homeModeId = modeId;
    }
    
    public final void setRoamModeId(String modeId)
    {
        roamModeId = modeId;
    }
    
    public final void setWifiModeId(String modeId)
    {
        wifiModeId = modeId;
    }
    
    public final void setHomeTriggerType(int type)
    {
        // The type is stored and shared even when it isn't 2. For example, setHomeTriggerType(3)
        // makes all three isXBlocked checks return false, though the actions are kept.
        triggerType = type;
        if ((type == 2))
        {
            applyHomeAction();
        }
        else
        {
            Log.e(logTag, "Invalid trigger type value " + triggerType);
        }
    }
    
    public final void setRoamTriggerType(int type)
    {
        triggerType = type;
        // As in setHomeTriggerType, the stored type affects all three networks, not only roaming.
        if ((type == 2))
        {
            applyRoamAction();
        }
        else
        {
            Log.e(logTag, "Invalid trigger type value " + triggerType);
        }
    }
    
    public final void setWifiTriggerType(int type)
    {
        triggerType = type;
        // As in setHomeTriggerType, an invalid type is kept and logged, and disables all three
        // block checks.
        if ((type == 2))
        {
            applyWifiAction();
        }
        else
        {
            Log.e(logTag, "Invalid trigger type value " + triggerType);
        }
    }    
    
    
    /**
     * Maps the stored action onto setHomeBlocked. Any other action, or a trigger type other than
     * 2, leaves the fields unchanged.
     */
    private void applyHomeAction()
    {
        if (triggerType == 2)
        {
            if (homeAction == 2)
            {
                setHomeBlocked(true);
            }
            else if (homeAction == 0)
            {
                setHomeBlocked(false);
            }
        }
    }
    
    private void applyRoamAction()
    {
        if (triggerType == 2)
        {
            if (roamAction == 2)
            {
                setRoamBlocked(true);
            }
            else if (roamAction == 0)
            {
                setRoamBlocked(false);
            }
        }
    }
    
    private void applyWifiAction()
    {
        if (triggerType == 2)
        {
            if (wifiAction == 2)
            {
                setWifiBlocked(true);
            }
            else if (wifiAction == 0)
            {
                setWifiBlocked(false);
            }
        }
    }
}
