package com.quaviza.pptx.page;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.quaviza.model.chart.ChartModel;

/**
 * Draws a chart model into its frame.
 */
class ChartPainter {
    static void draw(Canvas canvas, ChartModel chart, RectF box, Paint paint) {
    }
}
