/*
 * A plain ImageView subclass that only passes its two constructors through to ImageView and adds
 * no behavior of its own.
 */
package com.peldevo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the picture viewer.
 */
public class DragImageView extends ImageView {

	public DragImageView(Context context) {
		super(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
