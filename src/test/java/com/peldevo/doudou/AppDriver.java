/*
 * Test helpers that launch activities in Robolectric, tap views, wait on the main looper and talk
 * to the ContentServer over HTTP directly. startServer must run before the app makes any request.
 * It records the server's port for later direct posts and publishes the base URL under
 * HttpBot.SERVER_PROPERTY. Waits combine advancing the main looper's clock with short real sleeps,
 * since server replies arrive on other threads. follow turns an intent that an activity started
 * into a built, resumed activity, which is how tests move between screens.
 */
package com.peldevo.doudou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltenex.android.R;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.http.HttpBot;
import com.peldevo.doudou.ui.ItemListActivity;
import com.peldevo.doudou.ui.MainTabActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.ContentServer;

/**
 * Drives the app in Robolectric as a user would: from the launcher, by taps, against the server
 * stand-in.
 */
public final class AppDriver {
	/**
	 * Null while stopped; startServer and stopServer keep it in step with the running instance.
	 */
	public static ContentServer server;
	/**
	 * Holds 0 until the first start; after that it is the port parsed from the base URL, passed
	 * back on every restart.
	 */
	private static int port;

	/**
	 * (Re)starts the stand-in with fresh state, always on the same port, so the app, which may
	 * already be running, keeps reaching it. A newerVersionCode above 0 makes it offer that version
	 * to the update check.
	 */
	public static void startServer(int newerVersionCode) throws Exception {
		// Any running instance is stopped first, which also discards its state.
		stopServer();
		server = ContentServer.start(port, newerVersionCode, null);
		port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:", ""));
		System.setProperty(HttpBot.SERVER_PROPERTY, server.getBaseUrl());
	}

	public static void stopServer() {
		// Does nothing when no server is running.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Posts a form to the stand-in directly, as another client would. */
	public static String post(String path, String form) throws Exception {
		// setDoOutput makes HttpURLConnection send a POST, and the form is written as UTF-8 bytes.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws for an error status, so a refused request fails the calling test
		// instead of returning a body.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void idleUntil(BooleanSupplier condition) {
		// 15 seconds of real time, measured with nanoTime, bound the wait however far the looper
		// clock has moved.
		long deadline = System.nanoTime() + 15_000_000_000L;
		while (true) {
			// Each round advances the main looper by 20 ms of its clock, runs what is due, then
			// checks the condition.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.nanoTime() > deadline) {
				fail("timed out");
			}
			try {
				// The short real sleep gives network and other background threads time to deliver
				// before the next round.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the main thread run what is due, including a layout pass. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Opens the manifest's launcher activity, lets the cover pass and returns the main screen. */
	public static MainTabActivity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher comes from the manifest, so a test always starts from whatever screen the
		// app opens first.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("no launcher activity", launcher);
		Activity cover = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		// 1600 ms of looper time lets the cover screen's delayed work run; the cover must then
		// have started the main screen and be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		MainTabActivity main = follow(cover);
		assertEquals(true, cover.isFinishing());
		return main;
	}

	/** The activity that `from` started last, created and shown the way the system would. */
	public static <T extends Activity> T follow(Activity from) throws Exception {
		ShadowActivity shadow = shadowOf(from);
		// Peeking checks and reads the intent, and getNextStartedActivity then consumes it, so the
		// next follow sees the next started activity.
		Intent intent = shadow.peekNextStartedActivity();
		assertNotNull("no activity was started", intent);
		shadow.getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume with the started intent.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Signs a new user in through the mine tab's Sina button; returns the id the server gave. */
	public static String signIn(MainTabActivity main) {
		click(main.findViewById(R.id.mine_layout));
		click(main.findViewById(R.id.sinaButton));
		// Waits only for the account to appear, not for any page load.
		idleUntil(() -> App.getInstance().getAccount() != null);
		return App.getInstance().getAccount().getUserID();
	}

	/** Taps the tag at this place of the square's grid and returns the tag's list screen. */
	public static ItemListActivity openTag(MainTabActivity main, int position) throws Exception {
		click(main.findViewById(R.id.square_layout));
		GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.square_gridview)).getRefreshableView();
		// The square grid must hold exactly four tags before one is tapped.
		idleUntil(() -> grid.getChildCount() == 4);
		grid.performItemClick(grid.getChildAt(position), position, position);
		return follow(main);
	}

	/** The user posts a picture from another client (a multipart upload as items/additem.json takes it). */
	public static String postPicture(String userId, String title) throws Exception {
		byte[] png;
		// The picture bytes are fetched from the server itself, so the upload needs no local file.
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/img/avatar1.png").openStream()) {
			png = in.readAllBytes();
		}
		// userid and title travel in the query string, and only the picture goes in the multipart
		// body.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
				+ "/i/items/additem.json?userid=" + userId + "&title=" + URLEncoder.encode(title, "UTF-8")).openConnection();
		connection.setDoOutput(true);
		// This boundary must match the one written around the part below.
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		try (OutputStream out = connection.getOutputStream()) {
			out.write("--b0undary\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"p.png\"\r\n\r\n"
					.getBytes(StandardCharsets.UTF_8));
			out.write(png);
			out.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("item_id");
		}
	}

	/** The message tab's list, found through the pager's name for its third page. */
	public static PullToRefreshListView messageList(MainTabActivity main) {
		// FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>; if
		// that fragment is missing, getView is called on null and throws.
		return (PullToRefreshListView) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.listView);
	}

	/** Drags a finger up the view by dy pixels, as when scrolling a list. */
	public static void dragUp(View view, int dy) {
		long time = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		// The finger starts 10 pixels above the bottom edge and moves up in ten equal steps 10 ms
		// apart. With dy 200, y drops by 20 on each move.
		float y = view.getHeight() - 10;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
		}
		// The up event lands at the full distance, 110 ms after the down event.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, y - dy, 0));
		idle();
	}

	public static void click(View view) {
		// performClick returns true only when a click listener ran, so a tap on a view without one
		// fails here.
		assertEquals("not clickable: " + view, true, view.performClick());
		idle();
	}

	/** The texts a view shows, depth first, joined by " | ". */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is invisible or gone is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add nothing, and the separator goes only between entries. Buttons and edit
		// fields count too, since they are TextViews.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
