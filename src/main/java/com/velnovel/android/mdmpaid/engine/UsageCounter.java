package com.velnovel.android.mdmpaid.engine;

public final class UsageCounter {

	long lastMillis;
	long totalBytes;
	boolean dirty;
	int version;

	/**
	 * All fields start at zero or false and are package-private.
	 */
	public UsageCounter() {
		version = 0;
		totalBytes = 0;
		lastMillis = 0;
		dirty = false;
	}
}
