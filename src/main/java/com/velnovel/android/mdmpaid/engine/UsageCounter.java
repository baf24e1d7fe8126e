/*
 * Holds one plan's upload and download byte counts and a dirty flag, all starting at zero.
 */
package com.velnovel.android.mdmpaid.engine;

public final class UsageCounter {

	long upBytes;
	long downBytes;
	boolean dirty;
	int planId;

	public UsageCounter() {
		planId = 0;
		downBytes = 0;
		upBytes = 0;
		dirty = false;
	}
}
