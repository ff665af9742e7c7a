/*
 * Robolectric tests of private messages: the inbox and sent tabs, reading, replying, sending and
 * deleting. Each test drives MainActivity through the AppTestBase helpers as a seeded user. It
 * then checks both the activity's state and the server's, asking the server again under the
 * sender's or receiver's own credentials so that a change made on one side can be seen from the
 * other. Tests that need a second user destroy the activity controller and log in afresh.
 */
package com.sybenex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Missatge;


import org.junit.Test;


/** Private messages. */
public class MessageJobsTest extends AppTestBase {
	/**
	 * Returns the "missatges" array that the given action yields for that user, such as
	 * getMensajesRecibidos or getMensajesEnviados.
	 */
	private JsonArray serverList(String nick, String password, String action) {
		return ask(nick, password, "action", action).getAsJsonArray("missatges");
	}

	/**
	 * Scans the list in order by the id field. It returns null when no message has that id, so a
	 * chained get(...) then fails with NullPointerException.
	 */
	private static JsonObject byId(JsonArray list, int id) {
		for (int n = 0; n < list.size(); n++) if (list.get(n).getAsJsonObject().get("id").getAsInt() == id) return list.get(n).getAsJsonObject();
		return null;
	}

	/**
	 * Returns row n of the list model the activity currently shows. A row that is not a Missatge
	 * throws ClassCastException.
	 */
	private Missatge row(int n) {
		return (Missatge) ((Familia) field("currentFamilia")).getItem(n);
	}

