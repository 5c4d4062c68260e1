/*
 * Starts the app's screens with a shared slide-in transition, and wraps a short toast and a
 * media-scanner broadcast.
 */
package com.peldevo.doudou.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.teltenex.android.R;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.ui.DetailActivity;
import com.peldevo.doudou.ui.ItemListActivity;
import com.peldevo.doudou.ui.UploadPhotoActivity;

public class IntentUtils {

	/**
	 * Started for result: the detail page returns DETAILPAGE_NEEDREFRESH when a like changed.
	 */
	public static void intoDetailPage(Activity activity, Item item) {
		if (item == null) {
			return;
		}
		Intent intent = new Intent(activity, DetailActivity.class);
		// The detail page reads the item back under the key item.
		intent.putExtra("item", item);
		activity.startActivityForResult(intent, Constants.DETAILPAGE_REQUEST_CODE);
		// overridePendingTransition applies to the activity just started, so it must follow the
		// start call.
		activity.overridePendingTransition(R.anim.push_left_in_highspeed, R.anim.stay);
	}

	/**
	 * Opens the list of the section saved as App's current section.
	 */
	public static void intoSection(Activity activity) {
		activity.startActivity(new Intent(activity, ItemListActivity.class));
		activity.overridePendingTransition(R.anim.push_left_in_highspeed, R.anim.stay);
	}

	/**
	 * The extras always carry UPLOAD_TAG, null when there is no section.
	 */
	public static void intoUploadActivity(Activity activity, Uri uri, Section section) {
		Intent intent = new Intent(activity, UploadPhotoActivity.class);
		// The chosen image travels as the intent's data uri.
		intent.setData(uri);
		intent.putExtra(Constants.UPLOAD_TAG, section == null ? null : section.getTagTitle());
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_left_in_highspeed, R.anim.stay);
	}

	public static void displayMsg(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Tells the media scanner about a saved picture so it shows in the gallery.
	 */
	public static void galleryAddPic(Context context, Uri uri) {
		// ACTION_MEDIA_SCANNER_SCAN_FILE takes the file to scan from the intent's data uri.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(uri);
		context.sendBroadcast(intent);
	}
}
