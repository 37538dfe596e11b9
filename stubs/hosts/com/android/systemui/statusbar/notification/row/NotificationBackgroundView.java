// Stand-in for SystemUI's NotificationBackgroundView: the view that draws a notification row's
// background drawable (mBackground) over its actual height, with the state fields SystemUI keeps.
package com.android.systemui.statusbar.notification.row;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public class NotificationBackgroundView extends View {
    public Drawable mBackground;
    public final float[] mCornerRadii = new float[8];
    public boolean mIsPinned;
    public boolean mExpandAnimationRunning;
    public int mClipTopAmount;
    public int mClipBottomAmount;

    public NotificationBackgroundView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public int getActualHeight() {
        return getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBackground == null) return;
        mBackground.setBounds(0, 0, getWidth(), getActualHeight());
        mBackground.draw(canvas);
    }
}
