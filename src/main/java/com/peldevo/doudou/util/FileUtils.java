/*
 * File helpers used around the caches: reading whole files or their first bytes, deleting one file
 * or every cached image, measuring the image cache and naming upgrade APKs.
 */
package com.peldevo.doudou.util;

import com.peldevo.doudou.base.FileCache;
import com.peldevo.doudou.base.ImageCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FileUtils {
	private static final int HEADER_SIZE = 10;

	/**
	 * Reads the whole file into memory; any failure, a missing file included, prints the trace and
	 * gives null.
	 */
	public static byte[] readFile(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				StreamUtils.copyStream(in, out);
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The first 10 bytes, zero-filled when the file is shorter.
	 */
	public static byte[] readFileHeader(File file) throws IOException {
		byte[] header = new byte[HEADER_SIZE];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0;
			int len;
			// read may return fewer bytes than asked, so the loop runs until ten are in or the
			// stream ends.
			while (read < HEADER_SIZE && (len = in.read(header, read, HEADER_SIZE - read)) != -1) {
				read += len;
			}
		} finally {
			in.close();
		}
		return header;
	}

	public static boolean delFile(String path) {
		return new File(path).delete();
	}

	/**
	 * Deletes the cached image files and the bitmaps kept in memory.
	 */
	public static void deleteAllCacheFile() {
		ImageCache.getInstance().clearMemory();
		// Only files directly in the cache folder are deleted; listFiles gives null when the
		// folder can't be listed.
		File[] files = ImageCache.getInstance().getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Size of the image cache as text, e.g. "0.0KB" or "1.5MB".
	 */
	public static String getAutoCacheSize() {
		long size = 0;
		File[] files = ImageCache.getInstance().getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.length();
			}
		}
		// Below 1 MiB the size is shown in KB: 1536 bytes gives 1.5KB, 1572864 bytes gives 1.5MB.
		if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", size / 1024f);
		}
		return String.format(Locale.US, "%.1fMB", size / (1024f * 1024f));
	}

	public static File getApkFileUrl(String fileName) {
		// The directory already ends with a separator and .apk is appended, so pass the name
		// without it.
		return new File(FileCache.getApkUpgradeDirectory() + fileName + ".apk");
	}
}
