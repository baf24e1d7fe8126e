/*
 * An image button for NumberPicker that tells its picker to stop auto-repeat when a press ends. A
 * press ends on touch or trackball up or cancel, or on release of the D-pad center or Enter key.
 * The button's id, increment or decrement, decides which stop method it calls.
 */
package com.velnovel.android.mdmpaid.gui.view.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.velnovel.android.mdmpaid.R;

class NumberPickerButton extends ImageButton
{
	// MEMBERS
	private NumberPicker	picker;

	// CONSTRUCTORS
	public NumberPickerButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NumberPickerButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	// METHODS
	public final void setPicker(NumberPicker picker)
	{
		this.picker = picker;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		handleTouch(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		handleTouch(event);
		return super.onTrackballEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
		{
			releasePicker();
		}
		return super.onKeyUp(keyCode, event);
	}

	private void handleTouch(MotionEvent motionEvent)
	{
		if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL
				|| motionEvent.getAction() == MotionEvent.ACTION_UP)
		{
			releasePicker();
		}
	}

	private void releasePicker()
	{
		if (R.id.increment == getId())
		{
			picker.stopIncrement();
		}
		else if (R.id.decrement == getId())
		{
			picker.stopDecrement();
		}
	}
}
