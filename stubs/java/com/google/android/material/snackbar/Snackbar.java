/*
 * Small stand-in for com.google.android.material.snackbar.Snackbar, written here because the real
 * AAR's resources need aapt2, which this build lacks (see README.md, Stand-ins). show() adds a
 * TextView with the message at the bottom of the window's content frame (android.R.id.content, or
 * the topmost FrameLayout above the given view) and removes it after the duration.
 */
package com.google.android.material.snackbar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows a message as a TextView added at the bottom of a FrameLayout found above the given view,
 * and removes it after 1500 or 2750 ms as the library does.
 */
public final class Snackbar {
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final long SHORT_MILLIS = 1500;
    private static final long LONG_MILLIS = 2750;

    private final FrameLayout parent;
    private final CharSequence text;
    private final int duration;

    private Snackbar(FrameLayout parent, CharSequence text, int duration) {
        this.parent = parent;
        this.text = text;
        this.duration = duration;
    }

    public static Snackbar make(View view, int resId, int duration) {
        FrameLayout parent = findParent(view);
        if (parent == null) {
            throw new IllegalArgumentException(
                    "No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar(parent, view.getResources().getText(resId), duration);
    }

    /**
     * Unlike the library, which also takes a CoordinatorLayout as the parent, this stub looks only
     * at FrameLayouts.
     */
    private static FrameLayout findParent(View view) {
        FrameLayout fallback = null;
        View current = view;
        while (current != null) {
            if (current instanceof FrameLayout) {
                if (current.getId() == android.R.id.content) return (FrameLayout) current;
                fallback = (FrameLayout) current;
            }
            ViewParent next = current.getParent();
            current = next instanceof View ? (View) next : null;
        }
        return fallback;
    }

    public void show() {
        Context context = parent.getContext();
        int pad = dp(context, 16);
        TextView message = new TextView(context);
        message.setText(text);
        message.setTextColor(0xFFF2F0F4);
        message.setBackgroundColor(0xFF313033);
        message.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        params.setMargins(dp(context, 8), 0, dp(context, 8), dp(context, 8));
        parent.addView(message, params);
        long millis = duration == LENGTH_SHORT ? SHORT_MILLIS
                : duration == LENGTH_LONG ? LONG_MILLIS
                : duration;
        message.postDelayed(() -> parent.removeView(message), millis);
    }

    private static int dp(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
