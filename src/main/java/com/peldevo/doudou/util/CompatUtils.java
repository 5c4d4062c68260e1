/*
 * Small helpers for running AsyncTasks in parallel and making plain AlertDialog builders.
 */
package com.peldevo.doudou.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

public class CompatUtils {

	/**
	 * Runs the task on the thread pool, so tasks don't wait for each other.
	 */
	@SafeVarargs
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static AlertDialog.Builder getCompatDialogBuilder(Activity activity) {
		return new AlertDialog.Builder(activity);
	}
}
