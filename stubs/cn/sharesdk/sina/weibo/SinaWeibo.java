// Stand-in for the ShareSDK sharing and sign-in service: the SinaWeibo platform.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	public SinaWeibo(Context context) {
		super(context);
	}

	public String getName() {
		return NAME;
	}

	public int getId() {
		return 1;
	}
}
