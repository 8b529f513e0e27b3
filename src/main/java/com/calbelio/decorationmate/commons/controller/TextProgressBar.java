/*
 * A ProgressBar that draws a bold 14 sp label centered over the bar. The label comes from
 * setProgress, which turns progress into a whole percent of max. A non-blank customText replaces
 * the label at draw time.
 */
package com.calbelio.decorationmate.commons.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {
    private String text; // 显示的文字
    private Paint paint; // 画笔
    private String customText; // 自定义显示的文字
    private String textColor = "#FFFFFF"; // 文字颜色


    public TextProgressBar(Context context) {
        super(context);
        this.initPaint();
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaint();
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initPaint();
    }

    @Override
    public void setProgress(int progress) {
        // The label is updated before super.setProgress, so the redraw it triggers already shows
        // the new percent.
        this.setText(progress);
        super.setProgress(progress);

    }

    /**
     * 重写绘制，自定义在进度条上面的文字内容、样式等
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 判断有没有自定义显示的文字
        if (this.customText != null && !this.customText.trim().equals("")) {
            // Overwrites text itself, so the custom text stays until the next setProgress call
            // replaces it.
            this.text = this.customText;
        }

        Rect rect = new Rect();
        paint.getTextBounds(this.text, 0, this.text.length(), rect); //确定文字大小
        // The color string is parsed again on every draw.
        paint.setColor(Color.parseColor(textColor)); //设置文字颜色
        // Centers the text bounds in the view. getTextBounds measures relative to the baseline
        // with a negative top, so subtracting centerY moves the visual middle of the glyphs to
        // half the height. For example, a width of 200 and a bounds centerX of 20 give x = 80.
        int x = this.getWidth() / 2 - rect.centerX();
        int y = (this.getHeight()) / 2 - rect.centerY();
        // 画文字
        canvas.drawText(this.text, x, y, paint);
    }

    /**
     * sp转px
     *
     * @param spValue
     * @return
     */
    private int dpToSp(int spValue) {
        // Converts a value in sp units to pixels using the current display metrics.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, this.getResources().getDisplayMetrics());
    }

    /**
     * 初始化相关设置
     */
    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true); // 设置抗锯齿
        paint.setTextSize(this.dpToSp(14)); // 设置文字的大小
        paint.setFakeBoldText(true); // 设置文字是否为粗体，默认为false
    }

    /**
     * 设置在进度条上显示的文字
     *
     * @param progress
     */
    private void setText(int progress) {

        // Truncates toward zero: progress 37 with max 50 gives 74%. If max is 0, the float
        // division gives NaN or Infinity, and the int cast turns these into 0 or
        // Integer.MAX_VALUE.
        int i = (int) ((progress * 1.0f / this.getMax()) * 100);
        this.text = String.valueOf(i) + "%";
    }

}
