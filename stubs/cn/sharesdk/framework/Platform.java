// Stand-in for the ShareSDK sharing and sign-in service: signs in with a locally made token and shares without network.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;
	public static final int SHARE_WEBPAGE = 4;

	// Grants by platform name, kept for the rest of the run: while the same application lives.
	private static HashMap<String, PlatformDb> grants = new HashMap<String, PlatformDb>();
	private static Context grantsApp;

	protected Context context;
	private PlatformActionListener listener;
	private boolean disableSSO;

	public Platform(Context context) {
		this.context = context;
		if (grantsApp != context.getApplicationContext()) {
			grantsApp = context.getApplicationContext();
			grants.clear();
		}
	}

	public abstract String getName();

	public abstract int getId();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
		// The flag is never read; in ShareSDK, passing true makes authorize skip the platform's
		// client app and use a web page instead.
		disableSSO = disable;
	}

	public boolean isValid() {
		return grants.containsKey(getName());
	}

	public PlatformDb getDb() {
		PlatformDb db = grants.get(getName());
		return db != null ? db : new PlatformDb(null, null, null);
	}

	public void authorize() {
		PlatformDb db = grants.get(getName());
		if (db == null) {
			db = new PlatformDb(getName() + "-" + UUID.randomUUID().toString(),
					UUID.randomUUID().toString(), UUID.randomUUID().toString());
			grants.put(getName(), db);
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", db.getUserId());
		report(ACTION_AUTHORIZING, res, null);
	}

	public void share(ShareParams sp) {
		// Only title and text are checked; the image, links and share type never change the
		// outcome or go anywhere.
		if (TextUtils.isEmpty(sp.title) && TextUtils.isEmpty(sp.text)) {
			report(ACTION_SHARE, null, new IllegalArgumentException("nothing to share"));
		} else {
			report(ACTION_SHARE, new HashMap<String, Object>(), null);
		}
	}

	// The outcome arrives later on the main thread, as from a sign-in or share screen.
	private void report(final int action, final HashMap<String, Object> res, final Throwable t) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (t != null) {
					l.onError(Platform.this, action, t);
				} else {
					l.onComplete(Platform.this, action, res);
				}
			}
		});
	}

	public static class ShareParams {
		private String title;
		private String text;
		private String imageUrl;
		private String url;
		private String titleUrl;
		private int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
