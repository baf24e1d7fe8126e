/*
 * Turns a network and plan type pair into a fixed integer code from 1 to 4, and a network type
 * alone into 1, 3 or 5. The Plan overload passes on the plan's type, and unmatched input throws
 * IllegalArgumentException.
 */
package com.velnovel.android.mdm.codes;

import com.velnovel.android.mdm.plan.Plan;
import com.velnovel.android.mdm.plan.PlanConstants;

/**
 * Class that contains helper methods for mapping plan types to codes and vice versa.
 */
public final class PlanCodes {

	public static int getCode(PlanConstants.PlanNetwork planNetwork, Plan plan){
		return getCode(planNetwork, plan.getType());
	}
	
	/**
	 * Home gives 1 or 2 and roaming 3 or 4, recurrent first; for example, ROAMING with
	 * NONRECURRENT yields 4. A null argument fails every equals test and reaches the exception.
	 */
	public static int getCode(PlanConstants.PlanNetwork planNetwork, PlanConstants.PlanType planType){
		int fixCode;
		if (PlanConstants.PlanNetwork.HOME.equals(planNetwork) && PlanConstants.PlanType.RECURRENT.equals(planType)) {
			fixCode = 1;
		} else if (PlanConstants.PlanNetwork.HOME.equals(planNetwork) && PlanConstants.PlanType.NONRECURRENT.equals(planType)) {
			fixCode = 2;
		} else if (PlanConstants.PlanNetwork.ROAMING.equals(planNetwork) && PlanConstants.PlanType.RECURRENT.equals(planType)) {
			fixCode = 3;
		} else if (PlanConstants.PlanNetwork.ROAMING.equals(planNetwork) && PlanConstants.PlanType.NONRECURRENT.equals(planType)) {
			fixCode = 4;
		} else {
			throw new IllegalArgumentException();
		}

		return fixCode;
	}

	/**
	 * HOME and ROAMING match their recurrent plan codes 1 and 3, and WIFI takes 5, outside that
	 * range.
	 */
	public static int getNetworkCode(PlanConstants.NetworkType networkType){
		int code;
		switch (networkType) {
			case HOME:
				code = 1;
				break;
			case ROAMING:
				code = 3;
				break;
			case WIFI:
				code = 5;
				break;
			default:
				// Reached for any NetworkType constant not listed above.
				throw new IllegalArgumentException();
		}
		return code;
	}
	
}
