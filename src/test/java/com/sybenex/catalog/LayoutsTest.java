/*
 * Robolectric tests that the app's layouts and activities hold what the app's code expects. The
 * LAYOUTS table drives one test. Each entry is split into a layout name and id:Type pairs, and
 * both names are resolved by reflection on the generated R.layout and R.id classes, so a misspelt
 * or removed resource fails with NoSuchFieldException rather than an assertion. The other two
 * tests start MainActivity against a server that never answers, so it stays on its logo page, and
 * start ComboActivity and CameraActivity directly. The tests share no state beyond the constant
 * table.
 */
package com.sybenex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric runs each test on the JVM with a simulated Android framework, so activities and
 * inflaters work without a device and resources come from the app's compiled R classes.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
	/** Each layout the code inflates, with every view it looks up there and the type it casts to. */
	private static final String[] LAYOUTS = {
		"activity_camera surface:SurfaceView",
		"activity_combo comboCaption:TextView comboSurface:LinearLayout btnCancel:Button",
		"activity_main surface:LinearLayout publicitatSurfaceBottom:LinearLayout",
		"camera_top pictureSurface:LinearLayout imTakedPicture:ImageView btnCancelPicture:ImageView btnTakePicture:ImageView btnSavePicture:ImageView",
		"combo_option layoutOption:LinearLayout layoutOptionText:TextView",
		"page_about_us back_button:LinearLayout btnConditions:Button btnBookStyle:Button btnVoteApp:Button btnSybenexWeb:Button btnFacebook:ImageView btnWeb:ImageView versionInfo:TextView serverInfo:TextView",
		"page_biblioteca imBackground:ImageView eContext:EditText btnOk:Button",
		"page_comentaris comentarisSurface:LinearLayout listView:ListView eMissatge:EditText btnSend:ImageView",
		"page_denunciar_relat back_button:LinearLayout scrollView:ScrollView cbReason1:CheckBox cbReason2:CheckBox cbReason3:CheckBox cbReason4:CheckBox eDetails:EditText errorSurface:LinearLayout errorMsg:TextView btnOk:Button",
		"page_edit_relat back_button:LinearLayout scrollView:ScrollView foto1Surface:LinearLayout downloadingFoto:LinearLayout foto1:ImageView foto1_delete:ImageView spinner:Spinner eTitle:TextView eDescription:TextView eRelat:TextView youtubeSurface:LinearLayout eYouTube:TextView packageNameSurface:LinearLayout ePackageName:TextView grandesSeriesSurface:LinearLayout cbGrandesSeries:CheckBox cbAnonim:CheckBox errorSurface:LinearLayout errorMsg:TextView btnSendProgress:LinearLayout btnSave:Button",
		"page_error errorCode:TextView errorMessage:TextView btnOk:Button",
		"page_guest imBackground:ImageView guestText:TextView btnOk:Button btnCancel:Button",
		"page_login imBackground:ImageView eUserId:EditText ePassword:EditText errorSurface:LinearLayout errorMsg:TextView btnOkProgress:LinearLayout btnOk:Button btn_register:TextView btn_forgot_password:TextView btn_guest:TextView",
		"page_logo imBackground:ImageView imLogoRelatos:ImageView",
		"page_main_autors yo_button:ImageView about_button:ImageView btnTab1:LinearLayout btnTab2:LinearLayout bibliotecaSurface:LinearLayout btn_biblioteca:ImageView btn_publish_relat:ImageView btn_mensajes:ImageView unread_mensajes:ImageView btn_buscar:ImageView btn_share:ImageView scrollView:ScrollView menuSurface:LinearLayout",
		"page_main_menu yo_button:ImageView about_button:ImageView btnTab1:LinearLayout btnTab2:LinearLayout bibliotecaSurface:LinearLayout btn_biblioteca:ImageView btn_publish_relat:ImageView btn_mensajes:ImageView unread_mensajes:ImageView btn_buscar:ImageView btn_share:ImageView scrollView:ScrollView menuSurface:LinearLayout",
		"page_missatge btn_response:ImageView btn_resend:ImageView statusMissatge:ImageView titleMissatge:TextView missatgeId:TextView missatgeSender:TextView missatgeDataEnviat:TextView missatgeDataRebut:TextView downloadingSurface:LinearLayout missatgeText:TextView btn_response2:LinearLayout icon_response2:ImageView btn_resend2:LinearLayout",
		"page_missatges_in back_button:LinearLayout btnTab1:LinearLayout btnTab2:LinearLayout btn_send_email:ImageView btn_delete:ImageView checkAll:CheckBox checkDeleted:CheckBox btnTabTitle:TextView listView:ListView",
		"page_missatges_out back_button:LinearLayout btnTab1:LinearLayout btnTab2:LinearLayout btn_send_email:ImageView btn_delete:ImageView checkAll:CheckBox checkDeleted:CheckBox btnTabTitle:TextView listView:ListView",
		"page_perfil back_button:LinearLayout scrollView:ScrollView downloadingFoto:LinearLayout foto1:ImageView foto1_delete:ImageView imSexe:ImageView eNickname:TextView eEdat:TextView eTipusUsuari:TextView eAboutMe:EditText eWebPage:EditText btn_webPage:ImageView eEmail:EditText showEmail:CheckBox playSoundCheck:CheckBox vibrateCheck:CheckBox socHome:ImageView socDona:ImageView socParella:ImageView socTrans:ImageView datePicker:DatePicker errorSurface:LinearLayout errorMsg:TextView btnOkProgress:LinearLayout btnOk:Button btnLogout:Button",
		"page_permisions_error imBackground:ImageView btnOk:Button btnCancel:Button",
		"page_register imBackground:ImageView eNick:EditText eEmail:EditText ePassword:EditText eVerifyPassword:EditText socHome:ImageView socDona:ImageView socParella:ImageView socTrans:ImageView datePicker:DatePicker errorSurface:LinearLayout errorMsg:TextView btnOkProgress:LinearLayout btnOk:Button",
		"page_relat buttonSurface:LinearLayout btn_zoom_in:ImageView btn_zoom_out:ImageView btn_texture:ImageView btn_favoritos:ImageView btn_comentaris:ImageView btn_show_tools:ImageView buttonSurface2:LinearLayout starsSurface:LinearLayout btn_stars1:ImageView btn_stars2:ImageView btn_stars3:ImageView btn_stars4:ImageView btn_stars5:ImageView scrollView:ScrollView relat_surface:LinearLayout relatSurface:LinearLayout avisSurface:LinearLayout avisTitle:TextView avisMessage:TextView processingSurface:LinearLayout processingMessage:TextView errorSurface:LinearLayout errorMsg:TextView buttonsSurface:LinearLayout btnLeft:Button btnRight:Button relatTitol:TextView autorSurface:LinearLayout relatAutorBy:TextView relatAutor:TextView relatFamilia:TextView relatData:TextView relatId:TextView downloadSurface:LinearLayout relatDownloads:TextView starSurface:LinearLayout relatEstrelles:TextView comentarisSurface:LinearLayout relatComentaris:TextView iconSurface:LinearLayout iconRelat:ImageView youtubeSurface:LinearLayout btnYoutube:Button packageNameSurface:LinearLayout btnPackageName:Button downloadingSurface:LinearLayout relatText:TextView previousRelatSurface:LinearLayout previousRelatText:TextView nextRelatSurface:LinearLayout nextRelatText:TextView optionsSurface:LinearLayout btnDenunciar:LinearLayout",
		"page_relats back_button:LinearLayout btnTabTitle:TextView listView:ListView",
		"page_search yo_button:ImageView about_button:ImageView btnTab1:LinearLayout btnTab2:LinearLayout bibliotecaSurface:LinearLayout btn_biblioteca:ImageView btn_publish_relat:ImageView btn_mensajes:ImageView unread_mensajes:ImageView btn_buscar:ImageView btn_share:ImageView btnSearchRelat:ImageView btnSearchUsuari:ImageView searchRelatSurface:LinearLayout eSearchRelat:EditText searchUsuariSurface:LinearLayout eSearchUsuari:EditText btnSearch:Button",
		"page_send_missatge back_button:LinearLayout eNickReceiver:TextView eAsunto:TextView eResponse:TextView errorSurface:LinearLayout errorMsg:TextView btnSendProgress:LinearLayout btnSend:TextView",
		"page_usuari btn_missatge:ImageView btn_favoritos:ImageView btn_relatos_usuari:ImageView scrollView:ScrollView headSurface:LinearLayout usuariNick:TextView usuariNumRelats:TextView starSurface:LinearLayout usuariEstrelles:TextView followersSurface:LinearLayout usuariFolowers:TextView usuariData:TextView avisSurface:LinearLayout avisTitle:TextView avisMessage:TextView processingSurface:LinearLayout processingMessage:TextView errorSurface:LinearLayout errorMsg:TextView buttonsSurface:LinearLayout btnLeft:Button btnRight:Button downloadingSurface:LinearLayout fotoSurface:LinearLayout foto1Layout:RelativeLayout foto1:ImageView ombrafoto1:ImageView downloadingFoto:LinearLayout imSexe:ImageView eNickname:TextView eEdat:TextView eTipusUsuari:TextView fitxaSurface:LinearLayout eAboutMe:EditText emailSurface:LinearLayout eEmail:EditText webPageSurface:LinearLayout eWebPage:EditText btn_webPage:ImageView fitxaAdmin:LinearLayout spinner:Spinner showEmail:CheckBox socHome:ImageView socDona:ImageView socParella:ImageView socTrans:ImageView datePicker:DatePicker btnOkProgress:LinearLayout btnOk:Button btn_relatos_usuari_surface:LinearLayout btn_relatos_usuari2:LinearLayout btn_borrar_relatos_usuari:LinearLayout",
		"page_usuaris back_button:LinearLayout btnTabTitle:TextView listView:ListView",
		"row_comentari_owner tvNick:TextView tvMissatgeDate:TextView imDelete:ImageView tvMissatge:TextView",
		"row_comentari_propi tvNick:TextView tvMissatgeDate:TextView imDelete:ImageView tvMissatge:TextView",
		"row_comentari_user tvNick:TextView tvMissatgeDate:TextView imDelete:ImageView tvMissatge:TextView",
		"row_menu row_menu:LinearLayout",
		"row_menu_col column:LinearLayout iconColumn:ImageView textColumn:TextView",
		"row_missatge statusMissatge:ImageView checkMissatge:ImageView titleMissatge:TextView fromMissatge:TextView dataMissatge:TextView",
		"row_missatge_error error_msg:TextView",
		"row_relat relatName:TextView relatDescripcio:TextView iconSurface:LinearLayout iconRelat:ImageView downloadingIconRelat:LinearLayout relatAutor:TextView relatFamilia:TextView relatDownloads:TextView starSurface:LinearLayout relatEstrelles:TextView comentarisSurface:LinearLayout relatComentaris:TextView relatData:TextView",
		"row_relat_error error_msg:TextView",
		"row_usuari iconSexe:ImageView nick:TextView edat:TextView typeUsuari:TextView iconSurface:LinearLayout iconUsuari:ImageView downloadingIconUsuari:LinearLayout usuariComentaris:TextView detailsSurface:LinearLayout numRelatos:TextView followersSurface:LinearLayout usuariFolowers:TextView starSurface:LinearLayout usuaritEstrelles:TextView dataAlta:TextView",
		"row_usuari_error error_msg:TextView",
	};

	/**
	 * The ServerSocket is bound to port 0, so the OS picks a free port, and try-with-resources
	 * closes it after the assertions even when one of them fails.
	 */
	@Test
	public void launcherStartShowsLogoPage() throws Exception {
		// A server that takes the connection and never answers, so connect's answer can't replace the logo page.
		try (ServerSocket silent = new ServerSocket(0)) {
			// The SERVER extra points the activity at that port as host:port, for example
			// localhost:41234. The socket never calls accept, so the OS queues the connection and
			// nothing is ever sent back.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SERVER", "localhost:" + silent.getLocalPort());
			// setup() drives the activity through create, start, resume and making it visible, so
			// the page views exist when findViewById runs.
			MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
			// imBackground is shared by several pages in LAYOUTS (page_login, page_guest,
			// page_biblioteca and others), so this check alone does not prove which page is up.
			assertTrue(activity.findViewById(R.id.imBackground) instanceof ImageView);
			// A non-null drawable means the background image was actually set, not just that the
			// ImageView exists.
			assertTrue(((ImageView) activity.findViewById(R.id.imBackground)).getDrawable() != null);
			// Among the LAYOUTS entries, imLogoRelatos appears only in page_logo, so this is the
			// check that pins the logo page.
			assertTrue(activity.findViewById(R.id.imLogoRelatos) instanceof ImageView);
		}
	}

	@Test
	public void everyLayoutHoldsTheViewsTheCodeLooksUp() throws Exception {
		// One inflater serves every layout. It is built from the application context because no
		// activity is started in this test.
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		for (String line : LAYOUTS) {
			// Entries are split on single spaces. An extra space would yield an empty token, and
			// getField("") would then throw. For example, "page_error errorCode:TextView ..."
			// gives parts[0] = "page_error" and one token per view.
			String[] parts = line.split(" ");
			// getField(name).getInt(null) reads the static int resource id. Inflating against a
			// throwaway LinearLayout with attachToRoot false lets the root's layout attributes be
			// resolved against a parent without attaching the view anywhere.
			View root = inflater.inflate(R.layout.class.getField(parts[0]).getInt(null), new LinearLayout(RuntimeEnvironment.getApplication()), false);
			for (int n = 1; n < parts.length; n++) {
				// idType[0] is the id name and idType[1] the simple class name, so "btnOk:Button"
				// gives "btnOk" and "Button".
				String[] idType = parts[n].split(":");
				// findViewById searches the root and all its descendants, so nested views are
				// found at any depth.
				View v = root.findViewById(R.id.class.getField(idType[0]).getInt(null));
				// The failure message names the layout and the id, for example "page_login lacks
				// eUserId", so it points at the exact entry.
				assertNotNull(parts[0] + " lacks " + idType[0], v);
				// SurfaceView is the only listed type in android.view. Every other listed type
				// (TextView, Button, ImageView, EditText, LinearLayout, RelativeLayout, ListView,
				// ScrollView, CheckBox, Spinner, DatePicker) is in android.widget, so a type from
				// another package needs its own case here.
				String pkg = idType[1].equals("SurfaceView") ? "android.view." : "android.widget.";
				// isInstance accepts subclasses, so each entry only sets a lower bound. A Button
				// or an EditText passes as a TextView, which is enough for a cast to the wider
				// type.
				assertTrue(parts[0] + "/" + idType[0], Class.forName(pkg + idType[1]).isInstance(v));
			}
		}
		// row_spinner is checked outside the table because its root view itself must be a
		// TextView, not a child found by id. It is inflated with no parent.
		assertTrue(inflater.inflate(R.layout.row_spinner, null) instanceof TextView);
	}

	/**
	 * CAPTION sets the heading and STRINGS the options. Two options must give exactly two children
	 * in comboSurface.
	 */
	@Test
	public void comboActivityListsTheOptionsAndCameraActivityStarts() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComboActivity.class)
			.putExtra("CAPTION", "Origen").putExtra("STRINGS", new String[] {"C\u00e1mara", "Galer\u00eda"});
		ComboActivity combo = Robolectric.buildActivity(ComboActivity.class, intent).setup().get();
		assertEquals("Origen", ((TextView) combo.findViewById(R.id.comboCaption)).getText().toString());
		assertEquals(2, ((LinearLayout) combo.findViewById(R.id.comboSurface)).getChildCount());
		// CameraActivity is built without an intent. btnTakePicture is declared in camera_top
		// rather than activity_camera, so finding it shows that those controls were added to the
		// activity's views during setup.
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		assertNotNull(camera.findViewById(R.id.btnTakePicture));
	}
}
