/*
 * Formats picker values as at least two digits, reusing one builder, formatter and argument array
 * on every call.
 */
package com.velnovel.android.mdmpaid.gui.view.views;

import java.util.Formatter;

final class TwoDigitFormatter implements NumberPicker.ValueFormatter {
    private StringBuilder mBuilder = new StringBuilder();
    private Formatter mFmt = new Formatter(mBuilder);
    private Object[] mArgs = new Object[1];

    @Override
    public final String format(int value) {
        mArgs[0] = value;
        // Formatter appends to the builder, so it is emptied first; 5 gives "05", 123 stays "123".
        mBuilder.delete(0, mBuilder.length());
        mFmt.format("%02d", mArgs);
        return mFmt.toString();
    }
}
