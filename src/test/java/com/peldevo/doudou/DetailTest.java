/*
 * Covers the item detail page and the picture viewer. It opens details from the hot list, a tag
 * list and a message, then pages and refreshes comments, posts comments, likes items and comments,
 * saves still and GIF pictures, and plays GIF rows in lists. Each test launches the app, waits for
 * the hot list, then reaches screens through openDetail and AppDriver.follow. Expected values are
 * read back from the server with direct posts, so each check compares the screen with what the
 * server holds. back hands a closing page's result to its opener, because the activities are built
 * separately.
 */
package com.peldevo.doudou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltenex.android.R;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.FileCache;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.ui.DetailActivity;
import com.peldevo.doudou.ui.DisplayActivity;
import com.peldevo.doudou.ui.ItemListActivity;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.TimeUtils;
import com.peldevo.widgets.LikeButton;
import com.peldevo.widgets.XGGIFView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;

public class DetailTest extends AppTest {

	/** Taps a row of the list and follows to the detail page it starts for a result. */
	private static DetailActivity openDetail(Activity from, ListView list, int row) throws Exception {
		// The list position counts header views while the child index does not, so data row 0 is
		// at position getHeaderViewsCount().
		list.performItemClick(list.getChildAt(row), list.getHeaderViewsCount() + row, row);
		// The detail must be started for a result with DETAILPAGE_REQUEST_CODE and must carry the
		// row's Item as a Serializable extra.
		assertEquals(Constants.DETAILPAGE_REQUEST_CODE, shadowOf(from).peekNextStartedActivityForResult().requestCode);
		assertTrue(shadowOf(from).peekNextStartedActivity().getSerializableExtra("item") instanceof Item);
		return AppDriver.follow(from);
	}

	private static PullToRefreshListView refreshView(DetailActivity detail) {
		return (PullToRefreshListView) detail.findViewById(R.id.comment_listView);
	}

