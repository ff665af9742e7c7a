package com.sybenex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.sybenex.catalog.classes.Usuari;

import org.junit.Test;

public class AccountTest extends AppTestBase {
	@Test
	public void startConnectsAndShowsMainMenuWithServerFamilies() {
		start();
		assertEquals(MainActivity.PAGE_MAIN_MENU, page());
		LinearLayout menu = view(R.id.menuSurface);
		assertTrue(menu.getChildCount() > 0);
		assertTrue(allText(menu).contains("Mystery"));
		assertNull(field("usuari"));
	}

	@Test
	public void loginWithRightPasswordAndWithWrongOne() {
		start();
		click(R.id.yo_button);
		assertEquals(MainActivity.PAGE_LOGIN, page());
		type(R.id.eUserId, "lectora1");
		type(R.id.ePassword, "mala");
		click(R.id.btnOk);
		assertEquals(MainActivity.PAGE_LOGIN, page());
		assertEquals(activity.getString(R.string.error_authentication), text(R.id.errorMsg));
		type(R.id.eUserId, "lectora1");
		type(R.id.ePassword, "lectora1");
		click(R.id.btnOk);
		assertEquals(MainActivity.PAGE_MAIN_MENU, page());
		assertEquals("lectora1", ((Usuari) field("usuari")).getNick());
	}

	@Test
	public void registerChecksNickThenLogsInTheNewUser() {
		start();
		click(R.id.yo_button);
		touch(R.id.btn_register);
		assertEquals(MainActivity.PAGE_REGISTER, page());
		type(R.id.eNick, "corto");
		type(R.id.eEmail, "nueva@relatos.test");
		type(R.id.ePassword, "secreta1");
		type(R.id.eVerifyPassword, "secreta1");
		click(R.id.btnOk);
		assertEquals(activity.getString(R.string.error_small_nick), text(R.id.errorMsg));
		type(R.id.eNick, "nuevaautora");
		type(R.id.ePassword, "secreta1");
		type(R.id.eVerifyPassword, "secreta1");
		click(R.id.btnOk);
		assertEquals(MainActivity.PAGE_MAIN_MENU, page());
		assertEquals("nuevaautora", ((Usuari) field("usuari")).getNick());
		assertNotNull(ask(null, null, "action", "getAutor", "nick", "nuevaautora").get("usuari"));
	}

	@Test
	public void guestContinuesToMainMenu() {
		start();
		click(R.id.yo_button);
		touch(R.id.btn_guest);
		assertEquals(MainActivity.PAGE_MAIN_MENU, page());
		assertNull(field("usuari"));
	}

	@Test
	public void savedUserLogsInByItselfOnNextStart() {
		storeUser("escritor", "escritor1");
		start();
		assertEquals(MainActivity.PAGE_MAIN_MENU, page());
		assertEquals("escritor@relatos.test", ((Usuari) field("usuari")).getEmail());
	}

	static String allText(android.view.View v) {
		if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			for (int n = 0; n < ((android.view.ViewGroup) v).getChildCount(); n++) sb.append(allText(((android.view.ViewGroup) v).getChildAt(n)));
		}
		return sb.toString();
	}
}
