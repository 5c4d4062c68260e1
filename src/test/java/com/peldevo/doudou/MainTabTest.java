/*
 * Checks the main screen's tab bar, a recreated main screen, and App.exit. Tapping each tab must
 * move the ViewPager to its page and set the title bar text. A screen rebuilt by Robolectric's
 * recreate must still load the square grid on refresh. Exit must finish every registered activity
 * and bring the App's count to zero.
 */
package com.peldevo.doudou;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.teltenex.android.R;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.ui.MainTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainTabTest extends AppTest {

	@Test
	public void tappingEachTabSwitchesPageAndTitle() throws Exception {
		MainTabActivity main = AppDriver.launch();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		TextView title = (TextView) main.findViewById(R.id.title);
		// Parallel arrays: tab i must show page i and title i. The last entry returns to page 0,
		// proving that switching back works too.
		int[] tabs = { R.id.square_layout, R.id.message_layout, R.id.mine_layout, R.id.hots_layout };
		String[] titles = { "广场", "消息", main.getString(R.string.mine_tab_text2), "热门" };
		int[] pages = { 1, 2, 3, 0 };
		for (int i = 0; i < tabs.length; i++) {
			AppDriver.click(main.findViewById(tabs[i]));
			assertEquals(pages[i], pager.getCurrentItem());
			assertEquals(titles[i], title.getText().toString());
		}
	}

	@Test
	public void aRecreatedMainScreenRefreshesThePagesItShows() throws Exception {
		// Built through Robolectric's ActivityController rather than AppDriver.launch, so that
		// recreate can be called on it.
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		AppDriver.idle();
		MainTabActivity main = controller.recreate().get();
		AppDriver.idle();
		AppDriver.click(main.findViewById(R.id.square_layout));
		AppDriver.click(main.findViewById(R.id.refresh));
		GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.square_gridview)).getRefreshableView();
		AppDriver.idleUntil(() -> grid.getChildCount() == 4);
	}

	@Test
	public void exitFinishesEveryScreenBaseActivityRegistered() throws Exception {
		MainTabActivity main = AppDriver.launch();
		// A single launch leaves two activities registered with App. Exit must finish the main
		// screen and empty that count.
		assertEquals(2, App.getInstance().getCurrentRunningActivitySize());
		App.getInstance().exit();
		assertEquals(true, main.isFinishing());
		assertEquals(0, App.getInstance().getCurrentRunningActivitySize());
	}
}
