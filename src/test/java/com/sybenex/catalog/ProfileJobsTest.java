/*
 * Robolectric tests of the signed-in user's own profile: opening it, editing and saving it, the
 * minimum-age check, setting the photo from the gallery or the camera, removing it, a refused
 * storage permission, and logging out. Each test drives MainActivity through the AppTestBase
 * helpers. It then reads the user back, either from the server with admin credentials or from the
 * activity's usuari field, to check both sides. Photos are real JPEG bytes from jpeg(), fed in
 * through Robolectric's content resolver or the JpegCamera shadow. The class runs in native
 * graphics mode so that bitmaps are real.
 */
package com.sybenex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.DatePicker;

import com.google.gson.JsonObject;
import com.sybenex.catalog.classes.Usuari;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import backend.Catalog;

/** My profile, my photo, log out. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AppTestBase {
	/**
	 * Reads a user's record from the server with admin credentials.
	 */
	private JsonObject serverUser(String nick) {
		return ask("admin", "admin1234", "action", "getAutor", "nick", nick).getAsJsonObject("usuari");
	}

	/**
	 * Returns the activity's signed-in user, which is null after logout.
	 */
	private Usuari usuari() {
		return (Usuari) field("usuari");
	}

	@Test
	public void userButtonOpensProfileLoginOrGuestPage() {
		start();
		click(R.id.yo_button);
		assertEquals(MainActivity.PAGE_LOGIN, page());
		controller.pause().stop().destroy();
		login("lectora1", "lectora1");
		click(R.id.yo_button);
		assertEquals(MainActivity.PAGE_PERFIL, page());
		assertEquals("lectora1", text(R.id.eNickname));
		controller.pause().stop().destroy();
		// expulsado can log in but gets the guest page instead of a profile.
		login("expulsado", "expulsado1");
		click(R.id.yo_button);
		assertEquals(MainActivity.PAGE_GUEST, page());
	}

	@Test
	public void editProfileReachesServerAndKeepsSoundAndVibration() {
		login("lectora1", "lectora1");
		click(R.id.yo_button);
		type(R.id.eAboutMe, "Leo de noche");
		type(R.id.eWebPage, "https://lectora.test");
		// socParella selects the sex value the server stores as 3, checked below. The vibrate
		// check and the birth date are set on the views directly, and DatePicker months count from
		// 0, so 4 is May.
		click(R.id.socParella);
		((CheckBox) view(R.id.vibrateCheck)).setChecked(true);
		((DatePicker) view(R.id.datePicker)).updateDate(1991, 4, 12);
		click(R.id.btnOk);
		assertEquals(MainActivity.PAGE_MAIN_MENU, page());
		JsonObject saved = serverUser("lectora1");
		assertEquals("Leo de noche", saved.get("comentari").getAsString());
		assertEquals("https://lectora.test", saved.get("web").getAsString());
		assertEquals(3, saved.get("sexe").getAsInt());
		// Vibration is a local setting, so it is read from the app's shared preferences rather
		// than from the server.
		assertTrue(activity.getSharedPreferences(MainActivity.PREFERENCES_FILE_NAME, 0).getBoolean(MainActivity.SETTING_VIBRATE, false));
	}

	@Test
	public void birthDateUnderMinimumAgeShowsErrorAndSendsNothing() {
		// The server's minimum age is set to 13 before the app logs in.
		server.catalog("apps").params.addProperty("minAge", 13);
		login("lectora1", "lectora1");
		click(R.id.yo_button);
		// The birth date becomes 1 January five years back, an age of 4 or 5, which is below the
		// minimum of 13.
		Calendar now = Calendar.getInstance();
		((DatePicker) view(R.id.datePicker)).updateDate(now.get(Calendar.YEAR) - 5, 0, 1);
		type(R.id.eAboutMe, "Nada");
		click(R.id.btnOk);
		assertEquals(MainActivity.PAGE_PERFIL, page());
		assertEquals(activity.getString(R.string.error_age), text(R.id.errorMsg));
		// The server still holds its seeded text, so nothing was sent.
		assertEquals("Me gusta leer", serverUser("lectora1").get("comentari").getAsString());
	}

	/** A real JPEG, as the gallery or the camera hands it over. */
	static byte[] jpeg(int width, int height) {
		// A solid-colour bitmap of the requested size is compressed to JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 60, 40));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void galleryPhotoIsCroppedUploadedAndShown() {
		login("lectora1", "lectora1");
		click(R.id.yo_button);
		click(R.id.foto1);
		ShadowActivity shadow = shadowOf(activity);
		// Tapping the photo first opens ComboActivity to choose a source, and its second option is
		// the gallery.
		Intent combo = shadow.getNextStartedActivity();
		assertEquals(ComboActivity.class.getName(), combo.getComponent().getClassName());
		assertEquals(activity.getString(R.string.sourceGallery), combo.getStringArrayExtra("STRINGS")[1]);
		// The result code carries the chosen option's index: 1 picks the gallery here, and 0 picks
		// the camera in the camera test.
		shadow.receiveResult(combo, 1, null);
		Intent pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The picked URI is served by Robolectric's content resolver from a 300x300 JPEG.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(300, 300)));
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The upload finishes asynchronously, so the test waits until the user has an image.
		waitFor(() -> usuari().hasImage());
		String image = usuari().getImage();
		assertEquals(image, serverUser("lectora1").get("image").getAsString());
		// The new photo is stored on the server with statusImage false.
		assertFalse(serverUser("lectora1").get("statusImage").getAsBoolean());
		Bitmap uploaded = android.graphics.BitmapFactory.decodeByteArray(server.catalog("apps").image(image), 0, server.catalog("apps").image(image).length);
		// A square 300x300 source reaches the server still at 300x300.
		assertEquals(300, uploaded.getWidth());
		assertEquals(300, uploaded.getHeight());
		waitFor(() -> ((android.widget.ImageView) view(R.id.foto1)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
	}

	/** The test's camera: it hands over a real JPEG frame where Robolectric's hands an empty one. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(jpeg(640, 480), null);
		}
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void cameraPhotoIsTakenSavedAndUploaded() {
		// Registers one camera with id 0, so the activity has a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		login("lectora1", "lectora1");
		click(R.id.yo_button);
		click(R.id.foto1);
		ShadowActivity shadow = shadowOf(activity);
		// Result code 0 picks the first option, the camera.
		shadow.receiveResult(shadow.getNextStartedActivity(), 0, null);
		Intent cameraIntent = shadow.getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
		SurfaceView preview = camera.findViewById(R.id.surface);
		// Robolectric creates no real surface, so the surface callbacks are called by hand, with a
		// 320x240 size, before the picture is taken.
		camera.surfaceCreated(preview.getHolder());
		camera.surfaceChanged(preview.getHolder(), 0, 320, 240);
		held(() -> assertTrue(camera.findViewById(R.id.btnTakePicture).performClick()));
		// After the shot, the taken picture is shown in pictureSurface so it can be saved or
		// cancelled.
		assertEquals(View.VISIBLE, camera.findViewById(R.id.pictureSurface).getVisibility());
		held(() -> assertTrue(camera.findViewById(R.id.btnSavePicture).performClick()));
		// Saving ends with RESULT_CANCELED, and that code is handed back to the main activity
		// unchanged. The photo must still reach the server.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		shadow.receiveResult(cameraIntent, shadowOf(camera).getResultCode(), null);
		waitFor(() -> usuari().hasImage());
		assertEquals(usuari().getImage(), serverUser("lectora1").get("image").getAsString());
	}

	@Test
	public void refusingStorageShowsPermissionsPage() {
		// The storage write permission is denied at the application level before the activity
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SERVER", "localhost:" + server.getPort());
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> page() == MainActivity.PAGE_MAIN_MENU);
		// The permission callback is invoked directly with request code 0 and a result of -1,
		// which is PackageManager.PERMISSION_DENIED.
		activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
		settle();
		assertEquals(MainActivity.PAGE_PERMISIONS_ERROR, page());
	}

	@Test
	public void removePhotoClearsItHereAndOnServer() {
		Catalog.Session session = new Catalog.Session();
		// The photo is set up straight through the server's catalog in its own session (log in as
		// escritor, upload, log out), so the app finds it already there.
		server.catalog("apps").handle(session, Map.of("action", "login", "nick", "escritor", "password", "escritor1"));
		server.catalog("apps").upload(session, Map.of("action", "imageUser", "nick", "escritor"), jpeg(300, 300));
		server.catalog("apps").handle(session, Map.of("action", "logout"));
		login("escritor", "escritor1");
		click(R.id.yo_button);
		assertTrue(usuari().hasImage());
		click(R.id.foto1_delete);
		assertFalse(usuari().hasImage());
		// An absent image property reads as null.
		assertTrue(serverUser("escritor").get("image") == null);
	}

	@Test
	public void logoutForgetsUserAndAdminFamilies() {
		login("admin", "admin1234");
		// The Complaints tile shows for the admin and must be gone after logout.
		assertNotNull(findText(view(R.id.menuSurface), "Complaints"));
		click(R.id.yo_button);
		click(R.id.btnLogout);
		assertNull(usuari());
		assertEquals(MainActivity.PAGE_MAIN_MENU, page());
		assertNull(findText(view(R.id.menuSurface), "Complaints"));
		// The logged-in users list for family -51 is asked for anonymously. Searching for the
		// quoted "admin" matches only a JSON string that is exactly admin, not, for example,
		// admin1234.
		assertFalse(ask(null, null, "action", "getLoggedUsuarios", "idFamilia", "-51").toString().contains("\"admin\""));
		controller.pause().stop().destroy();
		// A fresh start after the activity is destroyed still has no user, so the logout holds
		// across restarts.
		start();
		assertNull(usuari());
	}
}
