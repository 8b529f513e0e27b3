/*
 * Draws the text itself, without calling TextView's own drawing, and spreads each wrapped line so
 * it fills the view width. onDraw walks the layout's lines and keeps a baseline field that
 * drawJustifiedLine also reads. A line that wraps and is not the last one is drawn one character
 * at a time with extra spacing. Every other line is drawn with a single drawText call.
 */
package com.calbelio.decorationmate.commons.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifyTextView extends TextView {
    /**
     * Both fields are written in onDraw and read by drawJustifiedLine, so they are valid only
     * during a draw pass.
     */
    private int measuredWidth;
    private int baseline;

    public JustifyTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        measuredWidth = this.getMeasuredWidth();

        // Plain characters of the text, whether styled or not.
        String text = getText().toString();

        baseline = 0;
        // Puts the first baseline near the middle of the first line. For example, textSize 40 and
        // lineHeight 50 give 40 - (-10)/2 = 45. The compound assignment truncates the float result
        // into the int field.
        baseline += getTextSize() - (getTextSize() - getLineHeight()) / 2;

        Layout layout = getLayout();
        int lineCount = layout.getLineCount();
        for (int i = 0; i < lineCount; i++) {
            // 这里要注意使用layout.getLineStart 与 layout.getLineEnd 的差值来截取文本, 因为文本中可能会包含换行符'\n', 计算宽度时它占用一个字符长度
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            String lineText = text.substring(lineStart, lineEnd);
            float desiredWidth = StaticLayout.getDesiredWidth(text,
                    lineStart, lineEnd,
                    getPaint());

            // A line ending in '\n' and the last line of the text both keep their natural spacing.
            // Only wrapped middle lines are justified.
            if (isFullLine(lineText) && i < lineCount - 1) {
                drawJustifiedLine(canvas, lineStart, lineText, desiredWidth);
            } else {
                // 直接写文本结束
                canvas.drawText(lineText, 0, baseline, textPaint);
            }

            // 这里不考虑padding, includeFontPadding, lineSpacingMultiplier, lineSpacingExtra等属性
            baseline += getLineHeight();
        }
    }

    /**
     * 绘制满行的文字
     *
     * @param canvas
     * @param lineStart    本行起始字符的索引
     * @param lineText     本行的文字
     * @param desiredWidth 本行文字在屏幕中的宽度
     */
    private void drawJustifiedLine(Canvas canvas, int lineStart, String lineText, float desiredWidth) {
        // 每一个字符绘制开始的x轴位置
        float startX = 0;
        // hasIndent requires more than three characters, so after the two spaces are dropped there
        // are always at least two characters left to divide by.
        if (hasIndent(lineStart, lineText)) {
            // 如果是段前缩进的, 先画出两个空格, 并将startX后移相应宽度
            canvas.drawText("  ", startX, baseline, getPaint());
            // Moves the start of the first real character past the measured width of the two
            // spaces.
            startX += StaticLayout.getDesiredWidth("  ", getPaint());
            // 去掉前两个空格后再逐字绘制
            lineText = lineText.substring(2);
        }

        // 即将在每两个相邻字符之间增加的绘制间距, 如果你想让每个字之间的距离调大, 增大extraPadding就可以
        float extraPadding = 0;

        // desiredWidth was measured on the whole line, indent included, but the gap is divided by
        // the characters left after the indent. For example, a width of 300, a desired width of
        // 270 and 10 characters give 30/10 - 1 = 2 pixels per character.
        extraPadding += (measuredWidth - desiredWidth) / lineText.length() - 1;

        for (int j = 0; j < lineText.length(); j++) {
            String next = String.valueOf(lineText.charAt(j));
            // Each character is measured on its own, so kerning between neighbours is not applied.
            float charWidth = StaticLayout.getDesiredWidth(next, getPaint());

            canvas.drawText(next, startX, baseline, getPaint());

            // 增加每一个字符的开始x轴坐标
            startX += charWidth + extraPadding;
        }
    }

    private boolean hasIndent(int lineStart, String lineText) {
        return lineText.length() > 3 &&
                (lineText.charAt(0) == ' ' && lineText.charAt(1) == ' ');
    }

    /**
     * 非空且不以'\n'结尾的行视为满行
     *
     * @param lineText
     * @return
     */
    private boolean isFullLine(String lineText) {
        // An empty line is never full, so drawJustifiedLine never divides by zero.
        return lineText.length() != 0 && (lineText.charAt(lineText.length() - 1) != '\n');
    }
}
