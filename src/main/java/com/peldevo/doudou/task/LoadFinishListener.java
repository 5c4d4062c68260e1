/*
 * Receives one success-or-failure call per finished task, on the UI thread.
 */
package com.peldevo.doudou.task;

public interface LoadFinishListener {
	public void onSuccess();
	public void onFail();
}
