package com.sybenex.catalog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Catalog;
import backend.StubServer;

/** Starts the backend replacement and MainActivity against it, as the launcher would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Stores a user as a former login does, so the next start logs in by itself. */
	protected void storeUser(String nick, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit()
			.putString(MainActivity.SETTING_NICK, nick).putString(MainActivity.SETTING_PASSWORD, password).commit();
	}

	/** Launches the app against the server and waits for the first page after connect. */
	protected MainActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("SERVER", "localhost:" + server.getPort());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		waitFor(() -> page() != MainActivity.PAGE_LOGO);
		settle();
		return activity;
	}

	/** Starts as a user who logged in on an earlier run: the app logs in by itself and shows the main menu. */
	protected void login(String nick, String password) {
		storeUser(nick, password);
		start();
		assertTrue(page() == MainActivity.PAGE_MAIN_MENU);
	}

	/** The backend replacement's answer to one request, sent by nick (null: a visitor) from a session of its own. */
	protected JsonObject ask(String nick, String password, String... keysAndValues) {
		Catalog.Session session = new Catalog.Session();
		if (nick != null) server.catalog("apps").handle(session, Map.of("action", "login", "nick", nick, "password", password));
		Map<String, String> params = new HashMap<>();
		for (int n = 0; n < keysAndValues.length; n += 2) params.put(keysAndValues[n], keysAndValues[n + 1]);
		return server.catalog("apps").handle(session, params);
	}

	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the requests sent so far are answered, with those that an answer sends in turn.
	 * Overlapping requests share one busy flag, so a request counts as out while busy is set, a
	 * worker thread of the app still runs, or an answer waits on the main looper.
	 */
	protected void settle() {
		waitFor(() -> !busy() && !workerRunning() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Whether a thread other than this one runs the app's code (a request or download in flight). */
	private static boolean workerRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread()) continue;
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith("com.sybenex.catalog.")) return true;
			}
		}
		return false;
	}

	/**
	 * Runs a tap while the backend replacement holds its answers, so none comes back before the
	 * tapped handler has returned (on a device the network is far slower than the handler).
	 */
	protected void held(Runnable tap) {
		synchronized (server.catalog(activity.context)) {
			tap.run();
		}
	}

	protected int page() {
		return (Integer) field("page");
	}

	protected boolean busy() {
		return (Boolean) field("busy");
	}

	protected Object field(String name) {
		try {
			Field f = MainActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(activity);
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** A click, then the answers to whatever it sent. */
	protected void click(int id) {
		held(() -> assertTrue(view(id).performClick()));
		settle();
	}

	/** A finger down and up inside the view, for the views driven by touch adapters. */
	protected void touch(View v) {
		long t = SystemClock.uptimeMillis();
		held(() -> {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		});
		settle();
	}

	protected void touch(int id) {
		touch(view(id));
	}

	/** Taps the clickable view that holds a text, e.g. a menu tile by its name. */
	protected void clickText(String text) {
		View v = findText(activity.getWindow().getDecorView(), text);
		assertTrue("no view shows " + text, v != null);
		while (!v.isClickable()) v = (View) v.getParent();
		View tapped = v;
		held(() -> assertTrue(tapped.performClick()));
		settle();
	}

	protected static View findText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
		if (v instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
				View found = findText(((ViewGroup) v).getChildAt(n), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps row n of the page's list. */
	protected void clickRow(int n) {
		ListView list = view(R.id.listView);
		held(() -> list.performItemClick(list.getAdapter().getView(n, null, list), n, n));
		settle();
	}

	/** Draws every row of the page's list, as scrolling to its end would. */
	protected int drawList() {
		ListView list = view(R.id.listView);
		for (int n = 0; n < list.getAdapter().getCount(); n++) list.getAdapter().getView(n, null, list);
		settle();
		return list.getAdapter().getCount();
	}

	/** The system's part after a scroll: the next frame tells the scroll listeners. */
	protected static void dispatchScrollChanged(View v) {
		try {
			java.lang.reflect.Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
			dispatch.setAccessible(true);
			dispatch.invoke(v.getViewTreeObserver());
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The device's back key. */
	protected void back() {
		held(() -> activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)));
		settle();
	}

	protected void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}
}
