package com.sybenex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;


import org.junit.Test;


/** Authors, an author's page, and search. */
public class AuthorJobsTest extends AppTestBase {
	private JsonObject serverUser(String nick, String as, String password) {
		return ask(as, password, "action", "getAutor", "nick", nick).getAsJsonObject("usuari");
	}

	private void openEscritor() {
		click(R.id.btnTab2);
		assertEquals(MainActivity.PAGE_MAIN_AUTORS, page());
		clickText("Todos");
		assertEquals(MainActivity.PAGE_USUARIS, page());
		drawList();
		for (int n = 0; n < 3; n++) {
			if (((Usuari) ((Familia) field("currentFamilia")).getItem(n)).getNick().equals("escritor")) clickRow(n);
		}
		assertEquals(MainActivity.PAGE_USUARI, page());
	}

	@Test
	public void authorTilesOpenTheirListsAndAdminSeesAdminOnes() {
		start();
		click(R.id.btnTab2);
		assertTrue(findText(view(R.id.menuSurface), "Autores nuevos") != null);
		assertTrue(findText(view(R.id.menuSurface), "Usuarios nuevos") == null);
		clickText("Todos");
		assertEquals(MainActivity.PAGE_USUARIS, page());
		drawList();
		Familia todos = (Familia) field("currentFamilia");
		assertEquals(-3, todos.getItem(todos.getItems().size() - 1).getItemType());
		assertEquals(4, todos.getItems().size());
		controller.pause().stop().destroy();
		login("admin", "admin1234");
		click(R.id.btnTab2);
		clickText("Usuarios nuevos");
		assertEquals("novato1", ((Usuari) ((Familia) field("currentFamilia")).getItem(0)).getNick());
	}

	@Test
	public void authorPageShowsTheCardAndTheirStoriesOpen() {
		start();
		openEscritor();
		assertEquals("@escritor", text(R.id.usuariNick));
		assertTrue(text(R.id.eAboutMe).contains("relatos cortos"));
		assertTrue(text(R.id.usuariNumRelats).startsWith("10 "));
		touch(R.id.btn_relatos_usuari);
		assertEquals(MainActivity.PAGE_RELATS, page());
		clickRow(0);
		assertEquals(MainActivity.PAGE_RELAT, page());
		assertEquals("@escritor", text(R.id.relatAutor));
	}

	@Test
	public void followTogglesOnServerAndVisitorSendsNothing() {
		start();
		openEscritor();
		touch(R.id.btn_favoritos);
		assertEquals(MainActivity.PAGE_GUEST, page());
		controller.pause().stop().destroy();
		login("lectora1", "lectora1");
		assertEquals("escritor", favouriteAuthors().getNick());
		back();
		click(R.id.btnTab1);
		openEscritor();
		String before = text(R.id.usuariFolowers);
		assertTrue(((Usuari) field("currentUsuari")).isFavorit());
		touch(R.id.btn_favoritos);
		assertFalse(serverUser("escritor", "lectora1", "lectora1").get("favorit").getAsBoolean());
		assertEquals(0, serverUser("escritor", "admin", "admin1234").get("followers").getAsInt());
		assertNotEquals(before, text(R.id.usuariFolowers));
		// "Autores favoritos", opened before, drops the author unfollowed.
		back();
		back();
		click(R.id.btnTab1);
		assertTrue(favouriteAuthors().getItemType() < 0);
	}

	/** Opens "Autores favoritos" from the authors tab and returns its first row. */
	private Usuari favouriteAuthors() {
		click(R.id.btnTab2);
		clickText("Autores favoritos");
		assertEquals(MainActivity.PAGE_USUARIS, page());
		return (Usuari) ((Familia) field("currentFamilia")).getItem(0);
	}

	@Test
	public void writeToAuthorOpensComposeWithReceiver() {
		login("lectora1", "lectora1");
		openEscritor();
		touch(R.id.btn_missatge);
		assertEquals(MainActivity.PAGE_SEND_MISSATGE, page());
		assertTrue(text(R.id.eNickReceiver).contains("escritor"));
	}

	@Test
	public void searchStoriesAndAuthors() {
		start();
		touch(R.id.btn_buscar);
		assertEquals(MainActivity.PAGE_SEARCH, page());
		click(R.id.btnSearch);
		assertEquals(MainActivity.PAGE_SEARCH, page());
		type(R.id.eSearchRelat, "la");
		click(R.id.btnSearch);
		assertEquals(MainActivity.PAGE_RELATS, page());
		assertTrue(((Familia) field("currentFamilia")).getItems().size() > 2);
		back();
		type(R.id.eSearchRelat, "el faro");
		click(R.id.btnSearch);
		assertEquals(MainActivity.PAGE_RELAT, page());
		assertEquals(10, ((Relat) field("currentRelat")).getId());
		back();
		assertEquals(MainActivity.PAGE_SEARCH, page());
		click(R.id.btnSearchUsuari);
		type(R.id.eSearchUsuari, "escritor");
		click(R.id.btnSearch);
		assertEquals(MainActivity.PAGE_USUARI, page());
		assertEquals("@escritor", text(R.id.usuariNick));
		back();
		click(R.id.btnSearchRelat);
		assertEquals("el faro", text(R.id.eSearchRelat));
	}
}
