// Stand-in for SystemUI's ActivatableNotificationView: a notification row with its normal
// background view beneath the content (mBackgroundNormal, given the card background as the host's
// initBackground does) and the keyguard flag.
package com.android.systemui.statusbar.notification.row;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import java.util.Arrays;

public abstract class ActivatableNotificationView extends ExpandableOutlineView {
    public NotificationBackgroundView mBackgroundNormal;
    public boolean mOnKeyguard;

    public ActivatableNotificationView(Context context) {
        super(context);
        float radius = 16 * context.getResources().getDisplayMetrics().density;
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xFFFFFFFF);
        card.setCornerRadius(radius);
        mBackgroundNormal = new NotificationBackgroundView(context);
        mBackgroundNormal.mBackground = card;
        Arrays.fill(mBackgroundNormal.mCornerRadii, radius);
        addView(mBackgroundNormal, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public abstract View getContentView();
}
