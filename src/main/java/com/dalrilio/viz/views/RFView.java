package com.dalrilio.viz.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Drawing and hierarchy helpers shared by the widget views.
 */
public class RFView
{
    /**
     * Strokes a border of borderWidth device pixels in color just inside the view's bounds, with
     * rounded corners when cornerRadius is above 0. A width of 0 or less draws nothing.
     */
    public static void drawBorder(View view, Canvas canvas, int borderWidth, int color, int cornerRadius)
    {
        if (borderWidth <= 0)
            return;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(color);

        // the stroke is centred on the rect, so it is inset by half its width to stay inside
        float half = borderWidth / 2.0f;
        RectF rect = new RectF(half, half, view.getWidth() - half, view.getHeight() - half);

        if (cornerRadius > 0)
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        else
            canvas.drawRect(rect, paint);
    }

    /**
     * Whether the view is the only child of its parent.
     */
    public static boolean soleChild(ViewGroup view)
    {
        ViewParent parent = view.getParent();

        return (parent instanceof ViewGroup) && ((ViewGroup) parent).getChildCount() == 1 && ((ViewGroup) parent).getChildAt(0) == view;
    }
}
