/*
 * Exercises signing in and out, the mine tab's four pages, post deletion and message read marks,
 * by driving the app through AppDriver against a fresh ContentServer in each test. The helpers
 * here add waits tied to the mine tab: signIn returns only after the new user's empty first page
 * has loaded, and openPage returns after a page's rows or its empty text show. restart builds a
 * second App over the same base context, so whatever the app saved to storage is read back. Server
 * state is set up and checked with direct posts, as another client would make them.
 */
package com.peldevo.doudou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltenex.android.R;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.FileCache;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.model.Message;
import com.peldevo.doudou.ui.DetailActivity;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.doudou.ui.SettingActivity;

import cn.sharesdk.sina.weibo.SinaWeibo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AccountTest extends AppTest {

	private static String title(MainTabActivity main) {
		return ((TextView) main.findViewById(R.id.title)).getText().toString();
	}

	/** Opens the mine tab and signs a new user in with the given button; returns the id the server gave. */
	private static String signIn(MainTabActivity main, int button) {
		AppDriver.click(main.findViewById(R.id.mine_layout));
		AppDriver.click(main.findViewById(button));
		// The login panel hides once an account is in place; the page load that follows is waited
		// for separately, so later taps don't race it.
		AppDriver.idleUntil(() -> main.findViewById(R.id.loginLayout).getVisibility() == View.GONE);
		// A new user's first page (actions) is empty: wait for its load to show that.
		TextView loading = (TextView) main.findViewById(R.id.loadingText);
		AppDriver.idleUntil(() -> main.getString(R.string.mine_empty_text).equals(loading.getText().toString()));
		return App.getInstance().getAccount().getUserID();
	}

	/**
	 * PullToRefreshListView wraps the real ListView; adapter counts and child rows come from this
	 * inner view.
	 */
	private static ListView mineList(MainTabActivity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.mine_listView)).getRefreshableView();
	}

	/** Taps a page button of the mine tab and waits until its load has shown. */
	private static void openPage(MainTabActivity main, int button) {
		AppDriver.click(main.findViewById(button));
		TextView loading = (TextView) main.findViewById(R.id.loadingText);
		// The wait ends on whichever shows first, an enabled list or the empty text. The extra
		// idle afterwards lets layout run, so child rows exist.
		AppDriver.idleUntil(() -> mineList(main).isEnabled()
				|| loading.getText().toString().equals(main.getString(R.string.mine_empty_text)));
		AppDriver.idle();
	}

	/** A restart as far as the app can tell: a new App over the same storage, then the launcher. */
	private static MainTabActivity restart() throws Exception {
		// attachBaseContext is protected on ContextWrapper, hence the reflective call. Handing it
		// the running application's base context keeps files and preferences shared with the first
		// App.
		App app = new App();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();
		return AppDriver.launch();
	}

	@Test
	public void sinaSignInFillsTheMineTabAndSurvivesARestart() throws Exception {
		MainTabActivity main = AppDriver.launch();
		AppDriver.click(main.findViewById(R.id.mine_layout));
		assertEquals(main.getString(R.string.mine_tab_text2), title(main));
		String id = signIn(main, R.id.sinaButton);
		assertEquals(main.getString(R.string.auth_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.mine_tab_text1), title(main));
		// Logging in again with the same Sina token must map to the same user, and that user
		// supplies the expected name, gender and avatar.
		JSONObject me = new JSONObject(AppDriver.post("/i/users/snslogin.json",
				"snstype=1&secret=" + new SinaWeibo(main).getDb().getToken()));
		assertEquals(me.getString("user_id"), id);
		assertEquals(me.getString("username"), ((TextView) main.findViewById(R.id.tv_username)).getText().toString());
		ImageView gender = (ImageView) main.findViewById(R.id.gender_icon);
		// Gender 2 selects the female icon; any other value selects the male one.
		assertEquals(me.getInt("gender") == 2 ? R.drawable.wode_btn_nv : R.drawable.wode_btn_nan,
				shadowOf(gender.getDrawable()).getCreatedFromResId());
		ImageView avatar = (ImageView) main.findViewById(R.id.user_avatar_icon);
		assertEquals(me.getString("avatar"), avatar.getTag());
		// The served picture, not a resource such as the layout's placeholder.
		AppDriver.idleUntil(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() == -1);

		// After the restart the tab must show the signed-in state without a new sign-in, read back
		// from storage.
		MainTabActivity again = restart();
		AppDriver.click(again.findViewById(R.id.mine_layout));
		assertEquals(View.GONE, again.findViewById(R.id.loginLayout).getVisibility());
		assertEquals(me.getString("username"), ((TextView) again.findViewById(R.id.tv_username)).getText().toString());
		assertEquals(main.getString(R.string.mine_tab_text1), title(again));
	}

	@Test
	public void aRefusedSignInShowsAuthError() throws Exception {
		MainTabActivity main = AppDriver.launch();
		AppDriver.click(main.findViewById(R.id.mine_layout));
		// With the server stopped, the sign-in request fails. It must end in the auth_error toast,
		// with no account and the login panel still shown.
		AppDriver.stopServer();
		AppDriver.click(main.findViewById(R.id.sinaButton));
		AppDriver.idleUntil(() -> main.getString(R.string.auth_error).equals(ShadowToast.getTextOfLatestToast()));
		// The last dialog shown during the attempt must already be closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(App.getInstance().getAccount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.loginLayout).getVisibility());
		assertEquals(main.getString(R.string.mine_tab_text2), title(main));
	}

	@Test
	public void aPullUpOnTheMineTabBeforeAnyPageLoadedShowsThatPage() throws Exception {
		signIn(AppDriver.launch(), R.id.sinaButton);
		// Signing in first and then logging out leaves no account before the new launch.
		App.getInstance().logOut();
		// Signed out, a new main screen loads no page of the mine tab.
		MainTabActivity main = AppDriver.launch();
		AppDriver.click(main.findViewById(R.id.mine_layout));
		PullToRefreshListView refresh = (PullToRefreshListView) main.findViewById(R.id.mine_listView);
		// loadMore with no page loaded yet must still end the refresh and show the empty text.
		refresh.loadMore();
		AppDriver.idleUntil(() -> !refresh.isRefreshing());
		assertEquals(main.getString(R.string.mine_empty_text),
				((TextView) main.findViewById(R.id.loadingText)).getText().toString());
	}

	@Test
	public void theMineTabsFourPagesLoadPageAndOpenTheirItems() throws Exception {
		MainTabActivity main = AppDriver.launch();
		String id = signIn(main, R.id.sinaButton);
		// A new user sees the empty view before any content exists for them.
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());

		// Content for the four pages, posted straight to the server: one picture, likes on items 1
		// to 11 and one comment on item 24.
		AppDriver.postPicture(id, "我发的图");
		for (int item = 1; item <= 11; item++) {
			AppDriver.post("/i/items/support.json", "userid=" + id + "&type=1&unsupport=0&itemid=" + item);
		}
		AppDriver.post("/i/comments/comment.json", "userid=" + id + "&itemid=24&content=我来评论");
		ListView list = mineList(main);
		int[] buttons = { R.id.pageButton0, R.id.pageButton1, R.id.pageButton2, R.id.pageButton3 };
		// Expected rows per page after the first load: pages 0 and 1 are cut at 10 rows, and pages
		// 2 and 3 hold one row each.
		int[] counts = { 10, 10, 1, 1 };
		// The newest action is the comment, so pages 0 and 3 both start with it. Page 1's first
		// row is whatever the server lists first for type 3.
		String[] firstRows = { "我来评论", items(3).getJSONObject(0).getString("title"), "我发的图", "我来评论" };
		FrameLayout.LayoutParams indicator = (FrameLayout.LayoutParams) main.findViewById(R.id.page_indicator).getLayoutParams();
		for (int page = 0; page < 4; page++) {
			openPage(main, buttons[page]);
			assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
			// The adapter counts header views too, so they are subtracted; child 0 is that header
			// and child 1 is the first data row.
			assertEquals(counts[page], list.getAdapter().getCount() - list.getHeaderViewsCount());
			assertTrue(AppDriver.texts(list.getChildAt(1)), AppDriver.texts(list.getChildAt(1)).contains(firstRows[page]));
			// The indicator moves a quarter of the screen width per page plus a fixed margin. With
			// a 480-pixel width, page 2 sits at 240 plus kaka_8_dip.
			assertEquals(page * main.getResources().getDisplayMetrics().widthPixels / 4
					+ (int) main.getResources().getDimension(R.dimen.kaka_8_dip), indicator.leftMargin);
		}

		openPage(main, R.id.pageButton0);
		((PullToRefreshListView) main.findViewById(R.id.mine_listView)).loadMore();
		// loadMore appends the next page to page 0, which must then hold 12 rows.
		AppDriver.idleUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 12);

		// Position 1 skips the header, so this taps the newest action, the comment on item 24, and
		// its detail must open.
		list.performItemClick(list.getChildAt(1), 1, 1);
		DetailActivity detail = AppDriver.follow(main);
		assertEquals("24", ((Item) detail.getIntent().getSerializableExtra("item")).getItemId());
	}

	private static JSONArray items(int type) throws Exception {
		// Asks the server directly for the signed-in user's list of the given type; the delete
		// test uses type 4 to count that user's posts.
		return new JSONArray(AppDriver.post("/i/items/getlist.json", "type=" + type + "&userid=" + App.getInstance().getAccount().getUserID()));
	}

	@Test
	public void deletingAPostAsksFirstThenReloadsThePostsPage() throws Exception {
		MainTabActivity main = AppDriver.launch();
		String id = signIn(main, R.id.sinaButton);
		AppDriver.postPicture(id, "删掉这张");
		openPage(main, R.id.pageButton2);
		ListView list = mineList(main);
		View delete = list.getChildAt(1).findViewById(R.id.deletePicButton);
		AppDriver.click(delete);
		// The negative button must leave the post in place on the server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertEquals(1, items(4).length());

		// The same delete view is tapped again, because the cancelled dialog left the row
		// unchanged.
		AppDriver.click(delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除吗？", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row disappears once the posts page reloads, leaving only header views in the
		// adapter.
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == list.getHeaderViewsCount());
		assertEquals(0, items(4).length());
		AppDriver.idle();
		// The extra idle lets the empty view lay out with its text before it is read.
		assertEquals(main.getString(R.string.mine_empty_text), AppDriver.texts(main.findViewById(R.id.empty_view)));
	}

	/** The tab bar's new-message dot, once it shows. */
	private static View newMessageDot(MainTabActivity main) {
		View dot = main.findViewById(R.id.huangdian);
		// Waits up to the idleUntil limit, so a dot that never shows fails the test.
		AppDriver.idleUntil(() -> dot.getVisibility() == View.VISIBLE);
		return dot;
	}

	@Test
	public void messagesArriveAreMarkedReadOnOpeningAndTheMarksSurviveARestart() throws Exception {
		MainTabActivity main = AppDriver.launch();
		String id = signIn(main, R.id.sinaButton);
		String item = AppDriver.postPicture(id, "等评论的图");
		// Eleven comments come from users 1 to 4 in turn, so the last one (k = 10) comes from user
		// 1 + 10 % 4 = 3 with content 评论10.
		for (int k = 0; k < 11; k++) {
			AppDriver.post("/i/comments/comment.json", "userid=" + (1 + k % 4) + "&itemid=" + item + "&content=评论" + k);
		}
		// The messages are found by a fresh launch after the restart, not by the screen that is
		// already running.
		MainTabActivity later = restart();
		View dot = newMessageDot(later);
		PullToRefreshListView messages = AppDriver.messageList(later);
		ListView list = messages.getRefreshableView();
		// Only the first 10 of the 11 messages load at first.
		assertEquals(10, list.getAdapter().getCount());
		// The regex drops the last " | " field, so only the sender name and the content are
		// compared.
		assertEquals("阿狸 | 评论10", AppDriver.texts(list.getChildAt(0)).replaceAll(" \\| [^|]*$", ""));

		AppDriver.click(later.findViewById(R.id.message_layout));
		// Opening the tab hides the dot and records the 10 shown messages as read in the file
		// cache.
		assertEquals(View.INVISIBLE, dot.getVisibility());
		assertEquals(10, FileCache.unserializeReadedMap().size());
		messages.loadMore();
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == 11);
		AppDriver.post("/i/comments/comment.json", "userid=2&itemid=" + item + "&content=新评论");
		// refresh replaces the list with the first page again, so 11 rows drop back to 10 with the
		// new comment on top.
		messages.refresh();
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == 10);
		assertTrue(AppDriver.texts(list.getChildAt(0)).contains("新评论"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		DetailActivity detail = AppDriver.follow(later);
		assertEquals(item, ((Item) detail.getIntent().getSerializableExtra("item")).getItemId());

		// After another restart only the comment that came after the tab was opened is unread.
		newMessageDot(restart());
		// Flags follow the message list order, newest first. The comment posted after the tab was
		// opened is 0, and the nine older ones already marked read are 1.
		assertEquals("0111111111", readFlags());
	}

	private static String readFlags() {
		// One character per message, 1 for read and 0 for unread, in the order of App's message
		// list.
		StringBuilder b = new StringBuilder();
		for (Message m : App.getInstance().getMessageList()) {
			b.append(m.isReaded() ? 1 : 0);
		}
		return b.toString();
	}

	@Test
	public void logoutFromSettingsBringsBackTheLoginPanelThenQQSignsIn() throws Exception {
		MainTabActivity main = AppDriver.launch();
		signIn(main, R.id.sinaButton);
		AppDriver.click(main.findViewById(R.id.add));
		SettingActivity settings = AppDriver.follow(main);
		ListView rows = (ListView) settings.findViewById(R.id.listView);
		// Signed in, the settings list has 10 rows, and the last one (position 9) is the logout
		// row, checked by its text.
		assertEquals(10, rows.getAdapter().getCount());
		View logout = rows.getAdapter().getView(9, null, rows);
		assertEquals("注销", AppDriver.texts(logout));
		rows.performItemClick(logout, 9, 9);
		// The positive button of the confirm dialog performs the logout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertNull(App.getInstance().getAccount());
		// Logout clears both the account in memory and the stored one, and the settings list
		// shrinks to 8 rows.
		assertNull(FileCache.unserializeAccount());
		assertEquals(8, rows.getAdapter().getCount());

		AppDriver.click(settings.findViewById(R.id.backbutton));
		assertTrue(settings.isFinishing());
		// The settings screen returns result code 150. Because the two activities are built
		// separately, that result is handed to the main screen by hand.
		assertEquals(150, shadowOf(settings).getResultCode());
		shadowOf(main).receiveResult(settings.getIntent(), 150, null);
		AppDriver.idle();
		// Receiving that result must bring back the login panel and the signed-out title.
		assertEquals(View.VISIBLE, main.findViewById(R.id.loginLayout).getVisibility());
		assertEquals(main.getString(R.string.mine_tab_text2), title(main));

		AppDriver.click(main.findViewById(R.id.qqButton));
		AppDriver.idleUntil(() -> main.findViewById(R.id.loginLayout).getVisibility() == View.GONE);
		// The stand-in names a new user after the sign-in type the app sent (2 for QQ).
		assertTrue(((TextView) main.findViewById(R.id.tv_username)).getText().toString().startsWith("QQ用户"));
	}
}
