/*
 * Holds byte counts for one network interface and maps its name to a uid: usb0 gets 100000, wl0.1
 * gets 100001, and any other name gets -1.
 */
package com.velnovel.android.mdmpaid.engine;

public class MbmTetherInfo {
	
	public MbmTetherInfo(String ifn, long rx, long tx) {
		interfaceName = ifn;
		rxBytes = rx;
		txBytes = tx;
		
		if (interfaceName.equals("usb0"))
			uid = 100000;
		else if (interfaceName.equals("wl0.1"))
			uid = 100001;
		else if (interfaceName.equals("wl0.1"))
			uid = 100002;
		else if (interfaceName.equals("wl0.1"))
			uid = 100003;
		else if (interfaceName.equals("wl0.1"))
			uid = 100004;
		else
			uid = -1;
	}
	
	int uid;
	String interfaceName;
	long rxBytes;
	long txBytes;
};
