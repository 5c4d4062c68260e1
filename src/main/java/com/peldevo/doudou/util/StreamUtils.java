/*
 * Copies bytes between streams, and between files, through a fixed 4 KB buffer.
 */
package com.peldevo.doudou.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	/**
	 * Copies src to aim; a copy that fails part way is deleted.
	 */
	public static boolean copyFileToAimFile(File src, File aim) {
		try {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(aim);
				try {
					copyStream(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Also runs when src can't be opened, which removes any file already at aim.
			aim.delete();
			return false;
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buff = new byte[4096];
		int len;
		// Copies until read returns -1; neither stream is closed here, which is left to the
		// caller.
		while ((len = in.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
	}
}
