/*
 * Base for chart views that paint their content once into an offscreen bitmap and then reuse it.
 * onDraw calls the subclass's drawContent only when the canvas clip rectangle differs from the
 * cached one, so changed data shows only when the clip changes.
 */
package com.velnovel.android.mdmpaid.gui.view.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public abstract class BaseChartView extends View {
	private Bitmap buffer;
	private final DisplayMetrics metrics;
	private Rect cachedBounds;

	public BaseChartView(Context context) {
		super(context);
		metrics = context.getResources().getDisplayMetrics();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		canvas.getClipBounds(rect);
		Paint paint = new Paint();
		// Cache hit: the clip rectangle is the same and a bitmap exists, so the stored image is
		// copied out without calling drawContent.
		if ((cachedBounds != null) && (buffer != null) && cachedBounds.equals(rect)) {
			canvas.drawBitmap(buffer, 0, 0, paint);
			return;
		}
		cachedBounds = new Rect(rect);
		buffer = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		Canvas cacheCanvas = new Canvas(buffer);
		drawContent(cacheCanvas, paint);
		canvas.drawBitmap(buffer, 0, 0, paint);
	}

	protected abstract void drawContent(Canvas canvas, Paint paint);

	/**
	 * Uses the display density, e.g. 10 dip at density 2.0 gives 20 px. spToPx also applies the
	 * user's font scale.
	 */
	protected final float dipToPx(float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
	}

	protected final float spToPx(float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
	}
}
