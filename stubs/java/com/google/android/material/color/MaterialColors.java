/*
 * Small stand-in for com.google.android.material.color.MaterialColors, written here because the
 * real AAR's resources need aapt2, which this build lacks (see README.md, Stand-ins). Resolves a
 * colour attribute from the view's theme and throws IllegalArgumentException when the theme has no
 * value for it, like the real one.
 */
package com.google.android.material.color;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public final class MaterialColors {
    private MaterialColors() {
    }

    public static int getColor(View view, int colorAttributeResId) {
        Context context = view.getContext();
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(colorAttributeResId, value, true)) {
            String name;
            try {
                name = context.getResources().getResourceName(colorAttributeResId);
            } catch (Resources.NotFoundException e) {
                name = "0x" + Integer.toHexString(colorAttributeResId);
            }
            throw new IllegalArgumentException(String.format(
                    "%s requires a value for the %s attribute to be set in your app theme.",
                    view.getClass().getCanonicalName(), name));
        }
        // A colour resource or colour state list gives its default colour.
        if (value.resourceId != 0) return context.getColor(value.resourceId);
        return value.data;
    }
}
