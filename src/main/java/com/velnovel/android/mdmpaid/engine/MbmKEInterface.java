/*
 * Bridges Java code to the native mbm-keif library for tether and interface statistics. It also
 * edits the iptables OUTPUT chain by running shell commands through ShellCommandThread. Native
 * methods rely on the library loaded by the static initializer. The static rule helpers take their
 * Context from ContextManager, and each command waits up to 40 seconds for the shell.
 */
package com.velnovel.android.mdmpaid.engine;

import android.content.Context;

import java.io.File;

public class MbmKEInterface {
	public final class MbmMessage {


	}

	private static MbmKEInterface instance = null;
	private int state;
	private int count;
	private int pending;

	public static MbmKEInterface getInstance() {

		if (instance == null) {
			instance = new MbmKEInterface();
		}
		return instance;

	}

	public MbmKEInterface() {

		super();

		state = 0;
		count = 0;
		pending = 0;

	}

	public final int getCount() {

		return count;

	}

	/**
	 * Appends one REJECT rule per uid, in array order, and stops at the first command that fails.
	 * It returns 0 whether or not any rule was added, including for null or empty input. The uid
	 * 100004 builds a rule with no owner match, which rejects all outgoing traffic.
	 */
	public static int blockUids(int[] blockUidThis) {
		Context context = ContextManager.getInstance().context;
		String rule = "";
		boolean exitLoop = true;
		if(blockUidThis==null)
			return 0;
		if(blockUidThis.length==0)
			return 0;
		int i = 0;
		// stops at the first rule that fails
		while(i<blockUidThis.length&&exitLoop){
			if(blockUidThis[i] != 100004)
				rule = "/data/data/com.velnovel.android.mdmexperimental/app_bin/iptables_armv5 -A OUTPUT " + " -m owner --uid-owner  "+ blockUidThis[i] +" -j REJECT";
			else
				rule = "/data/data/com.velnovel.android.mdmexperimental/app_bin/iptables_armv5 -A OUTPUT  -j REJECT";
			exitLoop = runShell(context, rule);
			i++;
		}
		
		return 0;
	}

	/**
	 * true appends a catch-all REJECT rule to OUTPUT. false flushes the whole OUTPUT chain, which
	 * also removes the per-uid rules added by blockUids.
	 */
	public static int applyRejectRule(boolean value) {
		if(value){
			Context context = ContextManager.getInstance().context;
			String rule = "/data/data/com.velnovel.android.mdmexperimental/app_bin/iptables_armv5 -A OUTPUT  -j REJECT";
			runShell(context, rule);
			return 0;
		}else{
			return flushRules();
		}
	}

	public static int resetRules() {
		return flushRules();
	}
	
	public static int flushRules(){
		Context context = ContextManager.getInstance().context;
		String rule = "/data/data/com.velnovel.android.mdmexperimental/app_bin/iptables_armv5 -F OUTPUT";
		runShell(context, rule);
		return 0;
	}

	public native int initialize();

    public native void deinit();

	public native int getCapabilities(int type);

	public native MbmTetherInfo[] getTetherInfo(String name);

	public native MbmTetherInfo[] getIfStats(String name, String match);

	/**
	 * The native side gets the class name in slash form, e.g.
	 * com/velnovel/android/mdmpaid/engine/MbmTetherInfo.
	 */
	public final MbmTetherInfo[] queryTetherInfo() {

		MbmTetherInfo table[] = null;

		Class cl = MbmTetherInfo.class;
		String className = cl.getPackage().getName();
		className += "/MbmTetherInfo";
		className = className.replace('.', '/');
		table = getTetherInfo(className);

		return table;

	}

	public final MbmTetherInfo[] queryIfStats(String match) {

		MbmTetherInfo table[] = null;

		Class cl = MbmTetherInfo.class;
		String className = cl.getPackage().getName();
		className += "/MbmTetherInfo";
		className = className.replace('.', '/');
		// Builds the same slash-form class name as queryTetherInfo, and passes match to the native
		// side as given.
		table = getIfStats(className, match);

		return table;

	}

	public native int sendMbmMessage(MbmMessage _msg);

	static {
		System.loadLibrary("mbm-keif");
	}
	private static int runCommand(Context context, String command,
			StringBuilder response) {
		File scriptFile = new File(context.getCacheDir(), "mbm.sh");
		ShellCommandThread shell = new ShellCommandThread(scriptFile,
				command, response);
		shell.start();

		// Waits up to 40 seconds. If the thread is still running, it is interrupted and then
		// destroyed, with short joins in between. An InterruptedException ends the wait early, and
		// the exit code is read as it stands.
		long timeout = 40000;
		try {

			if (timeout > 0) {
				shell.join(timeout);
			} else {
				shell.join();
			}

			if (shell.isAlive()) {
				// to make sure thread stops in every possible scenario
				shell.interrupt();
				shell.join(150);
				shell.destroy();
				shell.join(50);
			}
		} catch (InterruptedException ex) {
		}

		return shell.exitCode;
	}

	private static boolean runShell(Context context, String command) {
		int result = 0;
		StringBuilder response = new StringBuilder();
		boolean success = false;

		try {
			result = runCommand(context, command, response);
			// Only exit code 0 counts as success. Any exception from running the command yields
			// false.
			success = result == 0;

		} catch (Exception e) { /* eat it */
		}

		return success;
	}
}
