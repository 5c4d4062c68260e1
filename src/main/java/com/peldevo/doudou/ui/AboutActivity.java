/*
 * Shows the about screen with its title, back button, sliding menu and the installed version name
 * prefixed with v.
 */
package com.peldevo.doudou.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.teltenex.android.R;
import com.peldevo.doudou.base.BaseActivity;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setupTopBannerTitle("关于豆豆");
		initBackButton();
		sm = getSlidingMenuForFling();
		TextView versionText = (TextView) findViewById(R.id.versionText);
		try {
			// If the own package lookup fails, the trace is printed and the version text keeps its
			// layout value.
			versionText.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
