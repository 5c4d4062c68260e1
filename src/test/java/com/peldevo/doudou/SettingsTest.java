/*
 * Tests the settings screen, the update check, feedback, about, rate and the share popup, all
 * driven through the UI with Robolectric shadows that capture toasts, dialogs, popups and started
 * intents. The helpers find a settings row by its SettingAdapter id, tap it or read its text, and
 * wait for the update dialog, a toast or background CheckUpgradeThread threads. Update tests start
 * the server with AppDriver.startServer(2), so it offers version 2.0 against the installed v1.0.
 * Preference values written before launch stand in for choices made in an earlier run.
 */
package com.peldevo.doudou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.teltenex.android.R;
import com.peldevo.doudou.adapter.SettingAdapter;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.FileCache;
import com.peldevo.doudou.base.ImageCache;
import com.peldevo.doudou.ui.AboutActivity;
import com.peldevo.doudou.ui.DetailActivity;
import com.peldevo.doudou.ui.FeedbackActivity;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.doudou.ui.SettingActivity;
import com.peldevo.doudou.upgrade.CheckUpgradeThread;
import com.peldevo.doudou.util.PreferenceUtils;
import com.peldevo.doudou.util.StringUtils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	private static SettingActivity openSettings(MainTabActivity main) throws Exception {
		AppDriver.click(main.findViewById(R.id.mine_layout));
		AppDriver.click(main.findViewById(R.id.add));
		return AppDriver.follow(main);
	}

	/**
	 * Finds the adapter position whose item equals the boxed setting id, so items must be Integers
	 * of the same value. Throws if no row has it.
	 */
	private static int position(SettingActivity settings, int settingID) {
		ListView list = (ListView) settings.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).equals(settingID)) {
				return i;
			}
		}
		throw new AssertionError("no row " + settingID);
	}

	/** The row as the list shows it now. */
	private static String rowText(SettingActivity settings, int settingID) {
		ListView list = (ListView) settings.findViewById(R.id.listView);
		// Converts the adapter position into a child index by subtracting the first visible
		// position, so the row must be on screen.
		return AppDriver.texts(list.getChildAt(position(settings, settingID) - list.getFirstVisiblePosition()));
	}

	private static void tapRow(SettingActivity settings, int settingID) {
		ListView list = (ListView) settings.findViewById(R.id.listView);
		int position = position(settings, settingID);
		// Clicks with a freshly built view, so rows off screen can be tapped too. performItemClick
		// returns true only when a click listener ran, which the assertion requires.
		assertTrue(list.performItemClick(list.getAdapter().getView(position, null, list), position, position));
		AppDriver.idle();
	}

	/** Lets every update check the app started run to its end. */
	private static void awaitUpgradeChecks() throws InterruptedException {
		// Sees only threads alive at this moment. After the joins, idle runs whatever they posted
		// to the main thread.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof CheckUpgradeThread) {
				thread.join();
			}
		}
		AppDriver.idle();
	}

	private static AlertDialog awaitUpdateDialog(AlertDialog before) {
		// Waits for a dialog other than before that is showing. Pass null for the first dialog of
		// a test.
		AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Where the offered update is saved: its URL's MD5 and its version, in the upgrade folder. */
	private static File updateFile() throws Exception {
		// Asks the server as version 1 for the offer and rebuilds the save path: the MD5 of
		// download_url followed by "_2.0.apk", inside the upgrade folder.
		String url = new JSONObject(AppDriver.post("/i/views/version.json", "version=1")).getString("download_url");
		return new File(FileCache.getApkUpgradeDirectory() + StringUtils.getMD5Str(url) + "_2.0.apk");
	}

	/** The platform reads the file as a package of this app, unsigned as the installed one. */
	private static void readsAsThisApp(File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		// Registers package info with the app's package name for this path. The next test skips
		// this, so the app finds no package at that path.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
	}

	private static void awaitToast(String text) {
		AppDriver.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps a target in the share popup shown last and waits for the outcome's toast. */
	private static void share(int buttonId, String outcome) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		AppDriver.click(popup.getContentView().findViewById(buttonId));
		AppDriver.idleUntil(() -> outcome.equals(ShadowToast.getTextOfLatestToast()) && !popup.isShowing());
	}

	/** Launches with the images only on the server, as a fresh run would (bitmaps kept in memory outlive a test). */
	private static MainTabActivity launchAndCacheImages() throws Exception {
		ImageCache.getInstance().clearMemory();
		MainTabActivity main = AppDriver.launch();
		hotListWithRows(main);
		// the first screens' downloads are done when the cache has held still for half a second
		long[] count = {0, System.nanoTime()};
		// count[0] holds the last file count seen and count[1] when it changed. The wait ends once
		// at least one file exists and the count has held for 500,000,000 ns, half a second. An
		// array is used because the lambda can only capture effectively final locals.
		AppDriver.idleUntil(() -> {
			int files = ImageCache.getInstance().getCacheDir().list().length;
			if (files != count[0]) {
				count[0] = files;
				count[1] = System.nanoTime();
			}
			return files > 0 && System.nanoTime() - count[1] > 500_000_000L;
		});
		return main;
	}

	private static ListView hotListWithRows(MainTabActivity main) {
		ListView list = LaunchTest.hotList(main);
		AppDriver.idleUntil(() -> list.getChildCount() > 0);
		return list;
	}

	@Test
	public void settingsRowsShowTheVersionAndTheCacheSize() throws Exception {
		SettingActivity settings = openSettings(launchAndCacheImages());
		assertEquals("设置", ((TextView) settings.findViewById(R.id.title)).getText().toString());
		assertEquals("检查更新 | 当前版本v1.0", rowText(settings, SettingAdapter.SETTING_CHECKUPDATE));
		// The size must be digits, a dot and one digit before KB, and must not read 0.0 because
		// launchAndCacheImages filled the cache.
		assertTrue(rowText(settings, SettingAdapter.SETTING_CLEAR_CACHE),
				rowText(settings, SettingAdapter.SETTING_CLEAR_CACHE).matches("清除缓存 \\| 当前缓存\\d+\\.\\dKB"));
		assertFalse(rowText(settings, SettingAdapter.SETTING_CLEAR_CACHE).endsWith(" 0.0KB"));
	}

	@Test
	public void clearCacheDeletesTheImagesAndTheRowShowsIt() throws Exception {
		SettingActivity settings = openSettings(launchAndCacheImages());
		File cacheDir = ImageCache.getInstance().getCacheDir();
		tapRow(settings, SettingAdapter.SETTING_CLEAR_CACHE);
		awaitToast("缓存已清除");
		// Exactly two toasts have been shown in this test.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(0, cacheDir.list().length);
		assertEquals("清除缓存 | 当前缓存0.0KB", rowText(settings, SettingAdapter.SETTING_CLEAR_CACHE));
	}

	@Test
	public void theMainScreenOffersANewerVersionOnceAndUpdateNowInstallsIt() throws Exception {
		AppDriver.startServer(2);
		AppDriver.launch();
		AlertDialog dialog = awaitUpdateDialog(null);
		String message = shadowOf(dialog).getMessage().toString();
		// This message must come from the startup check of the main screen, with no tap on the
		// settings row.
		assertEquals("版本号：2.0   文件大小：0.2MB\n新版本：修复了若干问题，动图加载更流畅。", message);

		readsAsThisApp(updateFile());
		AppDriver.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		AppDriver.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(FileCache.getApkUpgradeDirectory(), apk.getParent() + File.separator);
		assertTrue(apk.getName().endsWith("_2.0.apk"));
		// The saved file must be 200 * 1024 = 204,800 bytes and start with 'P', as ZIP archives
		// do.
		assertEquals(200 * 1024, apk.length());
		assertEquals('P', Files.readAllBytes(apk.toPath())[0]);

		// a second main screen in the same run does not ask again
		AppDriver.launch();
		// Waits for every running check to end, then requires the latest dialog to still be the
		// first one.
		awaitUpgradeChecks();
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anUpdateFileThatIsNotThisAppIsDeletedNotInstalled() throws Exception {
		AppDriver.startServer(2);
		AppDriver.launch();
		AlertDialog dialog = awaitUpdateDialog(null);
		File apk = updateFile();
		apk.getParentFile().mkdirs();
		// Places a four-byte file at the save path before the tap. With no package info registered
		// for it, the tap must start no install and delete the file.
		Files.write(apk.toPath(), new byte[] { 'P', 'K', 3, 4 });
		AppDriver.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(apk.exists());
	}

	@Test
	public void theManualCheckSaysTheAppIsCurrent() throws Exception {
		SettingActivity settings = openSettings(AppDriver.launch());
		tapRow(settings, SettingAdapter.SETTING_CHECKUPDATE);
		awaitToast("目前已经是最新版！");
		assertTrue(ShadowToast.showedToast("正在检测更新..."));
	}

	@Test
	public void laterAndDontShowStoreTheirPreferences() throws Exception {
		AppDriver.startServer(2);
		MainTabActivity main = AppDriver.launch();
		AlertDialog dialog = awaitUpdateDialog(null);
		long before = System.currentTimeMillis();
		// The negative button stores the current time, so the saved value must fall between before
		// and the moment it is read.
		AppDriver.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		long stored = PreferenceUtils.getLongPreference(PreferenceUtils.APP_UPDATE_NOTIFY_TIME, 0, App.getInstance());
		assertTrue(stored >= before && stored <= System.currentTimeMillis());

		tapRow(openSettings(main), SettingAdapter.SETTING_CHECKUPDATE);
		// A manual check still shows the dialog after a "later". Its neutral button sets the
		// never-show preference.
		AlertDialog manual = awaitUpdateDialog(dialog);
		assertFalse(PreferenceUtils.getBoolPreference(PreferenceUtils.NOT_SHOW_UPDATE_DIALOG, App.getInstance()));
		AppDriver.click(manual.getButton(DialogInterface.BUTTON_NEUTRAL));
		assertTrue(PreferenceUtils.getBoolPreference(PreferenceUtils.NOT_SHOW_UPDATE_DIALOG, App.getInstance()));
	}

	@Test
	public void aDontShowFromAnEarlierRunHoldsBackTheCheckAtStartButNotTheManualOne() throws Exception {
		PreferenceUtils.saveBoolPreference(PreferenceUtils.NOT_SHOW_UPDATE_DIALOG, true, App.getInstance());
		AppDriver.startServer(2);
		MainTabActivity main = AppDriver.launch();
		awaitUpgradeChecks();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tapRow(openSettings(main), SettingAdapter.SETTING_CHECKUPDATE);
		awaitUpdateDialog(null);
	}

	@Test
	public void aLaterHoldsBackTheCheckAtStartForADay() throws Exception {
		long hour = 60 * 60 * 1000L;
		// 23 * 3,600,000 ms is 82,800,000 ms, an hour short of a day, so the startup check must
		// still stay silent.
		PreferenceUtils.saveLongPreference(PreferenceUtils.APP_UPDATE_NOTIFY_TIME,
				System.currentTimeMillis() - 23 * hour, App.getInstance());
		AppDriver.startServer(2);
		AppDriver.launch();
		awaitUpgradeChecks();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void feedbackRefusesEmptyTextThenSendsAndCloses() throws Exception {
		SettingActivity settings = openSettings(AppDriver.launch());
		tapRow(settings, SettingAdapter.SETTING_FEED_BACK);
		FeedbackActivity feedback = AppDriver.follow(settings);
		assertEquals("意见反馈", ((TextView) feedback.findViewById(R.id.title)).getText().toString());
		// An empty submit keeps the screen open with a toast. Only a successful send finishes it.
		AppDriver.click(feedback.findViewById(R.id.confirm));
		assertEquals("反馈不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.feedback_input_edit)).setText("动图加载有点慢");
		AppDriver.click(feedback.findViewById(R.id.confirm));
		awaitToast("发送反馈成功");
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void aFailedFeedbackKeepsTheText() throws Exception {
		SettingActivity settings = openSettings(AppDriver.launch());
		tapRow(settings, SettingAdapter.SETTING_FEED_BACK);
		FeedbackActivity feedback = AppDriver.follow(settings);
		EditText input = (EditText) feedback.findViewById(R.id.feedback_input_edit);
		input.setText("动图加载有点慢");
		// With the server stopped, the send fails, and the screen stays open with the typed text
		// intact.
		AppDriver.stopServer();
		AppDriver.click(feedback.findViewById(R.id.confirm));
		awaitToast("发送失败，请重试");
		assertFalse(feedback.isFinishing());
		assertEquals("动图加载有点慢", input.getText().toString());
	}

	@Test
	public void aboutShowsTheVersionAndGoesBack() throws Exception {
		SettingActivity settings = openSettings(AppDriver.launch());
		tapRow(settings, SettingAdapter.SETTING_ABOUT);
		AboutActivity about = AppDriver.follow(settings);
		assertEquals("关于豆豆", ((TextView) about.findViewById(R.id.title)).getText().toString());
		assertEquals("v1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
		AppDriver.click(about.findViewById(R.id.backbutton));
		assertTrue(about.isFinishing());
	}

	@Test
	public void rateOpensTheMarketPageOfThePackage() throws Exception {
		SettingActivity settings = openSettings(AppDriver.launch());
		tapRow(settings, SettingAdapter.SETTING_SCORE);
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The market URI carries the package name com.teltenex.android.
		assertEquals("market://details?id=com.teltenex.android", market.getDataString());
	}

	@Test
	public void inviteFriendsSharesToEachTargetThroughTheSharingService() throws Exception {
		SettingActivity settings = openSettings(AppDriver.launch());
		for (int button : new int[] { R.id.sina_button, R.id.qq_button, R.id.weixin_button, R.id.timeline_button }) {
			// The row is tapped again for every target because share waits until the popup has
			// closed.
			tapRow(settings, SettingAdapter.SETTING_SHARE_TO_FRIEND);
			share(button, "分享成功");
		}
	}

	@Test
	public void aRowSharesToSinaThroughTheServerAfterAuthorizingAndToMomentsThroughTheService() throws Exception {
		ListView list = hotListWithRows(AppDriver.launch());
		View shareButton = list.getChildAt(0).findViewById(R.id.share_button);
		// Sina starts unauthorized and is valid after the first share. The moments target is
		// shared next through the same button.
		assertFalse(ShareSDK.getPlatform(SinaWeibo.NAME).isValid());
		AppDriver.click(shareButton);
		share(R.id.sina_button, "分享成功");
		assertTrue(ShareSDK.getPlatform(SinaWeibo.NAME).isValid());

		AppDriver.click(shareButton);
		share(R.id.timeline_button, "分享成功");
	}

	@Test
	public void aSinaShareTheServerMissesSaysItFailed() throws Exception {
		ListView list = hotListWithRows(AppDriver.launch());
		// With the server stopped, a Sina share must report failure.
		AppDriver.stopServer();
		AppDriver.click(list.getChildAt(0).findViewById(R.id.share_button));
		share(R.id.sina_button, "分享失败");
	}

	@Test
	public void theDetailPageSharesItsItem() throws Exception {
		MainTabActivity main = AppDriver.launch();
		ListView list = hotListWithRows(main);
		list.performItemClick(list.getChildAt(0), 0, 0);
		DetailActivity detail = AppDriver.follow(main);
		AppDriver.click(detail.findViewById(R.id.share_button));
		share(R.id.sina_button, "分享成功");
	}
}
