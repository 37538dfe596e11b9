/*
 * Small stand-in for com.google.android.material.textfield.TextInputEditText, written here because
 * the real AAR's resources need aapt2, which this build lacks (see README.md, Stand-ins). A plain
 * EditText.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.widget.EditText;

public class TextInputEditText extends EditText {
    public TextInputEditText(Context context) {
        super(context);
    }
}