	/** The comment rows (below the item header) once the list holds that many. */
	private static ListView comments(DetailActivity detail, int rows) {
		ListView list = refreshView(detail).getRefreshableView();
		// Adapter row 0 is the item header, so a page with n comments has n + 1 rows.
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == 1 + rows);
		return list;
	}

	/** The row view of comment i, scrolled into sight. */
	private static View commentRow(ListView list, int i) {
		// setSelection scrolls the row into view, and the child index is then relative to the
		// first visible position. For example, comment 12 with first visible position 5 is child 1
		// + 12 - 5 = 8.
		list.setSelection(1 + i);
		AppDriver.idle();
		return list.getChildAt(1 + i - list.getFirstVisiblePosition());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static JSONObject serverItem(String id) throws Exception {
		// Only the type 1 list is searched, and an id not in it fails with an AssertionError.
		JSONArray all = new JSONArray(AppDriver.post("/i/items/getlist.json", "type=1"));
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("item_id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		throw new AssertionError("no item " + id);
	}

	private static String toast() {
		// String.valueOf turns a missing toast into "null", so the equals checks inside waits
		// never meet a null.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static MainTabActivity launchAndWaitForHot() throws Exception {
		MainTabActivity main = AppDriver.launch();
		ListView list = LaunchTest.hotList(main);
		// The screen counts as ready once the hot list shows at least one row.
		AppDriver.idleUntil(() -> list.getChildCount() > 0);
		return main;
	}

	/** Leaves the page by its back button and hands its result to the screen that opened it. */
	private static void back(Activity from, Activity page) {
		AppDriver.click(page.findViewById(R.id.backbutton));
		// The closing page's result code and intent are passed to the opener by hand, because the
		// two activities were built separately.
		assertTrue(page.isFinishing());
		shadowOf(from).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		AppDriver.idle();
	}

	@Test
	public void aHotRowOpensItsDetailWithHeaderAndComments() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		// Hot row 0 is item 25, and its server JSON gives the expected header texts.
		JSONObject json = serverItem("25");
		DetailActivity detail = openDetail(main, LaunchTest.hotList(main), 0);
		JSONArray serverComments = new JSONArray(AppDriver.post("/i/comments/commentslist.json", "itemid=25"));
		ListView list = comments(detail, serverComments.length());

		assertEquals(json.getString("title"), text(detail, R.id.title));
		assertEquals(json.getJSONObject("user").getString("username"), text(detail, R.id.username));
		// 1小时前 is the relative text for an age from 3600 up to 7199 seconds, as
		// TimeUtils.getTimeDisplay builds it.
		assertEquals("1小时前", text(detail, R.id.Time));
		assertEquals(json.getString("title"), text(detail, R.id.article_title));
		assertEquals(json.getString("like_num"), text(detail, R.id.like_button));
		assertEquals(json.getString("comment_num"), text(detail, R.id.comment_button));
		assertEquals("全部评论", text(detail, R.id.commentListTitle));

		View frame = detail.findViewById(R.id.article_image_layout);
		int margin = (int) detail.getResources().getDimension(R.dimen.kaka_13_dip);
		// The image frame spans the display width minus two margins and keeps a 320:480 shape. A
		// width of 294 gives a height of round(294 × 1.5) = 441.
		int width = detail.getWindowManager().getDefaultDisplay().getWidth() - 2 * margin;
		assertEquals(width, frame.getWidth());
		assertEquals(Math.round(width * 480f / 320f), frame.getHeight());
		XGGIFView image = (XGGIFView) detail.findViewById(R.id.article_image);
		AppDriver.idleUntil(() -> image.getDrawable() != null);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.gif_loading).getVisibility());
		int avatarSize;
		// The avatar counts as loaded once the shown bitmap has the width of the picture decoded
		// from the server.
		try (InputStream in = new URL(json.getJSONObject("user").getString("avatar")).openStream()) {
			avatarSize = BitmapFactory.decodeStream(in).getWidth();
		}
		ImageView avatar = (ImageView) detail.findViewById(R.id.user_icon);
		AppDriver.idleUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == avatarSize);

		JSONObject newest = serverComments.getJSONObject(0);
		// A comment row reads the name, the content, the full date from getFormatTime, and a like
		// count of 0.
		assertEquals(newest.getJSONObject("user").getString("username") + " | " + newest.getString("content") + " | "
				+ TimeUtils.getFormatTime(newest.getInt("time")) + " | 0", AppDriver.texts(commentRow(list, 0)));
	}

	@Test
	public void aTagListRowOpensItsDetailAndALikeThereComesBackAsResult1() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		ItemListActivity tagList = AppDriver.openTag(main, 0);
		ListView list = ((PullToRefreshListView) tagList.findViewById(R.id.listView)).getRefreshableView();
		AppDriver.idleUntil(() -> list.getChildCount() > 0);
		DetailActivity detail = openDetail(tagList, list, 0);
		Item item = (Item) list.getAdapter().getItem(0);
		assertEquals(item.getTitle(), text(detail, R.id.article_title));

		AppDriver.click(detail.findViewById(R.id.like_button));
		// Waits until the like is stored under the item's like key before leaving the page.
		AppDriver.idleUntil(() -> App.getInstance().getLikeDict().containsKey(item.getItemLikeSaveKey()));
		back(tagList, detail);
		// The page returns result code 1 after the like, and the tag list's row must then show the
		// like.
		assertEquals(1, shadowOf(detail).getResultCode());
		LikeButton rowLike = (LikeButton) list.getChildAt(0).findViewById(R.id.like_button);
		assertTrue(rowLike.isLikeState());
	}

	@Test
	public void aMessageOpensTheItemItIsAbout() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		// The new user's picture gets a comment from user 2, which the message tab must then list.
		String me = AppDriver.signIn(main);
		String itemId = AppDriver.postPicture(me, "我的新图");
		AppDriver.post("/i/comments/comment.json", "userid=2&itemid=" + itemId + "&content=" + URLEncoder.encode("真好看", "UTF-8"));

		AppDriver.click(main.findViewById(R.id.message_layout));
		PullToRefreshListView refresh = AppDriver.messageList(main);
		// A refresh is requested explicitly so the new message is fetched.
		refresh.refresh();
		ListView list = refresh.getRefreshableView();
		AppDriver.idleUntil(() -> list.getChildCount() > 0);
		assertTrue(AppDriver.texts(list.getChildAt(0)).contains("真好看"));
		DetailActivity detail = openDetail(main, list, 0);
		assertEquals("我的新图", text(detail, R.id.title));
		// Field 1 of the row's joined texts is the comment content; field 0 is the commenter's
		// name.
		assertEquals("真好看", AppDriver.texts(commentRow(comments(detail, 1), 0)).split(" \\| ")[1]);
	}

	@Test
	public void commentsRefreshAndPageWithMaxid() throws Exception {
		// Twelve comments go to item 24 before launch, so its first comment page is full, with c12
		// newest.
		for (int i = 1; i <= 12; i++) {
			AppDriver.post("/i/comments/comment.json", "userid=3&itemid=24&content=c" + i);
		}
		MainTabActivity main = launchAndWaitForHot();
		// Hot row 1 is item 24.
		DetailActivity detail = openDetail(main, LaunchTest.hotList(main), 1);
		ListView list = comments(detail, 10);
		assertEquals("c12", ((TextView) commentRow(list, 0).findViewById(R.id.comment_content)).getText().toString());

		refreshView(detail).loadMore();
		// After loadMore the list holds 13 comments: the twelve posted plus one the item already
		// had, which comes last.
		comments(detail, 13);
		assertEquals("好可爱啊", ((TextView) commentRow(list, 12).findViewById(R.id.comment_content)).getText().toString());
		AppDriver.click(detail.findViewById(R.id.goto_comment_button));
		// goto_comment_button scrolls the list back to the top.
		assertEquals(0, list.getFirstVisiblePosition());

		AppDriver.post("/i/comments/comment.json", "userid=4&itemid=24&content=new");
		refreshView(detail).refresh();
		// refresh keeps only the first page, so the 13 comments drop to 10 with the new one first,
		// which makes 11 rows with the header.
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == 11);
		assertEquals("new", ((TextView) commentRow(list, 0).findViewById(R.id.comment_content)).getText().toString());

		// With the server down, a refresh must still end and leave the 11 rows already shown.
		AppDriver.stopServer();
		refreshView(detail).refresh();
		AppDriver.idleUntil(() -> !refreshView(detail).isRefreshing());
		assertEquals(11, list.getAdapter().getCount());
	}

	@Test
	public void aCommentIsPostedFromTheInputPopup() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		String me = AppDriver.signIn(main);
		AppDriver.click(main.findViewById(R.id.hots_layout));
		// Hot row 2 is item 23, which starts with one comment; a direct query of item 23 checks
		// the author later.
		DetailActivity detail = openDetail(main, LaunchTest.hotList(main), 2);
		comments(detail, 1);
		assertEquals("1", text(detail, R.id.comment_button));

		AppDriver.click(detail.findViewById(R.id.comment_bottom_button));
		// The input comes up in a PopupWindow, found as the latest one the application has shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View input = popup.getContentView();
		// An empty comment is refused with a toast, and the popup stays open.
		AppDriver.click(input.findViewById(R.id.input_confirm_button));
		assertEquals("评论不能为空！", toast());
		assertTrue(popup.isShowing());

		((EditText) input.findViewById(R.id.comment_input_edit)).setText("我也来一个");
		// performClick without idling lets the sending toast and the popup state be read before
		// the send finishes.
		input.findViewById(R.id.input_confirm_button).performClick();
		assertEquals("正在发送...", toast());
		assertFalse(popup.isShowing());
		// After success, the new comment heads the list, the count shows 2 and the input is
		// emptied.
		AppDriver.idleUntil(() -> toast().equals("发送评论成功"));
		ListView list = comments(detail, 2);
		assertEquals("我也来一个", ((TextView) commentRow(list, 0).findViewById(R.id.comment_content)).getText().toString());
		assertEquals("2", text(detail, R.id.comment_button));
		assertEquals("", ((EditText) input.findViewById(R.id.comment_input_edit)).getText().toString());
		JSONObject mine = new JSONArray(AppDriver.post("/i/comments/commentslist.json", "itemid=23")).getJSONObject(0);
		// The server records the comment under the signed-in user's id.
		assertEquals(me, mine.getJSONObject("user").getString("user_id"));
	}

	@Test
	public void aCommentTheServerRefusesKeepsItsText() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		// No one is signed in here; the failed send must keep the typed text and leave item 23
		// with its one comment.
		DetailActivity detail = openDetail(main, LaunchTest.hotList(main), 2);
		comments(detail, 1);
		AppDriver.click(detail.findViewById(R.id.comment_bottom_button));
		View input = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) input.findViewById(R.id.comment_input_edit)).setText("没登录");
		AppDriver.click(input.findViewById(R.id.input_confirm_button));
		AppDriver.idleUntil(() -> toast().equals("发送失败，请重试"));
		assertEquals("没登录", ((EditText) input.findViewById(R.id.comment_input_edit)).getText().toString());
		assertEquals(1, new JSONArray(AppDriver.post("/i/comments/commentslist.json", "itemid=23")).length());
	}

	@Test
	public void likesFollowTheServerAndSurviveARestart() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		DetailActivity detail = openDetail(main, LaunchTest.hotList(main), 0);
		LikeButton like = (LikeButton) detail.findViewById(R.id.like_button);
		AppDriver.click(like);
		// The count shows 4 straight after the tap; the waits below then check the stored like and
		// the server's count.
		assertEquals("4", like.getText().toString());
		AppDriver.idleUntil(() -> App.getInstance().getLikeDict().containsKey("25itemLike"));
		assertEquals(4, serverItem("25").getInt("like_num"));
		back(main, detail);
		assertTrue(((LikeButton) LaunchTest.hotList(main).getChildAt(0).findViewById(R.id.like_button)).isLikeState());

		// Calling App's onCreate again reloads its state, so the relaunched list must still show
		// the like taken from storage.
		App.getInstance().onCreate();
		MainTabActivity again = launchAndWaitForHot();
		LikeButton rowLike = (LikeButton) LaunchTest.hotList(again).getChildAt(0).findViewById(R.id.like_button);
		assertTrue(rowLike.isLikeState());
		assertEquals("4", rowLike.getText().toString());

		// A second tap unlikes: the count goes to 3, the stored flag turns false and the server's
		// count follows.
		AppDriver.click(rowLike);
		assertEquals("3", rowLike.getText().toString());
		AppDriver.idleUntil(() -> !App.getInstance().getLikeDict().get("25itemLike"));
		assertEquals(3, serverItem("25").getInt("like_num"));
		App.getInstance().onCreate();
		// After another reload, an Item built from the server's JSON must not report a like.
		assertFalse(new Item(serverItem("25")).isHasLiked());
	}

	@Test
	public void aCommentsLikeMovesItsCount() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		DetailActivity detail = openDetail(main, LaunchTest.hotList(main), 0);
		// Item 25 has three comments. The newest one's like is stored under "7commentLike" and
		// toggles true then false, while the count goes 0, 1, 0 on screen and on the server.
		ListView list = comments(detail, 3);
		LikeButton like = (LikeButton) commentRow(list, 0).findViewById(R.id.like_button);
		AppDriver.click(like);
		assertEquals("1", like.getText().toString());
		AppDriver.idleUntil(() -> Boolean.TRUE.equals(App.getInstance().getLikeDict().get("7commentLike")));
		assertEquals(1, newestCommentOf25().getInt("like_num"));
		AppDriver.click(like);
		assertEquals("0", like.getText().toString());
		AppDriver.idleUntil(() -> Boolean.FALSE.equals(App.getInstance().getLikeDict().get("7commentLike")));
		assertEquals(0, newestCommentOf25().getInt("like_num"));
	}

	private static JSONObject newestCommentOf25() throws Exception {
		return new JSONArray(AppDriver.post("/i/comments/commentslist.json", "itemid=25")).getJSONObject(0);
	}

	private static DisplayActivity openViewer(DetailActivity detail) throws Exception {
		// Tapping the detail's image starts the viewer.
		AppDriver.click(detail.findViewById(R.id.article_image));
		return AppDriver.follow(detail);
	}

	private static File[] savedPictures() {
		// Pictures the viewer saves land in FileCache's image directory.
		return new File(FileCache.getImageDirectory()).listFiles();
	}

	@Test
	public void theViewerShowsAStillImageAndSavesItOnceLoaded() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		DetailActivity detail = openDetail(main, LaunchTest.hotList(main), 0);
		DisplayActivity viewer = openViewer(detail);
		assertEquals("图片查看", text(viewer, R.id.title));
		View image = viewer.findViewById(R.id.normal_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		// Save is pressed only after the image is drawn; the saved file must be a .jpg holding
		// exactly the server's bytes.
		AppDriver.idleUntil(() -> ((ImageView) image).getDrawable() != null);
		AppDriver.click(viewer.findViewById(R.id.savebutton));
		AppDriver.idleUntil(() -> toast().equals("图片已经保存到您的相册中"));
		File[] saved = savedPictures();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		assertArrayEquals(serverImage("25"), Files.readAllBytes(saved[0].toPath()));
	}

	@Test
	public void aSaveCancelledAtItsDialogLetsTheButtonSaveAgain() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		DisplayActivity viewer = openViewer(openDetail(main, LaunchTest.hotList(main), 0));
		AppDriver.idleUntil(() -> ((ImageView) viewer.findViewById(R.id.normal_image)).getDrawable() != null);
		View save = viewer.findViewById(R.id.savebutton);
		// performClick is used without idling so the dialog can be cancelled at once, and the
		// button must then be clickable again.
		save.performClick();
		ShadowDialog.getLatestDialog().cancel();
		AppDriver.idle();
		assertTrue(save.isClickable());
		AppDriver.click(save);
		AppDriver.idleUntil(() -> toast().equals("图片已经保存到您的相册中"));
	}

	@Test
	public void theViewerPlaysAGifItemAndSavesIt() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		// Hot row 2, item 23, is a GIF, so the viewer shows the GIF view and hides the still one.
		DetailActivity detail = openDetail(main, LaunchTest.hotList(main), 2);
		DisplayActivity viewer = openViewer(detail);
		XGGIFView gif = (XGGIFView) viewer.findViewById(R.id.gif_image);
		assertEquals(View.VISIBLE, gif.getVisibility());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.normal_image).getVisibility());
		// The GIF counts as playing only once the drawable is a GifDrawable that is running.
		AppDriver.idleUntil(() -> gif.getDrawable() instanceof GifDrawable && gif.getGifDrawable().isPlaying());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.gif_loading).getVisibility());

		AppDriver.click(viewer.findViewById(R.id.savebutton));
		AppDriver.idleUntil(() -> toast().equals("图片已经保存到您的相册中"));
		File[] saved = savedPictures();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".gif"));
		// The saved file is a .gif holding exactly the server's bytes.
		assertArrayEquals(serverImage("23"), Files.readAllBytes(saved[0].toPath()));
	}

	private static byte[] serverImage(String itemId) throws Exception {
		try (InputStream in = new URL(serverItem(itemId).getJSONObject("img").getString("url")).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void saveIsRefusedWhileNothingIsLoaded() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		// With the server stopped before the viewer opens, nothing loads, so save is refused at
		// once with a toast and no file is written.
		AppDriver.stopServer();
		DisplayActivity viewer = openViewer(openDetail(main, LaunchTest.hotList(main), 2));
		AppDriver.click(viewer.findViewById(R.id.savebutton));
		assertEquals("图片尚未加载完，请稍后再保存", toast());
		assertEquals(0, savedPictures().length);
	}

	@Test
	public void tappingAGifRowPlaysItAndStopsTheOthers() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		ItemListActivity tagList = AppDriver.openTag(main, 2);
		ListView list = ((PullToRefreshListView) tagList.findViewById(R.id.listView)).getRefreshableView();
		AppDriver.idleUntil(() -> list.getChildCount() > 0);
		// Selecting row 1 scrolls the list so that exactly two rows are on screen.
		list.setSelection(1);
		AppDriver.idle();
		assertEquals(2, list.getChildCount());
		XGGIFView first = (XGGIFView) list.getChildAt(0).findViewById(R.id.article_image);
		XGGIFView second = (XGGIFView) list.getChildAt(1).findViewById(R.id.article_image);
		AppDriver.idleUntil(() -> first.getPreviewBitmap() != null && second.getPreviewBitmap() != null);
		// Before any tap, a row shows only its preview and has no GifDrawable.
		assertEquals(null, first.getGifDrawable());

		AppDriver.click(first);
		AppDriver.idleUntil(() -> first.getGifDrawable() != null && first.getGifDrawable().isPlaying());
		AppDriver.click(second);
		AppDriver.idleUntil(() -> second.getGifDrawable() != null && second.getGifDrawable().isPlaying());
		// Playing the second row stops the first, which goes back to showing its preview bitmap.
		assertFalse(first.getGifDrawable().isPlaying());
		assertEquals(first.getPreviewBitmap(), ((BitmapDrawable) first.getDrawable()).getBitmap());
	}

	@Test
	public void aGifRowPausedWhileLoadingKeepsItsPreviewForLaterPauses() throws Exception {
		MainTabActivity main = launchAndWaitForHot();
		ListView list = ((PullToRefreshListView) AppDriver.openTag(main, 2).findViewById(R.id.listView)).getRefreshableView();
		AppDriver.idleUntil(() -> list.getChildCount() > 0);
		XGGIFView gif = (XGGIFView) list.getChildAt(0).findViewById(R.id.article_image);
		AppDriver.idleUntil(() -> gif.getPreviewBitmap() != null);
		// The server is down, so the download fails; the second tap comes while it still runs.
		AppDriver.stopServer();
		// Two taps with no idle between them, so the second lands while the first download is
		// still running.
		gif.performClick();
		gif.performClick();
		// The server comes back on the same port with fresh state, so the next tap can load the
		// GIF.
		AppDriver.startServer(0);
		AppDriver.click(gif);
		AppDriver.idleUntil(() -> gif.getGifDrawable() != null && gif.getGifDrawable().isPlaying());
		// Pausing after a play must still show the preview kept from before the failed load.
		AppDriver.click(gif);
		assertNotNull(gif.getPreviewBitmap());
		assertEquals(gif.getPreviewBitmap(), ((BitmapDrawable) gif.getDrawable()).getBitmap());
	}
}
