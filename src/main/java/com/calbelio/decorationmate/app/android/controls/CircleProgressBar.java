/*
 * Draws a square ring progress indicator sized from the smaller side of the view. The setters only
 * store a value and invalidate, and onDraw works out the ring, the arc and the centred text from
 * the current size each time it runs.
 */
package com.calbelio.decorationmate.app.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calbelio.decorationmate.app.R;

/**
 * Ring-shaped progress bar: a grey ring, a coloured arc for the progress and a text in the middle.
 */
public class CircleProgressBar extends View {

    /**
     * Progress is shown as a share of this; 0 or less draws the grey ring and no arc.
     */
    private int max = 100;
    private int progress;
    private String progressText = "";

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stroke width and text size are given in dp and sp and turned into pixels here, so the
        // ring looks the same on every screen density.
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(getResources().getColor(R.color.circle_progress_ring));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * density);
        arcPaint.setColor(getResources().getColor(R.color.circle_progress_fill));
        textPaint.setColor(getResources().getColor(R.color.circle_progress_fill));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressText(String text) {
        // Null is stored as an empty string, so onDraw always has text to draw.
        this.progressText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 44dp is only the preferred size. resolveSize keeps it when the parent leaves the size
        // open, limits it to the parent's bound under AT_MOST and uses the exact spec size under
        // EXACTLY.
        int size = (int) (44 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // The bounds are inset by half the stroke so the line is not clipped at the edges.
        // Example: a 132x132 view with a 9px stroke gets bounds from 4.5 to 127.5.
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        arcBounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawOval(arcBounds, ringPaint);
        if (max > 0) {
            // Progress is clamped to 0..max. Example: 25 of 100 sweeps 90 degrees clockwise from
            // the top (-90), 150 of 100 draws the full ring, and -5 draws nothing.
            float sweep = 360f * Math.max(0, Math.min(progress, max)) / max;
            canvas.drawArc(arcBounds, -90, sweep, false, arcPaint);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their average centres the glyphs
        // vertically. Example: ascent -28 and descent 8 put the baseline 10px below the centre.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2;
        canvas.drawText(progressText, getWidth() / 2f, baseline, textPaint);
    }
}
