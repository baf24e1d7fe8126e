/*
 * A solid rounded-rectangle view whose drawable takes its corner radii from
 * PlanConstants.CORNER_RADII. setBarColor sets the fill color, and each draw stretches the shape
 * over the view's current size.
 */
package com.velnovel.android.mdmpaid.gui.view.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;

import com.velnovel.android.mdm.plan.PlanConstants;

public class Bar extends View
{
	// MEMBERS
	private ShapeDrawable	shape;

	// CONSTRUCTORS
	public Bar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		shape = new ShapeDrawable(new RoundRectShape(PlanConstants.CORNER_RADII, null, null));
	}

	// METHODS
	public final void setBarColor(int color)
	{
		shape.getPaint().setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Bounds are reset on every draw so the shape follows any size change, and a new color
		// shows on the next draw.
		shape.setBounds(0, 0, getWidth(), getHeight());
		shape.draw(canvas);
	}
}
