// Stand-in for SystemUI's bubble flyout: a rounded background of its own colour, shaped by private
// fields as the host keeps them, which collapses towards the bubble's dot as the flyout goes.
package com.android.wm.shell.bubbles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.FrameLayout;

public class BubbleFlyoutView extends FrameLayout {
    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBgRect = new RectF();
    private final float mCornerRadius;
    private final float mNewDotRadius;
    private int mFloatingBackgroundColor = 0xFFF2F2F2;
    private float mPercentStillFlyout;
    private float mPercentTransitionedToDot;
    private float mBgTranslationX;
    private float mBgTranslationY;

    public BubbleFlyoutView(Context context) {
        super(context);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        mCornerRadius = 16 * density;
        mNewDotRadius = 6 * density;
    }

    /** 0 shows the whole flyout, 1 has it collapsed into the dot. */
    public void setCollapsePercent(float percent) {
        mPercentTransitionedToDot = percent;
        mPercentStillFlyout = 1f - percent;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        mBgRect.set(0, 0, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = mCornerRadius + (mNewDotRadius - mCornerRadius) * mPercentTransitionedToDot;
        mBgPaint.setColor(mFloatingBackgroundColor);
        canvas.save();
        canvas.translate(mBgTranslationX, mBgTranslationY);
        canvas.drawRoundRect(mBgRect, radius, radius, mBgPaint);
        canvas.restore();
    }
}
