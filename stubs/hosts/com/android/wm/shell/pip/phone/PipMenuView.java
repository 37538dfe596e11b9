// Stand-in for Wm Shell's PiP menu view: the menu container with its action row, the menu
// controller, the flags that allow touches and the menu's timeout, and the delayed hide that
// hides the menu and stops its touches.
package com.android.wm.shell.pip.phone;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class PipMenuView extends FrameLayout {
    private final FrameLayout mMenuContainer;
    private final LinearLayout mActionsGroup;
    private final PhonePipMenuController mController;
    private boolean mAllowTouches;
    private boolean mAllowMenuTimeout = true;
    private final Runnable mHideMenuRunnable = this::hideMenu;

    public PipMenuView(Context context, PhonePipMenuController controller) {
        super(context);
        mController = controller;
        mMenuContainer = new FrameLayout(context);
        mMenuContainer.setAlpha(0f);
        mActionsGroup = new LinearLayout(context);
        mMenuContainer.addView(mActionsGroup, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 48, Gravity.TOP));
        addView(mMenuContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Shows the menu, which hides itself after the delay unless that is pushed back. */
    public void showMenu(int hideDelay) {
        mMenuContainer.setAlpha(1f);
        mAllowTouches = true;
        repostDelayedHide(hideDelay);
    }

    private void hideMenu() {
        mMenuContainer.setAlpha(0f);
        mAllowTouches = false;
    }

    private void repostDelayedHide(int delay) {
        removeCallbacks(mHideMenuRunnable);
        if (mAllowMenuTimeout) postDelayed(mHideMenuRunnable, delay);
    }
}