	@Test
	public void unreadBadgeShowsTheServersCount() {
		login("lectora1", "lectora1");
		ImageView badge = view(R.id.unread_mensajes);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// getCreatedFromResId tells which drawable resource the badge image came from.
		// icona_unread1 is the one this test expects for lectora1's seeded unread messages.
		assertEquals(R.drawable.icona_unread1, shadowOf(badge.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void inboxAndSentTabsAndVisitorGoesToGuestPage() {
		start();
		touch(R.id.btn_mensajes);
		assertEquals(MainActivity.PAGE_GUEST, page());
		// The visitor's activity is torn down completely, so the logged-in part starts from a
		// fresh activity.
		controller.pause().stop().destroy();
		login("lectora1", "lectora1");
		touch(R.id.btn_mensajes);
		assertEquals(MainActivity.PAGE_MISSATGES_IN, page());
		assertEquals("Gracias", row(0).getSubject());
		// The subject must come out the same from the model and from the drawn row.
		assertEquals("Gracias", rowTitle(0));
		click(R.id.btnTab2);
		assertEquals(MainActivity.PAGE_MISSATGES_OUT, page());
		assertEquals("Hola", row(0).getSubject());
		click(R.id.btnTab1);
		assertEquals(MainActivity.PAGE_MISSATGES_IN, page());
	}

	@Test
	public void readingMarksItReadForTheSender() {
		login("lectora1", "lectora1");
		touch(R.id.btn_mensajes);
		// Row 1 of lectora1's inbox is message 1, the welcome message whose server status is
		// checked below.
		clickRow(1);
		assertEquals(MainActivity.PAGE_MISSATGE, page());
		assertTrue(text(R.id.missatgeText).contains("bienvenida"));
		// The read state is checked from the sender's side: in the admin's sent list, message 1
		// must have status 2.
		assertEquals(2, byId(serverList("admin", "admin1234", "getMensajesEnviados"), 1).get("status").getAsInt());
	}

	@Test
	public void replyAndResendFillTheComposePage() {
		login("lectora1", "lectora1");
		touch(R.id.btn_mensajes);
		clickRow(1);
		touch(R.id.btn_response);
		assertEquals(MainActivity.PAGE_SEND_MISSATGE, page());
		assertTrue(text(R.id.eNickReceiver).contains("admin"));
		// A reply fixes the receiver, so the field is disabled, and the subject is taken from the
		// original message with a Fwd: prefix.
		assertFalse(view(R.id.eNickReceiver).isEnabled());
		assertEquals("Fwd: Bienvenida", text(R.id.eAsunto));
		back();
		touch(R.id.btn_resend);
		// Resending, unlike replying, leaves the receiver editable.
		assertTrue(view(R.id.eNickReceiver).isEnabled());
	}

	@Test
	public void sendChecksThenReachesTheReceiver() {
		login("lectora1", "lectora1");
		touch(R.id.btn_mensajes);
		touch(R.id.btn_send_email);
		assertEquals(MainActivity.PAGE_SEND_MISSATGE, page());
		type(R.id.eResponse, "Hola");
		// The checks fire in this order: missing receiver, sending to oneself, then an empty
		// message. Each failed send stays on the compose page and shows its error.
		click(R.id.btnSend);
		assertEquals(activity.getString(R.string.missatge_no_nick), text(R.id.errorMsg));
		type(R.id.eNickReceiver, "lectora1");
		click(R.id.btnSend);
		assertEquals(activity.getString(R.string.missatge_no_self), text(R.id.errorMsg));
		// A leading @ on the nick is accepted, since the send below reaches escritor.
		type(R.id.eNickReceiver, "@escritor");
		type(R.id.eResponse, "");
		click(R.id.btnSend);
		assertEquals(activity.getString(R.string.missatge_no_missatge), text(R.id.errorMsg));
		type(R.id.eAsunto, "Pregunta");
		type(R.id.eResponse, "¿Cuándo sale el próximo?");
		click(R.id.btnSend);
		assertEquals(MainActivity.PAGE_MISSATGES_IN, page());
		// The test reads escritor's first received message, so the new message must head the
		// server's list.
		assertEquals("Pregunta", serverList("escritor", "escritor1", "getMensajesRecibidos").get(0).getAsJsonObject().get("subject").getAsString());
	}

	@Test
	public void unvalidatedSenderMayOnlyWriteToAdmin() {
		login("novato1", "novato1");
		touch(R.id.btn_mensajes);
		touch(R.id.btn_send_email);
		type(R.id.eNickReceiver, "escritor");
		type(R.id.eResponse, "Hola");
		click(R.id.btnSend);
		// Instead of sending, the app takes novato1 to the guest page.
		assertEquals(MainActivity.PAGE_GUEST, page());
	}

	@Test
	public void deleteOnThisSideShowDeletedAndRestore() {
		login("lectora1", "lectora1");
		touch(R.id.btn_mensajes);
		ListView list = view(R.id.listView);
		// getView with a null convertView builds a new row. Clicking its checkMissatge selects row
		// 0 before btn_delete is pressed.
		held(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.checkMissatge).performClick());
		touch(R.id.btn_delete);
		assertTrue(byId(serverList("lectora1", "lectora1", "getMensajesRecibidos"), 2).get("receiverEliminat").getAsBoolean());
		// Deleting flags only the receiver's side: the sender still sees message 2 as not deleted.
		assertFalse(byId(serverList("escritor", "escritor1", "getMensajesEnviados"), 2).get("senderEliminat").getAsBoolean());
		controller.pause().stop().destroy();
		start();
		touch(R.id.btn_mensajes);
		// After a fresh start the deleted message is hidden, so row 0 has no title view.
		assertEquals(null, rowTitle(0));
		// checkDeleted brings deleted messages back into the list, and deleting an already deleted
		// message restores it on the server.
		held(() -> ((android.widget.CheckBox) view(R.id.checkDeleted)).toggle());
		settle();
		assertEquals("Gracias", rowTitle(0));
		ListView shown = view(R.id.listView);
		held(() -> shown.getAdapter().getView(0, null, shown).findViewById(R.id.checkMissatge).performClick());
		touch(R.id.btn_delete);
		assertFalse(byId(serverList("lectora1", "lectora1", "getMensajesRecibidos"), 2).get("receiverEliminat").getAsBoolean());
	}

	@Test
	public void checkAllDeletesJustTheShownMessages() {
		login("lectora1", "lectora1");
		touch(R.id.btn_mensajes);
		ListView list = view(R.id.listView);
		held(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.checkMissatge).performClick());
		touch(R.id.btn_delete);
		// checkAll then selects the shown rows, so the second delete flags message 1 as well.
		// Message 2 stays flagged from the first delete.
		held(() -> view(R.id.checkAll).performClick());
		touch(R.id.btn_delete);
		JsonArray inbox = serverList("lectora1", "lectora1", "getMensajesRecibidos");
		assertTrue(byId(inbox, 1).get("receiverEliminat").getAsBoolean());
		assertTrue(byId(inbox, 2).get("receiverEliminat").getAsBoolean());
	}

	/** The subject that row n shows, or null for a hidden row. */
	private String rowTitle(int n) {
		ListView list = view(R.id.listView);
		// A fresh row is built for position n. findViewById returns null when that row's layout
		// has no titleMissatge view.
		android.widget.TextView title = list.getAdapter().getView(n, null, list).findViewById(R.id.titleMissatge);
		return title == null ? null : title.getText().toString();
	}
}
