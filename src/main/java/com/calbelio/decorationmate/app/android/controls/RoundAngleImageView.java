/*
 * Image view that draws its content with all four corners cut away to transparency along
 * quarter-ellipse arcs, and can optionally show its drawables in grayscale. draw renders the
 * normal content into an offscreen ARGB bitmap. Each corner method then erases the area outside an
 * arc of radii roundWidth × roundHeight using a DST_OUT paint, and the result is copied to the
 * real canvas. Grayscale is applied when a drawable is set, so setIsgray must be called before the
 * drawable is assigned. The radius setters do not invalidate the view, so new radii appear only on
 * the next draw.
 */
package com.calbelio.decorationmate.app.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundAngleImageView extends ImageView {

    /**
     * Plain paint with no transfer mode, used only to copy the finished offscreen bitmap.
     */
    private Paint bitmapPaint;
    /**
     * DST_OUT removes destination pixels wherever the path is drawn, scaled by this paint's alpha.
     * Opaque white therefore erases the corners completely; the colour channels do not matter.
     */
    private Paint cornerPaint;
    // 圆角的水平半径与竖直半径
    private int roundWidth = 50;
    /**
     * Both radii are in canvas pixels; the defaults give 50 px round corners.
     */
    private int roundHeight = 50;
    // 是否设定为灰色
    private boolean grayscale;

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initPaints(context, attrs);
    }

    public void setRoundHeight(int height) {
        roundHeight = height;
    }

    public void setRoundWidth(int width) {
        roundWidth = width;
    }

    public void setIsgray(boolean isgray) {
        this.grayscale = isgray;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Saturation 0 reduces every colour to its luminance. The filter is set on the drawable
        // object itself, and only when grayscale is already true at call time.
        if (grayscale && drawable != null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        if (grayscale && drawable != null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        super.setBackgroundDrawable(drawable);
    }

    /**
     * context and attrs are not read; both paints are fixed.
     */
    private void initPaints(Context context, AttributeSet attrs) {
        cornerPaint = new Paint();
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setAntiAlias(true);
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        bitmapPaint = new Paint();
        bitmapPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // 先画出原有的内容，然后根据需要把四个角磨成透明
        Bitmap rawBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas rawCanvas = new Canvas(rawBitmap);
        // Drawing into a separate bitmap makes DST_OUT erase only this view's pixels, not whatever
        // lies beneath it on the real canvas. createBitmap rejects a zero width or height, so this
        // runs only after layout has given the view a size.
        super.draw(rawCanvas);
        drawTopLeftCorner(rawCanvas);
        drawTopRightCorner(rawCanvas);
        drawBottomLeftCorner(rawCanvas);
        drawBottomRightCorner(rawCanvas);
        canvas.drawBitmap(rawBitmap, 0, 0, bitmapPaint);
        // A new bitmap is allocated on every draw, so it is recycled once it has been copied.
        rawBitmap.recycle();
    }

    /**
     * 根据半径r磨去左上角
     */
    private void drawTopLeftCorner(Canvas canvas) {
        // Region traced for rw = rh = 50: start at (0,50), go to (0,0), then to (50,0). The arc on
        // the box (0,0)-(100,100) runs from -90° (the point (50,0)) sweeping -90° to 180° (the
        // point (0,50)), so only the corner outside the circle is erased.
        Path mPath = new Path();
        mPath.moveTo(0, roundHeight);
        mPath.lineTo(0, 0);
        mPath.lineTo(roundWidth, 0);
        mPath.arcTo(new RectF(0, 0, roundWidth * 2, roundHeight * 2), -90, -90);
        mPath.close();
        canvas.drawPath(mPath, cornerPaint);
    }

    /**
     * 根据半径r磨去左下角
     */
    private void drawBottomLeftCorner(Canvas canvas) {
        Path mPath = new Path();
        mPath.moveTo(0, getHeight() - roundHeight);
        mPath.lineTo(0, getHeight());
        mPath.lineTo(roundWidth, getHeight());
        // The arc starts at 90°, the bottom point (rw, H), and sweeps +90° to the left point (0,
        // H−rh), closing the bottom-left corner region.
        mPath.arcTo(new RectF(0 + 0, getHeight() - roundHeight * 2, roundWidth * 2 + 0, getHeight()), 90, 90);
        mPath.close();
        canvas.drawPath(mPath, cornerPaint);
    }

    /**
     * 根据半径r磨去右下角
     */
    private void drawBottomRightCorner(Canvas canvas) {
        Path mPath = new Path();
        mPath.moveTo(getWidth() - roundWidth, getHeight());
        mPath.lineTo(getWidth(), getHeight());
        mPath.lineTo(getWidth(), getHeight() - roundHeight);
        // Start angle 0 is the right point (W, H−rh); sweeping 90° ends at the bottom point (W−rw,
        // H).
        mPath.arcTo(new RectF(getWidth() - roundWidth * 2, getHeight() - roundHeight * 2, getWidth(),
                getHeight()), 0, 90);
        mPath.close();
        canvas.drawPath(mPath, cornerPaint);
    }

    /**
     * 根据半径r磨去右上角
     */
    private void drawTopRightCorner(Canvas canvas) {
        Path mPath = new Path();
        mPath.moveTo(getWidth(), roundHeight);
        mPath.lineTo(getWidth(), 0);
        mPath.lineTo(getWidth() - roundWidth, 0);
        // Starts at -90°, the top point (W−rw, 0), and sweeps +90° to the right point (W, rh).
        mPath.arcTo(new RectF(getWidth() - roundWidth * 2, 0, getWidth(), 0 + roundHeight * 2), -90, 90);
        mPath.close();
        canvas.drawPath(mPath, cornerPaint);
    }

}
