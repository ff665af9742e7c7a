package com.sybenex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Relat;

import org.junit.Test;

/** Browse the catalogue, read a story, rate it, keep it, comment on it. */
public class CatalogJobsTest extends AppTestBase {
	private Familia openFamily() {
		return (Familia) field("currentFamilia");
	}

	@Test
	public void familyTileOpensItsList() {
		start();
		clickText("Mystery");
		assertEquals(MainActivity.PAGE_RELATS, page());
		assertEquals("Mystery", text(R.id.btnTabTitle));
		assertTrue(AccountTest.allText(((ListView) view(R.id.listView)).getAdapter().getView(0, null, view(R.id.listView))).contains("La llave perdida"));
	}

	@Test
	public void longListPagesOnUntilAnEmptyBatch() {
		start();
		clickText("New");
		assertEquals(MainActivity.PAGE_RELATS, page());
		drawList();
		drawList();
		// 14 listed stories: ten, then four, then an empty batch that closes the list.
		Familia family = openFamily();
		assertEquals(-3, family.getItem(family.getItems().size() - 1).getItemType());
		int stories = 0;
		for (int n = 0; n < family.getItems().size(); n++) if (family.getItem(n) instanceof Relat && ((Relat) family.getItem(n)).getId() >= 0) stories++;
		assertEquals(14, stories);
	}

	@Test
	public void readStoryAndGoToNeighbours() {
		start();
		clickText("Mystery");
		clickRow(0);
		assertEquals(MainActivity.PAGE_RELAT, page());
		assertEquals("La llave perdida", text(R.id.relatTitol));
		assertTrue(text(R.id.relatText).contains("llave del desv"));
		assertEquals("@escritor", text(R.id.relatAutor));
		touch(R.id.nextRelatText);
		assertEquals("El tren de las seis", text(R.id.relatTitol));
		touch(R.id.previousRelatText);
		assertEquals("La llave perdida", text(R.id.relatTitol));
		// Each story reached through back shows its text again.
		back();
		assertEquals("El tren de las seis", text(R.id.relatTitol));
		back();
		assertTrue(text(R.id.relatText).contains("llave del desv"));
		click(R.id.relatAutor);
		assertEquals(MainActivity.PAGE_USUARI, page());
		assertEquals(", " + ask(null, null, "action", "getAutor", "nick", "escritor").getAsJsonObject("usuari").get("edat").getAsInt(), text(R.id.eEdat));
	}

	@Test
	public void familyLinkOpensTheListTheStoryCameFrom() {
		start();
		clickText("Mystery");
		clickRow(0);
		click(R.id.relatFamilia);
		assertEquals(MainActivity.PAGE_RELATS, page());
		assertEquals("Mystery", text(R.id.btnTabTitle));
		assertEquals(11, ((Relat) openFamily().getItem(0)).getId());
	}

	/** Logs in as lectora1 and opens "El faro" (id 10: votes 4 and 5, two comments, her favourite). */
	private Relat openFaro() {
		login("lectora1", "lectora1");
		clickText("Love");
		clickRow(0);
		assertEquals("El faro", text(R.id.relatTitol));
		return (Relat) field("currentRelat");
	}

	private com.google.gson.JsonObject serverRelat(int id, String nick, String password) {
		return ask(nick, password, "action", "getRelato", "idRelato", String.valueOf(id)).getAsJsonObject("relat");
	}

	@Test
	public void zoomChangesTextSizeWithinLimitsAndKeepsIt() {
		openFaro();
		int size = (Integer) field("relatTextSize");
		touch(R.id.btn_zoom_in);
		assertEquals(size + 2, (int) (Integer) field("relatTextSize"));
		assertEquals(size + 2, activity.getSharedPreferences(MainActivity.PREFERENCES_FILE_NAME, 0).getInt(MainActivity.SETTING_RELAT_TEXT_SIZE, 0));
		float density = activity.getResources().getDisplayMetrics().density;
		for (int n = 0; n < 20; n++) touch(R.id.btn_zoom_in);
		int max = (Integer) field("relatTextSize");
		assertTrue(max <= density * 32);
		// The limits hold on the next story too.
		touch(R.id.nextRelatText);
		touch(R.id.btn_zoom_in);
		assertEquals(max, (int) (Integer) field("relatTextSize"));
		for (int n = 0; n < 20; n++) touch(R.id.btn_zoom_out);
		int min = (Integer) field("relatTextSize");
		assertTrue(min >= density * 12);
		touch(R.id.previousRelatText);
		touch(R.id.btn_zoom_out);
		assertEquals(min, (int) (Integer) field("relatTextSize"));
	}

