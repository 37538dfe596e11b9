// Stand-in for SystemUI's ExpandableOutlineView, the superclass of ActivatableNotificationView: a
// FrameLayout whose rounded outline clips the children it draws (drawChild, getClipPath).
package com.android.systemui.statusbar.notification.row;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.View;
import android.widget.FrameLayout;

public class ExpandableOutlineView extends FrameLayout {
    private final float outlineRadius;

    public ExpandableOutlineView(Context context) {
        super(context);
        outlineRadius = 16 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * This stub ignores ignoreTranslation and always rounds the full view with one radius, unlike
     * SystemUI, which applies clip amounts and per-corner roundness.
     */
    public Path getClipPath(boolean ignoreTranslation) {
        Path path = new Path();
        path.addRoundRect(0, 0, getWidth(), getHeight(), outlineRadius, outlineRadius, Path.Direction.CW);
        return path;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int save = canvas.save();
        try {
            canvas.clipPath(getClipPath(false));
            return super.drawChild(canvas, child, drawingTime);
        } finally {
            canvas.restoreToCount(save);
        }
    }
}
