/*
 * A vertical integer spinner built from the inflated number_picker layout. Its increment and
 * decrement buttons step the value, wrapping from maxValue to minValue and back, and a text field
 * shows the value. DigitInputFilter checks typed text on each edit, and the text is committed when
 * the field loses focus or a button is clicked. A long press sets incrementing or decrementing and
 * posts repeatRunnable on handler, and NumberPickerButton clears those flags on release.
 */
package com.velnovel.android.mdmpaid.gui.view.views;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdmpaid.R;

public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener,
		View.OnLongClickListener
{
	// MEMBERS
	private final EditText				input;
	final Handler				handler;
	private final Runnable				repeatRunnable	= new AutoRepeater(this);
	int							value;
	private int							previousValue;
	long								repeatDelay		= 300;
	boolean								incrementing;
	boolean								decrementing;

	protected int						maxValue;

	private int							minValue;

	private String[]					displayedValues;

	private NumberPickerButton			incrementButton;
	private NumberPickerButton			decrementButton;

	private static final char			digits[]		= new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	private final InputFilter			inputFilter;
	private ValueFormatter				formatter;
	private static ValueFormatter		defaultFormatter	= new TwoDigitFormatter();

	public static interface ValueFormatter
	{
		String format(int value);
	}

	// CONSTRUCTORS
	public NumberPicker(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public NumberPicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		setOrientation(VERTICAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.number_picker, this, true);
		handler = new Handler();
		DigitInputFilter filter = new DigitInputFilter();
		// The digit key listener is kept as inputFilter, and only DigitInputFilter is installed on
		// the field; it delegates to inputFilter when there are no displayedValues.
		inputFilter = new DigitKeyListener();

		incrementButton = (NumberPickerButton) findViewById(R.id.increment);
		incrementButton.setOnClickListener(this);
		incrementButton.setOnLongClickListener(this);
		incrementButton.setPicker(this);

		decrementButton = (NumberPickerButton) findViewById(R.id.decrement);
		decrementButton.setOnClickListener(this);
		decrementButton.setOnLongClickListener(this);
		decrementButton.setPicker(this);

		input = (EditText) findViewById(R.id.timepicker_input);
		input.setOnFocusChangeListener(this);
		input.setFilters(new InputFilter[] { filter });
		input.setFocusable(false);

		// Passes a disabled state read from XML down to the buttons and the field, which the
		// setEnabled override covers.
		if (!isEnabled())
		{
			setEnabled(false);
		}

		// The default range is 0 to 200 until setRange is called.
		minValue = 0;
		maxValue = 200;
	}

	// METHODS
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		incrementButton.setEnabled(enabled);
		decrementButton.setEnabled(enabled);
		input.setEnabled(enabled);
	}

	/**
	 * Sets the range to 1..maxRange and resets the value to 1, e.g. setRange(12) allows 1 to 12.
	 */
	public final void setRange(int maxRange)
	{
		minValue = 1;
		maxValue = maxRange;
		value = 1;
		updateDisplay();
	}

	public final void setValue(int val)
	{
		value = val;
		updateDisplay();
	}

	/**
	 * Halves repeatDelay from its starting 300 to 150; nothing in this class sets it back.
	 */
	public final void accelerate()
	{
		repeatDelay = 150;
	}

	public void onClick(View v)
	{
		commitInput(input);
		if (!input.hasFocus())
			input.requestFocus();

		if (R.id.increment == v.getId())
		{
			changeValue(value + 1);
		}
		else if (R.id.decrement == v.getId())
		{
			changeValue(value - 1);
		}
	}

	/**
	 * Wraps rather than clamps: with range 1..12, 12 + 1 becomes 1 and 1 - 1 becomes 12.
	 * previousValue keeps the value from before the change.
	 */
	protected final void changeValue(int newValue)
	{
		if (newValue > maxValue)
		{
			newValue = minValue;
		}
		else if (newValue < minValue)
		{
			newValue = maxValue;
		}
		previousValue = value;
		value = newValue;
		updateDisplay();
	}

	private void updateDisplay()
	{
		// With displayedValues, the value indexes them from minValue, e.g. minValue 1 and value 3
		// show displayedValues[2]. Otherwise the formatter is used if set, else the plain number.
		if (displayedValues == null)
			input.setText(formatter != null ? formatter.format(value) : String.valueOf(value));
		else
			input.setText(displayedValues[value - minValue]);
		// Keeps the cursor at the end of the text.
		input.setSelection(input.getText().length());
	}

	public void onFocusChange(View v, boolean hasFocus)
	{
		if (!hasFocus)
			commitInput(v);
	}

	/**
	 * In-range text replaces value. Empty or out-of-range text is dropped by redisplaying the
	 * current value.
	 */
	private void commitInput(View v)
	{
		String str = String.valueOf(((TextView) v).getText());

		if ("".equals(str))
		{
			updateDisplay();
		}
		else
		{
			Integer current = Integer.valueOf(parseValue(str.toString()));
			if (current >= minValue && current <= maxValue)
			{
				if (value != current)
				{
					previousValue = value;
					value = current;
				}
			}
			updateDisplay();
		}
	}

	/**
	 * If the field had focus, clearing it commits typed text through onFocusChange. Returning true
	 * consumes the long press, so no extra click step follows.
	 */
	public boolean onLongClick(View v)
	{
		input.clearFocus();
		if (R.id.increment == v.getId())
		{
			incrementing = true;
			handler.post(repeatRunnable);
		}
		else if (R.id.decrement == v.getId())
		{
			decrementing = true;
			handler.post(repeatRunnable);
		}
		return true;
	}

	public final void stopIncrement()
	{
		incrementing = false;
	}

	public final void stopDecrement()
	{
		decrementing = false;
	}

	/**
	 * With displayedValues, the text maps to the first entry it is a case-insensitive prefix of,
	 * giving minValue plus that index. Failing that it is read as a number, or else minValue.
	 * Without displayedValues, a non-number throws NumberFormatException.
	 */
	private int parseValue(String string)
	{
		if (displayedValues == null)
			return Integer.parseInt(string);
		else
		{
			String str = string;
			for (int i = 0; i < displayedValues.length; i++)
			{
				str = str.toLowerCase();
				if (displayedValues[i].toLowerCase().startsWith(str))
				{
					return minValue + i;
				}
			}
			try
			{
				return Integer.parseInt(str);
			}
			catch (NumberFormatException e)
			{
			}
			return minValue;
		}
	}

	public final int getValue()
	{
		return value;
	}

	private final class DigitKeyListener extends NumberKeyListener
	{
		public final int getInputType()
		{
			return InputType.TYPE_CLASS_NUMBER;
		}

		@Override
		protected final char[] getAcceptedChars()
		{
			return NumberPicker.digits;
		}

		@Override
		public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// NumberKeyListener drops characters outside digits and returns null when it leaves
			// the edit unchanged, so null means source is accepted as is.
			CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
			if (filtered == null)
				filtered = source.subSequence(start, end);

			// Builds the text the edit would produce, e.g. "1" plus a typed "5" gives "15". With
			// maxValue 12 that edit is rejected by an empty replacement.
			String result = "" + dest.subSequence(0, dstart) + filtered + dest.subSequence(dend, dest.length());

			if ("".equals(result))
			{
				return result;
			}
			int value = parseValue(result);
			if (value > maxValue)
			{
				return "";
			}
			return filtered;
		}
	}

	private final class DigitInputFilter implements InputFilter
	{
		public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// With displayedValues, an edit is accepted only if the resulting text, lowercased,
			// begins some displayed value. Otherwise the digit rules apply.
			if (displayedValues == null)
			{
				return inputFilter.filter(source, start, end, dest, dstart, dend);
			}
			else
			{
				CharSequence filtered = String.valueOf(source.subSequence(start, end));
				String result = "" + dest.subSequence(0, dstart) + filtered + dest.subSequence(dend, dest.length());
				String str = String.valueOf(result).toLowerCase();

				for (String val : displayedValues)
				{
					val = val.toLowerCase();
					if (val.startsWith(str))
					{
						return filtered;
					}
				}
				return "";
			}
		}
	}

}
