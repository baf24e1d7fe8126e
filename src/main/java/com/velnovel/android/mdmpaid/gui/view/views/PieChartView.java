/*
 * A pie chart with percentage labels and a legend, drawn once into BaseChartView's cached bitmap.
 * The constructor copies the slices and sorts them by usage, largest first. drawContent converts
 * ChartConfig sizes into pixels in a PieLayout and draws the wedges clockwise from the 3 o'clock
 * position. It then labels each nonzero wedge, draws config.background over the pie's square and
 * has drawLegend list the slices with positive usage.
 */
package com.velnovel.android.mdmpaid.gui.view.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.velnovel.android.mdm.plan.PlanUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PieChartView extends BaseChartView {
	/**
	 * radius, bottomInset and dotRadius are read as dip, and textSize and legendTextSize as sp.
	 */
	public static final class ChartConfig {
		public Bitmap background;
		public int radius;
		public int bottomInset;
		public int textSize;
		public int legendTextSize;
		public int dotRadius;
	}

	public static final class Slice implements Comparable {
		public float percent;
		public int color;
		public long usage;
		public String label;

		/**
		 * Orders by usage, largest first: usage 500 against 200 gives a difference of 300, so -1
		 * puts 500 first.
		 */
		public final int compareTo(Object other) {
			Slice otherSlice = (Slice) other;
			long compare = (usage - otherSlice.usage);
			if (compare > 0) {
				return -1;
			} else {
				if (compare < 0)
					return 1;
			}
			return 0;
		}
	}

	private static final class PieLayout {
		public float width;
		public float height;
		public float radius;
		public float padding;
		public float textSize;
		public float legendTextSize;
		public float bottomInset;
		public float dotRadius;
		public float centerX;
		public float centerY;
		public float legendX;
		public float textWidth;
		public float top;
		public float bottom;
	}

	private final ChartConfig config;
	private final List<Slice> slices;

	public PieChartView(Context context, List<Slice> slice, ChartConfig chartConfig) {
		super(context);
		config = chartConfig;
		// The list is copied, but the Slice objects are shared with the caller.
		slices = new ArrayList<Slice>(slice);
		Collections.copy(slices, slice);
		Collections.sort(slices);
	}

	protected final void drawContent(Canvas canvas, Paint paint) {
		Rect rect = canvas.getClipBounds();
		PieLayout layout = new PieLayout();
		layout.padding = 5f;
		layout.textSize = spToPx(config.textSize);
		layout.legendTextSize = spToPx(config.legendTextSize);
		layout.bottomInset = dipToPx(config.bottomInset);
		layout.dotRadius = dipToPx(config.dotRadius);
		layout.top = 0;
		// Leaves bottomInset free at the bottom, where drawLegend writes rows upward from the
		// canvas bottom. The pie is centered in the rest.
		layout.height = rect.height() - layout.bottomInset;
		layout.bottom = layout.top + layout.height;

		layout.width = rect.width();
		layout.radius = dipToPx(config.radius);
		layout.centerX = layout.width / 2.0f;
		layout.centerY = layout.top + layout.height / 2.0f;
		layout.legendX = (layout.width / 2.0f) - layout.padding;
		layout.textWidth = layout.legendX - 2.0f * layout.dotRadius - layout.padding;

		paint.setTextSize(layout.textSize);
		RectF rectF = new RectF(layout.centerX - layout.radius, layout.centerY - layout.radius, layout.centerX
				+ layout.radius, layout.centerY + layout.radius);
		float startAngle = 0;
		int i = 0;
		float sweepAngle = 0.0f;
		while (i < slices.size()) {
			paint.setColor(slices.get(i).color);
			// Percent becomes degrees, e.g. 25 percent sweeps 90 degrees, and each wedge starts
			// where the last ended.
			sweepAngle = 360.0f * (slices.get(i).percent / 100.0f);
			canvas.drawArc(rectF, startAngle, sweepAngle, true, paint);
			i++;
			startAngle += sweepAngle;
		}

		paint.setColor(Color.WHITE);
		float innerRadius = layout.radius * 0.9F;
		float outerRadius = layout.radius * 1.1F;
		float lineHeight = (float) (1.1D * layout.textSize);
		float angle = 0.0F;
		int j = 0;
		float offset = 0.0F;
		float previousX = 0.0F;
		float previousY = 0.0F;

		for (; j < slices.size(); j++) {
			float slicePercent = slices.get(j).percent;
			float x2;
			float y2;
			if (slicePercent != 0.0F) {
				sweepAngle = (slicePercent / 100.0F) * 360.0F;
				// The mid-wedge angle a becomes a point through sin(90 - a) = cos a and cos(90 -
				// a) = sin a, which matches the canvas's clockwise angles. A first wedge of 25
				// percent has its middle at 45 degrees, down and right of center. Leader lines run
				// from 0.9 to 1.1 times the radius.
				double radian = Math.toRadians(90f - (angle + sweepAngle / 2.0F));
				double sin = Math.sin(radian);
				double cos = Math.cos(radian);
				int x1 = Math.round(layout.centerX + (float) (innerRadius * sin));
				int y1 = Math.round(layout.centerY + (float) (innerRadius * cos));
				x2 = Math.round(layout.centerX + (float) (outerRadius * sin));
				y2 = Math.round(layout.centerY + (float) (outerRadius * cos)) + offset;

				// push the label down when it would overlap the previous one
				if (((x2 - previousX) * (x2 - previousX) < 2500.0F) && ((y2 - previousY) * (y2 - previousY) < lineHeight * lineHeight)) {
					// 2500 is 50 px squared, so a label within 50 px across and one line height
					// down of the last drawn label moves a line lower. offset carries that shift
					// to every later label.
					y2 += lineHeight;
					offset += lineHeight;
				}

				canvas.drawLine(x1, y1, x2, y2, paint);

				int finalOffset = 10;
				paint.setTextAlign(Paint.Align.LEFT);
				// An outer end left of the inner end means the label is on the left half, so the
				// tick points left and the text is right-aligned away from the pie.
				if (x1 > x2) {
					finalOffset = -10;
					paint.setTextAlign(Paint.Align.RIGHT);
				}

				canvas.drawLine(x2, y2, x2 + finalOffset, y2, paint);

				String percent = PlanUtils.formatNumber(slicePercent) + "%";
				canvas.drawText(percent, x2 + finalOffset, y2 + layout.padding, paint);
				angle += sweepAngle;
			} else {
				// A zero-percent slice draws nothing and keeps the last label's position for the
				// next overlap check.
				x2 = previousX;
				y2 = previousY;
			}
			previousX = x2;
			previousY = y2;
		}

		canvas.drawBitmap(config.background, rectF.left, rectF.top, paint);
		PieChartView.drawLegend(canvas, paint, layout, this.slices);
	}

	private static void drawLegend(Canvas canvas, Paint paint, PieLayout layout, List<Slice> slices) {
		paint.setTextSize(layout.legendTextSize);

		// column ends up as the count of slices with positive usage. Because the slices are sorted
		// by usage, largest first, these are the first column entries.
		int column = 0;
		float columnWidth = layout.width / 2.0f;
		float rowHeight = layout.padding + layout.legendTextSize;

		for (int i = 0; i < slices.size(); i++) {
			column = slices.get(i).usage > 0 ? column + 1 : column;
		}

		for (int i = 0; i < column; i++) {
			Slice slice = slices.get(i);
			if (slice.usage <= 0) {
				continue;
			}
			// Even indexes take the left half and odd ones the right. Rows count up from the
			// canvas bottom with integer division, e.g. with 4 entries indexes 0 and 1 sit two
			// rows up and 2 and 3 one row up.
			float x = (i % 2 == 0 ? 0 : columnWidth);
			float y = (canvas.getHeight() - layout.padding) - ((column + 1 - i) / 2) * rowHeight;
			String name = slice.label;
			String usage = PlanUtils.formatMegabytes(slice.usage);
			int color = slice.color;
			String legend = String.format("(%s MB) %s", usage, name);
			// Cuts the "(usage MB) label" text to what fits in textWidth.
			int length = paint.breakText(legend, true, layout.textWidth, null);
			legend = legend.substring(0, length);
			Rect bounds = new Rect();
			paint.getTextBounds(legend, 0, legend.length(), bounds);
			paint.setColor(color);
			float dotX = 5.0F + x + layout.dotRadius;
			float textY = (layout.legendTextSize + rowHeight) / 2.0F + y;
			// The dot's center sits one radius above the text baseline, so the dot's bottom lines
			// up with the baseline.
			canvas.drawCircle(dotX, textY - layout.dotRadius, layout.dotRadius, paint);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(legend, dotX + layout.dotRadius + 5.0F, textY, paint);
		}
	}
}
