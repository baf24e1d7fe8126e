package com.velnovel.android.mdm.constants;

/** Contains string code of the paid app flavor */
public final class PaidFlavor {
    /** String code of the paid app flavor */
    public final static String flavor = "paid";
}
