/*
 * Small stand-in for com.google.android.material.textfield.TextInputLayout, written here because
 * the real AAR's resources need aapt2, which this build lacks (see README.md, Stand-ins). A
 * vertical LinearLayout holding a frame for the child EditText: the hint is shown as the EditText's
 * hint, BOX_BACKGROUND_OUTLINE draws a rounded outline around the frame, END_ICON_CLEAR_TEXT adds a
 * button at the end of the frame that empties the text while there is text.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {
    public static final int BOX_BACKGROUND_OUTLINE = 2;
    public static final int END_ICON_CLEAR_TEXT = 2;

    private static final int OUTLINE_COLOR = 0xFF74777F;

    private final FrameLayout inputFrame;
    private EditText editText;
    private ImageButton clearButton;
    private CharSequence hint;
    private int boxBackgroundMode;

    public TextInputLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inputFrame = new FrameLayout(context);
        super.addView(inputFrame, -1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** An EditText goes into the input frame; any other child is added below it as usual. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!(child instanceof EditText) || editText != null) {
            super.addView(child, index, params);
            return;
        }
        editText = (EditText) child;
        inputFrame.addView(editText, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (hint != null) editText.setHint(hint);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });
        updateClearButton();
    }

    public CharSequence getHint() {
        return hint;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (editText != null) editText.setHint(hint);
    }

    public int getBoxBackgroundMode() {
        return boxBackgroundMode;
    }

    /** BOX_BACKGROUND_OUTLINE outlines the input frame; any other mode leaves it without a box. */
    public void setBoxBackgroundMode(int mode) {
        boxBackgroundMode = mode;
        if (mode == BOX_BACKGROUND_OUTLINE) {
            GradientDrawable outline = new GradientDrawable();
            outline.setCornerRadius(dp(4));
            outline.setStroke(dp(1), OUTLINE_COLOR);
            inputFrame.setBackground(outline);
            inputFrame.setPadding(dp(12), dp(4), dp(4), dp(4));
        } else {
            inputFrame.setBackground(null);
            inputFrame.setPadding(0, 0, 0, 0);
        }
    }

    /** END_ICON_CLEAR_TEXT shows the clear button; any other mode removes it. */
    public void setEndIconMode(int mode) {
        if (mode == END_ICON_CLEAR_TEXT && clearButton == null) {
            clearButton = new ImageButton(getContext());
            clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            clearButton.setBackground(null);
            clearButton.setContentDescription("Clear text");
            clearButton.setOnClickListener(v -> {
                if (editText != null) editText.setText("");
            });
            inputFrame.addView(clearButton, new FrameLayout.LayoutParams(
                    dp(40), dp(40), Gravity.END | Gravity.CENTER_VERTICAL));
        } else if (mode != END_ICON_CLEAR_TEXT && clearButton != null) {
            inputFrame.removeView(clearButton);
            clearButton = null;
        }
        updateClearButton();
    }

    private void updateClearButton() {
        if (clearButton == null) return;
        boolean hasText = editText != null && editText.length() > 0;
        clearButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
        if (editText != null) {
            // Keeps the text clear of the button.
            editText.setPaddingRelative(editText.getPaddingStart(), editText.getPaddingTop(),
                    dp(44), editText.getPaddingBottom());
        }
    }

    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
