/*
 * Exercises the app's photo upload from start to finish under Robolectric. Each test launches the
 * main tab activity through AppDriver and gets a picture from a camera or gallery that the test
 * itself plays. It lets UploadPhotoActivity show the picture, publishes it, and then checks the
 * toast, the server's newest item and the refreshed lists. MediaProvider is registered under
 * MediaStore.AUTHORITY, so the content Uris the app reads resolve to files the test wrote. The
 * helpers run in a fixed order: pick opens the picker, takePhoto or choose answers it, and only
 * then does AppDriver.follow yield the UploadPhotoActivity that was started.
 */
package com.peldevo.doudou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.ui.ItemListActivity;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.doudou.ui.UploadPhotoActivity;
import com.teltenex.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;

public class UploadTest extends AppTest {

	/** A 1x1 GIF89a. */
	private static final byte[] GIF = { 0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, 0, 0, 0, 0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2,
			0x44, 1, 0, 0x3b };

	/**
	 * The system's media provider, an outside app: it scans a file into a content Uri (as the system
	 * does with a camera's file:// output for this app's target SDK), and answers the DATA column and
	 * the bytes of its Uris.
	 */
	public static class MediaProvider extends ContentProvider {
		private final List<String> paths = new ArrayList<>();

		Uri add(File file) {
			paths.add(file.getPath());
			return Uri.parse("content://media/external/images/media/" + paths.size());
		}

