// Stand-in for Smart Capture's screenshot toolbar background view: a View that paints the
// toolbar's rounded fill in onDraw, the call the module's toolbar glass hooks.
package com.samsung.android.app.smartcapture.screenshot.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ToolbarBackgroundView extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ToolbarBackgroundView(Context context) {
        super(context);
        fill.setColor(0xF2F6F7F9);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(bounds, bounds.height() / 2, bounds.height() / 2, fill);
    }
}