	@Test
	public void rateReachesServerAndEveryList() {
		Relat relat = openFaro();
		assertEquals(View.VISIBLE, view(R.id.starsSurface).getVisibility());
		// Her earlier 4 is replaced: (1 + 5) / 2.
		touch(R.id.btn_stars1);
		assertEquals(2, relat.getNumVots());
		assertEquals("3.00/2", text(R.id.relatEstrelles).replace(',', '.'));
		assertEquals(1, serverRelat(10, "lectora1", "lectora1").get("valoracioPersonal").getAsInt());
		assertEquals(3.0, serverRelat(10, "escritor", "escritor1").get("valoracio").getAsDouble(), 1e-9);
	}

	@Test
	public void visitorSeesNoStarsAndFavouriteSendsToGuestPage() {
		start();
		clickText("Love");
		clickRow(0);
		assertNotEquals(View.VISIBLE, view(R.id.starsSurface).getVisibility());
		touch(R.id.btn_favoritos);
		assertEquals(MainActivity.PAGE_GUEST, page());
	}

	@Test
	public void favouriteTogglesOnServerAndInMyFavourites() {
		Relat relat = openFaro();
		assertTrue(relat.isFavorit());
		touch(R.id.btn_favoritos);
		assertFalse(serverRelat(10, "lectora1", "lectora1").get("favorit").getAsBoolean());
		touch(R.id.btn_favoritos);
		assertTrue(serverRelat(10, "lectora1", "lectora1").get("favorit").getAsBoolean());
		Familia favourites = null;
		for (Familia f : (Familia[]) field("familiesRelats")) if (f != null && f.getId() == -6) favourites = f;
		Familia mine = favourites;
		waitFor(() -> mine.getItem(0) instanceof Relat && ((Relat) mine.getItem(0)).getId() == 10);
	}

	@Test
	public void keepReadingSurvivesRestart() {
		openFaro();
		android.widget.ScrollView scroll = view(R.id.scrollView);
		scroll.scrollTo(0, 40);
		dispatchScrollChanged(scroll);
		assertTrue(((Relat) field("currentRelat")).getScrollY() > 0);
		// Back to the list, to the menu, and out of the app.
		for (int n = 0; n < 3; n++) back();
		assertTrue(activity.isFinishing());
		start();
		clickText("Keep reading");
		assertEquals(MainActivity.PAGE_RELATS, page());
		assertEquals(10, ((Relat) ((Familia) field("currentFamilia")).getItem(0)).getId());
	}

	@Test
	public void commentsLoadAddDeleteAndRestore() {
		Relat relat = openFaro();
		touch(R.id.btn_comentaris);
		assertEquals(MainActivity.PAGE_COMENTARIS, page());
		ListView list = view(R.id.listView);
		assertEquals("Me ha encantado", text(list, 0));
		touch(R.id.btnSend);
		assertEquals(2, relat.getNumComentaris());
		type(R.id.eMissatge, "Precioso final");
		touch(R.id.btnSend);
		assertEquals(3, relat.getNumComentaris());
		assertEquals(3, serverRelat(10, "escritor", "escritor1").get("numComentaris").getAsInt());
		// The comment just added is deleted and restored on the server.
		held(() -> assertTrue(list.getAdapter().getView(2, null, list).findViewById(R.id.imDelete).performClick()));
		settle();
		assertEquals(2, serverRelat(10, "escritor", "escritor1").get("numComentaris").getAsInt());
		held(() -> assertTrue(list.getAdapter().getView(2, null, list).findViewById(R.id.imDelete).performClick()));
		settle();
		assertEquals(3, serverRelat(10, "escritor", "escritor1").get("numComentaris").getAsInt());
	}

	private static String text(ListView list, int row) {
		return ((android.widget.TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tvMissatge)).getText().toString();
	}
}
