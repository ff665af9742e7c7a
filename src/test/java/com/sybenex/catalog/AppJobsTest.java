package com.sybenex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.sybenex.catalog.classes.Relat;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import cat.lib.timers.TimerEx;

import org.junit.Test;

/** About page, library switch, going back and leaving, error pages, keep-alive, share. */
public class AppJobsTest extends AppTestBase {
	@Test
	public void aboutOpensStaticTextsAddressesAndShowsServer() {
		start();
		click(R.id.about_button);
		assertEquals(MainActivity.PAGE_ABOUT_US, page());
		assertEquals("localhost", text(R.id.serverInfo));
		assertEquals("Sybenex Catalog v1.0 (1)", text(R.id.versionInfo));
		click(R.id.btnVoteApp);
		Intent vote = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, vote.getAction());
		assertEquals(MainActivity.GOOGLE_PLAY, vote.getDataString());
		click(R.id.btnFacebook);
		assertEquals(MainActivity.APP_CHATIX_FACEBOOK, shadowOf(activity).getNextStartedActivity().getDataString());
		click(R.id.btnConditions);
		assertEquals(MainActivity.PAGE_RELAT, page());
		assertEquals(0, ((Relat) field("currentRelat")).getId());
		assertTrue(text(R.id.relatText).contains("aceptas estas condiciones"));
		back();
		click(R.id.btnBookStyle);
		assertTrue(text(R.id.relatText).contains("frases claras"));
	}

	@Test
	public void librarySwitchReconnectsUnderKnownOtherContextOnly() {
		login("lectora1", "lectora1");
		assertEquals(View.VISIBLE, view(R.id.bibliotecaSurface).getVisibility());
		touch(R.id.btn_biblioteca);
		assertEquals(MainActivity.PAGE_BIBLIOTECA, page());
		type(R.id.eContext, "peliculas");
		click(R.id.btnOk);
		assertEquals(MainActivity.PAGE_BIBLIOTECA, page());
		type(R.id.eContext, "relatos");
		click(R.id.btnOk);
		waitFor(() -> page() == MainActivity.PAGE_MAIN_MENU);
		assertEquals("relatos", field("context"));
		assertEquals("relatos", activity.getSharedPreferences(MainActivity.PREFERENCES_FILE_NAME, 0).getString(MainActivity.SETTING_CONTEXT, null));
		touch(R.id.btn_biblioteca);
		click(R.id.btnOk);
		assertEquals(MainActivity.PAGE_BIBLIOTECA, page());
	}

	@Test
	public void backFollowsHistoryAndLeavesFromMenu() {
		start();
		click(R.id.btnTab2);
		assertEquals(MainActivity.PAGE_MAIN_AUTORS, page());
		clickText("Todos");
		assertEquals(MainActivity.PAGE_USUARIS, page());
		click(R.id.back_button);
		assertEquals(MainActivity.PAGE_MAIN_AUTORS, page());
		click(R.id.btnTab1);
		clickText("Love");
		clickRow(0);
		back();
		assertEquals(MainActivity.PAGE_RELATS, page());
		back();
		assertEquals(MainActivity.PAGE_MAIN_MENU, page());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noServerEndsOnErrorPageAndOkLeaves() {
		server.stop();
		start();
		assertEquals(MainActivity.PAGE_ERROR, page());
		assertEquals(activity.getString(R.string.error_socket), text(R.id.errorCode));
		click(R.id.btnOk);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keepAlivePingsAfterIdleTicksOnly() throws Exception {
		start();
		// The one-second timer also ticks on its own meanwhile, so a few ticks may be its.
		// Held, so the ping's answer can't clear busy before the loop has read it.
		int[] ticks = {0};
		held(() -> {
			while (!busy()) {
				activity.onTimer(null);
				ticks[0]++;
			}
		});
		assertTrue(ticks[0] > activity.PING_COUNTER - 30 && ticks[0] <= activity.PING_COUNTER);
		settle();
		assertEquals(MainActivity.PAGE_MAIN_MENU, page());
		// Closing the app stops its timer: a stopped timer takes no more tasks.
		controller.pause().stop().destroy();
		Field timer = TimerEx.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Timer stopped = (Timer) timer.get(field("timer"));
		assertThrows(IllegalStateException.class, () -> stopped.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 60000));
	}

	@Test
	public void shareOpensChooserWithTheText() {
		start();
		touch(R.id.btn_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertEquals("Te recomiendo Relatos: " + MainActivity.GOOGLE_PLAY, text);
	}
}
