package com.velnovel.android.mdmpaid.engine;

import android.content.Context;
import android.os.PowerManager;

import com.velnovel.android.mdm.plan.PersistentLogger;

/**
 * This class is used for keeping tracking of the WAKE_LOCKs we have out in the
 * system.
 */
public final class WakeLockManager {
    // Singleton instance of PowerManager
    private static PowerManager powerManager = null;

    // Singleton instance of WakeLock
    private static PowerManager.WakeLock wakeLock = null;

    // The time when we last acquired WakeLock
    private static long acquiredAt = 0;

    // Counter which is incremented everytime acquire() is invoked, and
    // decremented when release() is invoked.
    // wakeLock is actually acquired only when this counter changes from 0 to 1,
    // and it is released when it changes from 1 to 0
    private static int holdCount = 0;

    /**
     * <p>
     * Initializes the locks.
     * </p>
     * 
     * @param context
     *            the context
     */
    public static void init(Context context) {
        // init must run before acquire or release, which do nothing while wakeLock is null.
        // Calling it again replaces the lock but keeps holdCount.
        powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MdmDataReporter");
    }

    /**
     * Acquires the WakeLock for MDM service.
     *
     * @see #release()
     */
    public static void acquire() {

        synchronized (WakeLockManager.class) {
            // synchronized keeps two callers from acquiring at the same time
            if (wakeLock != null) {
                // holdCount counts calls, so each acquire needs exactly one release. If the lock
                // is already held at count 1, it is not acquired again and acquiredAt stays.
                ++holdCount;
                if (holdCount == 1 && !wakeLock.isHeld()) {
                    acquiredAt = System.currentTimeMillis();
                    PersistentLogger.warning("WakeLockManager", "Got lock");

                    // A partial wake lock keeps the CPU running with the screen off.
                    wakeLock.acquire();
                }
            }
        }
    }

    /**
     * Release the Wakelock acquired from acquire();
     *
     * @see #acquire()
     */
    public static void release() {
        synchronized (WakeLockManager.class) {
            // synchronized keeps two callers from releasing the lock
            // simultaneously

            if (wakeLock != null) {
                // An unpaired release drives holdCount below zero. Acquires must then bring it
                // back to 1 before the lock is taken again.
                --holdCount;
                if (holdCount == 0 && wakeLock.isHeld()) {
                    PersistentLogger.warning("WakeLockManager", "Released lock");

                    // Holds over 5000 ms are logged in whole seconds, e.g. 12500 ms logs 12.
                    long heldFor = System.currentTimeMillis() - acquiredAt;
                    if (heldFor > 5000) {
                        PersistentLogger.warning("WakeLockManager",
                                "WARNING! Held lock for " + heldFor / 1000
                                        + " seconds");
                    }

                    wakeLock.release();
                }
            }
        }
    }
}
