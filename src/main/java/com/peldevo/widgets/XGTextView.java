/*
 * A TextView whose constructors all chain to the three-argument one, passing null attrs and
 * default style 0; it adds no behaviour of its own.
 */
package com.peldevo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class XGTextView extends TextView{
    public XGTextView(Context context) {
        this(context, null);
    }

    public XGTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XGTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {

        }
    }
}
