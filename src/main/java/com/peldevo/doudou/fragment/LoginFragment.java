/*
 * Offers Sina Weibo and QZone buttons that authorize through ShareSDK and then log in with the
 * platform's token. authorize reuses a valid session that has a stored user id. Otherwise it
 * registers this fragment as the platform listener and starts authorization, whose completion
 * calls login. login replaces any running LoginTask with one carrying the token, token secret and
 * an sns type. Feedback is sent as UIHandler messages that come back to handleMessage. Only a
 * successful task leads to activity.onLogin().
 */
package com.peldevo.doudou.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.teltenex.android.R;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.LoginTask;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.doudou.util.CompatUtils;

import java.util.HashMap;

public class LoginFragment extends Fragment implements PlatformActionListener, Handler.Callback {
	/**
	 * Only the task from the last login call is kept; a new login cancels it first.
	 */
	private LoginTask loginTask;
	/**
	 * Message codes routed through UIHandler to handleMessage: USERID_FOUND when a stored session
	 * is reused, LOGIN when login starts, then CANCEL, ERROR or COMPLETE as the outcome.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	private MainTabActivity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login, null);
		ImageButton sinaButton = (ImageButton) view.findViewById(R.id.sinaButton);
		View.OnClickListener sinaOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
            	// Each tap builds a new platform object bound to the attached activity.
            	authorize(new SinaWeibo(LoginFragment.this.activity));
            }
        };
        sinaButton.setOnClickListener(sinaOnClickListener);

        ImageButton qqButton = (ImageButton) view.findViewById(R.id.qqButton);
        View.OnClickListener qqOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
            	authorize(new QZone(LoginFragment.this.activity));
            }
        };
        qqButton.setOnClickListener(qqOnClickListener);
		return view;
	}
	/**
	 * Returns with nothing done when plat is null.
	 */
	private void authorize(Platform plat) {
		if (plat == null) {
			return;
		}

		// A valid platform with a non-empty stored user id skips authorization and logs in at once
		// with the stored token.
		if(plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (!TextUtils.isEmpty(userId)) {
				UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
				login(plat);
				return;
			}
		}

		// The listener is set before authorize() so onComplete, onCancel and onError reach this
		// fragment.
		plat.setPlatformActionListener(this);
		plat.SSOSetting(true);
		plat.authorize();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainTabActivity) activity;
	}


	public void onCancel(Platform platform, int action) {
		// ACTION_USER_INFOR: fetching user info; ACTION_AUTHORIZING: the authorize() started here
		if (action == Platform.ACTION_USER_INFOR || action == Platform.ACTION_AUTHORIZING) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		// Login starts once the authorizing or the user-info action completes; others are ignored.
		if (action == Platform.ACTION_USER_INFOR || action == Platform.ACTION_AUTHORIZING) {
			login(plat);
		}
	}
	
	private void login(Platform platform) {
		// The LOGIN message is sent before the task starts, so the toast appears while the request
		// runs.
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		UIHandler.sendMessage(msg, this);
		
		if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;
		}
		// The type is 1 when the platform name is "SinaWeibo" and 2 for any other, which with
		// these buttons means QZone.
		int snsType = 2;
		if (platform.getName().equals("SinaWeibo")) {
			snsType = 1;
		} 
		
		loginTask = new LoginTask
				(platform.getDb().getToken(), platform.getDb().getTokenSecret(), snsType, new LoadFinishListener() {
					
					@Override
					public void onSuccess() {

						// Success and failure are posted as messages, not shown directly, so
						// toasts and onLogin run from handleMessage.
						UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, LoginFragment.this);
					}
					
					@Override
					public void onFail() {
						
						UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, LoginFragment.this);
					}
				});
		CompatUtils.executeAsyncTask(loginTask);
		
	}

	/**
	 * Errors from other actions are ignored, like in onCancel and onComplete.
	 */
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR || action == Platform.ACTION_AUTHORIZING) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
	}

	/**
	 * Shows one toast per known code and ignores unknown codes. It returns false in every case.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_USERID_FOUND: {
				Toast.makeText(activity, R.string.logining, Toast.LENGTH_SHORT).show();
			} break;
			case MSG_LOGIN: {
				String text = getString(R.string.logining, msg.obj);
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			} break;
			case MSG_AUTH_CANCEL: {
				Toast.makeText(activity, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
			} break;
			case MSG_AUTH_ERROR: {
				Toast.makeText(activity, R.string.auth_error, Toast.LENGTH_SHORT).show();
			} break;
			case MSG_AUTH_COMPLETE: {
				Toast.makeText(activity, R.string.auth_complete, Toast.LENGTH_SHORT).show();
				// onLogin is called only here, after the LoginTask reported success.
				activity.onLogin();
			} break;
		}

		return false;
	}
}
