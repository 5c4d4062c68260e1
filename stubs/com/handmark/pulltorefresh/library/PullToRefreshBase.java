// Stand-in for the PullToRefresh library: holds its refreshable view and runs the refresh callbacks on request (no pulling art or gestures).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public enum Mode {
		BOTH, PULL_FROM_START, PULL_FROM_END
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private T refreshableView;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> listener;
	private boolean refreshing;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshableView = createRefreshableView(context, attrs);
		// The inner view got the layout's id from attrs; only this outer view keeps it.
		refreshableView.setId(View.NO_ID);
		addView(refreshableView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	// Same as a pull down from the start; the caller's load replaces any one under way.
	public void refresh() {
		if (listener == null || mode == Mode.PULL_FROM_END) {
			return;
		}
		refreshing = true;
		listener.onPullDownToRefresh(this);
	}

	// Same as a pull up from the end; ignored while a refresh is under way.
	public void loadMore() {
		if (refreshing || listener == null || mode == Mode.PULL_FROM_START) {
			return;
		}
		refreshing = true;
		listener.onPullUpToRefresh(this);
	}

	// There are no loading layouts to label, so this view stands for them.
	public View getLoadingLayoutProxy() {
		return this;
	}
}
