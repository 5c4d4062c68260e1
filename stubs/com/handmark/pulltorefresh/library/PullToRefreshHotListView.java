// Stand-in for the PullToRefresh library: an XGHotListView that refreshes on request.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import com.peldevo.widgets.XGHotListView;

public class PullToRefreshHotListView extends PullToRefreshBase<XGHotListView> {
	public PullToRefreshHotListView(Context context) {
		super(context);
	}

	public PullToRefreshHotListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected XGHotListView createRefreshableView(Context context, AttributeSet attrs) {
		return new XGHotListView(context, attrs);
	}
}
