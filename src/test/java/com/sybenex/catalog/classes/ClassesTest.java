/*
 * Unit tests that build the package's model objects, either directly or from JSON with Gson, and
 * check what their getters give back: names picked per language from "#lang:text#" strings, the
 * average rating after a personal vote changes, HTML tags stripped from text, history entries
 * compared with their objects, and user roles and ages.
 */
package com.sybenex.catalog.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.Calendar;

import org.junit.Test;

public class ClassesTest {
	/**
	 * A Gson with default settings maps JSON keys straight onto field names, so the keys in these
	 * tests must match the classes' fields.
	 */
	private final Gson gson = new Gson();

	@Test
	public void familyAndStoryNamesInTheChosenLanguage() {
		assertEquals("Love", gson.fromJson("{\"familia\":\"#es:Amor#en:Love#\"}", Familia.class).getFamilia("en"));
		assertEquals("Amor", gson.fromJson("{\"familia\":\"#es:Amor#en:Love#\"}", Familia.class).getFamilia("es"));
		// A name without the #lang: markup is expected back unchanged for any language asked.
		assertEquals("Autores nuevos", gson.fromJson("{\"familia\":\"Autores nuevos\"}", Familia.class).getFamilia("en"));
		Relat relat = new Relat();
		relat.setTitol("THE END");
		// An all-capitals title is expected back with only its first letter capitalised.
		assertEquals("The end", relat.getTitol("es"));
		relat = gson.fromJson("{\"titol\":\"#es:El faro#en:The lighthouse#\",\"relat\":\"<b>Era</b> una noche\"}", Relat.class);
		assertEquals("El faro", relat.getTitol("es"));
	}

	@Test
	public void changingMyVoteReplacesItInTheAverage() {
		Relat relat = new Relat();
		relat.setValoracio(4.0);
		relat.setNumVots(2);
		relat.changeValoracioPersonal(2);
		// Average 4.0 over 2 votes is a sum of 8; adding a first personal vote of 2 gives (8 + 2)
		// / 3 = 10/3.
		assertEquals(10.0 / 3, relat.getValoracio(), 1e-9);
		relat.changeValoracioPersonal(5);
		assertEquals(3, relat.getNumVots());
		// A changed vote replaces the old one instead of adding a vote: (8 + 5) / 3 = 13/3, and
		// the count stays 3.
		assertEquals(13.0 / 3, relat.getValoracio(), 1e-9);
		// A vote of 9 is expected to leave the average unchanged.
		relat.changeValoracioPersonal(9);
		assertEquals(13.0 / 3, relat.getValoracio(), 1e-9);
		// A vote of 0 removes the personal vote, so the count drops to 2 and the average goes back
		// to 8 / 2 = 4.0.
		relat.changeValoracioPersonal(0);
		assertEquals(2, relat.getNumVots());
		assertEquals(4.0, relat.getValoracio(), 1e-9);
	}

	@Test
	public void tagsAreStrippedAndALoneLessThanStays() {
		Comentari comentari = new Comentari();
		// A "<" that opens no tag must survive the stripping.
		comentari.setText("<b>3</b> < 5");
		comentari.eliminaHtml();
		assertEquals("3 < 5", comentari.getText());
		Missatge missatge = new Missatge();
		missatge.setSubject("<i>1</i> < 2");
		missatge.eliminaHtml();
		assertEquals("1 < 2", missatge.getSubject());
		Relat relat = new Relat();
		relat.setRelat("<p>a</p> < b");
		relat.eliminaHtml();
		assertEquals("a < b", relat.getRelat());
		Usuari usuari = new Usuari();
		usuari.setComentari("<b>x</b> < y");
		usuari.eliminaHtml();
		assertEquals("x < y", usuari.getComentari());
	}

	@Test
	public void historyEntryDiffersFromOneWithoutItsObjects() {
		Familia familia = new Familia(1);
		Relat relat = new Relat(10);
		Page page = new Page(7, familia, null, relat);
		assertTrue(page.equals(7, familia, null, relat));
		// The same number with a null family or a null relat must not match, so the comparison
		// depends on the objects and not only on the number.
		assertFalse(page.equals(7, null, null, relat));
		assertFalse(page.equals(7, familia, null, null));
	}

	@Test
	public void usersRolesAndAge() {
		Usuari usuari = gson.fromJson("{\"nick\":\"lectora1\",\"tipusUsuari\":-1}", Usuari.class);
		assertTrue(usuari.isGuest());
		assertFalse(usuari.isValidat());
		// Type 1 is expected to be VIP, yet an eliminated user is not validated.
		usuari = gson.fromJson("{\"nick\":\"vipautor\",\"tipusUsuari\":1,\"eliminat\":true}", Usuari.class);
		assertTrue(usuari.isVIP());
		assertFalse(usuari.isValidat());
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so the month is passed as 0-11; a birthday falling today,
		// 20 years back, gives 20.
		usuari.setDataNaixement(today.get(Calendar.DATE), today.get(Calendar.MONTH), today.get(Calendar.YEAR) - 20);
		assertEquals(20, usuari.getEdat());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// With the birthday still to come tomorrow, the age is one year less: 19.
		assertEquals(19, Usuari.calculaAnys(tomorrow.get(Calendar.DATE), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.YEAR) - 20));
		Relat draft = gson.fromJson("{\"nick\":\"vipautor\"}", Relat.class);
		assertTrue(draft.canEdit(gson.fromJson("{\"nick\":\"vipautor\"}", Usuari.class)));
		assertFalse(draft.canEdit(gson.fromJson("{\"nick\":\"lectora1\"}", Usuari.class)));
		// A web address that already has a scheme is expected back unchanged.
		usuari.setWeb("https://vipautor.example");
		assertEquals("https://vipautor.example", usuari.getCompletWeb());
	}
}
