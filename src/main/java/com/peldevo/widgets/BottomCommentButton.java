/*
 * Button that draws a comment selector as its right compound drawable, raised by a dimension
 * resource. All three constructors run the same init, so inflated and code-built buttons look
 * alike.
 */
package com.peldevo.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.teltenex.android.R;

public class BottomCommentButton extends Button {

	public BottomCommentButton(Context context) {
		super(context);
		init();
	}

	public BottomCommentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BottomCommentButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Resources res = getResources();
		Drawable likeButtonImage = res.getDrawable(R.drawable.goto_comment_button_selector);
		float magin=res.getDimension(R.dimen.kaka_10_dip);
		// Top at -margin and bottom at height minus margin keep the full height but shift the
		// image up. With a 10 px margin and a 40 px image, it spans -10 to 30.
		likeButtonImage.setBounds(0, (int) -magin,
				likeButtonImage.getMinimumWidth(), (int) (likeButtonImage.getMinimumHeight()-magin));
		setCompoundDrawables(null, null, likeButtonImage, null);
	}

}
