/*
 * Draws a stacked bar chart of daily traffic from the usage history onto the canvas handed in by
 * the base chart view. drawContent first builds a ChartLayout from the clip bounds, the style's dp
 * and sp sizes and the history. It then draws a header legend with each network's total, the
 * stacked per-day bars with four value markers, and a footer of week date labels, in that order.
 * The layout is rebuilt on every draw and only read by the drawing helpers. The one Paint is
 * shared by all helpers, so each sets the style, colour, shader or path effect it needs before
 * drawing.
 */
package com.velnovel.android.mdmpaid.gui.view.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;

import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdm.usage.TrafficDataForLastDays;
import com.velnovel.android.mdmpaid.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class UsageBarChart extends BaseChartView {

    /**
     * Format strings for the header legend, looked up by network index; being static, each new
     * chart's constructor overwrites them for every instance.
     */
    private static String[] unitLabels;

    /**
     * Paddings and icon size are in dp, text sizes in sp; scale is the share of the bar area
     * height that the peak total fills, 0.9 by default.
     */
    public static final class ChartStyle {
        public float scale;
        public int headerPadding;
        public int footerPadding;
        public int labelTextSize;
        public int valueTextSize;
        public int iconSize;

        public ChartStyle() {
            this.scale = 0.9f;
        }
    }

    /**
     * Pixel geometry computed by createLayout for one draw; vertically the header, bar area and
     * footer stack down from chartTop 0.
     */
    private static final class ChartLayout {

        /**
         * Both tables are indexed by network type position: each bar segment shades from
         * gradientColors at its top to labelColors at its bottom, and legend dots use labelColors.
         */
        public static final int[] gradientColors = PlanConstants.PIE_COLORS;
        public static final int[] labelColors = PlanConstants.BAR_COLORS;

        public float chartTop;
        public float headerHeight;
        public float footerHeight;
        public float footerTop;
        public float barSlotWidth;
        public float barsWidth;
        public float barsOffsetX;
        public float barAreaHeight;
        public float barAreaTop;
        public float width;

        /**
         * Pixels of bar height per unit of traffic, in whatever unit the history totals use.
         */
        public float pixelsPerUnit;
        public float iconSize;
        public float valueTextSize;
        public float labelTextSize;
        /**
         * Largest single-day total and its bar height; they place the four value markers.
         */
        public long maxValue;
        public float maxBarHeight;

        /**
         * Legend column position and width for each network type.
         */
        public final float[] barOffsets;
        public final float[] barWidths;

        public ChartLayout() {
            this.barOffsets = new float[PlanConstants.networkTypeCount];
            this.barWidths = new float[PlanConstants.networkTypeCount];
        }
    }

    /**
     * Day and short month patterns, formatted in the default locale.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");

    /**
     * Guide lines for value markers: 20 px dash, 5 px gap, phase 1.
     */
    private static final DashPathEffect dashEffect = new DashPathEffect(new float[] {
        20, 5
    }, 1);
    private final TrafficDataForLastDays history;
    private final ChartStyle style;

    public UsageBarChart(Context context, TrafficDataForLastDays history, ChartStyle style) {
        super(context);

        unitLabels = new String[] { context.getResources().getString(R.string.mobile_mb),
                context.getResources().getString(R.string.roaming_mb),
                context.getResources().getString(R.string.wifi_mb) };

        this.history = history;
        this.style = style;
    }

    @Override
    protected final void drawContent(Canvas canvas, Paint paint) {
        final Rect clipBounds = canvas.getClipBounds();

        // Header and footer paddings become the header and footer heights in pixels.
        final ChartLayout layout = createLayout(dipToPx(this.style.headerPadding),
                dipToPx(this.style.footerPadding), this.history, clipBounds);
        // A null layout means no vertical room or no days, so nothing is drawn, not even
        // backgrounds.
        if (layout != null) {
            drawChartHeader(canvas, paint, layout, this.history);

            drawBars(canvas, paint, layout, this.history);
            drawDateAxis(canvas, paint, layout, this.history);
        }
    }

    private ChartLayout createLayout(float headerHeight, float footerHeight,
            final TrafficDataForLastDays history, final Rect clipBounds) {

        final ChartLayout layout = new ChartLayout();

        layout.headerHeight = headerHeight;
        layout.footerHeight = footerHeight;
        layout.barAreaHeight = clipBounds.height() - layout.headerHeight - layout.footerHeight;

        // Header and footer taking the whole clip height or more leaves no bar area, so the draw
        // is abandoned.
        if (layout.barAreaHeight <= 0) {
            return null;
        }

        layout.chartTop = 0;
        layout.barAreaTop = layout.chartTop + layout.headerHeight;
        layout.footerTop = layout.barAreaTop + layout.barAreaHeight;
        layout.width = clipBounds.width();

        final int dayCount = history.getDayCount();
        if (dayCount <= 0) {
            return null;
        }

        // Slot width is cut to whole pixels and the leftover split on both sides: width 1000 with
        // 30 days gives slot 33, bars 990, offset 5.
        layout.barSlotWidth = (int) (layout.width / dayCount);
        layout.barsWidth = layout.barSlotWidth * dayCount;
        layout.barsOffsetX = (layout.width - layout.barsWidth) / 2;
        // The peak total maps to scale times the bar area height: area 200, scale 0.9, peak 1000
        // gives 0.18 px per unit, so a day of 500 is 90 px tall.
        layout.pixelsPerUnit = layout.barAreaHeight * this.style.scale
                / history.getPeakTotal();

        // text sizes
        layout.labelTextSize = spToPx(this.style.labelTextSize);
        layout.valueTextSize = spToPx(this.style.valueTextSize);
        layout.iconSize = dipToPx(this.style.iconSize);

        // bar values
        for (int i = 0; i < dayCount; i++) {
            // max values
            final long dayTotal = history.getDayTotal(i);
            final float barHeight = dayTotal * layout.pixelsPerUnit;
            // maxValue starts at 0, so days with no traffic never set it.
            if (layout.maxValue < dayTotal) {
                layout.maxValue = dayTotal;
            }

            if (layout.maxBarHeight < barHeight) {
                layout.maxBarHeight = barHeight;
            }
        }

        // The legend has two columns, each half the width: even indexes start at x 0, odd ones at
        // width / 2.
        for (int i = 0; i < PlanConstants.networkTypeCount; i++) {
            layout.barWidths[i] = layout.width / 2;

            layout.barOffsets[i] = ((i % 2) * layout.barWidths[i]);
        }

        return layout;
    }

    private static void drawChartHeader(Canvas canvas, Paint paint, final ChartLayout layout,
            final TrafficDataForLastDays history) {

        paint.setTextSize(layout.valueTextSize);

        // header background
        paint.setStyle(Style.FILL);
        paint.setColor(0xFF707070);
        canvas.drawRect(0, layout.chartTop, layout.width, layout.chartTop + layout.headerHeight,
                paint);

        // Rows are the type count halved and rounded up; 3 types give 2 rows.
        int itemRows = (PlanConstants.networkTypeCount / 2)
                + (PlanConstants.networkTypeCount % 2 == 0 ? 0 : 1);

        float itemOffsetY = 0;
        float itemHeight = layout.headerHeight / itemRows;

        for (int i = 0; i < PlanConstants.networkTypeCount; i++) {

            final long value = history.getTotal(PlanConstants.NetworkType.values()[i]);
            // A network with no traffic leaves its cell empty; the others keep their fixed row and
            // column.
            if (value <= 0) {
                continue;
            }

            itemOffsetY = (layout.chartTop + ((i / 2) * itemHeight));

            String label = String.format(unitLabels[i], PlanUtils.formatMegabytes(value));
            Rect textBounds = new Rect();
            paint.getTextBounds(label, 0, label.length(), textBounds);

            int labelColor = ChartLayout.labelColors[i];
            float iconSize = layout.iconSize;
            float offsetX = layout.barOffsets[i];
            float textHeight = layout.valueTextSize;

            paint.setColor(labelColor);
            // The row baseline is itemOffsetY + (itemHeight + textHeight) / 2, roughly centring
            // the text; the dot sits iconSize above that baseline, 4 px in from the column edge,
            // and the text starts after the dot's diameter plus another 4 px.
            canvas.drawCircle(offsetX + 4 + iconSize, itemOffsetY
                    + ((itemHeight + textHeight) / 2) - iconSize, iconSize, paint);

            paint.setColor(Color.WHITE);
            canvas.drawText(label, offsetX + 4 + (iconSize * 2) + 4, itemOffsetY
                    + ((itemHeight + textHeight) / 2), paint);

        }

    }

    private static void drawBars(Canvas canvas, Paint paint, final ChartLayout layout,
            final TrafficDataForLastDays history) {

        paint.setStyle(Style.FILL);

        for (int day = 0; day < history.getDayCount(); day++) {
            // Each day takes one slot, counted from barsOffsetX.
            final float barBoundsX = layout.barsOffsetX + (day * layout.barSlotWidth);

            long[] dayTotals = new long[PlanConstants.networkTypeCount];
            long dayTotal = 0;
            for (int network = 0; network < PlanConstants.networkTypeCount; network++) {
                dayTotals[network] = history
                        .getNetworkDayTotal(PlanConstants.NetworkType.values()[network], day);
                dayTotal += dayTotals[network];
            }

            // Days with no traffic draw nothing, and no bars are drawn when pixelsPerUnit is not
            // positive.
            if (dayTotal > 0 && layout.pixelsPerUnit > 0) {

                // Segments stack upward from the bottom of the bar area in network order; each
                // segment's top becomes the next one's bottom.
                float barOffset = layout.barAreaTop + layout.barAreaHeight;
                for (int network = 0; network < PlanConstants.networkTypeCount; network++) {
                    float barHeight = dayTotals[network] * layout.pixelsPerUnit;
                    float barBoundsY = barOffset - barHeight;

                    paint.setShader(new LinearGradient(barBoundsX, barBoundsY, barBoundsX,
                            barOffset, ChartLayout.gradientColors[network],
                            ChartLayout.labelColors[network], TileMode.MIRROR));

                    // The -1 leaves a 1 px gap between neighbouring bars.
                    canvas.drawRect(barBoundsX, barBoundsY, barBoundsX + layout.barSlotWidth - 1,
                            barOffset, paint);

                    barOffset = barBoundsY;
                }
                // Clearing the shader keeps later solid-colour drawing from picking up the last
                // gradient.
                paint.setShader(null);
            }
        }

        // Markers sit at 100, 75, 50 and 25 percent; heights are linear in pixelsPerUnit, so each
        // marker lines up with bars of its value, e.g. max 800 gives 800, 600, 400 and 200.
        if (layout.maxValue != 0) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(layout.labelTextSize);

            float maxY = layout.barAreaTop + layout.barAreaHeight;

            drawValueMarker(canvas, paint, layout.maxValue, layout.maxBarHeight, maxY,
                    layout.width, "%s MB");
            drawValueMarker(canvas, paint, (long) (layout.maxValue * .75f),
                    (layout.maxBarHeight * .75f), maxY, layout.width, "%s MB");
            drawValueMarker(canvas, paint, (long) (layout.maxValue * .50f),
                    (layout.maxBarHeight * .50f), maxY, layout.width, "%s MB");
            drawValueMarker(canvas, paint, (long) (layout.maxValue * .25f),
                    (layout.maxBarHeight * .25f), maxY, layout.width, "%s MB");
        }
    }

    /**
     * Draws a horizontal guide at maxY - barHeight with a boxed label near the left edge.
     */
    private static void drawValueMarker(Canvas canvas, Paint paint, long value, float barHeight,
            float maxY, float endX, String format) {

        String markerValue = String.format(format, PlanUtils.formatMegabytes(value));
        Rect textBounds = new Rect();
        paint.getTextBounds(markerValue, 0, markerValue.length(), textBounds);
        float textWidth = textBounds.width();
        float textHeight = textBounds.height();

        float startX = 5;
        float startY = maxY - barHeight;
        float endY = startY;

        float barPadding = 10;
        float textXOffset = 10;

        // The box reaches half the text height plus 10 px above and below the line, and from x 5
        // to text width plus 20 px beyond that.
        float barTop = startY - (textHeight / 2) - barPadding;
        float barBottom = (textHeight / 2) + startY + barPadding;
        float barRight = startX + textXOffset + textWidth + barPadding;

        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.FILL);

        paint.setPathEffect(UsageBarChart.dashEffect);
        // Dashed stubs run from x 5 back to 0 and from the box's right edge to endX, so the line
        // never crosses the label.
        canvas.drawLine(startX, startY, 0, endY, paint);
        canvas.drawLine(barRight, endY, endX, endY, paint);

        // The path effect is cleared so the box outline is solid.
        paint.setPathEffect(null);
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.STROKE);
        canvas.drawRect(startX, barTop, barRight, barBottom, paint);

        // The translucent grey fill goes over the outline's inside, darkening the area behind the
        // label.
        paint.setColor(0xAF434343);
        paint.setStyle(Style.FILL);
        canvas.drawRect(startX, barTop, barRight, barBottom, paint);

        paint.setAlpha(0xFF);
        paint.setStrokeWidth(1);
        paint.setColor(Color.WHITE);
        // A baseline half the text height below the line roughly centres the text on it.
        canvas.drawText(markerValue, startX + textXOffset, startY + (textHeight / 2), paint);
    }

    private static void drawDateAxis(Canvas canvas, Paint paint, final ChartLayout layout,
            final TrafficDataForLastDays history) {

        paint.setStyle(Style.FILL);

        paint.setColor(0xFF2F2F2F);
        canvas.drawRect(0, layout.footerTop, layout.width, layout.footerTop + layout.footerHeight,
                paint);

        paint.setTextSize(layout.labelTextSize);

        final int dayCount = history.getDayCount();
        // Week labels are centred over a seven-slot column.
        final float columnWidth = layout.barSlotWidth * 7.0f;

        // background rects for alternating weeks
        paint.setColor(0xFF3F3F3F);
        // The counter rises on every week start, and only even counts are shaded, so the first,
        // third and fifth weeks get a background; each band spans seven slots even when fewer days
        // remain.
        int backgroundCounter = 0;
        for (int day = 0; day < dayCount; day++) {
            CalendarDate calendarDate = history.getDay(day).clone();
            if (!CalendarDate.isFirstDayOfWeek(calendarDate)) {
                continue;
            }

            float bgLeft = layout.barsOffsetX + (day * layout.barSlotWidth);
            float bgRight = bgLeft + (7.0f * layout.barSlotWidth);

            if (backgroundCounter++ % 2 == 0) {
                canvas.drawRect(bgLeft, layout.footerTop, bgRight,
                        layout.footerTop + layout.footerHeight, paint);
            }
        }

        // text labels
        paint.setColor(Color.WHITE);
        for (int day = 0; day < dayCount; day++) {
            CalendarDate calendarDate = history.getDay(day).clone();
            boolean isFirstDayOfWeek = CalendarDate.isFirstDayOfWeek(calendarDate);

            // The clamp only matters for the check below: a week starting within the last six days
            // gets no label.
            int daysLeft = dayCount - day;
            if (daysLeft >= 7) {
                daysLeft = 7;
            }

            // only full weeks get a label
            if (!isFirstDayOfWeek || daysLeft < 7) {
                continue;
            }

            final float columnX = layout.barsOffsetX + (day * layout.barSlotWidth);
            final float dayLabelY = 3 + (layout.footerTop + layout.labelTextSize);

            CalendarDate lastOfWeek = calendarDate.clone();
            // The week's last day is six days after its first.
            lastOfWeek.addDays(7 - 1);

            Date startDate = calendarDate.toDate();
            Date endDate = lastOfWeek.toDate();

            String startDayLabel = dayFormat.format(startDate);
            String startMonthLabel = monthFormat.format(startDate);

            String endDayLabel = dayFormat.format(endDate);
            String endMonthLabel = monthFormat.format(endDate);

            String dateLabel = String.format("%s-%s", startDayLabel, endDayLabel);
            // A week that crosses into another month shows both month names joined by "-",
            // otherwise one name.
            String monthLabel = startMonthLabel.equals(endMonthLabel) ? String.format("%s",
                    startMonthLabel) : String.format("%s-%s", startMonthLabel, endMonthLabel);

            drawCenteredText(canvas, paint, dateLabel, columnX, dayLabelY, columnWidth);

            // The month line sits one text size plus 3 px below the day line.
            drawCenteredText(canvas, paint, monthLabel, columnX, dayLabelY
                    + (layout.labelTextSize + 3), columnWidth);
        }
    }

    /**
     * Text starts at left + (width - textWidth) / 2: a 70 px column with 30 px text starts 20 px
     * in, and text wider than the column starts left of it.
     */
    private static void drawCenteredText(Canvas canvas, Paint paint, String text, float textBoundsX,
            float textBoundsY, float textBoundsWidth) {

        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        int textWidth = textBounds.width();

        canvas.drawText(text, textBoundsX + (textBoundsWidth - textWidth) / 2, textBoundsY, paint);
    }

}
