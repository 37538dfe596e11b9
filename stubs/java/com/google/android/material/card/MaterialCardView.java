/*
 * Small stand-in for com.google.android.material.card.MaterialCardView, written here because the
 * real AAR's resources need aapt2, which this build lacks (see README.md, Stand-ins). A FrameLayout
 * on a rounded GradientDrawable: radius rounds the background (and clips the content to it),
 * strokeWidth draws its outline, setCardBackgroundColor fills it.
 */
package com.google.android.material.card;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

public class MaterialCardView extends FrameLayout {
    private static final int STROKE_COLOR = 0xFF74777F;

    private final GradientDrawable shape = new GradientDrawable();
    private int strokeWidth;

    public MaterialCardView(Context context) {
        super(context);
        shape.setColor(Color.WHITE);
        setBackground(shape);
        setClipToOutline(true);
    }

    public float getRadius() {
        return shape.getCornerRadius();
    }

    public void setRadius(float radius) {
        shape.setCornerRadius(radius);
        invalidateOutline();
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        shape.setStroke(strokeWidth, STROKE_COLOR);
    }

    public void setCardBackgroundColor(int color) {
        shape.setColor(color);
    }
}
