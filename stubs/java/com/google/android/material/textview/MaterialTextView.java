/*
 * Small stand-in for com.google.android.material.textview.MaterialTextView, written here because
 * the real AAR's resources need aapt2, which this build lacks (see README.md, Stand-ins). A plain
 * TextView.
 */
package com.google.android.material.textview;

import android.content.Context;
import android.widget.TextView;

public class MaterialTextView extends TextView {
    public MaterialTextView(Context context) {
        super(context);
    }
}
