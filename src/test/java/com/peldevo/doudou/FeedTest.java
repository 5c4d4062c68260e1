/*
 * Drives the hot list and the square tag grid against the test server, comparing what the widgets
 * show with JSON fetched from the same endpoints through AppDriver.post. Each test launches the
 * app through AppDriver, waits with idleUntil for the asynchronous loads, then triggers loadMore,
 * refresh or the title bar's refresh button and checks the adapter count and the row text. The
 * helpers unwrap the pull-to-refresh container around the hot list and read model Items straight
 * from the list adapter. The GIF test clears the in-memory image cache at its end so its bitmaps
 * do not reach later tests.
 */
package com.peldevo.doudou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltenex.android.R;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.FileCache;
import com.peldevo.doudou.base.ImageCache;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.ui.ItemListActivity;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.widgets.XGGIFView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class FeedTest extends AppTest {

	/**
	 * The same view id that LaunchTest.hotList casts to PullToRefreshHotListView, used here only
	 * for its refresh, loadMore and isRefreshing calls.
	 */
	private static PullToRefreshBase<?> hotRefreshView(MainTabActivity main) {
		return (PullToRefreshBase<?>) main.findViewById(R.id.listView);
	}

	/**
	 * Reads the model from the list's own adapter, so if the list has header views the position
	 * counts them.
	 */
	private static Item item(ListView list, int position) {
		return (Item) list.getAdapter().getItem(position);
	}

	@Test
	public void hotListShowsTheServersItemsAndPages() throws Exception {
		MainTabActivity main = AppDriver.launch();
		ListView list = LaunchTest.hotList(main);
		AppDriver.idleUntil(() -> list.getChildCount() > 0);
		JSONArray hot = new JSONArray(AppDriver.post("/i/items/getlist.json", "type=1"));
		// The first page holds ten rows, and each row's text reads "title | likes | comments",
		// which the next lines rebuild from the server's first item.
		assertEquals(10, list.getAdapter().getCount());
		String first = hot.getJSONObject(0).getString("title") + " | " + hot.getJSONObject(0).getInt("like_num")
				+ " | " + hot.getJSONObject(0).getInt("comment_num");
		assertEquals(first, AppDriver.texts(list.getChildAt(0)));
		XGGIFView image = (XGGIFView) list.getChildAt(0).findViewById(R.id.article_image);
		AppDriver.idleUntil(() -> image.getDrawable() != null);

		// One load more doubles the list to 20 rows. The tenth item's next_index must be one more
		// than the id of row 10, so if next_index is "41" the eleventh row has id 40.
		hotRefreshView(main).loadMore();
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == 20);
		assertEquals(hot.getJSONObject(9).getString("next_index"), String.valueOf(Integer.parseInt(item(list, 10).getItemId()) + 1));

		// This loop has no bound of its own: it drags until at least 25 rows are loaded, so the
		// feed must reach that many. Its last row, index 24, carries id "1".
		while (list.getAdapter().getCount() < 25) {
			AppDriver.dragUp(list, list.getHeight());
		}
		assertEquals("1", item(list, 24).getItemId());
	}

	@Test
	public void pullDownAndTheRefreshButtonReloadTheHotList() throws Exception {
		MainTabActivity main = AppDriver.launch();
		ListView list = LaunchTest.hotList(main);
		AppDriver.idleUntil(() -> list.getChildCount() > 0);
		String id = item(list, 0).getItemId();
		int comments = item(list, 0).getCommentNum();

		// Adds a comment on the server directly, so only a reload can raise the first row's count
		// by one. The second comment proves the refresh button reloads as well.
		AppDriver.post("/i/comments/comment.json", "userid=2&itemid=" + id + "&content=hello");
		hotRefreshView(main).refresh();
		AppDriver.idleUntil(() -> item(list, 0).getCommentNum() == comments + 1);

		AppDriver.post("/i/comments/comment.json", "userid=3&itemid=" + id + "&content=again");
		AppDriver.click(main.findViewById(R.id.refresh));
		AppDriver.idleUntil(() -> item(list, 0).getCommentNum() == comments + 2);
		assertTrue(AppDriver.texts(list.getChildAt(0)).endsWith(" | " + (comments + 2)));
	}

	@Test
	public void squareShowsTheTagsAndATagOpensItsList() throws Exception {
		MainTabActivity main = AppDriver.launch();
		AppDriver.click(main.findViewById(R.id.square_layout));
		PullToRefreshGridView refreshGrid = (PullToRefreshGridView) main.findViewById(R.id.square_gridview);
		GridView grid = refreshGrid.getRefreshableView();
		// The grid must show exactly four tags, in the same order as the server's taglist.
		AppDriver.idleUntil(() -> grid.getChildCount() == 4);
		JSONArray tags = new JSONArray(AppDriver.post("/i/items/taglist.json", ""));
		for (int i = 0; i < 4; i++) {
			assertEquals(tags.getJSONObject(i).getString("tag_name"),
					((TextView) grid.getChildAt(i).findViewById(R.id.SectionTitle)).getText().toString());
		}

		ArrayList<Section> before = App.getInstance().getSectionList();
		AppDriver.click(main.findViewById(R.id.refresh));
		// Compared by reference: the refresh has finished only once the App holds a different list
		// object, whatever its contents.
		AppDriver.idleUntil(() -> App.getInstance().getSectionList() != before);
		assertEquals(4, grid.getAdapter().getCount());

		// Tapping the second tag opens its ItemListActivity, titled with that tag's name and
		// filled from the type=2 list for its tag_id.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ItemListActivity tagList = AppDriver.follow(main);
		String tagName = tags.getJSONObject(1).getString("tag_name");
		assertEquals(tagName, ((TextView) tagList.findViewById(R.id.title)).getText().toString());
		PullToRefreshListView refreshList = (PullToRefreshListView) tagList.findViewById(R.id.listView);
		ListView list = refreshList.getRefreshableView();
		JSONArray tagItems = new JSONArray(AppDriver.post("/i/items/getlist.json",
				"type=2&tagid=" + tags.getJSONObject(1).getString("tag_id")));
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == tagItems.length());
		assertEquals(tagItems.getJSONObject(0).getString("item_id"), item(list, 0).getItemId());

		// A load more grows the list past the first page. A pull-down refresh then replaces the
		// first Item object and trims the list back to one page.
		refreshList.loadMore();
		AppDriver.idleUntil(() -> list.getAdapter().getCount() > tagItems.length());
		Item firstBefore = item(list, 0);
		refreshList.refresh();
		AppDriver.idleUntil(() -> item(list, 0) != firstBefore);
		assertEquals(tagItems.length(), list.getAdapter().getCount());
	}

	@Test
	public void aRefreshWithTheServerDownKeepsTheList() throws Exception {
		// With the server stopped, the refresh must end without emptying the ten rows already
		// shown.
		MainTabActivity main = AppDriver.launch();
		ListView list = LaunchTest.hotList(main);
		AppDriver.idleUntil(() -> list.getChildCount() > 0);
		AppDriver.stopServer();
		AppDriver.click(main.findViewById(R.id.refresh));
		AppDriver.idleUntil(() -> !hotRefreshView(main).isRefreshing());
		assertEquals(10, list.getAdapter().getCount());
		assertTrue(AppDriver.texts(list.getChildAt(0)).length() > 0);
	}

	@Test
	public void theAdListIsFetchedAndCached() throws Exception {
		// Launches no screen: the two ads must arrive through application start alone and be
		// readable back from the file cache.
		AppDriver.idleUntil(() -> App.getInstance().getAdList() != null && App.getInstance().getAdList().size() == 2);
		assertNotNull(FileCache.unserializeADList());
		assertEquals(2, FileCache.unserializeADList().size());
	}

	/** Waits until every row on screen shows its picture, and checks that none is recycled. */
	private static void assertShownImagesLive(ListView list) {
		// A row passes once its article_image holds a BitmapDrawable. Rows without that view are
		// skipped, and the second loop then requires that none of those bitmaps has been recycled.
		AppDriver.idleUntil(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				View image = list.getChildAt(i).findViewById(R.id.article_image);
				if (image != null && !(((XGGIFView) image).getDrawable() instanceof BitmapDrawable)) {
					return false;
				}
			}
			return true;
		});
		for (int i = 0; i < list.getChildCount(); i++) {
			View image = list.getChildAt(i).findViewById(R.id.article_image);
			if (image != null) {
				assertFalse(((BitmapDrawable) ((XGGIFView) image).getDrawable()).getBitmap().isRecycled());
			}
		}
	}

	/**
	 * The tall screen qualifier lets many rows be on screen at once, so every check covers more of
	 * them.
	 */
	@Test
	@Config(qualifiers = "h1600dp")
	public void gifRowsKeepTheirPicturesThroughATapAPullDownAndALoadMore() throws Exception {
		MainTabActivity main = AppDriver.launch();
		ListView list = LaunchTest.hotList(main);
		AppDriver.idleUntil(() -> list.getChildCount() > 0);
		// The search starts at row 1 and stops at the first GIF item. If the page held none,
		// item() would run past the adapter's end.
		int gif = 1;
		while (!item(list, gif).getImage().isGIF()) {
			gif++;
		}
		// Selects the position just above the GIF row, so that the GIF row lands at child 1, where
		// the next lines read it.
		list.setSelection(list.getHeaderViewsCount() + gif - 1);
		AppDriver.idle();
		assertShownImagesLive(list);
		XGGIFView gifView = (XGGIFView) list.getChildAt(1).findViewById(R.id.article_image);
		assertTrue(gifView.isGif());

		// Opening the detail screen, a pull-down and a load more each must leave the shown rows
		// with live bitmaps.
		list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
		AppDriver.follow(main);
		assertShownImagesLive(list);

		hotRefreshView(main).refresh();
		AppDriver.idleUntil(() -> !hotRefreshView(main).isRefreshing());
		assertShownImagesLive(list);
		hotRefreshView(main).loadMore();
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == 20);
		assertShownImagesLive(list);

		XGGIFView shownGif = (XGGIFView) list.getChildAt(1).findViewById(R.id.article_image);
		// A tap on the GIF must start its GifDrawable playing.
		AppDriver.click(shownGif);
		AppDriver.idleUntil(() -> shownGif.getGifDrawable() != null && shownGif.getGifDrawable().isPlaying());
		ImageCache.getInstance().clearMemory();
	}
}
