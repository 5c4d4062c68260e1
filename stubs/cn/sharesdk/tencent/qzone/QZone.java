// Stand-in for the ShareSDK sharing and sign-in service: the QZone platform.
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
	public static final String NAME = "QZone";

	public QZone(Context context) {
		super(context);
	}

	public String getName() {
		return NAME;
	}

	public int getId() {
		return 2;
	}
}
