/*
 * Saves and loads a few app-wide objects (the read and liked maps, an item list, the account) as
 * single files in the internal files directory, one fixed name per object, and hands out
 * directories for images and upgrades. Every typed pair goes through serialize and unserialize,
 * which are synchronized on the class, so a write and a read never overlap. Failures are printed
 * and swallowed, and a failed read returns null just like a missing file, so callers must treat
 * null as nothing stored.
 */
package com.peldevo.doudou.base;

import android.os.Environment;

import com.peldevo.doudou.model.Account;
import com.peldevo.doudou.model.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps state across runs by Java serialization into the app's storage. unserialize gives null
 * when nothing is stored.
 */
public class FileCache {
	/**
	 * File names under getFilesDir; renaming one leaves data saved under the old name unread.
	 */
	private static final String READED_MAP = "readed_map";
	private static final String LIKED_MAP = "liked_map";
	private static final String AD_LIST = "ad_list";
	private static final String ACCOUNT = "account";

	public static void serializeReadedMap(HashMap<String, Boolean> map) {
		serialize(READED_MAP, map);
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, Boolean> unserializeReadedMap() {
		// The generic cast can't be checked at run time; entry types are only checked where the
		// map's values are used.
		return (HashMap<String, Boolean>) unserialize(READED_MAP);
	}

	public static void serializeLikedMap(HashMap<String, Boolean> map) {
		serialize(LIKED_MAP, map);
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, Boolean> unserializeLikedMap() {
		return (HashMap<String, Boolean>) unserialize(LIKED_MAP);
	}

	public static void serializeAdList(ArrayList<Item> adList) {
		serialize(AD_LIST, adList);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<Item> unserializeADList() {
		return (ArrayList<Item>) unserialize(AD_LIST);
	}

	/**
	 * A null account clears the stored one.
	 */
	public static void serializeAccount(Account account) {
		serialize(ACCOUNT, account);
	}

	public static Account unserializeAccount() {
		return (Account) unserialize(ACCOUNT);
	}

	public static String getUploadImageFile() {
		return new File(getDirectory(Environment.DIRECTORY_DCIM), "upload_image.jpg").getPath();
	}

	public static String getImageDirectory() {
		return getDirectory(Environment.DIRECTORY_PICTURES).getPath();
	}

	/**
	 * Ends with a separator, so a file name can be appended.
	 */
	public static String getApkUpgradeDirectory() {
		return getDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator;
	}

	private static File getDirectory(String type) {
		// External app-specific storage first; getExternalFilesDir returns null when that storage
		// isn't available, and then a folder of the same name under internal files is used.
		File dir = App.getInstance().getExternalFilesDir(type);
		if (dir == null) {
			dir = new File(App.getInstance().getFilesDir(), type);
		}
		// The result is ignored because mkdirs also returns false when the directory already
		// exists.
		dir.mkdirs();
		return dir;
	}

	private static synchronized void serialize(String name, Object object) {
		File file = new File(App.getInstance().getFilesDir(), name);
		// Null means remove, so the next unserialize of this name finds no file and returns null.
		if (object == null) {
			file.delete();
			return;
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(object);
			} finally {
				// Closing in finally releases the file even when writeObject throws.
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static synchronized Object unserialize(String name) {
		File file = new File(App.getInstance().getFilesDir(), name);
		// A missing file is the normal first-run case, so it returns quietly without printing a
		// trace.
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
