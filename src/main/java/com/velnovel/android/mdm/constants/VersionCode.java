package com.velnovel.android.mdm.constants;

/** Contains value of version code of this app */
public final class VersionCode {
	
	/** Version code of this app */
	public static int versionCode = 101;	
}
