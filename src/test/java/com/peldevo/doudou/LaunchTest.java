/*
 * Supplies the launch test and two helpers the other tests share: hotList unwraps the
 * pull-to-refresh container around the hot list, and printScreen writes the main screen's title,
 * tab labels and every hot row to standard output.
 */
package com.peldevo.doudou;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshHotListView;
import com.teltenex.android.R;
import com.peldevo.doudou.ui.MainTabActivity;

import org.junit.Test;

/**
 * Starts the server stand-in and the app from its launcher, and prints what the main screen
 * shows. The README's start command runs this class.
 */
public class LaunchTest extends AppTest {

	@Test
	public void launcherOpensTheMainScreen() throws Exception {
		MainTabActivity main = AppDriver.launch();
		assertEquals("热门", ((TextView) main.findViewById(R.id.title)).getText().toString());
		ListView list = hotList(main);
		AppDriver.idleUntil(() -> list.getChildCount() > 0);
		printScreen(main);
	}

	/**
	 * Settles pending work first. Building each row with getView(i, null, list) prints every
	 * adapter row, including those off screen, as pipe-joined texts.
	 */
	static void printScreen(MainTabActivity main) {
		AppDriver.idle();
		System.out.println("== main screen (" + main.getClass().getSimpleName() + ")");
		System.out.println("title: " + ((TextView) main.findViewById(R.id.title)).getText());
		System.out.println("tabs: " + main.getString(R.string.hot_tab_text) + " / " + main.getString(R.string.square_tab_text)
				+ " / " + main.getString(R.string.message_tab_text) + " / " + main.getString(R.string.mine_tab_text2));
		ListView list = hotList(main);
		System.out.println("hot list: " + list.getAdapter().getCount() + " rows (title | likes | comments), "
				+ list.getChildCount() + " on screen");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  row " + i + ": " + AppDriver.texts(list.getAdapter().getView(i, null, list)));
		}
	}

	static ListView hotList(MainTabActivity main) {
		return ((PullToRefreshHotListView) main.findViewById(R.id.listView)).getRefreshableView();
	}
}
