/*
 * Custom view that paints only a right triangle filled from its background. The right angle sits
 * at the bottom-right corner, and the slanted edge runs from top-right to bottom-left. draw skips
 * the usual View drawing. A solid-colour background sets the paint colour, other drawables go
 * through drawableToBitmap and are tiled as a shader, and with no background nothing is drawn.
 */
package com.calbelio.decorationmate.app.android.shape;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class TriangleView extends View {

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Renders the drawable at its intrinsic size, or at the view's size when it has none.
     * Transparency keeps ARGB_8888, opaque drawables use RGB_565.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {

        // When the drawable has no positive intrinsic size, the view size is used, at least 1
        // pixel, since a zero-sized bitmap cannot be created.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, width, height);

        drawable.draw(canvas);

        return bitmap;

    }

    @SuppressLint("MissingSuperCall")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void draw(Canvas canvas) {
        Drawable drawable = getBackground();
        if (drawable != null) {
            Paint paint = new Paint();
            if (drawable instanceof ColorDrawable) {
                // getColor on ColorDrawable needs API 11; below that level the view stays blank.
                if (Build.VERSION.SDK_INT < 11) {
                    return;
                }
                int color = ((ColorDrawable) drawable).getColor();
                paint.setColor(color);
            } else {
                Bitmap bitmap = drawableToBitmap(getBackground());  //如果背景很大，可以对其进行缩放
                BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.MIRROR);
                paint.setShader(bitmapShader);
            }
            paint.setStyle(Paint.Style.FILL);
            Path path = new Path();
            // For a 100x60 view the corners are (100,0), (100,60) and (0,60), so the right edge
            // and the bottom edge each run full length.
            path.moveTo(getMeasuredWidth(), 0);
            path.lineTo(getMeasuredWidth(), getMeasuredHeight());//向下划线
            path.lineTo(0, getMeasuredHeight());//向左划线
            path.lineTo(getMeasuredWidth(), 0);//向上划线
            path.close();
            canvas.drawPath(path, paint);
        }
    }

}
