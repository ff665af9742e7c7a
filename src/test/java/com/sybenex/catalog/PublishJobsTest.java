/*
 * Robolectric tests of writing, editing, illustrating, publishing and reporting stories, and of
 * the admin's moderation of stories and users. Each test drives MainActivity through the
 * AppTestBase helpers as a seeded user, then rereads the story or user from the server to check
 * that the change landed. Stories are fetched with admin credentials and users anonymously.
 * openFromTile and openAuthor are the shared routes to a story page or an author page. Several
 * tests show that btnLeft and btnRight change meaning with the state of the story or user on
 * display.
 */
package com.sybenex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import backend.Catalog;

/** Write and publish a story, report one, and moderate. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishJobsTest extends AppTestBase {
	/**
	 * Reads one story by id with admin credentials.
	 */
	private JsonObject serverRelat(int id) {
		return ask("admin", "admin1234", "action", "getRelato", "idRelato", String.valueOf(id)).getAsJsonObject("relat");
	}

	/** The id of the story with that title among escritor's own. */
	private int serverRelatByTitle(String title) {
		// Scans escritor's own stories (family -2) and returns the id of the first one whose title
		// matches. It throws AssertionError when none does.
		for (com.google.gson.JsonElement r : ask("escritor", "escritor1", "action", "getRelatosPropios", "idFamilia", "-2").getAsJsonArray("relats")) {
			if (r.getAsJsonObject().get("titol").getAsString().equals(title)) return r.getAsJsonObject().get("id").getAsInt();
		}
		throw new AssertionError("no story " + title);
	}

	private JsonObject serverUser(String nick) {
		// Uses no credentials, so the record is fetched as an anonymous visitor.
		return ask(null, null, "action", "getAutor", "nick", nick).getAsJsonObject("usuari");
	}

	private Relat relat() {
		return (Relat) field("currentRelat");
	}

	/** Opens the first story of a menu tile whose id is id. */
	private void openFromTile(String tile, int id) {
		clickText(tile);
		drawList();
		Familia family = (Familia) field("currentFamilia");
		// Rows that are not Relat items are skipped, and the index found is the one clicked.
		for (int n = 0; n < family.getItems().size(); n++) {
			if (family.getItem(n) instanceof Relat && ((Relat) family.getItem(n)).getId() == id) {
				clickRow(n);
				return;
			}
		}
		// Reaching this line means no story with that id is in the tile's list.
		throw new AssertionError(tile + " lacks " + id);
	}

	@Test
	public void writeCheckSaveEditAndFindInMyStories() {
		start();
		touch(R.id.btn_publish_relat);
		// A visitor tapping publish lands on the guest page.
		assertEquals(MainActivity.PAGE_GUEST, page());
		controller.pause().stop().destroy();
		login("escritor", "escritor1");
		// My stories, opened before the new one is written, shows it afterwards too.
		clickText("My stories");
		back();
		touch(R.id.btn_publish_relat);
		assertEquals(MainActivity.PAGE_EDIT_RELAT, page());
		Spinner spinner = view(R.id.spinner);
		// The family spinner holds four entries, and index 2 is chosen below.
		assertEquals(4, spinner.getAdapter().getCount());
		assertEquals(View.GONE, view(R.id.youtubeSurface).getVisibility());
		click(R.id.btnSave);
		// The title is checked before the family, so with no title the title error shows even
		// though no family is chosen either.
		assertEquals(activity.getString(R.string.publish_no_title), text(R.id.errorMsg));
		type(R.id.eTitle, "La niebla");
		type(R.id.eRelat, "La niebla lo cubri\u00f3 todo.");
		click(R.id.btnSave);
		assertEquals(activity.getString(R.string.publish_no_familia), text(R.id.errorMsg));
		((Spinner) view(R.id.spinner)).setSelection(2);
		// The title and text are typed again after the family is picked, before the save that
		// succeeds.
		type(R.id.eTitle, "La niebla");
		type(R.id.eRelat, "La niebla lo cubri\u00f3 todo.");
		click(R.id.btnSave);
		// A new story returns to the main menu and is saved unpublished.
		assertEquals(MainActivity.PAGE_MAIN_MENU, page());
		int id = serverRelatByTitle("La niebla");
		assertFalse(serverRelat(id).get("publicat").getAsBoolean());
		openFromTile("My stories", id);
		assertEquals("La niebla", text(R.id.relatTitol));
		// On the author's own story, btnLeft is the edit button.
		assertEquals(activity.getString(R.string.relat_editar), text(R.id.btnLeft));
		click(R.id.btnLeft);
		assertEquals(MainActivity.PAGE_EDIT_RELAT, page());
		type(R.id.eTitle, "La bruma");
		type(R.id.eRelat, "La niebla se fue.");
		click(R.id.btnSave);
		// Saving an edit, unlike saving a new story, returns to the story page, which shows the
		// new title and text.
		assertEquals(MainActivity.PAGE_RELAT, page());
		assertEquals("La niebla se fue.", serverRelat(id).get("relat").getAsString());
		assertEquals("La bruma", text(R.id.relatTitol));
		assertTrue(text(R.id.relatText).contains("La niebla se fue."));
	}

	@Test
	public void storyImageFromGalleryAndRemoved() {
		login("escritor", "escritor1");
		openFromTile("My stories", 22);
		click(R.id.btnLeft);
		assertEquals(MainActivity.PAGE_EDIT_RELAT, page());
		assertEquals(View.VISIBLE, view(R.id.foto1Surface).getVisibility());
		click(R.id.foto1);
		ShadowActivity shadow = shadowOf(activity);
		// As in the profile photo test, result code 1 picks the gallery option of the source
		// chooser.
		shadow.receiveResult(shadow.getNextStartedActivity(), 1, null);
		Intent pick = shadow.getNextStartedActivity();
		Uri picked = Uri.parse("content://media/internal/images/media/9");
		// A 900x900 JPEG is served for the picked URI.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(ProfileJobsTest.jpeg(900, 900)));
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The story being edited is held in the activity's editRelat field, and its image is set
		// once the upload finishes.
		Relat edited = (Relat) field("editRelat");
		waitFor(() -> edited.hasImage());
		assertEquals(edited.getImage(), serverRelat(22).get("image").getAsString());
		click(R.id.foto1_delete);
		// Removing the picture clears the image on the server.
		assertNull(serverRelat(22).get("image"));
	}

	@Test
	public void publishThenUnpublish() {
		login("escritor", "escritor1");
		openFromTile("My stories", 22);
		// On an unpublished story btnRight offers to publish, and after publishing it offers to
		// unpublish, so the same button toggles the state.
		assertEquals(activity.getString(R.string.relat_publicar), text(R.id.btnRight));
		click(R.id.btnRight);
		assertTrue(serverRelat(22).get("publicat").getAsBoolean());
		assertTrue(relat().isPublicat());
		assertEquals(activity.getString(R.string.relat_despublicar), text(R.id.btnRight));
		click(R.id.btnRight);
		assertFalse(serverRelat(22).get("publicat").getAsBoolean());
	}

	@Test
	public void reportNeedsReasonAndDetails() {
		start();
		// A visitor opens the first story under Love, which the last assertion expects to be story
		// 10.
		clickText("Love");
		clickRow(0);
		click(R.id.btnDenunciar);
		assertEquals(MainActivity.PAGE_DENUNCIAR_RELAT, page());
		// The reason is checked before the details: first no box is ticked, then a box is ticked
		// but there are no details.
		click(R.id.btnOk);
		assertEquals(activity.getString(R.string.error_complaint_reason), text(R.id.errorMsg));
		((CheckBox) view(R.id.cbReason1)).setChecked(true);
		click(R.id.btnOk);
		assertEquals(activity.getString(R.string.error_complaint_details), text(R.id.errorMsg));
		((CheckBox) view(R.id.cbReason1)).setChecked(true);
		type(R.id.eDetails, "Copiado de un libro");
		click(R.id.btnOk);
		assertEquals(MainActivity.PAGE_RELAT, page());
		// A sent report raises the story's report count to 1.
		assertEquals(1, serverRelat(10).get("numDenuncies").getAsInt());
	}

	@Test
	public void adminModeratesStories() {
		login("admin", "admin1234");
		openFromTile("Unvalidated", 23);
		// For an unvalidated story, btnLeft validates it.
		click(R.id.btnLeft);
		assertTrue(serverRelat(23).get("validat").getAsBoolean());
		// Two back() calls leave the story and then the tile's list, so the next tile is clicked
		// from the menu.
		back();
		back();
		openFromTile("Deleted", 25);
		// btnRight restores a deleted story here, and below it deletes a reported one.
		click(R.id.btnRight);
		assertFalse(serverRelat(25).get("eliminat").getAsBoolean());
		back();
		back();
		openFromTile("Complaints", 24);
		click(R.id.btnRight);
		assertTrue(serverRelat(24).get("eliminat").getAsBoolean());
		back();
		back();
		openFromTile("In edition", 22);
		// Story 22 is still in edition, so btnRight offers to publish it.
		assertEquals(activity.getString(R.string.relat_publicar), text(R.id.btnRight));
	}

	private void openAuthor(String nick) {
		// Authors are reached by nick through the search page.
		touch(R.id.btn_buscar);
		type(R.id.eSearchUsuari, nick);
		click(R.id.btnSearch);
		assertEquals(MainActivity.PAGE_USUARI, page());
	}

	@Test
	public void adminModeratesUsersAndOthersSeeNoPanels() {
		login("lectora1", "lectora1");
		click(R.id.btnTab2);
		openAuthor("novato1");
		// A non-admin sees neither the notice panel nor the admin panel. Either one may be GONE or
		// INVISIBLE.
		assertNotEquals(View.VISIBLE, view(R.id.avisSurface).getVisibility());
		assertNotEquals(View.VISIBLE, view(R.id.fitxaAdmin).getVisibility());
		controller.pause().stop().destroy();
		login("admin", "admin1234");
		click(R.id.btnTab2);
		openAuthor("novato1");
		assertEquals(activity.getString(R.string.usuari_validar), text(R.id.btnLeft));
		click(R.id.btnLeft);
		// Validating sets tipusUsuari to 0 on the server. btnRight then turns the disabled flag on
		// and off again.
		assertEquals(0, serverUser("novato1").get("tipusUsuari").getAsInt());
		assertEquals(activity.getString(R.string.usuari_deshabilitar), text(R.id.btnRight));
		click(R.id.btnRight);
		assertTrue(serverUser("novato1").get("eliminat").getAsBoolean());
		click(R.id.btnRight);
		assertFalse(serverUser("novato1").get("eliminat").getAsBoolean());
		((Spinner) view(R.id.spinner)).setSelection(2);
		// Spinner index 2 saved with btnOk stores tipusUsuari 1.
		click(R.id.btnOk);
		assertEquals(1, serverUser("novato1").get("tipusUsuari").getAsInt());
	}

	@Test
	public void adminApprovesPhotoAndDeletesStoriesOfExpelledAuthor() {
		Catalog.Session session = new Catalog.Session();
		server.catalog("apps").handle(session, Map.of("action", "login", "nick", "escritor", "password", "escritor1"));
		// The photo is uploaded through the server in escritor's own session, so the admin finds a
		// new photo to judge.
		server.catalog("apps").upload(session, Map.of("action", "imageUser", "nick", "escritor"), ProfileJobsTest.jpeg(300, 300));
		login("admin", "admin1234");
		click(R.id.btnTab2);
		openAuthor("escritor");
		// While the photo is pending, btnRight offers to reject it and btnLeft approves it.
		assertEquals(activity.getString(R.string.usuari_rebutjar), text(R.id.btnRight));
		click(R.id.btnLeft);
		assertTrue(serverUser("escritor").get("statusImage").getAsBoolean());
		// Once the photo is approved, btnRight expels the author instead.
		click(R.id.btnRight);
		assertTrue(serverUser("escritor").get("eliminat").getAsBoolean());
		click(R.id.btn_borrar_relatos_usuari);
		// Deleting the author's stories leaves the server's count at 0, and the local user shows
		// as expelled.
		assertEquals(0, serverUser("escritor").get("numRelats").getAsInt());
		assertTrue(((Usuari) field("currentUsuari")).isExpulsat());
	}
}