		private File file(Uri uri) {
			// Inverse of add: ".../media/3" reads paths.get(2); a number never handed out throws
			// IndexOutOfBoundsException and a non-numeric last segment throws
			// NumberFormatException.
			return new File(paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Whatever method is named, arg is taken as a file path, registered, and its new Uri
			// is returned under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and order are ignored; every query answers one row with only
			// the DATA column, holding the registered path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { file(uri).getPath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// A registered file that has since been deleted makes ParcelFileDescriptor.open throw
			// FileNotFoundException, which is how the unreadable-pick test gets a pick that cannot
			// be read.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * JUnit builds a new test instance for each test method, so every test starts with a fresh
	 * provider and an empty path list.
	 */
	private final MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

	private static Bitmap picture(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A single solid colour keeps the PNG written by takePhoto small, well below the 1.5 MB
		// size at which decoding drops to a quarter.
		b.eraseColor(Color.RED);
		return b;
	}

	/** A file in the gallery app's storage. */
	private static File galleryFile(String name, byte[] bytes) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	/** Taps the add button and picks 相册 (0) or 相机 (1) in the picker; returns what it started. */
	private static Intent pick(Activity from, int source) {
		// The upload screen has its own choose button, while the tab and tag-list screens use
		// R.id.add.
		AppDriver.click(from.findViewById(from instanceof UploadPhotoActivity ? R.id.choosePicButton : R.id.add));
		// The item index doubles as the request code checked below: 0 is the gallery and 1 is the
		// camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(source, started.requestCode);
		return started.intent;
	}

	/** The camera app writes the picture where it was told to and answers without data. */
	private static void takePhoto(Activity from, Bitmap photo) throws Exception {
		Intent camera = pick(from, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera answers with null data, so the app can only find the picture at the output
		// Uri it supplied here.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream stream = from.getContentResolver().openOutputStream(out)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		// Delivered only after the stream is closed, so the app reads a complete PNG.
		shadowOf(from).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The gallery app answers with the content Uri of the chosen file. */
	private void choose(Activity from, File file) {
		Intent chooser = pick(from, 0);
		// The app starts a chooser, so the GET_CONTENT intent is the one wrapped in its
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(from).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(media.add(file)));
	}

	private static void publish(UploadPhotoActivity upload, String title) {
		// Counting first means the wait only ends on a toast raised by this publish, not on one
		// left from an earlier publish.
		int toasts = ShadowToast.shownToastCount();
		((EditText) upload.findViewById(R.id.title_input_edit)).setText(title);
		AppDriver.click(upload.findViewById(R.id.publish));
		AppDriver.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
	}

	private static String tagField(UploadPhotoActivity upload) {
		return ((EditText) upload.findViewById(R.id.tag_input_edit)).getText().toString();
	}

	private static Drawable shown(UploadPhotoActivity upload) {
		return ((ImageView) upload.findViewById(R.id.upload_image)).getDrawable();
	}

	private static JSONObject newestOnServer(String form) throws Exception {
		// The first entry of getlist.json is taken as the newest item for the given form.
		return new JSONArray(AppDriver.post("/i/items/getlist.json", form)).getJSONObject(0);
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static Object first(ListView list) {
		// Adapter positions count header views, so the first real row sits just past them.
		return list.getAdapter().getItem(list.getHeaderViewsCount());
	}

	@Test
	public void aCameraPhotoFromTheHotTabIsPublishedToTheHotListAndMyPosts() throws Exception {
		MainTabActivity main = AppDriver.launch();
		AppDriver.signIn(main);
		AppDriver.click(main.findViewById(R.id.hots_layout));
		takePhoto(main, picture(300, 200));
		UploadPhotoActivity upload = AppDriver.follow(main);
		// A 300 pixel wide photo under 1.5 MB is decoded at half size, giving 150.
		assertEquals(150, shown(upload).getIntrinsicWidth());
		View image = upload.findViewById(R.id.upload_image);
		// The view keeps the picture's 150:100 ratio at its own width; for example, a width of 480
		// gives Math.round(480 * 100 / 150) = 320.
		assertEquals(Math.round(image.getWidth() * 100f / 150), image.getHeight());
		// The hot tab carries no tag, so the tag field starts empty.
		assertEquals("", tagField(upload));

		publish(upload, "");
		assertEquals("标题不能为空！", ShadowToast.getTextOfLatestToast());
		// A refused title keeps the screen open for another try.
		assertFalse(upload.isFinishing());

		publish(upload, "新来的图");
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(upload.isFinishing());
		ListView hot = LaunchTest.hotList(main);
		AppDriver.click(main.findViewById(R.id.refresh));
		// The new item shows only after the refresh loads, so the wait polls until it heads the
		// list.
		AppDriver.idleUntil(() -> "新来的图".equals(((Item) first(hot)).getTitle()));

		AppDriver.click(main.findViewById(R.id.mine_layout));
		AppDriver.click(main.findViewById(R.id.pageButton2));
		ListView mine = ((PullToRefreshListView) main.findViewById(R.id.mine_listView)).getRefreshableView();
		// The count and type checks keep first() and the cast from running before the list has
		// loaded a real Item row.
		AppDriver.idleUntil(() -> mine.getAdapter().getCount() > 1 && first(mine) instanceof Item
				&& "新来的图".equals(((Item) first(mine)).getTitle()));
	}

	@Test
	public void aGalleryGifFromATagListKeepsItsTagAndBytesAndJoinsThatList() throws Exception {
		MainTabActivity main = AppDriver.launch();
		AppDriver.signIn(main);
		// Opening section 3's tag list should carry that section's tag into the upload screen.
		ItemListActivity tagList = AppDriver.openTag(main, 3);
		choose(tagList, galleryFile("anim.gif", GIF));
		UploadPhotoActivity upload = AppDriver.follow(tagList);
		assertEquals(App.getInstance().getSectionList().get(3).getTagTitle(), tagField(upload));
		// A GIF pick is shown as a GifDrawable, not decoded into a still.
		assertTrue(shown(upload) instanceof GifDrawable);

		publish(upload, "会动的图");
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(upload.isFinishing());
		// The item is looked up under type 2 with the section's tag id, proving it was filed under
		// that tag.
		JSONObject stored = newestOnServer("type=2&tagid=" + App.getInstance().getSectionList().get(3).getTagID());
		assertEquals("会动的图", stored.getString("title"));
		// Byte-for-byte equality shows the GIF is uploaded as is, unlike stills, which are
		// re-encoded as JPEG.
		assertArrayEquals(GIF, fetch(stored.getJSONObject("img").getString("url")));
		PullToRefreshListView refresh = (PullToRefreshListView) tagList.findViewById(R.id.listView);
		ListView list = refresh.getRefreshableView();
		// Runs the tag list's pull-down refresh directly so the new item can appear at the top.
		refresh.refresh();
		AppDriver.idleUntil(() -> "会动的图".equals(((Item) first(list)).getTitle()));
	}

	@Test
	public void theSquareTabsPickerShowsAStillWithTheRecommendedTagsToTap() throws Exception {
		MainTabActivity main = AppDriver.launch();
		AppDriver.click(main.findViewById(R.id.square_layout));
		Intent chooser = pick(main, 0);
		// Clears activities started before the cancel, so the null check below sees only what the
		// cancelled result started.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		// A cancelled pick opens no upload screen.
		assertNull(shadowOf(main).getNextStartedActivity());

		// A photo over 1.5 MB is decoded at a quarter of its size, others at half.
		Bitmap noise = picture(1000, 600);
		int[] pixels = new int[1000 * 600];
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			// A fixed seed keeps the noise, and so the PNG size, the same on every run; OR-ing the
			// alpha bits keeps every pixel opaque.
			pixels[i] = random.nextInt() | 0xff000000;
		}
		noise.setPixels(pixels, 0, 1000, 0, 0, 1000, 600);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		noise.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Random pixels barely compress, so the PNG exceeds 1.5 × 1024 × 1024 = 1,572,864 bytes,
		// close to the 1,800,000 bytes of raw RGB.
		assertTrue(png.size() > 1.5 * 1024 * 1024);
		choose(main, galleryFile("big.png", png.toByteArray()));
		UploadPhotoActivity upload = AppDriver.follow(main);
		// Over 1.5 MB means quarter-size decoding: 1000 / 4 = 250.
		assertEquals(250, shown(upload).getIntrinsicWidth());

		LinearLayout rows = (LinearLayout) upload.findViewById(R.id.tag_buttons);
		assertEquals(1, rows.getChildCount());
		// The square tab shows one row of two recommended tags.
		assertEquals("#搞笑 | #萌宠", AppDriver.texts(rows));
		LinearLayout row = (LinearLayout) rows.getChildAt(0);
		AppDriver.click(row.getChildAt(1));
		// Tapping a tag puts its name, without the leading #, into the tag field.
		assertEquals("萌宠", tagField(upload));
		AppDriver.click(row.getChildAt(0));
		assertEquals("搞笑", tagField(upload));
		AppDriver.click(row.getChildAt(0));
		// Tapping the tag that is already chosen clears the field.
		assertEquals("", tagField(upload));
	}

	@Test
	public void anUploadTheServerRefusesShowsTheFailureAndKeepsTheScreen() throws Exception {
		// Not logged in: the upload carries no userid, and the server answers {"result":false}.
		MainTabActivity main = AppDriver.launch();
		takePhoto(main, picture(300, 200));
		UploadPhotoActivity upload = AppDriver.follow(main);
		publish(upload, "没登录的图");
		assertEquals("发布失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());
		// The progress dialog is dismissed even when the upload fails.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The newest type=1 item is still the server's original one, so nothing was stored.
		assertEquals("最后一张图笑出声", newestOnServer("type=1").getString("title"));
	}

	@Test
	public void aPickThatCannotBeReadLeavesNoPictureToPublish() throws Exception {
		MainTabActivity main = AppDriver.launch();
		AppDriver.signIn(main);
		AppDriver.click(main.findViewById(R.id.hots_layout));
		takePhoto(main, picture(300, 200));
		UploadPhotoActivity upload = AppDriver.follow(main);
		File gone = galleryFile("gone.png", new byte[0]);
		// Deleting the file leaves a Uri that the provider cannot open.
		gone.delete();
		choose(upload, gone);
		// The unreadable pick also drops the photo taken before it, so no picture remains.
		assertNull(shown(upload));

		publish(upload, "没有图");
		// With no picture, publish stops before uploading.
		assertEquals("请先选择图片！", ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());
		assertEquals("最后一张图笑出声", newestOnServer("type=1").getString("title"));
	}

	@Test
	public void aNewPickReplacesTheGifAndStillsGoAsJpegAtMost1024Wide() throws Exception {
		MainTabActivity main = AppDriver.launch();
		AppDriver.signIn(main);
		AppDriver.click(main.findViewById(R.id.hots_layout));
		choose(main, galleryFile("anim.gif", GIF));
		UploadPhotoActivity upload = AppDriver.follow(main);
		// A camera pick on the upload screen replaces the GIF chosen earlier.
		takePhoto(upload, picture(2400, 600));
		// The solid-colour PNG stays under 1.5 MB, so 2400 is decoded at half, giving 1200.
		assertEquals(1200, shown(upload).getIntrinsicWidth());

		publish(upload, "很宽的图");
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		JSONObject img = newestOnServer("type=1").getJSONObject("img");
		assertTrue(img.getString("url").endsWith(".jpg"));
		assertEquals(1024, img.getInt("width"));
		// The stored JPEG is scaled to 1024 wide at the same 4:1 ratio: 600 × 1024 / 2400 = 256.
		assertEquals(256, img.getInt("height"));
	}
}
