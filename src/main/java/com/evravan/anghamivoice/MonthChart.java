/*
 * A small bar chart of spending per month, usable from layouts. setValues keeps a copy and redraws.
 * Every bar is scaled to the largest value and drawn in the accent colour; index 0, the oldest
 * month, stands at the right as in PdfReport. When every value is zero the bars are flat.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** One bar per month. */
public class MonthChart extends View {
    private double[] values = new double[0];
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MonthChart(Context c, AttributeSet attrs) {
        super(c, attrs);
        bar.setColor(c.getResources().getColor(R.color.accent));
    }

    public void setValues(double[] v) {
        values = v == null ? new double[0] : v.clone();
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (values.length == 0) return;
        double max = 0;
        for (double v : values) if (v > max) max = v;
        float w = getWidth() / (float) values.length;
        float h = getHeight();
        for (int i = 0; i < values.length; i++) {
            // A flat bar of 2 px stands for nothing spent.
            float bh = max <= 0 ? 2 : Math.max(2, (float) (values[i] / max * h));
            float right = getWidth() - i * w;
            c.drawRect(right - w + 6, h - bh, right - 6, h, bar);
        }
    }
}
