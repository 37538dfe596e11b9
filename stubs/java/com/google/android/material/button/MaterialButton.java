/*
 * Small stand-in for com.google.android.material.button.MaterialButton, written here because the
 * real AAR's resources need aapt2, which this build lacks (see README.md, Stand-ins). A plain
 * Button; the style comes from the theme attribute passed as defStyleAttr (e.g.
 * materialButtonOutlinedStyle).
 */
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialButton extends Button {
    public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
