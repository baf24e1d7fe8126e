package com.velnovel.android.mdmpaid.gui.view.views;

/**
 * Steps the picker every repeatDelay until both flags clear. Incrementing wins when both are set.
 */
final class AutoRepeater implements Runnable {
    private NumberPicker picker;

    AutoRepeater(NumberPicker picker) {
        this.picker = picker;
    }

    @Override
    public final void run() {
        if (picker.incrementing == true) {
            picker.changeValue(picker.value + 1);
            picker.handler.postDelayed(this, picker.repeatDelay);
        } else if (picker.decrementing == true) {
            picker.changeValue(picker.value - 1);
            picker.handler.postDelayed(this, picker.repeatDelay);
        }
    }
}
