/*
 * A background thread that fetches the APK through HttpClient.download and, once the file is in
 * its final place, posts installApk to the main thread.
 */
package com.peldevo.doudou.upgrade;

import android.os.Handler;
import android.os.Looper;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.http.HttpClient;

import java.io.File;

/**
 * Downloads the new APK to dirPath + fileName, then opens its installer. The download goes to a
 * temporary file first, so an interrupted one is never taken for a finished APK.
 */
public class DownloadAPKThread extends Thread {
	private String downloadURL;
	private String dirPath;
	private String fileName;

	public DownloadAPKThread(String downloadURL, String dirPath, String fileName) {
		this.downloadURL = downloadURL;
		this.dirPath = dirPath;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// Paths are joined by plain concatenation, so dirPath must end with a separator, as
		// getApkUpgradeDirectory's result does.
		final File apkFile = new File(dirPath + fileName);
		File tmpFile = new File(dirPath + fileName + ".tmp");
		// The rename is tried only after a successful download; if either step fails the temporary
		// file is removed.
		if (HttpClient.download(downloadURL, tmpFile) && tmpFile.renameTo(apkFile)) {
			// installApk is run on the main looper rather than on this background thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					AppUpgrade.installApk(apkFile, App.getInstance());
				}
			});
		} else {
			tmpFile.delete();
		}
	}
}
