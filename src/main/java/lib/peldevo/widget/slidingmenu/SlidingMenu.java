/*
 * Wraps an activity whose showMenu finishes it at once and then overrides the closing transition,
 * so the screen pushes out to the right.
 */
package lib.peldevo.widget.slidingmenu;

import android.app.Activity;

import com.teltenex.android.R;

/**
 * Sliding menu used for fling: showing the menu slides the screen away to the right and closes it.
 */
public class SlidingMenu {
	private Activity mActivity;

	public SlidingMenu(Activity activity) {
		mActivity = activity;
	}

	public void showMenu() {
		mActivity.finish();
		mActivity.overridePendingTransition(R.anim.stay, R.anim.push_right_out_highspeed);
	}
}
