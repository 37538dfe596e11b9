// Stand-in for SystemUI's ExpandableNotificationRow: the notification row, whose content view
// (NotificationContentView in the host, a FrameLayout here) lies over its background.
package com.android.systemui.statusbar.notification.row;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class ExpandableNotificationRow extends ActivatableNotificationView {
    public boolean mShowNoBackground;
    private final FrameLayout mPrivateLayout;

    public ExpandableNotificationRow(Context context) {
        super(context);
        mPrivateLayout = new FrameLayout(context);
        addView(mPrivateLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public View getContentView() {
        return mPrivateLayout;
    }

    /** No heads-up disappear animation runs here. */
    public boolean isHeadsUpAnimatingAway() {
        return false;
    }
}
