/*
 * Static network helpers for the app. Image fetches and file downloads use Apache
 * DefaultHttpClient with short image timeouts and write into ImageCache files or a given file, and
 * can report progress to a Handler. API calls go through a fresh HttpBot from getHttpBot, which is
 * always closed in finally. Device identity (udid, version, device type, screen size, model) is
 * added to the URL or to the post map, and most API calls try twice. An APK download is handed to
 * the system installer only after its package name and signatures match the running app.
 */
package com.peldevo.doudou.http;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.ImageCache;
import com.peldevo.doudou.util.CommonUtils;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.DeviceParameter;
import com.peldevo.doudou.util.FileUtils;
import com.peldevo.doudou.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClient {

	/**
	 * Connect and read timeouts of 20 s, applied by getHttpBot to every HttpBot-based call.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 20000;
	private static final int DEFAULT_READ_TIMEOUT = 20000;
	/**
	 * Shorter timeouts used by requestImage, download and downloadWithProgress.
	 */
	public static final int DEFAULT_IMAGE_CONNECT_TIMEOUT = 5000;
	public static final int DEFAULT_IMAGE_READ_TIMEOUT = 10000;
	private static final int SHORT_CONNECT_TIMEOUT = 3 * 1000;

	/**
	 * Fails at once with a generic message when there is no network. Every pass builds a new
	 * client and request. The result is whatever BitmapFactory decodes from the body, which is
	 * null if the bytes are not an image. Any exception other than OutOfMemoryError is replaced by
	 * the generic network message.
	 */
	public static Bitmap requestImage(String urlString) throws Exception {
		Bitmap bitmap = null;

		InputStream is = null;
		HttpGet httpRequest = null;
		int tryNum = 0;
		if (!CommonUtils.isNetworkConnected())
			throw new Exception("网络异常，请重试\ufffd?");
		while (true) {
			try {
				
				httpRequest = new HttpGet(urlString);
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,
						DEFAULT_IMAGE_CONNECT_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams,
						DEFAULT_IMAGE_READ_TIMEOUT);
				DefaultHttpClient httpClient = new DefaultHttpClient(
						httpParams);
				BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient
						.execute(httpRequest);
				HttpEntity entity = httpResponse.getEntity();
				is = entity.getContent();
				bitmap = BitmapFactory.decodeStream(is);
				return bitmap;
			} catch (OutOfMemoryError e) {
				// At most three attempts in total. The first OOM runs gc and sleeps 1 s. The
				// second clears ImageCache memory, runs gc and sleeps 2 s. The third is rethrown.
				tryNum++;

				switch (tryNum) {
				case 1:
					System.gc();
					break;

				case 2:
					ImageCache.getInstance().clearMemory();
					System.gc();
					break;

				default:
					throw e;
				}

				// 等待一段时间，有可能系统就释放空间了
				try {
					Thread.sleep(tryNum * 1000);
				} catch (InterruptedException ie) {
					// ignore
				}

				// The finally block has already closed the stream and aborted the request, so the
				// next pass starts with fresh objects.
				continue;
			} catch (Exception e) {
				throw new Exception("网络异常，请重试\ufffd?");
			} finally {
				// Also runs after the successful return, closing the body only once decoding is
				// done.
				try {
					if (is != null)
						is.close();
					if (httpRequest != null)
						httpRequest.abort();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Uses the ImageCache file for the URL as a disk cache. An existing file is read whatever its
	 * length, unlike in downloadImage. Returns null only when a fresh download fails.
	 */
	public static byte[] downloadGifImage(String imageUrl) {
		byte[] content = null;

		File file = ImageCache.getInstance().getFileForKey(imageUrl);
		if (file.exists()) {
			content = FileUtils.readFile(file);
		} else {
			boolean success = download(imageUrl, file);
			if (success) {
				content = FileUtils.readFile(file);
			}
		}

		return content;
	}

	/**
	 * Returns true without any network access when the URL is empty or a non-empty cache file
	 * already exists. Otherwise it returns download's result.
	 */
	public static boolean downloadImage(String imageUrl) {
		boolean result = true;

		if (!TextUtils.isEmpty(imageUrl)) {
			File file = ImageCache.getInstance().getFileForKey(imageUrl);
			if (!file.exists() || file.length() <= 0) {
				result = download(imageUrl, file);
			}
		}

		return result;
	}

	/**
	 * Returns true only when the status is 200, the copy finished without an exception and the
	 * file ends up non-empty.
	 */
	public static boolean download(String downUrl, File file) {
		if (downUrl == null || file == null)
			return false;

		InputStream input = null;
		FileOutputStream output = null;
		HttpGet httpRequest = null;
		boolean inputOpened = false;
		boolean outputOpened = false;
		try {
			httpRequest = new HttpGet(downUrl);
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					DEFAULT_IMAGE_CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams,
					DEFAULT_IMAGE_READ_TIMEOUT);
			DefaultHttpClient httpClient = new DefaultHttpClient(
					httpParams);
			BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient
					.execute(httpRequest);
			HttpEntity entity = httpResponse.getEntity();
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200, 404 included, returns false before the body is opened.
			// The finally block still aborts the request.
			switch (statusCode) {
			case 200:
				break;
			case 404:
			default:
				return false;
			}

			input = entity.getContent();
			inputOpened = true;
			output = new FileOutputStream(file);
			outputOpened = true;
			byte[] buff = new byte[4096];
			int len = -1;
			while ((len = input.read(buff)) != -1) {
				output.write(buff, 0, len);
			}
			output.flush();
		} catch (Exception e) {
			// A broken download leaves no partial file to be taken for the image later.
			file.delete();
			return false;
		} finally {
			// The opened flags keep close from being called on streams that were never created. A
			// failure while closing is only printed and does not change the result.
			try {
				if (outputOpened)
					output.close();
				if (inputOpened)
					input.close();
				if (httpRequest != null)
					httpRequest.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return file.exists() && file.length() > 0;
	}

	/**
	 * Works like download, but also posts progress messages to mHandler. mHandler must not be
	 * null: a null would throw inside the try, so the file would be deleted and the method would
	 * return false.
	 */
	public static boolean downloadWithProgress(String downUrl, File file,
			Handler mHandler) {
		if (downUrl == null || file == null)
			return false;

		InputStream input = null;
		FileOutputStream output = null;
		HttpGet httpRequest = null;
		boolean inputOpened = false;
		boolean outputOpened = false;
		try {
			httpRequest = new HttpGet(downUrl);
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					DEFAULT_IMAGE_CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams,
					DEFAULT_IMAGE_READ_TIMEOUT);
			DefaultHttpClient httpClient = new DefaultHttpClient(
					httpParams);
			BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient
					.execute(httpRequest);
			HttpEntity entity = httpResponse.getEntity();
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			switch (statusCode) {
			case 200:
				break;
			case 404:
			default:
				return false;
			}
			float progress = 0.0f;
			input = entity.getContent();
			inputOpened = true;
			long DownloadSize = 0;
			// Apache reports a negative length when the server sends none. In that case no WORK
			// messages are sent, only PREPARE and OK.
			long fileSize = entity.getContentLength();
			sendMessage(mHandler, Constants.DOWNLOAD_PREPARE, progress);
			output = new FileOutputStream(file);
			outputOpened = true;
			byte[] buff = new byte[4096];
			int len = -1;
			while ((len = input.read(buff)) != -1) {
				output.write(buff, 0, len);
				DownloadSize += len;
				if (fileSize > 0) {
					// Percent from 0 to 100. For example, 2048 of 8192 bytes gives 2048 / 8192 ×
					// 100 = 25.0.
					progress = DownloadSize / (float) fileSize * 100;
					sendMessage(mHandler, Constants.DOWNLOAD_WORK, progress);
				}
			}
			// The OK message carries 1.0, a different scale from the 0 to 100 WORK values. It is
			// sent before the output is flushed and closed.
			progress = 1.00f;
			sendMessage(mHandler, Constants.DOWNLOAD_OK, progress);
			output.flush();
		} catch (Exception e) {
			file.delete();
			return false;
		} finally {
			try {
				if (outputOpened)
					output.close();
				if (inputOpened)
					input.close();
				if (httpRequest != null)
					httpRequest.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return file.exists() && file.length() > 0;
	}

	/**
	 * Each message carries its type in what and the float in a Bundle under the key "progress".
	 */
	private static void sendMessage(Handler mHandler, int messageType,
			float progress) {
		Message m = new Message();
		Bundle bundle = new Bundle();
		bundle.putFloat("progress", progress);
		m.setData(bundle);
		m.what = messageType;
		mHandler.sendMessage(m);
	}

	/**
	 * 调用网络服务
	 * 
	 * @param url
	 *            网络服务url
	 * @return String 服务器端返回内容
	 * @throws Exception
	 */
	@SuppressWarnings("finally")
	public static String callAPI(String url) throws Exception {

		// The parameters are appended with "&", so url must already contain a "?" query.
		if (!CommonUtils.isNetworkConnected())
			throw new Exception("网络异常，请重试\ufffd?");

		String udid = DeviceParameter.getDeviceId();
		int versionCode = CommonUtils.getCurrentVersionCode();
		int deviceType = DeviceParameter.getDeviceTypeInt();

		StringBuilder urlBuilder = new StringBuilder(String.valueOf(url));
		urlBuilder.append("&udid=").append(udid);
		urlBuilder.append("&version=").append(versionCode);
		urlBuilder.append("&devicetype=").append(deviceType);
		urlBuilder.append("&device_size=")
				.append(DeviceParameter.getScreenWidth()).append("x")
				.append(DeviceParameter.getScreenHeight());
		urlBuilder.append("&devicemodel=").append(
				StringUtils.encodeURL(Build.MANUFACTURER + "-" + Build.MODEL));

		url = urlBuilder.toString();

		HttpBot http = getHttpBot();

		// At most two GET attempts, with http.close() run in finally after each one. The second
		// failure becomes the generic network exception.
		int tryNum = 2;
		while (tryNum > 0) {
			try {
				return http.get(url);
			} catch (Exception e) {
				tryNum--;
				if (tryNum <= 0) {
					throw new Exception("网络异常，请重试");
				}
			} finally {
				http.close();
			}
		}
		// Never reached, because every pass of the loop either returns or, on its last try,
		// throws.
		return null;

	}

	/**
	 * 调用网络服务(Post方式)
	 * 
	 * @param url
	 *            网络服务url
	 * @return String 服务器端返回内容
	 * @throws Exception
	 */
	public static String callAPIByPost(String url,
			Map<String, String> paramMap) throws Exception {
		// Unlike the other calls, this one has no network check and no retry, and adds only udid,
		// version and devicetype to the URL, again with "&". Only IOException is reworded. Other
		// exceptions reach the caller unchanged.
		String udid = DeviceParameter.getDeviceId();
		int versionCode = CommonUtils.getCurrentVersionCode();
		int deviceType = DeviceParameter.getDeviceTypeInt();

		StringBuilder urlBuilder = new StringBuilder(String.valueOf(url));
		urlBuilder.append("&udid=").append(udid);
		urlBuilder.append("&version=").append(versionCode);
		urlBuilder.append("&devicetype=").append(deviceType);
		url = urlBuilder.toString();

		HttpBot http = getHttpBot();
		try {
			return http.post(url, paramMap);
		} catch (IOException e) {
			throw new Exception("网络异常，请重试");
		} finally {
			http.close();
		}

	}

	/**
	 * 调用网络服务(Post方式)，公共参数放入paramMap
	 * 
	 * @param url
	 *            网络服务url
	 * @return String 服务器端返回内容
	 * @throws Exception
	 */
	public static String callAPI(String url, Map<String, String> paramMap)
			throws Exception {

		// Common parameters go into the post body, written into the caller's own map when one is
		// given. devicetype is fixed at 2 here rather than read from DeviceParameter. userid is
		// added only for a signed-in account with a non-empty ID. Any exception is retried once,
		// and the final message includes the cause.
		if (!CommonUtils.isNetworkConnected())
			throw new Exception("网络异常，请重试111");

		String udid = DeviceParameter.getDeviceId();
		int versionCode = CommonUtils.getCurrentVersionCode();
		int deviceType = 2;

		if (paramMap == null) {
			paramMap = new HashMap<String, String>();
		}
		paramMap.put("udid", udid);
		if (App.getInstance().getAccount() != null
				&& !TextUtils.isEmpty(App
						.getInstance().getAccount().getUserID())) {
			paramMap.put(
					"userid",
					App.getInstance().getAccount()
							.getUserID());
		}
		paramMap.put("version", versionCode + "");
		paramMap.put("devicetype", deviceType + "");
		paramMap.put("device_size", DeviceParameter.getScreenWidth() + "x"
				+ DeviceParameter.getScreenHeight());
		paramMap.put("devicemodel", StringUtils.encodeURL(Build.MANUFACTURER
				+ "-" + Build.MODEL));

		HttpBot http = getHttpBot();

		int tryNum = 2;
		while (tryNum > 0) {
			try {
				return http.post(url, paramMap);
			} catch (Exception e) {
				e.printStackTrace();
				tryNum--;
				if (tryNum <= 0) {
					throw new Exception("网络异常，请重试444" + e.toString());
				}
			} finally {
				http.close();
			}
		}
		return null;

	}

	
	
	/**
	 * 为统计而调用网络服务(Post方式)
	 * 
	 * @param url
	 *            网络服务url
	 * @return String 服务器端返回内容
	 * @throws Exception
	 */
	@SuppressWarnings("finally")
	public static String callAPIForStatistics(String url,
			Map<String, String> paramMap) throws Exception {

		// Adds only devicemodel to the body. Only IOException is retried, so any other exception
		// propagates on the first failure.
		if (!CommonUtils.isNetworkConnected())
			throw new Exception("网络异常，请重试");

		if (paramMap == null) {
			paramMap = new HashMap<String, String>();
		}

		paramMap.put("devicemodel", StringUtils.encodeURL(Build.MANUFACTURER
				+ "-" + Build.MODEL));

		HttpBot http = getHttpBot();

		int tryNum = 2;
		while (tryNum > 0) {
			try {
				return http.post(url, paramMap);
			} catch (IOException e) {
				tryNum--;
				if (tryNum <= 0) {
					throw new Exception("网络异常，请重试");
				}
			} finally {
				http.close();
			}
		}
		return null;

	}

	/**
	 * 上传文件时，调用网络服务-使用post方式.并且使用multipart请求
	 * 
	 * @param url
	 *            网络服务url
	 * @return String 服务器端返回内容
	 * @throws Exception
	 */
	public static String callAPIByUpload(String url,
			Map<String, String> textdata, String formFileName, byte[] content,
			String fileName, String mimeType) throws Exception {

		// textdata must not be null, and it gains userid when an account is signed in. The query
		// is started with "?", so url must have none. For example, ".../additem.json" with
		// {title=a} becomes ".../additem.json?udid=U&version=V&devicetype=D&title=a". The
		// multipart body carries only the file part.
		String udid = DeviceParameter.getDeviceId();
		int versionCode = CommonUtils.getCurrentVersionCode();
		int deviceType = DeviceParameter.getDeviceTypeInt();

		if (App.getInstance().getAccount() != null
				&& !TextUtils.isEmpty(App
						.getInstance().getAccount().getUserID())) {
			textdata.put(
					"userid",
					App.getInstance().getAccount()
							.getUserID());
		}
		StringBuilder urlBuilder = new StringBuilder(String.valueOf(url));
		urlBuilder.append("?udid=").append(udid);
		urlBuilder.append("&version=").append(versionCode);
		urlBuilder.append("&devicetype=").append(deviceType);
		url = urlBuilder.toString();

		Iterator<String> iterator = textdata.keySet().iterator();
		while (iterator.hasNext()) {
			String textName = iterator.next();
			String textValue = textdata.get(textName);
			// Names and values go into the URL exactly as given, with no encoding.
			url += "&" + textName + "=" + textValue;
		}

		HttpBot http = getHttpBot();
		try {
			return http.upload(url, formFileName, content, fileName, mimeType);
		} catch (Exception e) {
			throw new Exception("网络异常，请重试");
		} finally {
			http.close();
		}

	}

	/**
	 * 设置网络超时时间
	 * 
	 * @return 返回设好参数的HttpBot
	 */
	public static HttpBot getHttpBot() {
		// A new bot on every call, so no connection state is shared between requests.
		HttpBot httpBot = new HttpBot();
		httpBot.setReadTimeOut(DEFAULT_READ_TIMEOUT);
		httpBot.setConnectTimeOut(DEFAULT_CONNECT_TIMEOUT);
		return httpBot;
	}

	/**
	 * Errors are printed and swallowed, so null means the request failed. No device parameters are
	 * added.
	 */
	public static String get(String url) throws Exception {

		HttpBot httpBot = getHttpBot();
		httpBot.setAsk(true);
		String result = null;
		try {
			result = httpBot.get(url);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpBot != null) {
				httpBot.close();
			}
		}
		return result;

	}

	/**
	 * 上传多张图
	 */
	public static String UploadMorePic(String url,
			Map<String, String> paramPair, Map<String, File> filesPair) {
		// Like get, it returns null on any failure instead of throwing.
		HttpBot httpBot = getHttpBot();
		httpBot.setAsk(true);
		String result = null;
		try {
			result = httpBot.post(url, paramPair, filesPair);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpBot.close();
		}
		return result;
	}

	/**
	 * 
	 * 下载并安装文件
	 * 
	 * @param path
	 *            文件在服务器上的地址
	 * @param context
	 *            用于启动安装界面的Context
	 */
	public static boolean downLoadAndInstall(String path, Context context) {
		// The file name is the text between the last "/" and the last ".". For example,
		// ".../app-1.2.apk" gives "app-1.2". A path with no "." throws inside the try and returns
		// false, as does any network or file error.
		boolean downloadState = false;
		InputStream is = null;
		String fileName = "";
		try {
			int gotofileEndTag = path.lastIndexOf(".");
			int endTagStartTag = gotofileEndTag + 1;
			int endTagEndTag = path.length();
			String endTag = path.substring(endTagStartTag, endTagEndTag)
					.toLowerCase();
			int fileNameStartTag = path.lastIndexOf("/") + 1;
			int fileNameEndTag = path.lastIndexOf(".");
			fileName = path.substring(fileNameStartTag, fileNameEndTag);
			URL myURL = new URL(path);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			is = conn.getInputStream();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			File myTempFile = FileUtils.getApkFileUrl(fileName);
			FileOutputStream fos = new FileOutputStream(myTempFile);
			byte[] buf = new byte[128];
			int readBytesNum;
			try {
				// Copies in 128-byte chunks until read returns 0 or less.
				while ((readBytesNum = is.read(buf)) > 0) {
					fos.write(buf, 0, readBytesNum);
				}
				fos.flush();
			} finally {
				fos.close();
			}
			// The downloaded file is checked before the installer is launched, and it is deleted
			// when the check fails.
			if (!matchesInstalledPackage(myTempFile, context)) {
				myTempFile.delete();
				return downloadState;
			}
			openFile(myTempFile, context);
			return true;
		} catch (Exception e) {
			// 下载失败，返回false
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return downloadState;
	}

	/**
	 * Returns false when the archive cannot be parsed, when its package name differs from the
	 * running app's, or when any exception occurs. When the archive reports signatures, they must
	 * equal the installed app's, element by element and in order.
	 */
	public static boolean matchesInstalledPackage(File apk, Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			if (archive.signatures != null) {
				PackageInfo installed = pm.getPackageInfo(
						context.getPackageName(), PackageManager.GET_SIGNATURES);
				return Arrays.equals(archive.signatures, installed.signatures);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * NEW_TASK is needed because the context may not be an Activity. The file URI is typed as an
	 * APK so the system package installer handles it.
	 */
	private static void openFile(File f, Context context) {
		final Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setAction(Intent.ACTION_VIEW);

		intent.setDataAndType(Uri.fromFile(f),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
