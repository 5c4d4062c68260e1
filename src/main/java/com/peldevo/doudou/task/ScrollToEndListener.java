/*
 * Declares one callback, onScrollToEnd, with no arguments and no result.
 */
package com.peldevo.doudou.task;

public interface ScrollToEndListener {
	public void onScrollToEnd();
}
