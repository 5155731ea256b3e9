/*
 * Extends the autocomplete field with a clear mark in the right compound-drawable slot. Focus
 * changes and text changes both call updateClearMark, which shows the mark only while the field
 * has focus and holds text. A touch released over the mark empties the field, and that in turn
 * hides the mark again.
 */
package com.pritarel.ebalance.custom;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * An input field that shows a clear mark while it has focus and text; tapping the mark empties it.
 */
public class ClearAutoCompleteTextView extends AutoCompleteTextView {

    private final Drawable clearMark;

    public ClearAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearMark = context.getResources().getDrawable(android.R.drawable.ic_input_delete);
        // Bounds are needed because setCompoundDrawables draws with the drawable's own bounds
        // rather than sizing it.
        clearMark.setBounds(0, 0, clearMark.getIntrinsicWidth(), clearMark.getIntrinsicHeight());
        updateClearMark();
    }

    private void updateClearMark() {
        Drawable[] d = getCompoundDrawables();
        // The null check covers calls made while the superclass constructor runs, before clearMark
        // is assigned.
        boolean show = clearMark != null && hasFocus() && length() > 0;
        // Slot 2 is the right-hand drawable; the other three slots are passed back unchanged.
        setCompoundDrawables(d[0], d[1], show ? clearMark : null, d[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearMark();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearMark();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The total right padding includes the mark's width, so an x past the width minus that
        // padding means the touch ended on the mark.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()) {
            // Emptying the text fires onTextChanged, which removes the mark; returning true
            // consumes the touch.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
