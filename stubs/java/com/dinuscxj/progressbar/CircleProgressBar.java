// Stand-in for com.dinuscxj.progressbar.CircleProgressBar (not served by any registry): a ring
// whose arc shows progress out of 100, with the formatter's text in the middle (a percentage by
// default, none once the formatter is null).
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }

    private static final int MAX = 100;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private ProgressFormatter progressFormatter = (progress, max) -> progress * 100 / max + "%";

    /**
     * The attrs reach only View here, so none of the library's styling attributes are read; the
     * library takes its colours and sizes from them, while this stub fixes them below.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(0x33000000);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(0xFFF44336);
        textPaint.setColor(0xFFF44336);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setProgressFormatter(ProgressFormatter progressFormatter) {
        this.progressFormatter = progressFormatter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float stroke = size / 12;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        canvas.drawArc(oval, 0, 360, false, rimPaint);
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, barPaint);
        if (progressFormatter == null)
            return;
        CharSequence text = progressFormatter.format(progress, MAX);
        textPaint.setTextSize(radius / 2);
        canvas.drawText(text, 0, text.length(), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
