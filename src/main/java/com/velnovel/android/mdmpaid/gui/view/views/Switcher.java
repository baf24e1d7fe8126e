/*
 * A two-segment toggle between a megabyte image on the left and a gigabyte image on the right. The
 * constructor adds both image views, and a tap on either swaps the selected images and sets side
 * to match. The drawables stay null until loadDrawables runs, which also shows the images for the
 * current side, so it must be called before the switcher displays anything. setSide likewise
 * redraws.
 */
package com.velnovel.android.mdmpaid.gui.view.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnovel.android.mdmpaid.R;

public class Switcher extends LinearLayout
{
	/**
	 * LEFT stands for the megabyte segment and RIGHT for the gigabyte one.
	 */
	public static enum Side
	{
		LEFT, RIGHT;
	}

	// MEMBERS
	private Side		side;
	private ImageView	megabyteView;
	private ImageView	gigabyteView;
	private Drawable	megabyteSelected;
	private Drawable	megabyte;
	private Drawable	gigabyteSelected;
	private Drawable	gigabyte;

	// CONSTRUCTORS
	public Switcher(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		side = Side.LEFT;

		megabyteView = createImageView(context);
		megabyteView.setScaleType(ImageView.ScaleType.CENTER);
		megabyteView.setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View view)
			{
				showMegabyte();
			}
		});

		gigabyteView = createImageView(context);
		gigabyteView.setScaleType(ImageView.ScaleType.CENTER);
		gigabyteView.setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				showGigabyte();
			}
		});
	}

	// METHODS
	public final void loadDrawables()
	{
		Resources resources = getContext().getResources();
		megabyteSelected = resources.getDrawable(R.drawable.switcher_megabyte_selected);
		megabyte = resources.getDrawable(R.drawable.switcher_megabyte);
		gigabyteSelected = resources.getDrawable(R.drawable.switcher_gigabyte_selected);
		gigabyte = resources.getDrawable(R.drawable.switcher_gigabyte);
		updateImages();
	}

	public final Side getSide()
	{
		return side;
	}

	public final void setSide(Side s)
	{
		side = s;
		updateImages();
	}

	@Override
	public void setEnabled(boolean isEnabled)
	{
		megabyteView.setEnabled(isEnabled);
		// Disabled segments are drawn at about half opacity, 127 of 255.
		megabyteView.setAlpha(isEnabled ? 255 : 127);
		gigabyteView.setEnabled(isEnabled);
		gigabyteView.setAlpha(isEnabled ? 255 : 127);
		super.setEnabled(isEnabled);
	}

	private void updateImages()
	{
		// Picks the images for side. showMegabyte and showGigabyte also write side, so taps and
		// setSide keep it in step.
		switch (side)
		{
			default:
				return;
			case LEFT:
				showMegabyte();
				break;
			case RIGHT:
				showGigabyte();
				break;
		}
	}

	private ImageView createImageView(Context context)
	{
		// Wrap-content width with weight 1.0 lets both children split the free width evenly, and
		// each fills the switcher's height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.weight = 1.0F;
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(params);
		addView(imageView);
		return imageView;
	}

	private void showMegabyte()
	{
		megabyteView.setImageDrawable(megabyteSelected);
		gigabyteView.setImageDrawable(gigabyte);
		if (side != Side.LEFT)
			side = Side.LEFT;
	}

	private void showGigabyte()
	{
		megabyteView.setImageDrawable(megabyte);
		gigabyteView.setImageDrawable(gigabyteSelected);
		if (side != Side.RIGHT)
			side = Side.RIGHT;
	}
}
