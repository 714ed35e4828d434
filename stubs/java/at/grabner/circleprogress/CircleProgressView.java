// Stand-in for at.grabner.circleprogress.CircleProgressView (not served by any registry): a ring
// whose arc shows a value from 0 to 100, or a short arc turning round while it spins, with a text
// or the value (and its "%" unit) in the middle.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float value;
    private boolean spinning;
    private String text = "";
    private TextMode textMode = TextMode.PERCENT;
    private boolean unitVisible = true;
    private boolean showTextWhileSpinning;

    /**
     * The attrs reach only View here, so no cpv_ styling attributes are read; the library takes
     * its colours, widths and text settings from them, while this stub fixes them below.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(0x66FFFFFF);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xFF2196F3);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows the value (0 to 100) and stops any spinning. */
    public void setValue(float value) {
        this.value = Math.max(0, Math.min(100, value));
        spinning = false;
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setUnitVisible(boolean unitVisible) {
        this.unitVisible = unitVisible;
        invalidate();
    }

    public void setShowTextWhileSpinning(boolean showTextWhileSpinning) {
        this.showTextWhileSpinning = showTextWhileSpinning;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float stroke = size / 10;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        canvas.drawArc(oval, 0, 360, false, rimPaint);
        if (spinning) {
            // One turn a second, drawn from the clock so no animator is needed.
            float start = SystemClock.uptimeMillis() % 1000 * 0.36f;
            canvas.drawArc(oval, start, 90, false, barPaint);
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(oval, -90, 360 * value / 100, false, barPaint);
        }
        if (spinning && !showTextWhileSpinning)
            return;
        String shown = textMode == TextMode.TEXT ? text
                : Math.round(value) + (unitVisible ? "%" : "");
        if (shown.isEmpty())
            return;
        // The text fills at most 70% of the inside of the ring.
        textPaint.setTextSize(radius / 2);
        float width = textPaint.measureText(shown);
        float room = 1.4f * (radius - stroke);
        if (width > room)
            textPaint.setTextSize(radius / 2 * room / width);
        canvas.drawText(shown, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
