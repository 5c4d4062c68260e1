/*
 * Gives every screen a shared lifecycle and top-bar helpers. onCreate registers the activity with
 * App and keeps the reference it gets back, and onDestroy hands that same reference to
 * removeActivity, so subclasses must call through to both super methods. The title and back-button
 * helpers look views up by id, so they only work after setContentView, and they do nothing when
 * the layout lacks those views.
 */
package com.peldevo.doudou.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.teltenex.android.R;

import java.lang.ref.WeakReference;

import lib.peldevo.widget.slidingmenu.SlidingMenu;

/**
 * Base of every screen: registers the activity with App for exit(), and sets up the top bar.
 */
public class BaseActivity extends FragmentActivity {
	protected SlidingMenu sm;
	/**
	 * The handle App returned at registration; removeActivity is given this exact reference.
	 */
	private WeakReference<Activity> activityRef;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityRef = App.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		App.getInstance().removeActivity(activityRef);
		super.onDestroy();
	}

	public void setupTopBannerTitle(String title) {
		TextView titleView = (TextView) findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void initBackButton() {
		View backButton = findViewById(R.id.backbutton);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	public SlidingMenu getSlidingMenuForFling() {
		// Made on first call and reused afterwards, so repeated calls share one menu.
		if (sm == null) {
			sm = new SlidingMenu(this);
		}
		return sm;
	}
}
