// Stand-in for the ru.nikartm ImageBadgeView library: an image that draws its count in a red
// bubble at its top right corner when the count is above 0.
package ru.nikartm.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The bubble's radius is 0.7 times the larger of the text size and the label width, and it sits
 * one radius in from the top right.
 */
public class ImageBadgeView extends AppCompatImageView {
    private final Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeValue;

    public ImageBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubble.setColor(Color.RED);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setBadgeValue(int value) {
        badgeValue = value;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeValue <= 0) return;
        String label = String.valueOf(badgeValue);
        float radius = Math.max(text.getTextSize(), text.measureText(label)) * 0.7f;
        float cx = getWidth() - radius;
        canvas.drawCircle(cx, radius, radius, bubble);
        canvas.drawText(label, cx, radius - (text.descent() + text.ascent()) / 2, text);
    }
}
