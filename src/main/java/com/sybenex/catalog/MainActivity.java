/*
 * Runs the whole client as one Android activity. It swaps page layouts into a single surface and
 * keeps every screen's state in its own fields. User actions and touch codes call small request
 * builders. Each builder fills a parameter map and hands it to api(), which makes the HTTP call on
 * a worker thread, updates the shared families, relats, users and messages, and posts a bundle
 * with action, changed, push and page keys to the handler. refresh(Bundle) reads those same keys
 * and calls refresh(page, changed, push), which records history in a stack of Page entries,
 * inflates the layout through changePage and runs the page's own refresh method. Start-up goes
 * from onCreate to the logo page, then to connect() when the logo animation ends; the connect
 * reply builds the list families and either logs in the saved user or shows the login or main menu
 * page.
 */
package com.sybenex.catalog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.locale.LocaleUtils;
import cat.lib.piles.Lifo;
import cat.lib.tcpIP.HttpUtils;
import cat.lib.timers.TimerEx;
import cat.lib.timers.Timezable;
import cat.lib.utils.NumberToString;
import cat.lib.utils.SetUtils;
import cat.lib.utils.StreamUtils;
import cat.lib.utils.StringUtils;
import cat.lib.utils.ValidaUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.qcervol.mypubli.jdk.AppParams;
import com.qcervol.mypubli.jdk.PubliInterface;
import com.sybenex.catalog.adapters.ComentarisListAdapter;
import com.sybenex.catalog.adapters.MissatgesListAdapter;
import com.sybenex.catalog.adapters.OnTouchImageAdapter;
import com.sybenex.catalog.adapters.OnTouchLabelAdapter;
import com.sybenex.catalog.adapters.RelatsListAdapter;
import com.sybenex.catalog.adapters.UsuarisListAdapter;
import com.sybenex.catalog.classes.ApiTransport;
import com.sybenex.catalog.classes.Comentari;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.MenuItem;
import com.sybenex.catalog.classes.Missatge;
import com.sybenex.catalog.classes.Page;
import com.sybenex.catalog.classes.Params;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.sybenex.catalog.utils.AppUtils;
import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
 * Main activity of the app. It keeps page identifiers, list identifiers,
 * preference keys, server addresses, touch action codes, colour and icon
 * tables, and the current screen, session and search data.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface {
	public final static String APP_PACKAGE = "com.sybenex.catalog";
	/**
	 * onCreate opens the preferences with the same text written as a literal rather than through
	 * this constant, so the two must stay equal for every setting to land in one file.
	 */
	public final static String PREFERENCES_FILE_NAME = "com.sybenex.relatos";
	public static final String DEFAULT_CONTEXT = "apps";
	/**
	 * Contexts that refreshBiblioteca accepts. The chosen one becomes the path segment after the
	 * host in every server URL, so a value outside this list is never sent.
	 */
	public static final String[] AVAILABLE_CONTEXT = {"apps","relatos","recetas","books","karaoke"};
	public static final String[][] SERVER_ROOT_DEV = {{"192.168.1.213","8080"},{"catalog-host.example",""}};
	/**
	 * Rows of {host, port}. api() tries the rows in order until one answers and remembers that
	 * row's index in serverIndex. An empty port string leaves ":port" out of the URL. A SERVER
	 * extra in the launch intent replaces the whole table with one row.
	 */
	public static final String[][] SERVER_ROOT = {{"catalog-host.example",""}};
	public static final String APP_CHATIX_FACEBOOK = "https://www.facebook.com/example-page";
	public static final String SYBENEX_WEB = "https://catalog-host.example";
	public static final String GOOGLE_PLAY_LINK = "https://play.google.com/store/apps/details?id=";
	public final static String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=com.sybenex.catalog";
	public static final String YOUTUBE_LINK = "https://www.youtube.com/watch?v=";
	/**
	 * Cache for downloaded thumbnails. Each file is named from the image URL by
	 * FileUtils.extractFileName, and downloadImage and loadImage look here before going to the
	 * network. onCreate creates the folder at start-up.
	 */
	public static final String PICS_FOLDER = "sdcard/Android/data/com.sybenex.catalog/cache/pics/";
	/**
	 * Working folder for temp.jpg, the single file that camera and gallery pictures pass through
	 * before upload. Each new picture overwrites the previous one.
	 */
	public static final String TEMP_FOLDER = "sdcard/Android/data/com.sybenex.catalog/cache/temp/";
	/**
	 * Height-to-width ratio used by cropImage. At 1.0 the crop is a centred square; at 0.75 an
	 * 800-pixel-wide picture would become 800 by 600.
	 */
	public static double PROPORCIO_FOTOS = 1.0;
	/**
	 * Timeout argument passed to every HttpUtils.requestUrlConnection call in api().
	 */
	public final int TIME_OUT = 10000;
	/**
	 * Number of onTimer ticks between pings. api() also resets timerCounter to this value, so any
	 * user request pushes the next ping back by a full period.
	 */
	public final int PING_COUNTER = 1500;
	/**
	 * Zoom limits in dp. setZoomIcon converts them with getPixels and compares them with
	 * relatTextSize, which is kept in pixels.
	 */
	public final int MAX_TEXT_DPS_SIZE = 32;
	public final int MIN_TEXT_DPS_SIZE = 12;
	public static final int	RETURN_NONE 				= -1;
	/**
	 * Marks the absence of a list: searchFamilia(int) returns null for it without searching.
	 */
	public static final int LIST_NONE = -999;
	/**
	 * Built-in relat lists use negative ids so they never clash with server families. openFamilia
	 * and generatePublishFamilies treat ids of zero and above as server families, and getRelats
	 * maps each negative id to an API action name.
	 */
	public static final int LIST_RELATOS_FAMILIA = -1;
	public static final int LIST_RELATOS_PROPIOS = -2;
	public static final int LIST_RELATOS_NUEVOS = -3;
	public static final int LIST_RELATOS_MAS_VALORADOS = -4;
	public static final int LIST_RELATOS_MAS_LEIDOS = -5;
	public static final int LIST_RELATOS_FAVORITOS = -6;
	public static final int LIST_RELATOS_SIN_VALIDAR = -7;
	public static final int LIST_RELATOS_EN_EDICION = -8;
	public static final int LIST_RELATOS_AUDIO_RELATOS = -9;
	public static final int LIST_RELATOS_GRANDES_SERIES = -10;
	public static final int LIST_RELATOS_SEGUIR_LEYENDO = -11;
	public static final int LIST_RELATOS_ELIMINADOS = -12;
	public static final int LIST_RELATOS_DENUNCIADOS = -13;
	public static final int LIST_RELATOS_SEARCH = -14;
	public static final int LIST_RELATOS_AUTOR = -15;
	/**
	 * This id is not a list. initFamilies places a family with it in the menu, and
	 * refreshMenuItems draws a separator row wherever it meets it.
	 */
	public static final int LIST_SEPARADOR = -16;
	/**
	 * Author and user list ids. getUsuaris maps each one to an API action and initFamiliesAutors
	 * creates one family per id. They are not in numeric order, so code must compare them one by
	 * one.
	 */
	public static final int LIST_USUARIOS_NUEVOS = -59;
	public static final int LIST_AUTORES_SEARCH = -60;
	public static final int LIST_AUTORES_FAVORITOS = -58;
	public static final int LIST_AUTORES_SIN_VALIDAR = -57;
	public static final int LIST_AUTORES_ELIMINADOS = -56;
	public static final int LIST_AUTORES_TODOS = -55;
	public static final int LIST_USUARIOS = -54;
	public static final int LIST_AUTORES_MAS_SEGUIDOS = -53;
	public static final int LIST_AUTORES_VALORADOS = -52;
	public static final int LIST_USUARIOS_EN_LINEA = -51;
	public static final int LIST_AUTORES_NUEVOS = -50;
	/**
	 * Inbox and sent-box ids. initFamiliesMissatges builds the two families, and
	 * eliminarRecuperarMissatges chooses which side of a message to mark from whichever box is
	 * current.
	 */
	public static final int LIST_MENSAJES_RECIBIDOS = -100;
	public static final int LIST_MENSAJES_ENVIADOS = -101;
	/**
	 * Page ids. changePage maps each one to a layout to inflate, and refresh(int, boolean,
	 * boolean) maps each one to its refresh method. A new page needs an entry in both chains.
	 */
	public static final int PAGE_LOGO = 1;
	public static final int PAGE_MAIN_MENU = 2;
	public static final int PAGE_MAIN_AUTORS = 3;
	public static final int PAGE_RELATS = 4;
	public static final int PAGE_USUARIS = 5;
	public static final int PAGE_RELAT = 7;
	public static final int PAGE_USUARI = 8;
	public static final int PAGE_PERFIL = 9;
	public static final int PAGE_ABOUT_US = 10;
	public static final int PAGE_ERROR = 11;
	public static final int PAGE_LOGIN = 12;
	public static final int PAGE_GUEST = 13;
	public static final int PAGE_PERMISIONS_ERROR = 14;
	public static final int PAGE_REGISTER = 15;
	public static final int PAGE_SEARCH = 16;
	public static final int PAGE_COMENTARIS = 17;
	public static final int PAGE_MISSATGES_IN = 18;
	public static final int PAGE_MISSATGES_OUT = 19;
	public static final int PAGE_MISSATGE = 20;
	public static final int PAGE_SEND_MISSATGE = 21;
	public static final int PAGE_EDIT_RELAT = 22;
	public static final int PAGE_DENUNCIAR_RELAT = 23;
	public static final int PAGE_BIBLIOTECA = 24;
	/**
	 * Request codes. REQUEST_PHOTO_SOURCE shares the value 1 with REQUEST_CAMERA_ASK_PERMISSION,
	 * and REQUEST_CAMERA_PICTURE shares 2 with REQUEST_GALLERY_ASK_PERMISSION. The pairs never
	 * meet, because permission codes arrive only in onRequestPermissionsResult and the others only
	 * in onActivityResult.
	 */
	public static final int REQUEST_PHOTO_SOURCE = 1;
	/**
	 * Result codes of the picture-source chooser. They follow the order of the options array built
	 * in refreshPerfilFoto and refreshPublishFoto: camera first (0), gallery second (1).
	 */
	public static final int RETURN_SOURCE_GALLERY = 1;
	/**
	 * Result code that onActivityResult expects from the camera screen before it reads temp.jpg.
	 */
	public static final int RETURN_TAKED_PICTURE = 0;
	public static final int REQUEST_CAMERA_ASK_PERMISSION = 1;
	public static final int REQUEST_GALLERY_ASK_PERMISSION = 2;
	public static final int REQUEST_GALLERY_PICTURE = 3;
	public static final int REQUEST_CAMERA_PICTURE = 2;
	/**
	 * Request code for the storage prompt made from refreshMainMenu. A refusal under this code
	 * leads to the permission error page.
	 */
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;
	/**
	 * JPEG quality for thumbnails that downloadImage saves into PICS_FOLDER. Uploads use
	 * AppUtils.PROFILE_IMAGE_QUALITY instead.
	 */
	public final static int IMAGE_QUALITY = 80;
	public static final int RETURN_SOURCE_CAMERA = 0;
	/**
	 * Every setting key is prefixed with APP_PACKAGE, e.g. "com.sybenex.catalog.username". Changing
	 * APP_PACKAGE or a suffix orphans the values already stored under the old key.
	 */
	public final static String SETTING_NICK = APP_PACKAGE + ".username";
	public final static String SETTING_PASSWORD = APP_PACKAGE + ".key";
	public final static String SETTING_CONTEXT = APP_PACKAGE + ".context";
	public final static String SETTING_EMAIL = APP_PACKAGE + ".email";
	public final static String SETTING_DATA_NAIXEMENT = APP_PACKAGE + ".data";
	public final static String SETTING_SEXE = APP_PACKAGE + ".sexe";
	public final static String SETTING_IDIOMA = APP_PACKAGE + ".language";
	public final static String SETTING_CONDITIONS = APP_PACKAGE + ".conditions";
	public final static String SETTING_FIRST_TIME = APP_PACKAGE + ".firstTime";
	public final static String SETTING_GOOGLE_PLAY_VOTED = APP_PACKAGE + ".votat";
	public final static String SETTING_GOOGLE_EXECUCIONS = APP_PACKAGE + ".execucios";
	public final static String SETTING_VIEW_STYLE = APP_PACKAGE + ".style";
	public final static String SETTING_RELAT_TEXT_SIZE = APP_PACKAGE + ".textSize";
	public final static String SETTING_RELAT_TEXTURE = APP_PACKAGE + ".relatTexture";
	public final static String SETTING_ORDER_ALFABETIC = APP_PACKAGE + ".order";
	public final static String SETTING_SEGUIR_LEYENDO = APP_PACKAGE + ".seguirLeyendo";
	public final static String SETTING_IM_REGISTERED_USER = APP_PACKAGE + ".imRegisteredUser";
	public final static String SETTING_SHOW_ADULTS = APP_PACKAGE + ".adults";
	public final static String SETTING_CANALS_PREFERITS = APP_PACKAGE + ".canals_preferits";
	public final static String SETTING_VIBRATE = APP_PACKAGE + ".vibrate";
	public final static String SETTING_PLAY_SOUND = APP_PACKAGE + ".playSounds";
	public final static String SETTING_DEBUG = APP_PACKAGE + ".debug";
	public final static String SETTING_ACCEPT_PRIVATES = APP_PACKAGE + ".acceptPrivates";
	public final static String SETTING_BOT_SEND_LINKS = APP_PACKAGE + ".botSendLinks";
	public final static String SETTING_IM_BOT = APP_PACKAGE + ".imBot";
	/**
	 * Ad identifiers passed to AppParams in onCreate.
	 */
	private final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
	private final String ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID";
	private final String ADMOB_REWARDED_ID = "YOUR_ADMOB_REWARDED_ID";
	private final String ADMOB_POPUP_ID = "YOUR_ADMOB_POPUP_ID";
	private final String STARTAPP_ID = "YOUR_STARTAPP_ID";
	private final boolean NIGHT_VISION = false;
	/**
	 * Touch codes given to OnTouchImageAdapter and OnTouchLabelAdapter and handed back to
	 * onTouchAction, which compares them in a single if-chain. A new code needs a branch there.
	 */
	public final int ONTOUCH_NONE = 0;
	public final int ONTOUCH_ZOOM_IN = 1;
	public final int ONTOUCH_ZOOM_OUT = 2;
	public final int ONTOUCH_SET_TEXTURE = 3;
	public final int ONTOUCH_FAVORITOS = 4;
	public final int ONTOUCH_REGISTER = 5;
	public final int ONTOUCH_FORGOT_KEY = 6;
	public final int ONTOUCH_GUEST = 7;
	public final int ONTOUCH_MIS_RELATOS = 8;
	public final int ONTOUCH_BUSCAR = 10;
	public final int ONTOUCH_PREVIOUS_RELAT = 12;
	public final int ONTOUCH_NEXT_RELAT = 13;
	public final int ONTOUCH_COMENTARIS = 14;
	public final int ONTOUCH_SET_FAVORITO_RELAT = 15;
	public final int ONTOUCH_SET_FAVORITE_USER = 16;
	public final int ONTOUCH_STAR1 = 17;
	public final int ONTOUCH_STAR2 = 18;
	public final int ONTOUCH_STAR3 = 19;
	public final int ONTOUCH_STAR4 = 20;
	public final int ONTOUCH_STAR5 = 21;
	public final int ONTOUCH_SEND_COMENTARI = 22;
	public final int ONTOUCH_RELATS_USER = 23;
	public final int ONTOUCH_SHARE_APP = 24;
	public final int ONTOUCH_MENSAJES_IN = 25;
	public final int ONTOUCH_MENSAJES_OUT = 26;
	public final int ONTOUCH_RESPONSE_MENSAJE = 27;
	public final int ONTOUCH_RESPONSE_TO_MENSAJE = 28;
	public final int ONTOUCH_NEW_MENSAJE = 29;
	public final int ONTOUCH_MENSAJE_TO = 30;
	public final int ONTOUCH_DELETE_MENSAJE = 31;
	public final int ONTOUCH_PUBLISH_RELAT = 32;
	public final int ONTOUCH_CHANGE_BIBLIOTECA = 33;
	/**
	 * Search modes. searchStyle holds the same values as the literals 0 for relats and 1 for
	 * authors.
	 */
	public final int SEARCH_RELAT = 0;
	public final int SEARCH_AUTOR = 1;
	public final static int IDIOMA_ESPANYOL = 0;
	public final String [] CODI_IDIOMES = { "ES" };
	private final String [] COUNTRIES = {	"an", "ar", "at", "au", "be", "bg", "bo", "br", "ca", "cl", "co", "cr", "de", "ec", "es", "fr",
											"hn", "it", "jm", "jp", "lu", "mx", "ni", "no", "pa", "pe", "pr", "pt", "py", "ru", "se", "sh",
											"sv", "uk", "us", "uy", "ve" };
	/**
	 * Menu colours as packed ARGB ints. initMenuFamilies and initMenuAutors take fixed item
	 * colours from rows 0 to 4. refreshMenuItems reads rows 5 and 6 as the two ends of a gradient
	 * for items without their own colour, and uses the row length as the number of menu columns,
	 * which is 2 here.
	 */
	private final int [][] MENU_COLOURS = { {-14047845, -2637744}, {-11820365, -1008832}, {-11825469, -493485}, {-11833645, -5483624}, {-11776306, 	-8901462}, {-14047845, -2637744}, {-11776306, -8901462} };
	/**
	 * Tablet variant, read only by refreshMenuItems. Its rows of three give three menu columns,
	 * and rows 5 and 6 give the gradient ends per column. Fixed item colours still come from
	 * MENU_COLOURS.
	 */
	private final int [][] MENU_COLOURS_TABLET = { {-14047845, -11820365, -11825469}, {-2637744, -1008832, -493485}, {-11825469, -493485, -11825469}, 
										{-11833645, -5483624, -11833645}, {-11776306, -8901462, -11776306}, {-14047845, -2637744, -14047845}, {-11776306, -8901462, -11776306} };
	/**
	 * Colour pair for the links on the login page, passed to OnTouchLabelAdapter in refreshLogin.
	 */
	private final int [] LINK_COLOURS = { -4259840, -12303185 };
	/**
	 * Each row holds a background drawable followed by four colours.
	 */
	// Per textura: fons, color del titol, color del text, color dels botons, color de l'autor
    // Each row: background drawable, title colour, text colour, button bar colour, author colour
	private final int [][] TEXTURES = {	{ R.drawable.fondo_paper, -4259840, -16777216, -726046, -16777025 },
										{ R.drawable.fondo_pissarra, -13108, -1710619, -16769246, -2236929 },
										{ R.drawable.fondo_cuir, -8739, -3355444, -16119284, -2236929 } };
	/**
	 * Column positions inside each ICONS_* row. The code indexes with the literals 0 to 3 in this
	 * order, so ICONS_FAVORITOS[t][3] is the enabled-on image and ICONS_FAVORITOS[t][0] the
	 * disabled-off one.
	 */
	private final int DISABLED_OFF = 0;
	private final int DISABLED_ON = 1;
	private final int ENABLED_OFF = 2;
	private final int ENABLED_ON = 3;
	// Icones per textura: [textura][estat]
	private final int [][] ICONS_ZOOM_IN = {
						{ R.drawable.icona_zoom1_in_disabled_off, R.drawable.icona_zoom1_in_disabled_on, R.drawable.icona_zoom1_in_off, R.drawable.icona_zoom1_in_on },
						{ R.drawable.icona_zoom2_in_disabled_off, R.drawable.icona_zoom2_in_disabled_on, R.drawable.icona_zoom2_in_off, R.drawable.icona_zoom2_in_on },
						{ R.drawable.icona_zoom3_in_disabled_off, R.drawable.icona_zoom3_in_disabled_on, R.drawable.icona_zoom3_in_off, R.drawable.icona_zoom3_in_on } };
	private final int [][] ICONS_ZOOM_OUT = {
						{ R.drawable.icona_zoom1_out_disabled_off, R.drawable.icona_zoom1_out_disabled_on, R.drawable.icona_zoom1_out_off, R.drawable.icona_zoom1_out_on },
						{ R.drawable.icona_zoom2_out_disabled_off, R.drawable.icona_zoom2_out_disabled_on, R.drawable.icona_zoom2_out_off, R.drawable.icona_zoom2_out_on },
						{ R.drawable.icona_zoom3_out_disabled_off, R.drawable.icona_zoom3_out_disabled_on, R.drawable.icona_zoom3_out_off, R.drawable.icona_zoom3_out_on } };
	private final int [][] ICONS_TEXTURE = {
						{ R.drawable.icona_texture1_disabled_off, R.drawable.icona_texture1_disabled_on, R.drawable.icona_texture1_off, R.drawable.icona_texture1_on },
						{ R.drawable.icona_texture2_disabled_off, R.drawable.icona_texture2_disabled_on, R.drawable.icona_texture2_off, R.drawable.icona_texture2_on },
						{ R.drawable.icona_texture3_disabled_off, R.drawable.icona_texture3_disabled_on, R.drawable.icona_texture3_off, R.drawable.icona_texture3_on } };
	private final int [][] ICONS_FAVORITOS = {
						{ R.drawable.icona_favoritos1_disabled_off, R.drawable.icona_favoritos1_disabled_on, R.drawable.icona_favoritos1_off, R.drawable.icona_favoritos1_on },
						{ R.drawable.icona_favoritos2_disabled_off, R.drawable.icona_favoritos2_disabled_on, R.drawable.icona_favoritos2_off, R.drawable.icona_favoritos2_on },
						{ R.drawable.icona_favoritos3_disabled_off, R.drawable.icona_favoritos3_disabled_on, R.drawable.icona_favoritos3_off, R.drawable.icona_favoritos3_on } };
	private final int [][] ICONS_COMENTARIS = {
						{ R.drawable.icona_comentaris1_disabled_off, R.drawable.icona_comentaris1_disabled_on, R.drawable.icona_comentaris1_off, R.drawable.icona_comentaris1_on },
						{ R.drawable.icona_comentaris2_disabled_off, R.drawable.icona_comentaris2_disabled_on, R.drawable.icona_comentaris2_off, R.drawable.icona_comentaris2_on },
						{ R.drawable.icona_comentaris3_disabled_off, R.drawable.icona_comentaris3_disabled_on, R.drawable.icona_comentaris3_off, R.drawable.icona_comentaris3_on } };
	/**
	 * Unread badges for 1 to 9 messages, plus a final one for more. refreshTools uses the count
	 * minus one, capped at the last index: 4 unread picks index 3, and 25 unread gives 24, capped
	 * to 9.
	 */
	private final int [] UNREAD_ICONS = {
						R.drawable.icona_unread1, R.drawable.icona_unread2, R.drawable.icona_unread3, R.drawable.icona_unread4, R.drawable.icona_unread5, R.drawable.icona_unread6, R.drawable.icona_unread7, R.drawable.icona_unread8, R.drawable.icona_unread9,
						R.drawable.icona_unread99
							 };
	/**
	 * Container whose children changePage removes before inflating the next page layout. Every
	 * findViewById in the page refresh methods searches what was inflated here.
	 */
	private LinearLayout surface = null;
	/**
	 * Bottom ad area handed to appParams.setSurface.
	 */
	private LinearLayout publiSurface = null;
	/**
	 * The same object as this, kept for use from inner classes and worker threads.
	 */
	private MainActivity activity = null;
	/**
	 * Receives the message bundles posted by worker threads and onKeyDown. Their keys match what
	 * refresh(Bundle) reads.
	 */
	private AppHandler handler = null;
	private SharedPreferences settings = null;
	private Gson json = null;
    /**
     * [GUI controller]
     */
	private AppParams appParams = null;
	/**
	 * Session id sent with each request. api() replaces it whenever a response carries a non-empty
	 * one, and the photo uploads reuse it.
	 */
	private String sessionId = null;
	private TimerEx timer = null;
	/**
	 * True between onResume and onPause. isInFront reports it to AppParams.
	 */
	private boolean appFocused = false;
	/**
	 * Set to serverRoot at the start of every api() call. downloadImage and refreshAboutUs index
	 * it with serverIndex, so they need a successful request first.
	 */
	public String [][] SERVERS = null;
	/**
	 * SERVER_ROOT, or the single "host:port" row given by the launch intent's SERVER extra.
	 */
	private String [][] serverRoot = SERVER_ROOT;
	/**
	 * Path segment after the host in every server URL. refreshBiblioteca changes it and
	 * saveContext persists it.
	 */
	public String context = DEFAULT_CONTEXT;
	/**
	 * Context chosen while a user is logged in. It waits here until the logout reply arrives;
	 * api() then switches to it and clears this field.
	 */
	public String newContext = null;
	/**
	 * Ticks left before the next ping; onTimer counts it down.
	 */
	private int timerCounter = PING_COUNTER;
	/**
	 * While this is false, onCreate ignores the stored context and starts on DEFAULT_CONTEXT.
	 */
	private boolean BIBLIOTECABLE = false;
	/**
	 * Background for the logo, login, guest, register, library and permission pages, cut to the
	 * screen's aspect ratio. It is reloaded whenever it is missing or recycled.
	 */
	private Bitmap backgroundBitmap = null;
	private String serverUrl = null;
	/**
	 * Row of SERVERS in use. -1 means none yet, which makes the next api() call probe the rows; a
	 * context change sets it back to -1.
	 */
	private int serverIndex = -1;
	private int page = -1;
	/**
	 * History of Page entries, each holding a page id plus the current family, user and relat.
	 * refreshBack walks it, and refresh(int, boolean, boolean) decides what is pushed.
	 */
	private Lifo backPage = null;
	
	// Variables de classe
	private String idioma = "es";
	private String country = "es";
	private boolean googlePlayVoted = false;
	/**
	 * Result of incrementaPartides in onCreate: true on every third launch until googlePlayVoted
	 * is set.
	 */
	private boolean showVotarPage = false;
	private int execucions = 0;
	/**
	 * True while an api() worker runs. onTimer does not ping and the login button ignores taps
	 * while it is set. Overlapping requests share this one flag, so the first to finish clears it.
	 */
	private boolean busy = false;
	private boolean logged = false;
	private boolean showHideUsers = true;
	/**
	 * True until a permission result arrives. refreshMainMenu asks for storage only while it is
	 * set, and the OK button on the permission error page sets it again.
	 */
	private boolean askForPermisions = true;
	private boolean writeStorageGranted = false;
	/**
	 * Message shown in the error area of the next page drawn. api() sets it on failures and the
	 * form handlers set it on validation errors; each submit clears it first.
	 */
	private String errorMessage = null;
	private String processMessage = null;
	private int focusedMenuOption = -1;
	/**
	 * Data typed on the register page. It survives redraws, so a failed submit keeps the nick,
	 * email, sex and birth date.
	 */
	private Usuari registerUsuari = null;
	/**
	 * Logged-in user, or null for a guest. onCreate rebuilds it from the stored nick and password,
	 * and the login reply replaces it.
	 */
	private Usuari usuari = null;
	/**
	 * Shared error holder written by api() and by the uploads. api() clears it before each
	 * request, and refreshError reads the last code.
	 */
	private ErrorEx apiError = null;
    // Declaracio de Controladors
	private Params parameters = null;
	/**
	 * Families for the relat menu, the author menu and the two message boxes. List replies fill
	 * these objects in place, and the screens keep references to them.
	 */
	private Familia [] familiesRelats = null;
	private Familia [] familiesAutors = null;
	private Familia [] familiesMissatges = null;
	/**
	 * Menu items built from familiesRelats and familiesAutors, one per family at the same index.
	 * showHideFamilies rebuilds them.
	 */
	private MenuItem [] menuFamilies = null;
	private MenuItem [] menuAutors = null;
	/**
	 * Family shown by the list pages. List replies redraw only when their family equals this one.
	 */
	private Familia currentFamilia = null;
	private Relat currentRelat = null;
	private Usuari currentUsuari = null;
	private Missatge currentMissatge = null;
	/**
	 * Draft message for the send page, built by one of the responseMessage overloads.
	 */
	private Missatge editMissatge = null;
	/**
	 * Relat open in the editor. The photo upload uses its id, and crearRelato replies are matched
	 * against its title.
	 */
	private Relat editRelat = null;
	/**
	 * Paging figures taken from the last list reply.
	 */
	private int currentPage = 0;
	private int totalPages = 0;
	/**
	 * Display density; getPixels multiplies dp by it.
	 */
	private float SCALE = 0f;
	private float densitat = 1;
	private int screenHeight = 0;
	private int screenWidth = 0;
	
	//Configuración de visualización
    // Declaracio de Variables
	private int relatTextSize = -1;
    // Variables d'objectes
	private int relatTexture = 0;
	/**
	 * Whether the tool bar on the relat page is expanded. Opening a relat sets it to true.
	 */
	private boolean relatShowTools = true;
	private RelatsListAdapter relatsAdapter = null;
	private UsuarisListAdapter usuarisAdapter = null;
	private ComentarisListAdapter comentarisAdapter = null;
	private MissatgesListAdapter missatgesAdapter = null;
	/**
	 * Recently left relats, newest at index 0. The length is fixed once the array exists (10 when
	 * nothing valid was stored), and addSeguirLeyendo shifts entries within it.
	 */
	private Relat [] seguirLeyendo = null;
	/**
	 * 0 searches relats and 1 searches authors. searchRelat and searchAutor keep each field's text
	 * when the user switches between them.
	 */
	private int searchStyle = 0;
	private String searchRelat;
	private String searchAutor;
	/**
	 * Scroll offset of the menu and user pages. It is saved when a menu item is clicked and
	 * restored on the next draw.
	 */
	private int desplY;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these two calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		activity = this;
		// Every page layout is inflated into this container.
		surface = (LinearLayout) findViewById(R.id.surface);
		json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setDateFormat("dd-MM-yyyy HH:mm:ss").create();
		SCALE = this.getResources().getDisplayMetrics().density;
		densitat = this.getResources().getDisplayMetrics().density;
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		// The folders exist before any download or picture is saved. Errors here are collected
		// into throwaway ErrorEx objects and ignored.
		FileUtils.createFolder(TEMP_FOLDER, new ErrorEx());
		FileUtils.createFolder(PICS_FOLDER, new ErrorEx());
		apiError = new ErrorEx();
		Locale locale = this.getResources().getConfiguration().locale;
		String idioma = StringUtils.toLowerCase(locale.getLanguage());
		this.country = LocaleUtils.getISO1Country(locale);
		settings = getSharedPreferences("com.sybenex.relatos", Context.MODE_PRIVATE);
		if (BIBLIOTECABLE == true) context = settings.getString(SETTING_CONTEXT, DEFAULT_CONTEXT);
		String valor = settings.getString(SETTING_NICK, null);
		String password = settings.getString(SETTING_PASSWORD, null);
		valor = StringUtils.notEmpty(valor); password = StringUtils.notEmpty(password);
		// Both stored values must be non-null after StringUtils.notEmpty for a saved user to be
		// rebuilt. The login reply later replaces this object.
		if ((valor != null) && (password != null))
		{
			this.usuari = new Usuari();
			usuari.setNick(valor);
			usuari.setPassword( password );
			// Sound and vibration stay off until the login reply reads them from preferences.
			usuari.setVibrate( false ); usuari.setPlaySound( false );
		}
		this.idioma = idioma;
		this.googlePlayVoted = settings.getBoolean(SETTING_GOOGLE_PLAY_VOTED, false);
		this.execucions = settings.getInt(SETTING_GOOGLE_EXECUCIONS, 0);
		// The default size is 18 dp converted to pixels; at density 2.0 that is 36.
		this.relatTextSize = settings.getInt(SETTING_RELAT_TEXT_SIZE, getPixels(18));
		this.relatTexture = settings.getInt(SETTING_RELAT_TEXTURE, 0);
		valor = settings.getString(SETTING_SEGUIR_LEYENDO, null);
		// Any failure to parse the stored keep-reading list leaves it null, and the line below
		// then replaces it with an empty list.
		if (valor != null)
		{
			try { seguirLeyendo = getJson().fromJson(valor, Relat[].class); }
			catch (JsonSyntaxException ex) { seguirLeyendo = null; }
			catch (JsonIOException ex) { seguirLeyendo = null; }
			catch (IllegalArgumentException ex) { seguirLeyendo = null; }
			catch (Exception ex) { seguirLeyendo = null; }
		}
		// With nothing valid stored, the list starts as 10 empty slots.
		if (seguirLeyendo == null) seguirLeyendo = new Relat[10];
		if ((this.idioma.equals("es") == true) || (this.idioma.equals("en") == true)) { } else if (this.idioma.equals("ca") == true) { }
		publiSurface = (LinearLayout) findViewById(R.id.publicitatSurfaceBottom);
		handler = new AppHandler(this);
		// AppParams is configured by the setters below, and init() is called only after all of
		// them.
		this.appParams = new AppParams(this, this.getPackageName());
		appParams.setAdmobId(ADMOB_APP_ID, ADMOB_BANNER_ID, ADMOB_POPUP_ID, ADMOB_REWARDED_ID);
		appParams.setStartAppId(STARTAPP_ID);
		appParams.setDefaultBanner(99);
		appParams.setDefaultInterstitial(99);
		appParams.setDefaultPopup(99, 3, 200);
		appParams.setDefaultRewarded(4);
		appParams.setDefaultPosition(1);
		appParams.setSurface(null, publiSurface);
		appParams.setAppLanguage(idioma);
		appParams.setDeveloper("Sample Studio");
		appParams.setSelfPromotion(getIntent().getStringExtra("SELF_PROMOTION"));
		// A SERVER extra of "host:8080" becomes {{"host", "8080"}}. Without a colon the port is
		// empty, and api() leaves it out of the URL.
		String server = getIntent().getStringExtra("SERVER");
		if (server != null) {
			String[] hostPort = server.split(":");
			serverRoot = new String[][] {{hostPort[0], hostPort.length > 1 ? hostPort[1] : ""}};
		}
		appParams.setCookiesMessage(2);
		appParams.init();
		// setIdioma also changes the default locale and calls saveConfig, which needs settings and
		// seguirLeyendo already set above.
		setIdioma(idioma);
		// Counts this launch; the return value says whether the rating page is due.
		this.showVotarPage = this.incrementaPartides();
		timer = new TimerEx();
		// The timer starts here and calls onTimer with the given period, which drives the pings.
		timer.start(this, 1000);
		// The history stack must exist before the first refresh, which peeks it.
		backPage = new Lifo();
		Log.e("relats", "starting...");
		// The logo page runs an animation whose end calls connect(), which starts the session.
		refresh(PAGE_LOGO);
	}

	@Override
	public void onTimer(TimerEx sender)
	{
		boolean changed = false;
		// counts down the ticks and pings the server when idle
		--timerCounter;
		if (timerCounter <= 0)
		{
			// While a request is running the counter keeps falling below zero, so the ping goes
			// out on the first tick after the request ends.
			if (busy == false)
			{
				timerCounter = PING_COUNTER;
				ping();
			}
		}
		if (changed == true)
		{
			Message msg = handler.obtainMessage(); Bundle b = new Bundle();
			b.putString("action", "REFRESH");
			b.putBoolean("changed", changed);
			msg.setData(b); handler.sendMessage(msg);
		}
	}

	public Gson getJson() { return json; }

  // Sends an API request on a background thread and applies the answer to the app's lists, pages and messages
  public void api(final Map params) {
    // Set on the calling thread so onTimer sees the request at once; the ping countdown also
    // restarts.
    busy = true;
    timerCounter = PING_COUNTER;
    // Everything below runs on a worker thread. UI changes happen only through the message posted
    // at the end.
    new Thread(new Runnable() {
      public void run() {
        ApiTransport apiTransport;
        HttpURLConnection connection;
        InputStream input;
        String apiResult;
        String newSessionId;

        String path;
        // The candidate list is reset to serverRoot on every call, so server discovery always
        // walks that one fixed table.
        SERVERS = serverRoot;

        apiTransport = null;
        apiResult = null;
        // serverIndex -1 means no working server is known yet, so this call probes each row in
        // turn, using the real request as the probe.
        if (serverIndex == -1) {
          // Try each server until one answers
          for (int n = 0; serverIndex == -1 && n < SERVERS.length; n++) {
            serverUrl = "https://" + SERVERS[n][0];
            if (SERVERS[n][1].length() > 0) serverUrl += ":" + SERVERS[n][1];
            serverUrl += "/" + context;
            // Each row starts with a clean error, so a failure on an earlier row cannot mark a
            // later success as failed.
            apiError.clearErrors();
            path = FileUtils.concatFolder(serverUrl, "apis");
            // Discovery passes 0 as the second argument, where the call on a known server passes
            // 1.
            connection = HttpUtils.requestUrlConnection(path, 0, HttpUtils.encodeParams(params), null, MainActivity.this.sessionId, TIME_OUT, apiError);
            newSessionId = HttpUtils.getSessionId(connection);
            // A non-empty session id from any response replaces the stored one.
            if (!StringUtils.isEmpty(newSessionId)) MainActivity.this.sessionId = newSessionId;
            input = HttpUtils.getInputStream(connection, path, apiError);
            // The body is read only when a stream came back and no error was recorded.
            if (input != null && apiError.getError() == null){
              apiResult = StreamUtils.inputStreamToString(input, "utf-8", apiError);
            }
            HttpUtils.disconnect(connection, apiError);
            // The first row that returns a body without error is kept, and the loop condition then
            // stops. If no row answers, serverIndex stays -1 and the next call probes again.
            if (apiResult != null && apiError.getError() == null) serverIndex = n;
          }
        }
        else {
          apiError.clearErrors();
          path = FileUtils.concatFolder(serverUrl, "apis");
          Log.e("relats", path);
          connection = HttpUtils.requestUrlConnection(path, 1, HttpUtils.encodeParams(params), null, MainActivity.this.sessionId, TIME_OUT, apiError);
          newSessionId = HttpUtils.getSessionId(connection);
          if (!StringUtils.isEmpty(newSessionId)) MainActivity.this.sessionId = newSessionId;
          input = HttpUtils.getInputStream(connection, path, apiError);
          if (input != null && apiError.getError() == null) apiResult = StreamUtils.inputStreamToString(input, "utf-8", apiError);
          HttpUtils.disconnect(connection, apiError);
        }
        // Every JSON failure, and a null transport, is recorded as JSON_ERROR with the cause in
        // the text, so the action handling below sees one error code for all of them.
        if (apiResult != null) {
          try {
            apiTransport = json.fromJson(apiResult, ApiTransport.class);
            if (apiTransport == null) {
              apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: NO_TRANSPORT_DATA");
            }
          }
          catch (JsonSyntaxException e) {
            apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3",  "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
          }
          catch (JsonIOException e) {
            apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3",  "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
          }
          catch (IllegalArgumentException e) {
            apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3",  "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
          }
          catch (Exception e) {
            apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3",  "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
          }
        }
        // A transport whose result is present and not "OK" becomes an error built from that text;
        // a null result counts as success.
        if (apiError.getError() == null && apiTransport != null) {
            String result = apiTransport.getResult();
            if (result != null && !result.equals("OK")) {
              apiError.setErrorFromText("DESCRIPTION: " + result);
            }
        }
        String action = (String) params.get("action");
        // realPage starts as the page on screen and changes only where a reply moves the user
        // elsewhere. It goes into the bundle for the redraw.
        int realPage = activity.page;
        if (action != null) {
          // refresh decides whether a message is posted at all, and changed and push travel with
          // it. _action becomes BACK where a reply should close the current page.
          boolean refresh = true;
          boolean changed = true;
          boolean push = true;
          String _action = "REFRESH";
          if (apiError.getError() != null) {
            Log.e("relats", apiError.getError());
            if (logged && apiError.getError().equals("LOGIN_ERROR")) {
              if (!action.equals("logout")) {
                logged = false;
                realPage = PAGE_LOGIN;
              }
              else appParams.exit();
            }
            else if (apiError.getError().equals("REQUEST_ERROR") || apiError.getError().equals("DATABASE_ERROR") || apiError.getError().equals("EMERGENCY_ERROR")) {
              realPage = PAGE_ERROR;
            }
            else {
              // Other errors are handled per action. An action not named below keeps refresh true
              // and so redraws the page on screen.
              if (action.equals("connect")) {
                realPage = PAGE_ERROR;
              }
              else if (action.equals("login")) {
                if (apiError.getError().equals("USER_NOT_FOUND_ERROR")) {
                  errorMessage = activity.getResources().getString(R.string.error_user_not_found);
                  realPage = PAGE_LOGIN;
                }
                else if (apiError.getError().equals("USER_BANNED_ERROR")) {
                  // A banned user stays logged in locally with the eliminated flag set, so the
                  // menus treat them as expelled.
                  usuari.setEliminat(true);
                  realPage = PAGE_MAIN_MENU;
                }
                else if (apiError.getError().equals("AUTHENTICATION_ERROR")) {
                  errorMessage = activity.getResources().getString(R.string.error_authentication);
                  realPage = PAGE_LOGIN;
                }
                else realPage = PAGE_ERROR;
              }
              else if (action.equals("getRelatosFamilia") || action.equals("getRelatosPropios") || action.equals("getRelatosNuevos") || action.equals("getRelatosMasValorados") || action.equals("getRelatosMasLeidos") || action.equals("getRelatosFavoritos")) {
                // List failures are recorded on currentFamilia, the family on screen, not on the
                // family named in the request.
                currentFamilia.downloadError(apiError.getError());
              }
              else if (action.equals("getRelatosSinValidar") || action.equals("getRelatosEnEdicion") || action.equals("getAudioRelatos") || action.equals("getGrandesSeries") || action.equals("getRelatosEliminados") || action.equals("getRelatosDenunciados")) {
                currentFamilia.downloadError(apiError.getError());
              }
              else if (action.equals("getAutoresMasValorados") || action.equals("getAutoresNuevos") || action.equals("getAutoresEliminados") || action.equals("getAutoresMasSeguidos") || action.equals("getAutoresFavoritos")) {
                currentFamilia.downloadError(apiError.getError());
              }
              else if (action.equals("getAllUsuarios") || action.equals("getLoggedUsuarios") || action.equals("getAllAutores") || action.equals("getAutoresEliminados") || action.equals("getAutoresSinValidar")) {
                currentFamilia.downloadError(apiError.getError());
              }
              else if (action.equals("nextPage")) {
               currentFamilia.downloadError(apiError.getError());
              }
              else if (action.equals("directRegister")) {
                // Register errors map to their own messages, and the register page is then redrawn
                // showing the message.
                if (apiError.getError().equals("NICK_ERROR")) errorMessage = activity.getResources().getString(R.string.error_nick);
                else if (apiError.getError().equals("EMAIL_ERROR")) errorMessage = activity.getResources().getString(R.string.error_email);
                else if (apiError.getError().equals("AUTHENTICATION_ERROR")) errorMessage = activity.getResources().getString(R.string.error_password);
                else if (apiError.getError().equals("AGE_ERROR")) errorMessage = activity.getResources().getString(R.string.error_age2);
                else errorMessage  = errorMessage = activity.getResources().getString(R.string.error_register);
                refresh = true;
              }
              else if (action.equals("changeMyProfile")) {
                if (apiError.getError().equals("AGE_ERROR")) errorMessage = activity.getResources().getString(R.string.error_age2);
                else errorMessage  = errorMessage = activity.getResources().getString(R.string.error_profile);
                refresh = true;
              }
              else if (action.equals("getMensaje")) {
                // These failures leave the screen unchanged.
                refresh = false;
              }
              else if (action.equals("addFavoritos")) {
                refresh = false;
              }
              else if (action.equals("votarRelato")) {
                refresh = false;
              }
              else if (action.equals("eliminarComentario")) {
                refresh = false;
              }
              else if (action.equals("recuperarComentario")) {
                refresh = false;
              }
              else if (action.equals("getMensajesRecibidos")) {
                refresh = false;
              }
              else if (action.equals("getMensajesEnviados")) {
                refresh = false;
              }
              else if (action.equals("enviarMensaje")) {
                errorMessage = activity.getResources().getString(R.string.error_sending_message);
                refresh = true;
              }
              else if (action.equals("eliminarMensajes")) {
                // A failed delete or restore is silent while a message list is on screen; on any
                // other page the current page is redrawn.
                if (realPage == PAGE_MISSATGES_IN || realPage == PAGE_MISSATGES_OUT) refresh = false;
              }
              else if (action.equals("recuperarMensajes")) {
                if (realPage == PAGE_MISSATGES_IN || realPage == PAGE_MISSATGES_OUT) refresh = false;
              }
              else if (action.equals("crearRelato")) {
                // Duplicate titles get their own message; any other failure gets the generic
                // publish message.
                String error = apiError.getError();
                if (error.equals("RELAT_DUPLICATED_ERROR")) errorMessage = activity.getResources().getString(R.string.error_publishing_duplicated);
                else errorMessage = activity.getResources().getString(R.string.error_publishing_message);
                refresh = true;
              }
              else if (action.equals("editarRelato")) {
                String error = apiError.getError();
                if (error.equals("RELAT_DUPLICATED_ERROR")) errorMessage = activity.getResources().getString(R.string.error_publishing_duplicated);
                else errorMessage = activity.getResources().getString(R.string.error_publishing_message);
                refresh = true;
              }
              else if (action.equals("publicarRelato")) {
                // Failures of publish, unpublish, delete, restore and validate are shown only
                // while the relat page is still up; elsewhere the current page is simply redrawn.
                if (realPage == PAGE_RELAT) {
                  errorMessage = activity.getResources().getString(R.string.error_publishing_error);
                  refresh = true;
                }
              }
              else if (action.equals("despublicarRelato")) {
                if (realPage == PAGE_RELAT) {
                  errorMessage  = activity.getResources().getString(R.string.error_unpublishing_error);
                  refresh = true;
                }
              }
              else if (action.equals("eliminarRelato")) {
                if (realPage == PAGE_RELAT) {
                  errorMessage = activity.getResources().getString(R.string.error_deleting_error);
                  refresh = true;
                }
              }
              else if (action.equals("recuperarRelato")) {
                if (realPage == PAGE_RELAT) {
                  errorMessage = activity.getResources().getString(R.string.error_deleting_error);
                  refresh = true;
                }
              }
              else if (action.equals("validaRelato")) {
                if (realPage == PAGE_RELAT) {
                  errorMessage = activity.getResources().getString(R.string.error_validating_error);
                  refresh = true;
                }
              }
              else if (action.equals("denunciarRelato")) {
                refresh = false;
              }
              else if (action.equals("expulsarUsuario")) {
                if (apiError.getError().equals("DELETE_USER_ERROR")) errorMessage = activity.getResources().getString(R.string.error_self_delete);
                else errorMessage = activity.getResources().getString(R.string.error_delete_usuari);
                refresh = true;
              }
              else if (action.equals("restaurarUsuario")) {
                errorMessage = activity.getResources().getString(R.string.error_restore_usuari);
                refresh = true;
              }
              else if (action.equals("validaFotoPerfil")) {
                errorMessage = activity.getResources().getString(R.string.error_validating_foto);
                refresh = true;
              }
              else if (action.equals("rebutjaFotoPerfil")) {
                errorMessage = activity.getResources().getString(R.string.error_deleting_foto);
                refresh = true;
              }
              else if (action.equals("validarUsuario")) {
                errorMessage = activity.getResources().getString(R.string.error_validating_user);
                refresh = true;
              }
              else if (action.equals("changeAutorProfile")) {
                errorMessage = activity.getResources().getString(R.string.error_saving_user);
                refresh = true;
              }
              else if (action.equals("borrarRelatosAutor")) {
                errorMessage = activity.getResources().getString(R.string.error_deleting_relats_autor);
                refresh = true;
              }
              else if (action.equals("clearRelatImage")) {
                refresh = false;
              }
              else if (action.equals("clearProfileImage")) {
                refresh = false;
              }
              else if (action.equals("ping")) {
                refresh = false;
              }
            }
          }
          else {
            if (action.equals("connect")) {
              // parameters is set before the families are built because initFamilies reads
              // getEditable from it.
              parameters = apiTransport.getParams();
              familiesRelats = MainActivity.this.initFamilies(apiTransport.getFamilies());
              familiesAutors = MainActivity.this.initFamiliesAutors();
              familiesMissatges = MainActivity.this.initFamiliesMissatges();
              menuFamilies = MainActivity.this.initMenuFamilies(familiesRelats);
              menuAutors = MainActivity.this.initMenuAutors(familiesAutors);
              // With a saved user, connect chains straight into login and skips its own redraw.
              // The login reply then shows the main menu.
              if (usuari != null) {
                MainActivity.this.login(usuari);
                refresh = false;
              }
              else if (parameters.getMinAge() > 0) realPage = PAGE_LOGIN;
              else realPage = PAGE_MAIN_MENU;
            }
            else if (action.equals("login")) {
              // validaUsuari may return null, in which case saveUsuari clears the stored
              // credentials instead of saving them.
              usuari = Usuari.validaUsuari(apiTransport.getUsuari());
              if (usuari != null) {
                // The password is copied from the request map so that saveUsuari can store it for
                // the next start.
                usuari.setPassword((String) params.get("password"));
                usuari.setVibrate(settings.getBoolean(SETTING_VIBRATE, true));
                usuari.setPlaySound(settings.getBoolean(SETTING_PLAY_SOUND, true));
              }
              MainActivity.this.saveUsuari();
              // Reapplies admin visibility to the lists and empties the per-user lists, so they
              // are fetched again for this user.
              MainActivity.this.showHideFamilies();
              realPage = PAGE_MAIN_MENU;
            }
            else if (action.equals("directRegister")) {
              usuari = Usuari.validaUsuari(apiTransport.getUsuari());
              if (usuari != null) {
                usuari.setPassword((String) params.get("password"));
                usuari.setVibrate(settings.getBoolean(SETTING_VIBRATE, true));
                usuari.setPlaySound(settings.getBoolean(SETTING_PLAY_SOUND, true));
              }
              MainActivity.this.saveUsuari();
              MainActivity.this.showHideFamilies();
              realPage = PAGE_MAIN_MENU;
            }
            else if (action.equals("changeMyProfile")) {
              // A saved profile closes the profile page through BACK.
              _action = "BACK";
              refresh = true;
            }
            else if (action.equals("logout")) {
              refresh = false;
              // Logout redraws only when a library change is waiting. Server discovery then
              // restarts, the new context is stored (which also wipes the stored credentials), and
              // the logo page reconnects.
              if (newContext != null) {
                 realPage = PAGE_LOGO;
                 serverIndex = -1;
                 context = newContext;
                 newContext = null;
                 saveContext();
                 refresh = true;
              }
            }
            else if (action.equals("ping")) {
              refresh = false;
            }
            else if (action.equals("getRelatosFamilia") || action.equals("getRelatosPropios") || action.equals("getRelatosNuevos") || action.equals("getRelatosMasValorados") || action.equals("getRelatosMasLeidos") || action.equals("getRelatosFavoritos") || action.equals("getRelatosSinValidar") || action.equals("getRelatosEnEdicion") || action.equals("getAudioRelatos") || action.equals("getGrandesSeries") || action.equals("getRelatosEliminados") || action.equals("getRelatosDenunciados")) {
              refresh = false;
              // The family id is read back from the request map, where it was stored as an
              // Integer.
              int idFamilia = (Integer) params.get("idFamilia");
              Familia familia = MainActivity.this.searchFamilia(familiesRelats, idFamilia);
              if (familia != null) {
                // The reply replaces the family's items. The list is redrawn only when the user is
                // on the list page for that same family.
                familia.clearItems();
                familia.addItems(apiTransport.getRelats());
                currentPage = apiTransport.getCurrentPage();
                totalPages = apiTransport.getTotalPages();
                if (realPage == PAGE_RELATS && familia.equals(currentFamilia))  refresh = true;
              }
            }
            else if (action.equals("getAutoresMasValorados") || action.equals("getAutoresNuevos") || action.equals("getAutoresEliminados") || action.equals("getAutoresMasSeguidos") || action.equals("getAutoresFavoritos") || action.equals("getAutoresEliminados") || action.equals("getAutoresSinValidar") || action.equals("getUsuariosNuevos")) {
              refresh = false;
              int idFamilia = (Integer) params.get("idFamilia");
              Familia familia = searchFamilia(familiesAutors, idFamilia);
              if (familia != null) {
                familia.clearItems();
                familia.addItems(apiTransport.getUsuaris());
                currentPage = apiTransport.getCurrentPage();
                totalPages = apiTransport.getTotalPages();
                if (realPage == PAGE_USUARIS && familia.equals(currentFamilia)) refresh = true;
              }
            }
            else if (action.equals("getAllUsuarios") || action.equals("getLoggedUsuarios") || action.equals("getAllAutores") || action.equals("getAutoresEliminados") || action.equals("getAutoresSinValidar")) {
              refresh = false;
              int idFamilia = (Integer) params.get("idFamilia");
              Familia familia = searchFamilia(familiesAutors, idFamilia);
              if (familia != null) {
                familia.clearItems();
                familia.addItems(apiTransport.getUsuaris());
                currentPage = apiTransport.getCurrentPage();
                totalPages = apiTransport.getTotalPages();
                if (realPage == PAGE_USUARIS && familia.equals(currentFamilia)) refresh = true;
              }
            }
            else if (action.equals("getComentariosRelato")) {
              refresh = false;
              int idRelato = (Integer) params.get("idRelato");
              // Comments are kept only if the relat they were asked for is still the current one,
              // compared by id through Relat.equals.
              if (currentRelat != null && currentRelat.equals(idRelato)) {
                currentRelat.setComentaris(apiTransport.getComentaris());
                if (realPage == PAGE_COMENTARIS) refresh = true;
              }
            }
            else if (action.equals("nextPage")) { // Descarregar següent pàgina de la família
              refresh = false;
              int idFamilia = (Integer) params.get("idFamilia");
              // nextPage searches all the family arrays plus the current author's own family, and
              // appends the new rows rather than replacing the old ones.
              Familia familia = MainActivity.this.searchFamilia(idFamilia);
              if (familia != null) {
                if (familia.getType() == Familia.FAMILIA_RELATS) familia.addItems(apiTransport.getRelats());
                else if (familia.getType() == Familia.FAMILIA_USUARIS) familia.addItems(apiTransport.getUsuaris());
                else if (familia.getType() == Familia.FAMILIA_MISSATGES) familia.addItems(apiTransport.getMissatges());
                // The layout is kept, so only the adapter learns about the new rows.
                changed = false;
                currentPage = apiTransport.getCurrentPage();
                totalPages = apiTransport.getTotalPages();
                if (familia.equals(currentFamilia)) refresh = true;
              }
            }
            else if (action.equals("addFavoritos")) {
              // A successful favourite toggle empties the favourites list and fetches it again,
              // without a redraw.
              Familia familia = clearFamilia(LIST_RELATOS_FAVORITOS);
              if (familia != null) getRelats(LIST_RELATOS_FAVORITOS, familia.getId());
              refresh = false;
            }
            else if (action.equals("addAutorFavoritos")) {
              // Favourite authors (-58) are emptied and asked for again, as favourites after
              // addFavoritos. The current page is still redrawn.
              Familia familia = clearFamilia(LIST_AUTORES_FAVORITOS);
              if (familia != null) getUsuaris(LIST_AUTORES_FAVORITOS, familia.getId());
            }
            else if (action.equals("votarRelato")) {
              refresh = false;
              // A comment is sent with this action too. The relat's comments are asked for again
              // so that the comment added locally gets its server id.
              if (params.containsKey("comentari") && currentRelat != null) getComentaris(currentRelat);
            }
            else if (action.equals("eliminarComentario")) {
              refresh = false;
            }
            else if (action.equals("recuperarComentario")) {
              refresh = false;
            }
            else if (action.equals("getRelato")) {
              refresh = false;
              Relat relat = apiTransport.getRelat();
              // The reply is copied into currentRelat only if the relat page still shows that
              // relat; otherwise it is dropped.
              if (realPage == PAGE_RELAT && Relat.equal(relat, currentRelat)) {
                currentRelat.copy(relat);
                refresh = true;
              }
            }
            else if (action.equals("getAutor")) {
              refresh = false;
              Usuari autor = apiTransport.getUsuari();
              // The same rule applies to an author: the reply is copied only while that author's
              // page is on screen, and then their relats are added.
              if (realPage == PAGE_USUARI && Usuari.equal(autor, currentUsuari)) {
                currentUsuari.copy(autor);
                currentUsuari.addRelats(apiTransport.getRelats());
                refresh = true;
              }
            }
            else if (action.equals("getMensaje")) {
              refresh = false;
              Missatge missatge = apiTransport.getMissatge();
              if (realPage == PAGE_MISSATGE && Missatge.equal(missatge, currentMissatge)) {
                currentMissatge.copy(missatge);
                refresh = true;
              }
            }
            else if (action.equals("getMensajesRecibidos")) {
              refresh = false;
              Familia familia = searchFamilia(familiesMissatges, LIST_MENSAJES_RECIBIDOS);
              if (familia != null) {
                 familia.clearItems();
                 familia.addItems(apiTransport.getMissatges());
                 currentPage = apiTransport.getCurrentPage();
                 totalPages = apiTransport.getTotalPages();
                 if (realPage == PAGE_MISSATGES_IN && familia.equals(currentFamilia)) refresh = true;
              }
            }
            else if (action.equals("getMensajesEnviados")) {
              refresh = false;
              Familia familia = searchFamilia(familiesMissatges, LIST_MENSAJES_ENVIADOS);
              if (familia != null) {
                familia.clearItems();
                familia.addItems(apiTransport.getMissatges());
                currentPage = apiTransport.getCurrentPage();
                totalPages = apiTransport.getTotalPages();
                if (realPage == PAGE_MISSATGES_OUT && familia.equals(currentFamilia)) refresh = true;
              }
            }
            else if (action.equals("enviarMensaje")) {
              // A sent message closes the send page through BACK, but only if that page is still
              // showing.
              if (realPage == PAGE_SEND_MISSATGE) {
                refresh = true;
                _action = "BACK";
              }
            }
            else if (action.equals("eliminarMensajes")) {
              refresh = false;
            }
            else if (action.equals("recuperarMensajes")) {
              refresh = false;
            }
            else if (action.equals("crearRelato")) {
              refresh = false;
              Relat relat = apiTransport.getRelat();
              // My relats (-2) are emptied and asked for again, as favourites after addFavoritos.
              Familia familia = clearFamilia(LIST_RELATOS_PROPIOS);
              if (familia != null) getRelats(LIST_RELATOS_PROPIOS, familia.getId());
              // A new relat has no id in editRelat yet, so the reply is matched by title. On a
              // match, currentRelat becomes a copy of the reply and the editor closes.
              if (realPage == PAGE_EDIT_RELAT  && StringUtils.equals(relat.getTitol(), editRelat.getTitol(), false)) {
                currentRelat = new Relat();
                currentRelat.copy(relat);
                _action = "BACK";
                refresh = true;
              }
            }
            else if (action.equals("editarRelato")) {
              refresh = false;
              Relat relat = apiTransport.getRelat();
              // Edits are matched by id through Relat.equals against editRelat, and the editor
              // then closes.
              if (realPage == PAGE_EDIT_RELAT && relat != null && relat.equals(editRelat)) {
                currentRelat.copy(relat);
                _action = "BACK";
                refresh = true;
              }
            }
            else if (action.equals("publicarRelato")) {
              refresh = false;
              if (realPage == PAGE_RELAT) {
                Relat relat = apiTransport.getRelat();
                // Status changes are copied into currentRelat only while the relat page shows that
                // relat.
                if (relat != null && relat.equals(currentRelat)) {
                  currentRelat.copy(relat);
                  refresh = true;
                }
              }
            }
            else if (action.equals("despublicarRelato")) {
              refresh = false;
              if (realPage == PAGE_RELAT) {
                Relat relat = apiTransport.getRelat();
                if (relat != null && relat.equals(currentRelat)) {
                  currentRelat.copy(relat);
                  refresh = true;
                }
              }
            }
            else if (action.equals("eliminarRelato")) {
              refresh = false;
              Relat relat = apiTransport.getRelat();
              if (realPage == PAGE_RELAT && relat != null && relat.equals(currentRelat)) {
                currentRelat.copy(relat);
                refresh = true;
              }
            }
            else if (action.equals("recuperarRelato")) {
              refresh = false;
              Relat relat = apiTransport.getRelat();
              if (realPage == PAGE_RELAT && relat != null && relat.equals(currentRelat)) {
                currentRelat.copy(relat);
                refresh = true;
              }
            }
            else if (action.equals("validaRelato")) {
              refresh = false;
              Relat relat = apiTransport.getRelat();
              if (realPage == PAGE_RELAT && relat != null && relat.equals(currentRelat)) {
                currentRelat.copy(relat);
                refresh = true;
              }
            }
            else if (action.equals("denunciarRelato")) {
              refresh = false;
            }
            else if (action.equals("clearRelatImage")) {
              refresh = false;
            }
            else if (action.equals("clearProfileImage")) {
              refresh = false;
            }
            else if (action.equals("expulsarUsuario")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              // Admin actions on a user are applied only while that user's page is on screen.
              if (realPage == PAGE_USUARI && usuari != null && usuari.equals(currentUsuari)) {
                realPage = PAGE_USUARI;
                currentUsuari.copy(usuari);
                refresh = true;
              }
            }
            else if (action.equals("restaurarUsuario")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              if (realPage == PAGE_USUARI && usuari != null && usuari.equals(currentUsuari)) {
                realPage = PAGE_USUARI;
                currentUsuari.copy(usuari);
                refresh = true;
              }
            }
            else if (action.equals("validaFotoPerfil")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              if (realPage == PAGE_USUARI && usuari != null && usuari.equals(currentUsuari)) {
                realPage = PAGE_USUARI;
                currentUsuari.copy(usuari);
                refresh = true;
              }
            }
            else if (action.equals("rebutjaFotoPerfil")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              if (realPage == PAGE_USUARI && usuari != null && usuari.equals(currentUsuari)) {
                realPage = PAGE_USUARI;
                currentUsuari.copy(usuari);
                refresh = true;
              }
            }
            else if (action.equals("validarUsuario")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              if (realPage == PAGE_USUARI && usuari != null && usuari.equals(currentUsuari)) {
                realPage = PAGE_USUARI;
                currentUsuari.copy(usuari);
                refresh = true;
              }
            }
            else if (action.equals("changeAutorProfile")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              if (realPage == PAGE_USUARI && usuari != null && usuari.equals(currentUsuari)) {
                currentUsuari.copy(usuari);
                realPage = PAGE_USUARI;
                refresh = true;
              }
            }
            else if (action.equals("borrarRelatosAutor")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              // After an author's relats are deleted, their relat list is replaced by what the
              // server returned.
              if (realPage == PAGE_USUARI && Usuari.equal(usuari, currentUsuari)) {
                currentUsuari.clearRelats();
                currentUsuari.addRelats(apiTransport.getRelats());
                refresh = true;
              }
            }
            else if (action.equals("search")) {
              // A search reply holds one user, one relat, or a page of results. The first two open
              // the item directly.
              Usuari _usuari = apiTransport.getUsuari();
              Relat _relat = apiTransport.getRelat();
              apiTransport.getRelats();
              if (_usuari != null) {
                realPage = PAGE_USUARI;
                currentUsuari = _usuari;
                // A user found by search may arrive only partly filled; getUsuari loads the rest,
                // and its reply redraws the page.
                if (!currentUsuari.getLoaded()) MainActivity.this.getUsuari(currentUsuari);
              }
              else if (_relat != null) {
                realPage = PAGE_RELAT;
                currentRelat = _relat;
              }
              else {
                Familia familia;
                String search = (String) params.get("search");
                
                // A search starting with '@' looks for authors
                if (search.length() > 0 && search.charAt(0) == '@') familia = MainActivity.this.searchFamilia(familiesAutors, LIST_AUTORES_SEARCH);
                else familia = MainActivity.this.searchFamilia(familiesRelats, LIST_RELATOS_SEARCH);
                // The search family becomes current and is filled with this page of results before
                // the list page is shown.
                if (familia != null) {
                  currentFamilia = familia;
                  currentFamilia.clearItems();
                  currentPage = apiTransport.getCurrentPage();
                  totalPages = apiTransport.getTotalPages();
                  if (familia.getType() == Familia.FAMILIA_RELATS) {
                    currentFamilia.addItems(apiTransport.getRelats());
                    realPage = PAGE_RELATS;
                    refresh = true;
                  }
                  else if (familia.getType() == Familia.FAMILIA_USUARIS) {
                    currentFamilia.addItems(apiTransport.getUsuaris());
                    realPage = PAGE_USUARIS;
                    refresh = true;
                  }
                }
              }
            }
            else if (action.equals("---")) {
              realPage = PAGE_MAIN_MENU;
            }
          }
          if (refresh) { // Refresh of UI result from APIs and Exceptions
             Message message = handler.obtainMessage();
             Bundle bundle = new Bundle();
             bundle.putString("action", _action);
             bundle.putBoolean("changed", changed);
             bundle.putBoolean("push", push);
             bundle.putInt("page", realPage);
             message.setData(bundle);
             handler.sendMessage(message);
          }
        }
        // Cleared once the worker has finished, whether or not a message was posted.
        busy = false;
      }
    }).start();
  }

    /**
     * [Relat]
     */
    public void getRelats(int list, int idFamilia) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Each list id selects its action. An id not listed leaves no action, so api() still sends
        // the request but posts no redraw.
        if (list == LIST_RELATOS_FAMILIA) {
            params.put("action", "getRelatosFamilia");
        } else if (list == LIST_RELATOS_PROPIOS) {
            params.put("action", "getRelatosPropios");
        } else if (list == LIST_RELATOS_NUEVOS) {
            params.put("action", "getRelatosNuevos");
        } else if (list == LIST_RELATOS_MAS_VALORADOS) {
            params.put("action", "getRelatosMasValorados");
        } else if (list == LIST_RELATOS_MAS_LEIDOS) {
            params.put("action", "getRelatosMasLeidos");
        } else if (list == LIST_RELATOS_FAVORITOS) {
            params.put("action", "getRelatosFavoritos");
        } else if (list == LIST_RELATOS_SIN_VALIDAR) {
            params.put("action", "getRelatosSinValidar");
        } else if (list == LIST_RELATOS_EN_EDICION) {
            params.put("action", "getRelatosEnEdicion");
        } else if (list == LIST_RELATOS_AUDIO_RELATOS) {
            params.put("action", "getAudioRelatos");
        } else if (list == LIST_RELATOS_GRANDES_SERIES) {
            params.put("action", "getGrandesSeries");
        } else if (list == LIST_RELATOS_ELIMINADOS) {
            params.put("action", "getRelatosEliminados");
        } else if (list == LIST_RELATOS_DENUNCIADOS) {
            params.put("action", "getRelatosDenunciados");
        }
        // idFamilia is read back from this same map when the reply arrives, to find the family to
        // fill.
        params.put("idFamilia", idFamilia);
        params.put("json", "true");
        api(params);
    }

    public void getUsuaris(int list, int idFamilia) {
        Map<String, Object> params = new HashMap<String, Object>();
        // LIST_AUTORES_SEARCH has no action here; that list is filled only by search replies.
        if (list == LIST_AUTORES_VALORADOS) {
            params.put("action", "getAutoresMasValorados");
        } else if (list == LIST_AUTORES_NUEVOS) {
            params.put("action", "getAutoresNuevos");
        } else if (list == LIST_USUARIOS_NUEVOS) {
            params.put("action", "getUsuariosNuevos");
        } else if (list == LIST_USUARIOS) {
            params.put("action", "getAllUsuarios");
        } else if (list == LIST_USUARIOS_EN_LINEA) {
            params.put("action", "getLoggedUsuarios");
        } else if (list == LIST_AUTORES_TODOS) {
            params.put("action", "getAllAutores");
        } else if (list == LIST_AUTORES_ELIMINADOS) {
            params.put("action", "getAutoresEliminados");
        } else if (list == LIST_AUTORES_MAS_SEGUIDOS) {
            params.put("action", "getAutoresMasSeguidos");
        } else if (list == LIST_AUTORES_FAVORITOS) {
            params.put("action", "getAutoresFavoritos");
        } else if (list == LIST_AUTORES_ELIMINADOS) {
            params.put("action", "getAutoresEliminados");
        } else if (list == LIST_AUTORES_SIN_VALIDAR) {
            params.put("action", "getAutoresSinValidar");
        }
        params.put("idFamilia", idFamilia);
        params.put("json", "true");
        api(params);
    }

    /**
     * Fetches the next page of a list. The reply appends to the family instead of replacing its
     * items.
     */
    public void nextPage(int idFamilia, int list) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("list", list);
        params.put("action", "nextPage");
        params.put("idFamilia", idFamilia);
        params.put("json", "true");
        api(params);
    }

    public void getRelat(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "getRelato");
        params.put("idRelato", relat.getId());
        params.put("json", "true");
        api(params);
    }

    /**
     * loadRelats asks for the author's relats as well, and the getAutor reply adds them to
     * currentUsuari.
     */
    public void getUsuari(Usuari usuari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "getAutor");
        params.put("nick", usuari.getNick());
        params.put("json", "true");
        params.put("loadRelats", "true");
        api(params);
    }

    public void habilitarUsuari(Usuari usuari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "restaurarUsuario");
        params.put("nick", usuari.getNick());
        params.put("json", "true");
        api(params);
    }

    public void validarUsuari(Usuari usuari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "validarUsuario");
        params.put("nick", usuari.getNick());
        params.put("json", "true");
        api(params);
    }

    public void deshabilitarUsuari(Usuari usuari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "expulsarUsuario");
        params.put("nick", usuari.getNick());
        params.put("json", "true");
        api(params);
    }

    public void validarFotoUsuari(Usuari usuari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "validaFotoPerfil");
        params.put("nick", usuari.getNick());
        params.put("json", "true");
        api(params);
    }

    public void rebutjaFotoUsuari(Usuari usuari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "rebutjaFotoPerfil");
        params.put("nick", usuari.getNick());
        params.put("json", "true");
        api(params);
    }

    /**
     * A text starting with '@' searches authors. refreshSearch adds that prefix in author mode,
     * and api() uses it to choose the author search family.
     */
    public void search(String parametres) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "search");
        params.put("search", parametres);
        params.put("json", "true");
        api(params);
    }

    public void getComentaris(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "getComentariosRelato");
        params.put("idRelato", relat.getId());
        params.put("json", "true");
        api(params);
    }

    public void setFavorit(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "addFavoritos");
        params.put("idRelato", relat.getId());
        params.put("json", "true");
        api(params);
    }

    public void setAutorFavorit(Usuari autor) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "addAutorFavoritos");
        params.put("nick", autor.getNick());
        params.put("json", "true");
        api(params);
    }

    /**
     * A vote and a comment both use the votarRelato action. api() tells them apart by the
     * comentari key, which only comentarRelat sets.
     */
    public void votarRelat(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "votarRelato");
        params.put("idRelato", relat.getId());
        params.put("voto", relat.getValoracioPersonal());
        params.put("json", "true");
        api(params);
    }

    public void comentarRelat(Relat relat, Comentari comentari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "votarRelato");
        params.put("idRelato", relat.getId());
        params.put("comentari", comentari.getText());
        params.put("json", "true");
        api(params);
    }

    public void deleteComentari(Comentari comentari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "eliminarComentario");
        params.put("idComentario", comentari.getId());
        params.put("json", "true");
        api(params);
    }

    public void restoreComentari(Comentari comentari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "recuperarComentario");
        params.put("idComentario", comentari.getId());
        params.put("json", "true");
        api(params);
    }

    public void getMissatgesRebuts() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "getMensajesRecibidos");
        params.put("json", "true");
        api(params);
    }

    public void getMissatgesEnviats() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "getMensajesEnviados");
        params.put("json", "true");
        api(params);
    }

    public void getMissatge(Missatge missatge) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "getMensaje");
        params.put("id", missatge.getId());
        params.put("json", "true");
        api(params);
    }

    public void enviarMissatge(Missatge missatge) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "enviarMensaje");
        params.put("nickSender", missatge.getNickSender());
        params.put("nickReceiver", missatge.getNickReceiver());
        params.put("subject", missatge.getSubject());
        params.put("missatge", missatge.getMissatge());
        params.put("json", "true");
        api(params);
    }

    /**
     * Creates a relat. guardarRelato sends the same fields plus idRelato to edit an existing one.
     */
    public void crearRelato(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "crearRelato");
        params.put("titulo", relat.getTitol());
        params.put("descripcion", relat.getDescripcio());
        params.put("relato", relat.getRelat());
        params.put("youtube", relat.getYoutube());
        params.put("packageName", relat.getPackageName());
        params.put("familia", relat.getIdFamilia());
        params.put("anonim", relat.getAnonim());
        params.put("grandesSeries", relat.getGransSeries());
        params.put("json", "true");
        api(params);
    }

    public void guardarRelato(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "editarRelato");
        params.put("idRelato", relat.getId());
        params.put("titulo", relat.getTitol());
        params.put("descripcion", relat.getDescripcio());
        params.put("relato", relat.getRelat());
        params.put("youtube", relat.getYoutube());
        params.put("packageName", relat.getPackageName());
        params.put("familia", relat.getIdFamilia());
        params.put("anonim", relat.getAnonim());
        params.put("grandesSeries", relat.getGransSeries());
        params.put("json", "true");
        api(params);
    }

    public void publicarRelat(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "publicarRelato");
        params.put("idRelato", relat.getId());
        params.put("json", "true");
        api(params);
    }

    public void despublicarRelat(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "despublicarRelato");
        params.put("id", relat.getId());
        params.put("json", "true");
        api(params);
    }

    public void esborrarRelat(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "eliminarRelato");
        params.put("idRelato", relat.getId());
        params.put("json", "true");
        api(params);
    }

    public void validarRelat(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "validaRelato");
        params.put("idRelato", relat.getId());
        params.put("json", "true");
        api(params);
    }

    public void recuperarRelat(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "recuperarRelato");
        params.put("idRelato", relat.getId());
        params.put("json", "true");
        api(params);
    }

    public void denunciarRelat(Relat relat, boolean plagio, boolean poca_calidad, boolean contenido_inadecuado, boolean otras, String comentaris) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "denunciarRelato");
        params.put("idRelato", relat.getId());
        params.put("plagio", plagio);
        params.put("calidad", poca_calidad);
        params.put("contenido", contenido_inadecuado);
        params.put("otras", otras);
        params.put("comentarios", comentaris);
        params.put("json", "true");
        api(params);
    }

    /**
     * ids is a comma list built by addItemToList, and status tells the server which side of each
     * message to mark. A logged-in user is required for the nick.
     */
    public void eliminarMensajes(String ids, int list) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "eliminarMensajes");
        params.put("list", ids);
        params.put("status", list);
        params.put("nick", usuari.getNick());
        params.put("json", "true");
        api(params);
    }

    public void recuperarMensajes(String ids, int list) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "recuperarMensajes");
        params.put("list", ids);
        params.put("status", list);
        params.put("nick", usuari.getNick());
        params.put("json", "true");
        api(params);
    }

    public void clearProfileImage(Usuari usuari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "clearProfileImage");
        params.put("nick", usuari.getNick());
        params.put("json", "true");
        api(params);
    }

    public void clearRelatImage(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "clearRelatImage");
        params.put("idRelato", relat.getId());
        params.put("json", "true");
        api(params);
    }

    /**
     * Admin edit of another user's profile. Unlike changeMyProfile, it also sends the user type.
     */
    public void changeAutorProfile(Usuari admin) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "changeAutorProfile");
        params.put("nick", admin.getNick());
        params.put("tipus", admin.getTipusUsuari());
        params.put("cookies", admin.getShowCookies());
        params.put("showEmail", admin.getShowEmail());
        params.put("comentari", admin.getComentari());
        params.put("web", admin.getWeb());
        params.put("sexe", admin.getSexe());
        params.put("dia", admin.getDiaNaixement());
        params.put("mes", admin.getMesNaixement());
        params.put("any", admin.getAnyNaixement());
        params.put("json", "true");
        api(params);
    }

    public void borrarRelatsAutor(Usuari admin) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "borrarRelatosAutor");
        params.put("nick", admin.getNick());
        params.put("json", "true");
        api(params);
    }

    public void changeMyProfile(Usuari newUsuari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "changeMyProfile");
        params.put("nick", newUsuari.getNick());
        params.put("cookies", newUsuari.getShowCookies());
        params.put("showEmail", newUsuari.getShowEmail());
        params.put("comentari", newUsuari.getComentari());
        params.put("web", newUsuari.getWeb());
        params.put("sexe", newUsuari.getSexe());
        params.put("dia", newUsuari.getDiaNaixement());
        params.put("mes", newUsuari.getMesNaixement());
        params.put("any", newUsuari.getAnyNaixement());
        api(params);
    }

    /**
     * [Usuari]
     */
    public void register(Usuari newUsuari, String password, String verify) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Both the password and its repetition are sent; refreshRegister has already checked that
        // they match.
        params.put("action", "directRegister");
        params.put("nick", newUsuari.getNick());
        params.put("email", newUsuari.getEmail());
        params.put("password", password);
        params.put("verify", verify);
        params.put("sexe", newUsuari.getSexe());
        params.put("dia", newUsuari.getDiaNaixement());
        params.put("mes", newUsuari.getMesNaixement());
        params.put("any", newUsuari.getAnyNaixement());
        params.put("json", "true");
        api(params);
    }

    public void login(String nick, String password, boolean cripet) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The reply is handled under the login action in api(), which stores the user and opens
        // the main menu.
        params.put("action", "login");
        params.put("nick", nick);
        params.put("password", password);
        api(params);
    }

    public void login(Usuari usuari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "login");
        params.put("nick", usuari.getNick());
        params.put("password", usuari.getPassword());
        api(params);
    }

    public void logout() {
        Map<String, Object> params = new HashMap<String, Object>();
        // The caller clears the local user right after this call, without waiting for the reply.
        params.put("action", "logout");
        api(params);
    }

    public void ping() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Keeps the session alive. onTimer sends it, and its reply changes nothing on screen.
        params.put("action", "ping");
        params.put("lang", idioma);
        api(params);
    }

    public void connect() {
        Map<String, Object> params = new HashMap<String, Object>();
        // First request of a session. Its reply sets parameters and builds all the families.
        params.put("action", "connect");
        params.put("lang", idioma);
        api(params);
    }

    @Override
    public boolean isInFront() {
        return appFocused;
    }

    @Override
    public void onResume() {
        super.onResume();
        appFocused = true;
    }

    @Override
    public void onPause() {
        appFocused = false;
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1: image source chooser, 2: camera, 3: gallery picker
        if (requestCode == REQUEST_PHOTO_SOURCE) {
            // The chooser's result code is the option picked: 0 opens the camera and 1 the
            // gallery.
            if (resultCode == RETURN_SOURCE_CAMERA) {
                openCamera();
            } else if (resultCode == RETURN_SOURCE_GALLERY) {
                openGallery();
            }
        } else if (requestCode == REQUEST_CAMERA_PICTURE) {
            if (resultCode == RETURN_TAKED_PICTURE) {
                // sendFotoUsuari() then reads temp.jpg, which openCamera deleted before starting
                // the camera screen.
                sendFotoUsuari();
            }
        } else if (requestCode == REQUEST_GALLERY_PICTURE) {
            // Only a returned Intent carries the Uri of the picked image.
            if (data != null) {
                sendGalleryImage(data);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The ads are released and the timer stopped, so no ping fires after the activity is gone.
        appParams.destroy();
        timer.stop();
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String action = "REFRESH";
            boolean needRefresh = false;
            // Leaving a relat saves it to the keep-reading list if it was scrolled, then drops its
            // text. refreshBack and the previous/next actions fetch the text again when they find
            // it empty.
            if (page == PAGE_RELAT && currentRelat != null) {
                if (currentRelat.getScrollY() > 0) {
                    addSeguirLeyendo(currentRelat);
                }
                currentRelat.setRelat(null);
            }
            // The two menus, the error page and the logo page leave through appParams.exit. Any
            // other page goes back one history step through a BACK message with push false.
            if (page == PAGE_MAIN_MENU || page == PAGE_MAIN_AUTORS || page == PAGE_ERROR || page == PAGE_LOGO) {
                appParams.exit();
            } else {
                action = "BACK";
                needRefresh = true;
            }
            if (needRefresh) {
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("action", action);
                bundle.putBoolean("changed", true);
                bundle.putBoolean("push", false);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        } else {
            // Other keys keep the default behaviour.
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public void finish() {
        // Preferences are written on every finish, including the one that follows an interstitial.
        saveConfig();
        super.finish();
    }

    @Override
    public void onHandle(final AppParams sender, final String action, final String data) {
        // AppParams callbacks are forwarded as a bundle holding the action and, when present, the
        // data under "value", for refresh(Bundle) to dispatch.
        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        if (StringUtils.isNotEmpty(data)) {
            bundle.putString("value", data);
        }
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public boolean upgradeAvailable() {
        return false;
    }

    @Override
    public boolean needUpgrade() {
        return false;
    }

    @Override
    public boolean newPackage(String packageName) {
        return false;
    }

    @Override
    public boolean promoteApp(String packageName) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(final int request, final String permisions[], final int[] result) {
        // Any answer stops the automatic storage prompt on the main menu.
        askForPermisions = false;
        // Only the first result is checked, since each request asks for a single permission.
        if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
            if (request == REQUEST_WRITE_EXTERNAL_STORAGE) {
                writeStorageGranted = true;
            } else if (request == REQUEST_CAMERA_ASK_PERMISSION) {
                // A grant resumes the waiting action: openCamera or openGallery runs its checks
                // again.
                openCamera();
            } else if (request == REQUEST_GALLERY_ASK_PERMISSION) {
                openGallery();
            }
        } else {
            if (request == REQUEST_WRITE_EXTERNAL_STORAGE) {
                writeStorageGranted = false;
                // Refuses only the storage permission; refresh(PAGE_PERMISIONS_ERROR) redraws with
                // writeStorageGranted false. The base class is called only on this refusal branch.
                refresh(PAGE_PERMISIONS_ERROR);
            }
            super.onRequestPermissionsResult(request, permisions, result);
        }
    }

    private boolean checkPermision(final String name, final int request, final boolean ask) {
        boolean res = true;
        // Runtime permissions exist from API 23; below that the method always returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED) {
                res = true;
            } else if (ask) {
                requestPermissions(new String[]{name}, request);
                res = false;
            } else {
                res = false;
            }

        }
        return res;
    }

    private boolean checkPermision(final String name, final int request) {
        return checkPermision(name, request, true);
    }

    private void openCamera() {
        // Camera and storage both use the camera request code, so a grant of either reopens the
        // camera, which then asks for whichever permission is still missing.
        if (checkPermision(Manifest.permission.CAMERA, REQUEST_CAMERA_ASK_PERMISSION) &&
                checkPermision(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CAMERA_ASK_PERMISSION)) {
            String photoPath = FileUtils.concatFolder(TEMP_FOLDER, "temp.jpg");
            ErrorEx ex = new ErrorEx();
            // The previous temp.jpg is removed before the camera opens, so no earlier picture
            // remains at that path.
            FileUtils.deleteFile(photoPath, ex);
            Intent intent = new Intent(activity, CameraActivity.class);
            startActivityForResult(intent, REQUEST_CAMERA_PICTURE);
        }
    }

    private void openGallery() {
        // The gallery needs storage access before the picker opens.
        if (checkPermision(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_GALLERY_ASK_PERMISSION)) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_GALLERY_PICTURE);
        }
    }

    @Override
    public void onPopupError(int error) {
    }

    @Override
    public void onRewardedVideo(int action) {
    }

    @Override
    public void onRewardedStatus(int status) {
        // The status is shown only in debug mode; REWARDED_STATUS is indexed by the status code.
        if (appParams.isDebug()) {
            Toast.makeText(this, "Reward video status: " + PubliInterface.REWARDED_STATUS[status] + " " + appParams.getRewardedId(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads the prepared file as the logged user's picture on a worker thread. The reply's user
     * supplies the new image name, which is copied onto the logged user, and a
     * REFRESH_PROFILE_PHOTO message redraws the photo area. Parse failures go to apiError, and
     * nothing is redrawn.
     */
    private void sendFotoUsuari(final String fileName) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final MainActivity owner = MainActivity.this.activity;
                final ErrorEx errorEx = new ErrorEx();
                final String url = FileUtils.concatFolder(MainActivity.this.serverUrl, "uploadfile");
                final Map params = new HashMap<>();
                params.put("action", "imageUser");
                params.put("nick", MainActivity.this.usuari.getNick());
                params.put("fromApp", "true");
                final String response = AppUtils.uploadImage(fileName, url, params, MainActivity.this.sessionId, errorEx);
                ApiTransport transport = null;
                if (response != null) {
                    try {
                        transport = MainActivity.this.json.fromJson(response, ApiTransport.class);
                        if (transport == null) {
                            MainActivity.this.apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: NO_TRANSPORT_DATA");
                        }
                    } catch (JsonSyntaxException e) {
                        MainActivity.this.apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    } catch (JsonIOException e) {
                        MainActivity.this.apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    } catch (IllegalArgumentException e) {
                        MainActivity.this.apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    } catch (Exception e) {
                        MainActivity.this.apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    }
                }
                boolean needRefresh = false;
                if (transport != null) {
                    final Usuari usuari = transport.getUsuari();
                    if (usuari != null) {
                        // Only the image name is taken from the reply; the rest of the logged user
                        // is kept.
                        owner.usuari.setImage(usuari.getImage());
                        needRefresh = true;
                    }
                }
                if (needRefresh) {
                    final Message message = MainActivity.this.handler.obtainMessage();
                    final Bundle bundle = new Bundle();
                    bundle.putString("action", "REFRESH_PROFILE_PHOTO");
                    bundle.putBoolean("changed", false);
                    bundle.putInt("page", MainActivity.this.page);
                    message.setData(bundle);
                    MainActivity.this.handler.sendMessage(message);
                }
            }
        })).start();
    }

    /**
     * The same upload for the relat being edited, sent as action image with editRelat's id. On
     * success, REFRESH_RELAT_PHOTO redraws the editor's picture. editRelat must already have a
     * server id, and refreshPublishFoto offers a picture only in that case.
     */
    private void sendFotoRelat(final String fileName)
    {
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity owner = activity;

                ErrorEx error = new ErrorEx();
                ApiTransport transport = null;
                boolean needRefresh = false;

                String url = FileUtils.concatFolder(serverUrl, "uploadfile");

                Map params = new HashMap<String,String>();
                params.put("action", "image");
                params.put("id", editRelat.getId());
                params.put("fromApp", "true");
                String data = AppUtils.uploadImage(fileName, url, params, sessionId, error);

                if (data != null)
                {
                    try
                    {
                        transport = json.fromJson(data, ApiTransport.class);

                        if (transport == null)
                            apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: NO_TRANSPORT_DATA");
                    }
                    catch (JsonSyntaxException e)
                    {
                        apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    }
                    catch (JsonIOException e)
                    {
                        apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    }
                    catch (IllegalArgumentException e)
                    {
                        apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    }
                    catch (Exception e)
                    {
                        apiError.setError("JSON_ERROR", "DESCRIPTION: Error de serialitzaci\u00f3", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    }
                }

                if (transport != null)
                {
                    Relat relat = transport.getRelat();

                    if (relat != null)
                    {
                        owner.editRelat.setImage(relat.getImage());
                        needRefresh = true;
                    }
                }

                if (needRefresh)
                {
                    Message message = handler.obtainMessage();

                    Bundle bundle = new Bundle();
                    bundle.putString("action", "REFRESH_RELAT_PHOTO");
                    bundle.putBoolean("changed", false);
                    bundle.putInt("page", page);

                    message.setData(bundle);

                    handler.sendMessage(message);
                }
            }
        })).start();
    }

    /**
     * Camera path: decodes temp.jpg, scales its shorter side to the smaller profile dimension,
     * centre-crops it to PROPORCIO_FOTOS and saves it back over itself before the upload for the
     * current page.
     */
    private void sendFotoUsuari()
    {
        // A 600 by 400 profile size, for example, gives min 400.
        int min = parameters.getProfileWidth();

        if (parameters.getProfileHeight() < min)
            min = parameters.getProfileHeight();

        String filename = FileUtils.concatFolder(TEMP_FOLDER, "temp.jpg");

        Bitmap bitmap = BitmapFactory.decodeFile(filename);

        bitmap = resizeImage(bitmap, min);
        bitmap = cropImage(bitmap);

        ErrorEx error = new ErrorEx();
        AppUtils.saveImage(filename, bitmap, AppUtils.PROFILE_IMAGE_QUALITY, error);
        // The bitmap is recycled once saved, since only the file is uploaded.
        bitmap.recycle();

        // A failed save stops the upload, as in the gallery path.
        if (error.getError() != null)
            return;
        // The page on screen decides the target: the profile picture or the relat being edited.
        // Any other page uploads nothing.
        if (page == PAGE_PERFIL)
            sendFotoUsuari(filename);
        else if (page == PAGE_EDIT_RELAT)
            sendFotoRelat(filename);
    }

    /**
     * Scales so that the shorter side equals min, keeping the aspect ratio. 4000 by 3000 with min
     * 600 becomes 800 by 600, and a 3000 by 4000 portrait becomes 600 by 800. The input bitmap is
     * recycled.
     */
    private Bitmap resizeImage(Bitmap bitmap, int min)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int newWidth;
        int newHeight;

        if (width > height)
        {
            newWidth = (width * min) / height;
            newHeight = min;
        }
        else
        {
            newWidth = min;
            newHeight = (height * min) / width;
        }

        if (newWidth != -1)
        {
            Bitmap resizedBmp = AppUtils.resizeImage(bitmap, newWidth, newHeight);
            bitmap.recycle();

            bitmap = resizedBmp;
        }

        return bitmap;
    }

    /**
     * Centre crop to a height of width times PROPORCIO_FOTOS. If that is taller than the image,
     * the crop uses the full height and derives the width back from it. At ratio 1.0 an 800 by 600
     * image gives 600 by 600, taken from x 100, y 0. The input is recycled.
     */
    public Bitmap cropImage(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int newWidth = width;
        int newHeight = (int) (newWidth * PROPORCIO_FOTOS);

        if (newHeight > height)
        {
            newHeight = height;
            newWidth = (int) (newHeight * (1.0 / PROPORCIO_FOTOS));
        }

        Bitmap croppedBmp = Bitmap.createBitmap(bitmap, (width - newWidth) / 2, (height - newHeight) / 2, newWidth, newHeight);

        bitmap.recycle();

        return croppedBmp;
    }

    /**
     * Centre crop to the aspect ratio of width by height. For a 1080 by 1920 target and a 1000 by
     * 1000 image, the wanted height of 1777 exceeds 1000, so the crop is 562 by 1000 starting at x
     * 219. The input is recycled.
     */
    public Bitmap cutImage(Bitmap bitmap, int width, int height)
    {
        float PROPORCIO_SCREEN = (float) height / (float) width;

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        int newWidth = imageWidth;
        int newHeight = (int) (newWidth * PROPORCIO_SCREEN);

        if (newHeight > imageHeight)
        {
            newHeight = imageHeight;
            newWidth = (int) (newHeight * ((float) 1 / PROPORCIO_SCREEN));
        }

        Bitmap cutedBmp = Bitmap.createBitmap(bitmap, (imageWidth - newWidth) / 2, (imageHeight - newHeight) / 2, newWidth, newHeight);

        bitmap.recycle();

        return cutedBmp;
    }

    /* Prepara i envia la imatge triada a la galeria */
    private void sendGalleryImage(Intent data)
    {

        if (data != null)
        {
            Uri filenameUri = data.getData();

            if (filenameUri != null)
            {
                ErrorEx error = new ErrorEx();
                String filename = FileUtils.concatFolder(TEMP_FOLDER, "temp.jpg");
                InputStream in = null;

                try
                {
                    in = getContentResolver().openInputStream(filenameUri);
                }
                catch(FileNotFoundException e)
                {
                    error.addError("FILE_NOT_FOUND", "No se ha encontrado la im\u00e1gen indicada");
                }

                if (in != null)
                {
                    // Profile pictures use the profile size; in the relat editor the relat image
                    // size applies instead.
                    int width = parameters.getProfileWidth();
                    int height = parameters.getProfileHeight();

                    if (page == PAGE_EDIT_RELAT)
                    {
                        width = parameters.getImageWidth();
                        height = parameters.getImageHeight();
                    }

                    // Example: a 1200 by 800 picture for an 800 by 600 slot gives min 600, is
                    // resized to 900 by 600, and cutImage trims it to 800 by 600 starting at x 50.
                    int min = width;

                    if (height < min)
                        min = height;

                    Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
                    // The stream is closed once decoded; a failed close is ignored.
                    try { in.close(); } catch (IOException e) { }

                    bitmap = resizeImage(bitmap, min);

                    // Square slots use cropImage with PROPORCIO_FOTOS; other shapes are cut to the
                    // slot's own ratio.
                    if (width == height)
                        bitmap = cropImage(bitmap);
                    else
                        bitmap = cutImage(bitmap, width, height);

                    AppUtils.saveImage(filename, bitmap, AppUtils.PROFILE_IMAGE_QUALITY, error);
                    bitmap.recycle();
                }

                // Nothing is uploaded if the image could not be opened.
                if (error.getError() == null)
                {
                    if (page == PAGE_PERFIL)
                        sendFotoUsuari(filename);
                    else if (page == PAGE_EDIT_RELAT)
                        sendFotoRelat(filename);
                }
            }
        }
    }

    /* Utilities */
    public boolean isTablet()
    {
        // True for the large and xlarge screen size classes.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public String getServerUrl()
    {
        return serverUrl;
    }

    public int getPixels(int dp)
    {
        // Rounds to the nearest pixel: 18 dp at density 2.625 is 47.25, plus 0.5 gives 47.75,
        // truncated to 47.
        return (int) (dp * SCALE + 0.5f);
    }

    public Familia[] getFamiliesRelats()
    {
        return familiesRelats;
    }

    public Familia[] getFamiliesAutors()
    {
        return familiesAutors;
    }

    public Familia[] getFamiliesMissatges()
    {
        return familiesMissatges;
    }

    /* Permissions */
    public boolean isWriteStorageGranted() { return  writeStorageGranted; }

    public Usuari getUsuari()
    {
        return usuari;
    }

    public Params getParameters()
    {
        return parameters;
    }

    private void addSeguirLeyendo(Relat relat)
    {
        // Keeps each relat once, matched by id. A new relat goes to the front and the others shift
        // down, dropping the last one; a relat already listed stays where it is. With [A, B, ...],
        // adding C gives [C, A, B, ...].
        if (relat != null)
        {
            int trobat = -1;

            for (int cont1 = 0; trobat == -1 && cont1 < seguirLeyendo.length; cont1++)
                if (seguirLeyendo[cont1] != null && seguirLeyendo[cont1].equals(relat.getId()))
                    trobat = cont1;

            if (trobat == -1)
            {
                for (int cont2 = seguirLeyendo.length - 1; cont2 > 0; cont2--)
                    seguirLeyendo[cont2] = seguirLeyendo[cont2 - 1];

                seguirLeyendo[0] = relat;
            }
        }
    }

    private void setIdioma(String idioma)
    {
        // The lower-cased code is stored, while the locale below is built from the value as passed
        // in.
        this.idioma = StringUtils.toLowerCase(idioma);
        appParams.setAppLanguage(idioma);

        // Changing the default locale and the base resources' configuration makes later getString
        // calls use this language.
        Locale locale = new Locale(idioma);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config, null);

        // Persists the language together with the other settings.
        saveConfig();
    }

    /**
     * Builds the relat menu families: 14 built-in lists at fixed positions 0 to 13, followed by
     * the server's families. Visibility depends on whether the user is an admin and on
     * parameters.getEditable(), so parameters must be set first.
     */
    private Familia[] initFamilies(Familia[] familiesList)
    {
        Familia[] families;

        if (familiesList != null)
            families = new Familia[14 + familiesList.length];
        else
            families = new Familia[14];

        boolean isAdmin = usuari != null && usuari.isAdmin();

        families[0] = new Familia(LIST_RELATOS_NUEVOS, "#es:Novedades#en:New#", true, Familia.FAMILIA_RELATS);
	    families[1] = new Familia(LIST_RELATOS_SEGUIR_LEYENDO, "#es:Seguir leyendo#en:Keep reading#", parameters.getEditable(), Familia.FAMILIA_RELATS);

        families[2] = new Familia(LIST_RELATOS_MAS_VALORADOS, "#es:M\u00e1s valorados#en:Top rated#", true, Familia.FAMILIA_RELATS);
        families[3] = new Familia(LIST_RELATOS_MAS_LEIDOS, "#es:M\u00e1s leidos#en:Most readed#", true, Familia.FAMILIA_RELATS);

	    families[4] = new Familia(LIST_RELATOS_PROPIOS, "#es:Mis relatos#en:My stories#", isAdmin || parameters.getEditable(), Familia.FAMILIA_RELATS);
        families[5] = new Familia(LIST_RELATOS_FAVORITOS, "#es:Mis favoritos#en:Favorites#", true, Familia.FAMILIA_RELATS);
        families[6] = new Familia(LIST_RELATOS_EN_EDICION, "#es:En edici\u00f3n#en:In edition#", isAdmin, Familia.FAMILIA_RELATS);
        families[7] = new Familia(LIST_RELATOS_SIN_VALIDAR, "#es:Sin validar#en:Unvalidated#", isAdmin, Familia.FAMILIA_RELATS);
        families[8] = new Familia(LIST_RELATOS_ELIMINADOS, "#es:Eliminados#en:Deleted#", isAdmin, Familia.FAMILIA_RELATS);
        families[9] = new Familia(LIST_RELATOS_DENUNCIADOS, "#es:Denunciados#en:Complaints#", isAdmin, Familia.FAMILIA_RELATS);
        // The search list is hidden from the menu; only a search reply makes it current.
        families[10] = new Familia(LIST_RELATOS_SEARCH, "#es:Buscar#en:Search#", false, Familia.FAMILIA_RELATS);
        families[11] = new Familia(LIST_SEPARADOR, "", true, Familia.FAMILIA_RELATS);
        families[12] = new Familia(LIST_RELATOS_AUDIO_RELATOS, "#es:Audio relatos#en:Audio stories#", true, Familia.FAMILIA_RELATS);
        families[13] = new Familia(LIST_RELATOS_GRANDES_SERIES, "#es:Grandes series#en:Big stories#", true, Familia.FAMILIA_RELATS);

        // Server families follow the built-ins, from index 14 on.
        if (familiesList != null)
        {
            for (int cont1 = 0; cont1 < familiesList.length; cont1++)
                families[14 + cont1] = familiesList[cont1];
        }

        // Exchange sort from index 12. The last two built-ins and all server families end up
        // ordered by StringUtils.compare on their names, while positions 0 to 11 keep their fixed
        // order.
        for (int cont1 = 12; cont1 < families.length; cont1++)
            for (int cont2 = cont1 + 1; cont2 < families.length; cont2++)
                if (StringUtils.compare(families[cont1].getFamilia(), families[cont2].getFamilia(), false) > 0)
                {
                    Familia buffer = families[cont1];

                    families[cont1] = families[cont2];
                    families[cont2] = buffer;
                }

        return families;
    }

    /**
     * Builds one MenuItem per family at the same index, in the user's language. The fixed lists
     * get a colour and icon here. Any other item keeps MenuItem's own colour, and refreshMenuItems
     * paints a gradient for items whose colour reads -1.
     */
    private MenuItem[] initMenuFamilies(Familia[] families)
    {
        int size = 0;

        if (families != null)
            size = families.length;

        MenuItem[] menuFamilies = new MenuItem[size];

        for (int cont1 = 0; cont1 < families.length; cont1++)
        {
            Familia familia = families[cont1];

            menuFamilies[cont1] = new MenuItem(familia, idioma);

            if (familia != null)
                if (familia.getId() == LIST_RELATOS_NUEVOS)
                    menuFamilies[cont1].setParams(MENU_COLOURS[0][0], R.drawable.picto_novedades);
                else if (familia.getId() == LIST_RELATOS_SEGUIR_LEYENDO)
                    menuFamilies[cont1].setParams(MENU_COLOURS[0][1], R.drawable.picto_seguir_leyendo);
                else if (familia.getId() == LIST_RELATOS_MAS_VALORADOS)
                    menuFamilies[cont1].setParams(MENU_COLOURS[1][0], R.drawable.picto_mas_valorados);
                else if (familia.getId() == LIST_RELATOS_MAS_LEIDOS)
                    menuFamilies[cont1].setParams(MENU_COLOURS[1][1], R.drawable.picto_mas_leidos);
                else if (familia.getId() == LIST_RELATOS_PROPIOS)
                    menuFamilies[cont1].setParams(MENU_COLOURS[2][0], R.drawable.picto_en_edicion);
                else if (familia.getId() == LIST_RELATOS_FAVORITOS)
                    menuFamilies[cont1].setParams(MENU_COLOURS[2][1], R.drawable.picto_favoritos);
                else if (familia.getId() == LIST_RELATOS_EN_EDICION)
                    menuFamilies[cont1].setParams(MENU_COLOURS[3][0], R.drawable.picto_en_edicion);
                else if (familia.getId() == LIST_RELATOS_SIN_VALIDAR)
                    menuFamilies[cont1].setParams(MENU_COLOURS[3][1], R.drawable.picto_sin_validar);
                else if (familia.getId() == LIST_RELATOS_ELIMINADOS)
                    menuFamilies[cont1].setParams(MENU_COLOURS[4][0], R.drawable.picto_en_edicion);
                else if (familia.getId() == LIST_RELATOS_DENUNCIADOS)
                    menuFamilies[cont1].setParams(MENU_COLOURS[4][1], R.drawable.picto_sin_validar);
        }

        return menuFamilies;
    }

    /**
     * Author menu families: 11 fixed lists. The four user-management lists are visible only to
     * admins, and the search list is always hidden.
     */
    private Familia[] initFamiliesAutors()
    {
        Familia[] familiesAutors = new Familia[11];
        boolean isAdmin = usuari != null && usuari.isAdmin();	

        familiesAutors[0] = new Familia(LIST_AUTORES_NUEVOS, "Autores nuevos", true, Familia.FAMILIA_USUARIS);
        familiesAutors[1] = new Familia(LIST_USUARIOS_EN_LINEA, "En l\u00ednea", true, Familia.FAMILIA_USUARIS);
        familiesAutors[2] = new Familia(LIST_AUTORES_VALORADOS, "M\u00e1s valorados", true, Familia.FAMILIA_USUARIS);
        familiesAutors[3] = new Familia(LIST_AUTORES_MAS_SEGUIDOS, "M\u00e1s seguidos", true, Familia.FAMILIA_USUARIS);
        familiesAutors[4] = new Familia(LIST_AUTORES_TODOS, "Todos", true, Familia.FAMILIA_USUARIS);
        familiesAutors[5] = new Familia(LIST_AUTORES_FAVORITOS, "Autores favoritos", true, Familia.FAMILIA_USUARIS);
        familiesAutors[6] = new Familia(LIST_USUARIOS_NUEVOS, "Usuarios nuevos", isAdmin, Familia.FAMILIA_USUARIS);
        familiesAutors[7] = new Familia(LIST_USUARIOS, "Usuarios", isAdmin, Familia.FAMILIA_USUARIS);
        familiesAutors[8] = new Familia(LIST_AUTORES_ELIMINADOS, "Eliminados", isAdmin, Familia.FAMILIA_USUARIS);
        familiesAutors[9] = new Familia(LIST_AUTORES_SIN_VALIDAR, "Sin validar", isAdmin, Familia.FAMILIA_USUARIS);
        familiesAutors[10] = new Familia(LIST_AUTORES_SEARCH, "Buscar", false, Familia.FAMILIA_USUARIS);

        return familiesAutors;
    }

    private Familia[] initFamiliesMissatges()
    {
        Familia[] familiesMissatges = new Familia[2];

        familiesMissatges[0] = new Familia(LIST_MENSAJES_RECIBIDOS, "Mensajes recibidos", true, Familia.FAMILIA_MISSATGES);
        familiesMissatges[1] = new Familia(LIST_MENSAJES_ENVIADOS, "Mensajes enviados", true, Familia.FAMILIA_MISSATGES);

        return familiesMissatges;
    }

    /**
     * Same as initMenuFamilies for the author lists. Every author family is matched, so each one
     * gets a colour and icon.
     */
    private MenuItem[] initMenuAutors(Familia[] familiesAutors)
    {
        int size = 0;

        if (familiesAutors != null)
            size = familiesAutors.length;

        MenuItem[] menuAutors = new MenuItem[size];

        for (int cont1 = 0; cont1 < familiesAutors.length; cont1++)
        {
            Familia familia = familiesAutors[cont1];

            menuAutors[cont1] = new MenuItem(familia, idioma);

            if (familia.getId() == LIST_AUTORES_NUEVOS)
                menuAutors[cont1].setParams(MENU_COLOURS[0][0], R.drawable.picto_novedades);
            else if (familia.getId() == LIST_USUARIOS_EN_LINEA)
                menuAutors[cont1].setParams(MENU_COLOURS[0][1], R.drawable.picto_en_linea);
            else if (familia.getId() == LIST_AUTORES_VALORADOS)
                menuAutors[cont1].setParams(MENU_COLOURS[1][0], R.drawable.picto_mas_valorados);
            else if (familia.getId() == LIST_AUTORES_MAS_SEGUIDOS)
                menuAutors[cont1].setParams(MENU_COLOURS[1][1], R.drawable.picto_mas_seguidos);
            else if (familia.getId() == LIST_AUTORES_TODOS)
                menuAutors[cont1].setParams(MENU_COLOURS[2][0], R.drawable.picto_todos);
            else if (familia.getId() == LIST_AUTORES_FAVORITOS)
                menuAutors[cont1].setParams(MENU_COLOURS[2][1], R.drawable.picto_favoritos);
            else if (familia.getId() == LIST_USUARIOS_NUEVOS)
                menuAutors[cont1].setParams(MENU_COLOURS[3][0], R.drawable.picto_en_linea);
            else if (familia.getId() == LIST_USUARIOS)
                menuAutors[cont1].setParams(MENU_COLOURS[3][1], R.drawable.picto_en_linea);
            else if (familia.getId() == LIST_AUTORES_ELIMINADOS)
                menuAutors[cont1].setParams(MENU_COLOURS[4][0], R.drawable.picto_autores_eliminados);
            else if (familia.getId() == LIST_AUTORES_SIN_VALIDAR)
                menuAutors[cont1].setParams(MENU_COLOURS[4][1], R.drawable.picto_autores_eliminados);
        }

        return menuAutors;
    }

    /**
     * Reapplies admin-only visibility after the user changes and rebuilds both menus from the
     * families. It also empties the per-user lists (favourites, own relats, favourite authors) so
     * they are fetched again for the new user. familiesRelats and familiesAutors must already
     * exist.
     */
    private void showHideFamilies()
    {
        boolean isAdmin = usuari != null && usuari.isAdmin();
	
	    for (int cont1 = 0; cont1 < familiesRelats.length; cont1++)
        {
            Familia familia = familiesRelats[cont1];

            if (familia.getId() == LIST_RELATOS_EN_EDICION)
                familia.setVisible(isAdmin);
            else if (familia.getId() == LIST_RELATOS_SIN_VALIDAR)
                familia.setVisible(isAdmin);
            else if (familia.getId() == LIST_RELATOS_ELIMINADOS)
                familia.setVisible(isAdmin);
            else if (familia.getId() == LIST_RELATOS_DENUNCIADOS)
                familia.setVisible(isAdmin);
            else if (familia.getId() == LIST_RELATOS_PROPIOS)
                familia.setVisible(isAdmin || parameters.getEditable());
        }

        for (int cont1 = 0; cont1 < familiesAutors.length; cont1++)
        {
            Familia familia = familiesAutors[cont1];

            if (familia.getId() == LIST_AUTORES_ELIMINADOS)
                familia.setVisible(isAdmin);
            else if (familia.getId() == LIST_AUTORES_SIN_VALIDAR)
                familia.setVisible(isAdmin);
            else if (familia.getId() == LIST_USUARIOS)
                familia.setVisible(isAdmin);
            else if (familia.getId() == LIST_USUARIOS_NUEVOS)
                familia.setVisible(isAdmin);
        }

        menuFamilies = initMenuFamilies(familiesRelats);
        menuAutors = initMenuAutors(familiesAutors);

		clearFamilia(LIST_RELATOS_FAVORITOS);
		clearFamilia(LIST_RELATOS_PROPIOS);
		clearFamilia(LIST_AUTORES_FAVORITOS);
    }

    /**
     * Choices for the editor's family spinner. First comes a placeholder with id -1, which the
     * save handler rejects as no family chosen, then each visible server family with id 0 or more.
     * One pass sizes the array and a second fills it.
     */
    private Familia[] generatePublishFamilies()
    {
        int total = 1;

        for (int cont1 = 0; cont1 < familiesRelats.length; cont1++)
            if (familiesRelats[cont1] != null && familiesRelats[cont1].getId() >= 0 && familiesRelats[cont1].getVisible())
                total++;

        Familia[] res = new Familia[total];

        res[0] = new Familia(-1, getResources().getString(R.string.publish_default_familia), true, 0);
        int index = 1;

        for (int cont1 = 0; cont1 < familiesRelats.length; cont1++)
            if (familiesRelats[cont1] != null && familiesRelats[cont1].getId() >= 0 && familiesRelats[cont1].getVisible())
            {
                res[index] = familiesRelats[cont1];
                index++;
            }

        return res;
    }

    /**
     * Writes the language, rating state, launch count, debug flag and keep-reading list. The text
     * of each listed relat is dropped first, in memory as well, so only list data is stored and
     * the next opening fetches the text again.
     */
    private void saveConfig()
    {
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SETTING_IDIOMA, idioma);
        editor.putBoolean(SETTING_GOOGLE_PLAY_VOTED, googlePlayVoted);
        editor.putInt(SETTING_GOOGLE_EXECUCIONS, execucions);
        editor.putBoolean(SETTING_DEBUG, appParams.isDebug());

        String seguirLeyendoStr = null;

        for (Relat seguirLeyendo1 : seguirLeyendo)
            if (seguirLeyendo1 != null)
                seguirLeyendo1.setRelat(null);

        try
        {
            seguirLeyendoStr = json.toJson(seguirLeyendo);
        }
        catch(Exception e)
        {
            apiError.setError("JSON_ERROR", "DESCRIPTION: Error al serializar el resultado con JSon");
        }

        if (seguirLeyendoStr != null)
            editor.putString(SETTING_SEGUIR_LEYENDO, seguirLeyendoStr);

        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * Stores the new context and removes the saved nick and password, so the next start does not
     * log in automatically.
     */
    private void saveContext()
    {
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SETTING_CONTEXT, context);
        
        editor.putString(SETTING_NICK, null);
        editor.putString(SETTING_PASSWORD, null);

        editor.commit();
    }

	/**
	 * Records the page id and replaces the surface's content with that page's layout. An id
	 * without a layout leaves the surface empty.
	 */
	public void changePage(int page) {
		this.page=page;
		int pageRef=-1;
		if (page==PAGE_LOGO) pageRef=R.layout.page_logo;
		else if (page==PAGE_LOGIN) pageRef=R.layout.page_login;
		else if (page==PAGE_ERROR) pageRef=R.layout.page_error;
		else if (page==PAGE_MAIN_MENU) pageRef=R.layout.page_main_menu;
		else if (page==PAGE_MAIN_AUTORS) pageRef=R.layout.page_main_autors;
		else if (page==PAGE_RELATS) pageRef=R.layout.page_relats;
		else if (page==PAGE_RELAT) pageRef=R.layout.page_relat;
		else if (page==PAGE_USUARI) pageRef=R.layout.page_usuari;
		else if (page==PAGE_GUEST) pageRef=R.layout.page_guest;
		else if (page==PAGE_PERFIL) pageRef=R.layout.page_perfil;
		else if (page==PAGE_REGISTER) pageRef=R.layout.page_register;
		else if (page==PAGE_ABOUT_US) pageRef=R.layout.page_about_us;
		else if (page==PAGE_USUARIS) pageRef=R.layout.page_usuaris;
		else if (page==PAGE_PERMISIONS_ERROR) pageRef=R.layout.page_permisions_error;
		else if (page==PAGE_SEARCH) pageRef=R.layout.page_search;
		else if (page==PAGE_COMENTARIS) pageRef=R.layout.page_comentaris;
		else if (page==PAGE_MISSATGES_IN) pageRef=R.layout.page_missatges_in;
		else if (page==PAGE_MISSATGES_OUT) pageRef=R.layout.page_missatges_out;
		else if (page==PAGE_MISSATGE) pageRef=R.layout.page_missatge;
		else if (page==PAGE_SEND_MISSATGE) pageRef=R.layout.page_send_missatge;
		else if (page==PAGE_EDIT_RELAT) pageRef=R.layout.page_edit_relat;
		else if (page==PAGE_DENUNCIAR_RELAT) pageRef=R.layout.page_denunciar_relat;
		else if (page==PAGE_BIBLIOTECA) pageRef=R.layout.page_biblioteca;
		
		surface.removeAllViews();
		if (pageRef!=-1) {
			LayoutInflater.from(activity.getApplicationContext()).inflate(pageRef,surface,true);
		}
	}

	/**
	 * Stores the nick, password and sound settings for the next start, or clears nick and password
	 * when no user is logged in.
	 */
	private void saveUsuari() {
    	SharedPreferences.Editor editor=settings.edit();
    	if (usuari!=null) {
    		editor.putString(SETTING_NICK, usuari.getNick());
    		editor.putString(SETTING_PASSWORD, usuari.getPassword());
    		editor.putBoolean(SETTING_VIBRATE, usuari.getVibrate());
    		editor.putBoolean(SETTING_PLAY_SOUND, usuari.getPlaySound());
    	}
    	else {
    		editor.putString(SETTING_NICK, null);
    		editor.putString(SETTING_PASSWORD, null);
    	}
    	editor.commit();
    }

	private void saveTextSize() { SharedPreferences.Editor editor=settings.edit(); editor.putInt(SETTING_RELAT_TEXT_SIZE, relatTextSize); editor.commit(); }

	private void saveTexture() { SharedPreferences.Editor editor=settings.edit(); editor.putInt(SETTING_RELAT_TEXTURE, relatTexture); editor.commit(); }

	private void googlePlayVote() { openUrl(GOOGLE_PLAY); googlePlayVoted=true; saveVoted(); }

	private void saveVoted() { SharedPreferences.Editor editor=settings.edit(); editor.putBoolean(SETTING_GOOGLE_PLAY_VOTED, googlePlayVoted); editor.commit(); }

	private void openUrl(String url) {
		if (url!=null) {
			if ((!url.startsWith("http://")) && (!url.startsWith("https://"))) url="http://"+url;
			Intent browserIntent=new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			startActivity(browserIntent);
		}
	}

	/**
	 * Starts an installed package through its launcher intent; a package without one is ignored.
	 */
	private void openPackage(String packageName) {
		if (packageName!=null) {
			Intent launchIntent=getPackageManager().getLaunchIntentForPackage(packageName);
			if (launchIntent!=null) startActivity(launchIntent);
		}
	}

	/**
	 * Opens a fixed relat by id. A placeholder with title and author is shown at once, and the
	 * getRelato reply fills it in if the relat page is still on screen.
	 */
	private void openRelatById(int id,String title) {
		currentRelat=new Relat(id); currentRelat.setTitol(title); currentRelat.setNick("admin");
		getRelat(currentRelat);
        relatShowTools=true;
		refresh(PAGE_RELAT);
	}

	/**
	 * The option chosen comes back in onActivityResult under requestCode.
	 */
	private void openComboActivity(int requestCode,String caption,String[] strings) {
		Intent intent=new Intent(activity,ComboActivity.class);
		intent.putExtra("CAPTION", caption); 
		intent.putExtra("STRINGS", strings);
		startActivityForResult(intent,requestCode);		
	}

	private void shareToSocialApps() {
		// Fills the #PACKAGE#, #LINK# and #APP_NAME# placeholders of the share text before handing
		// it to the share chooser.
		String message=getResources().getString(R.string.share);
		String link=StringUtils.substString(GOOGLE_PLAY,"#PACKAGE#",getPackageName(),(byte) 1,0,true);
		message=StringUtils.substString(message,"#LINK#",link,(byte) 1,0,true);
		message=StringUtils.substString(message,"#APP_NAME#",getResources().getString(R.string.app_name),(byte) 1,0,true);
		AppUtils.shareToSocialApps(this,getResources().getString(R.string.app_name),message);
	}

	/**
	 * Makes a field show defaultValue as a hint. The default text appears when the field is empty,
	 * is cleared on focus and returns on blur, and password fields mask input only while real text
	 * is being typed. Callers must treat text equal to defaultValue as empty.
	 */
	private void initEditText(final EditText editText,String startValue,final String defaultValue,final boolean password) {
		editText.setText(StringUtils.isEmpty(startValue)?defaultValue:startValue);
		editText.setTextColor(Color.rgb(212,190,161));
		
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (StringUtils.isEmpty(editText.getText().toString()))  editText.setText("");
				return false;
			}
		 });
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    		@Override
    		public void onFocusChange(View v,boolean hasFocus) {
    			if ((!hasFocus) && (StringUtils.isEmpty(editText.getText().toString()))) {
    				editText.setText(defaultValue); 
    				editText.setTextColor(Color.rgb(212,190,161)); 
    				if (password) editText.setInputType(InputType.TYPE_CLASS_TEXT);
    			}
        		else if (!hasFocus) editText.setTextColor(Color.rgb(212,190,161));
        		else if (hasFocus) {
        			// Focus on the default text clears it, so the user types into an empty field.
        			if (editText.getText().toString().equals(defaultValue)) { 
        				editText.setTextColor(Color.rgb(164,62,33));
        				editText.setText(""); 
        				if (password) editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        			}
        			else {
        				editText.setTextColor(Color.rgb(164,62,33)); 
        				if (password) editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        			}
        		}
    		}
    	});
	 }

	private void initEditText(final EditText editText,String startValue,final String defaultValue) { initEditText(editText,startValue,defaultValue,false);	}

	
	/**
	 * any is an age in years, from calculaAnys or getEdat. Below the server's minimum age gives
	 * error_age, 100 or more gives error_age2, and anything in between gives null.
	 */
	private String validaEdat(int any) {
		String res=null;
		if (any<parameters.getMinAge()) res=activity.getResources().getString(R.string.error_age);
		else if (any>=100) res=activity.getResources().getString(R.string.error_age2);
		return res;
	}

	/**
	 * Builds a reply or forward. The sender becomes the original receiver. With nickReceiver
	 * false, the receiver is fixed to the original sender; with true, it is left empty and
	 * editable. The subject gains "Fwd: " only once, so "Hi" becomes "Fwd: Hi" and "Fwd: Hi" stays
	 * as it is.
	 */
	public Missatge responseMessage(Missatge msg,boolean nickReceiver) {
		Missatge res=new Missatge(); res.setEnableNickReceiver(nickReceiver);
		if (msg!=null) {
			res.setNickSender(msg.getNickReceiver());
			if (!nickReceiver) res.setNickReceiver(msg.getNickSender());
			String subject=msg.getSubject();
			if (!subject.startsWith("Fwd:")) subject="Fwd: "+subject;
			res.setSubject(subject);
		}
		return res;
	}

	/**
	 * New message to a given author, with the receiver locked. It stays blank when nobody is
	 * logged in.
	 */
	public Missatge responseMessage(Usuari usuarioTo) {
		Missatge res=new Missatge();
		res.setEnableNickReceiver(false);
		if (usuari!=null) {
			res.setNickSender(usuari.getNick());
			res.setNickReceiver(usuarioTo.getNick());
		}
		return res;
	}

	/**
	 * Blank message with an editable receiver.
	 */
	public Missatge responseMessage() {
		Missatge res=new Missatge();
		res.setEnableNickReceiver(true);
		return res;
	}

	public void hideSurface(View surface) { if (surface!=null) surface.setVisibility(View.GONE); }

	public void showSurface(View surface) { if (surface!=null) surface.setVisibility(View.VISIBLE); }

	public void hideKeyboard(EditText editText) {
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
	}

	public void showKeyboard(EditText editText) {
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		editText.requestFocus();
		imm.showSoftInput(editText,InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Formats day, month and year at widths 2, 2 and 4 and parses the result with dd-MM-yyyy. A
	 * parse failure returns null.
	 */
	public Date getDate(int any,int mes,int dia) {
		String data=NumberToString.toString(dia,2)+"-"+NumberToString.toString(mes,2)+"-"+NumberToString.toString(any,4);
		Date res=null;
		try {
			SimpleDateFormat format=new SimpleDateFormat("dd-MM-yyyy");
			res=format.parse(data);
		} catch (Exception ex) { }
		return res;
	}

	/**
	 * Looks up a string resource by name, falling back to the name itself. It then splits the text
	 * at the '|' that StringUtils.charPos finds, putting the part after it in the second slot;
	 * without a '|', the second slot stays null.
	 */
	private String[] getStringByResourceName(String resourceName) {
		String[] res={null,null};
		int id=getResources().getIdentifier(resourceName,"string",getPackageName());
		try { res[0]=getResources().getString(id); } 
		catch (Exception ex) { }
		if (StringUtils.isEmpty(res[0])) res[0]=resourceName; 
		int pPos=StringUtils.charPos(res[0],'|');
		if (pPos!=-1) { res[1]=StringUtils.copy(res[0],pPos+1,-1); res[0]=StringUtils.copy(res[0],0,pPos); }
		return res;
	}

	/**
	 * Reads an image from the PICS_FOLDER cache only, and returns null when the file is absent.
	 */
	public Drawable loadImage(String imageName) {
		Drawable image=null;
		String completFilename=FileUtils.concatFolder(PICS_FOLDER,imageName);
		if (FileUtils.fileExist(completFilename)) image=AppUtils.loadImage(completFilename,new ErrorEx());
		return image;
	}

    /**
     * Shows a server thumbnail in image. A cached file is used when it loads; otherwise the file
     * is downloaded on a worker thread, cached, and set on the UI thread. The optional progress
     * view is hidden either way. This needs serverIndex set by a successful api() call.
     */
    public void downloadImage(String imageName,final ImageView image,final LinearLayout downloadingIconRelat) { 
    	String url="https://"+SERVERS[serverIndex][0];
    	if (SERVERS[serverIndex][1].length()>0) url+=":"+SERVERS[serverIndex][1];
    	// For the image "x.jpg", the URL ends in /context/thumbals/x.jpg.
    	url+="/"+context+"/thumbals/"+imageName;
    	final String surl=url;
    	boolean descarregar=false;
    	
    	String filename=FileUtils.extractFileName(url);
    	final String completFilename=FileUtils.concatFolder(PICS_FOLDER,filename);
    	if (FileUtils.fileExist(completFilename)) {
    		Drawable drawable=AppUtils.loadImage(completFilename,new ErrorEx());
    		if (drawable!=null) {
	    		image.setImageDrawable(drawable);
				if (downloadingIconRelat!=null) downloadingIconRelat.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
    		}
    		else descarregar=true;
    	}
    	else descarregar=true;
    	
    	if (descarregar) {
	    	Thread thread=new Thread() { 
				public void run() {
					ErrorEx error=new ErrorEx();
					Drawable drawable=AppUtils.getHttpImage(surl,"image",error);
					if (drawable!=null) {
						final Bitmap bitmap=((BitmapDrawable)drawable).getBitmap();
						// The download is saved to the cache before the view is updated, so the
						// next call finds it there.
						AppUtils.saveImage(completFilename,bitmap,IMAGE_QUALITY,error);
						runOnUiThread(new Runnable() {
							public void run() {
								image.setImageBitmap(bitmap);
								if (downloadingIconRelat!=null) downloadingIconRelat.setVisibility(View.GONE);
								image.setVisibility(View.VISIBLE);
							}
						});
					}
					else {
						// Views may only be touched on the UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								// A failed download shows the not-available cover.
								image.setImageResource(R.drawable.portada_no_disponible);
								if (downloadingIconRelat!=null) downloadingIconRelat.setVisibility(View.GONE);
								image.setVisibility(View.VISIBLE);
							}
						});
					}
				}
	    	};
	    	thread.start();
    	}
    }

	/**
	 * Decodes the background and cuts it to the screen's aspect ratio.
	 */
	private void loadBackgrooundImage() {
		Bitmap bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.fons);
		backgroundBitmap=cutImage(bitmap,screenWidth,screenHeight);
	}

	private void refreshLogo() {
		if ((backgroundBitmap==null) || (backgroundBitmap.isRecycled())) loadBackgrooundImage();
				
		ImageView image=(ImageView)findViewById(R.id.imBackground);
		image.setImageBitmap(backgroundBitmap);
		
		final ImageView imLogoRelatos=(ImageView)findViewById(R.id.imLogoRelatos);
		// Scales the logo from nothing to full size around its centre over 1500 ms.
		Animation scaleAnimation=new ScaleAnimation(0.0f,1.0f,0.0f,1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnimation.setDuration(1500); 
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
		    @Override 	
		    public void onAnimationStart(Animation animation) { }
		    @Override
		    public void onAnimationRepeat(Animation animation) { }	
		    @Override
		    public void onAnimationEnd(Animation animation) { 
		    	// The end callback waits 800 ms and then calls connect(), whose reply leaves the
		    	// logo page.
		    	try { Thread.sleep(800); } 
		    	catch (InterruptedException ie) { }
		    	connect();
		    }		
		  });		
		AnimationSet animSet=new AnimationSet(true);
		animSet.setFillEnabled(true);
		animSet.addAnimation(scaleAnimation);
		imLogoRelatos.startAnimation(animSet);
	}

	/*
	 * Actions per totes les opcions de refresh
	 */
	@Override
	public void onTouchAction(int action) {			// intercepta totes les opcions

		// Zoom steps are 2 pixels. setZoomIcon then disables a button at its limit, and the new
		// size is saved straight away.
		if(action==ONTOUCH_ZOOM_IN) {

			relatTextSize+=2;
			ImageView btn_zoom_in = (ImageView)findViewById(R.id.btn_zoom_in);
			ImageView btn_zoom_out = (ImageView)findViewById(R.id.btn_zoom_out);
			TextView relatTitol = (TextView)findViewById(R.id.relatTitol);
			TextView relatText = (TextView)findViewById(R.id.relatText);
			TextView relatAutor = (TextView)findViewById(R.id.relatAutor);
			TextView relatAutorBy = (TextView)findViewById(R.id.relatAutorBy);
			setSize(relatTitol, relatText, relatAutor, relatAutorBy);
			setZoomIcon(getPixels(MAX_TEXT_DPS_SIZE), getPixels(MIN_TEXT_DPS_SIZE), btn_zoom_in, btn_zoom_out);
			// Guarda la configuració
			saveTextSize();

		}
		else if(action==ONTOUCH_ZOOM_OUT) {

			ImageView btn_zoom_in = (ImageView)findViewById(R.id.btn_zoom_in);
			ImageView btn_zoom_out = (ImageView)findViewById(R.id.btn_zoom_out);
			TextView relatTitol = (TextView)findViewById(R.id.relatTitol);
			TextView relatText = (TextView)findViewById(R.id.relatText);
			TextView relatAutor = (TextView)findViewById(R.id.relatAutor);
			TextView relatAutorBy = (TextView)findViewById(R.id.relatAutorBy);
			relatTextSize-=2;
			setSize(relatTitol, relatText, relatAutor, relatAutorBy);
			setZoomIcon(getPixels(MAX_TEXT_DPS_SIZE), getPixels(MIN_TEXT_DPS_SIZE), btn_zoom_in, btn_zoom_out);
			// Guarda la configuració
			saveTextSize();

		}
		else if(action==ONTOUCH_SET_TEXTURE) {

			// Canvia la textura
			relatTexture++;
			// Wraps back to the first texture after the last, so with three rows the index runs 0,
			// 1, 2, 0.
			if(relatTexture>=TEXTURES.length) relatTexture=0;

			refreshRelatTools();
			refreshRelatStars();

			LinearLayout relat_surface = (LinearLayout)findViewById(R.id.relat_surface);
			LinearLayout buttonSurface = (LinearLayout)findViewById(R.id.buttonSurface);
			TextView relatTitol = (TextView)findViewById(R.id.relatTitol);
			TextView relatText = (TextView)findViewById(R.id.relatText);
			TextView previousRelatText = (TextView)findViewById(R.id.previousRelatText);
			TextView nextRelatText = (TextView)findViewById(R.id.nextRelatText);
			TextView relatAutor = (TextView)findViewById(R.id.relatAutor);
			TextView relatAutorBy = (TextView)findViewById(R.id.relatAutorBy);

			relat_surface.setBackgroundResource(TEXTURES[relatTexture][0]);
			relatTitol.setTextColor(TEXTURES[relatTexture][1]);
			relatText.setTextColor(TEXTURES[relatTexture][2]);
			previousRelatText.setTextColor(TEXTURES[relatTexture][1]);
			nextRelatText.setTextColor(TEXTURES[relatTexture][1]);
			relatAutor.setTextColor(TEXTURES[relatTexture][4]);
			relatAutorBy.setTextColor(TEXTURES[relatTexture][2]);
			buttonSurface.setBackgroundColor(TEXTURES[relatTexture][3]);

			// The labels get new listeners because their pressed and normal colours depend on the
			// texture.
			previousRelatText.setOnTouchListener(new OnTouchLabelAdapter(this, ONTOUCH_PREVIOUS_RELAT, TEXTURES[relatTexture][4], TEXTURES[relatTexture][1]));
			nextRelatText.setOnTouchListener(new OnTouchLabelAdapter(this, ONTOUCH_NEXT_RELAT, TEXTURES[relatTexture][4], TEXTURES[relatTexture][1]));

			// Guarda la textura
			saveTexture();

		}
		else if(action==ONTOUCH_GUEST) {

			// Both keyboards are closed before leaving the login page.
			EditText eUserId = (EditText)findViewById(R.id.eUserId);
			EditText ePassword = (EditText)findViewById(R.id.ePassword);
			hideKeyboard(eUserId);
			hideKeyboard(ePassword);
			refresh(PAGE_MAIN_MENU);
		}
		else if(action==ONTOUCH_FORGOT_KEY) {

			EditText eUserId = (EditText)findViewById(R.id.eUserId);
			EditText ePassword = (EditText)findViewById(R.id.ePassword);
			hideKeyboard(eUserId);
			hideKeyboard(ePassword);
			// Opens the password recovery page in the browser.
			openUrl("http://www.relats-app.example/relatos/password.xml");
		}
		else if(action==ONTOUCH_REGISTER) {

			EditText eUserId = (EditText)findViewById(R.id.eUserId);
			EditText ePassword = (EditText)findViewById(R.id.ePassword);
			hideKeyboard(eUserId);
			hideKeyboard(ePassword);
			refresh(PAGE_REGISTER);
		}
		else if(action==ONTOUCH_MIS_RELATOS) {

			// Guests, users with guest status and expelled users get the guest page.
			if(usuari==null || usuari.isGuest() || usuari.isExpulsat()) {
				refresh(PAGE_GUEST);
			} else {
				currentFamilia = searchFamilia(familiesRelats, LIST_RELATOS_PROPIOS);
				if(currentFamilia!=null) {
					// When the list is empty, the request is only sent. Its reply redraws only on
					// the list page, so the fetched list appears on a later tap. Otherwise the
					// list opens at once.
					if(currentFamilia.isEmpty()) getRelats(LIST_RELATOS_PROPIOS, LIST_RELATOS_PROPIOS);
					else {
						page=PAGE_RELATS;
						refresh(page, true, true);
					}
				}
			}

		}
		else if(action==ONTOUCH_FAVORITOS) {

			if(usuari!=null && !usuari.isExpulsat()) {
				// Favourites open relats from the relat menu or the search page, and authors from
				// the author menu.
				if(page==PAGE_MAIN_MENU || page==PAGE_SEARCH) {
					currentFamilia = searchFamilia(familiesRelats, LIST_RELATOS_FAVORITOS);
					if(currentFamilia!=null) {
						if(currentFamilia.isEmpty()) getRelats(LIST_RELATOS_FAVORITOS, LIST_RELATOS_FAVORITOS);
						else {
							page=PAGE_RELATS;
							refresh(page, true, true);
						}
					}
				} else if(page==PAGE_MAIN_AUTORS) {
					currentFamilia = searchFamilia(familiesAutors, LIST_AUTORES_FAVORITOS);
					if(currentFamilia!=null) {
						if(currentFamilia.isEmpty()) getUsuaris(LIST_AUTORES_FAVORITOS, LIST_AUTORES_FAVORITOS);
						else {
							page=PAGE_USUARIS;
							refresh(page, true, true);
						}
					}
				}
			} else {
				refresh(PAGE_GUEST);
			}

		}
		else if(action==ONTOUCH_MENSAJES_IN) {

			if(usuari!=null) {
				// The unread count is cleared locally. currentFamilia is set before the request so
				// that the reply's redraw check matches the inbox.
				usuari.clearUnread();
				currentFamilia = searchFamilia(familiesMissatges, LIST_MENSAJES_RECIBIDOS);
				getMissatgesRebuts();
				refresh(PAGE_MISSATGES_IN);
			} else {
				refresh(PAGE_GUEST);
			}

		}
		else if(action==ONTOUCH_RESPONSE_MENSAJE) {

			// Reply to the sender with the receiver locked. The next two branches forward with an
			// editable receiver and start a blank message.
			editMissatge = responseMessage(currentMissatge, false);
			refresh(PAGE_SEND_MISSATGE);

		}
		else if(action==ONTOUCH_RESPONSE_TO_MENSAJE) {

			editMissatge = responseMessage(currentMissatge, true);
			refresh(PAGE_SEND_MISSATGE);

		}
		else if(action==ONTOUCH_NEW_MENSAJE) {

			editMissatge = responseMessage();
			refresh(PAGE_SEND_MISSATGE);

		}
		else if(action==ONTOUCH_MENSAJE_TO) {	// Missatge nou per a l'autor actual

			// Only validated users may write to the author on screen.
			if(usuari!=null && usuari.isValidat()) {
				editMissatge = responseMessage(currentUsuari);
				refresh(PAGE_SEND_MISSATGE);
			} else {
				refresh(PAGE_GUEST);
			}

		}
		else if(action==ONTOUCH_DELETE_MENSAJE) {

			eliminarRecuperarMissatges();

		}
		else if(action==ONTOUCH_BUSCAR) {

			if(page==PAGE_MAIN_MENU) {

				// The search page opens in relat or author mode, depending on which menu it came
				// from, with both fields empty.
				searchStyle = 0;
				searchRelat = null;
				searchAutor = null;
				refresh(PAGE_SEARCH);

			} else if(page==PAGE_MAIN_AUTORS) {

				searchStyle = 1;
				searchRelat = null;
				searchAutor = null;
				refresh(PAGE_SEARCH);

			} else if(page==PAGE_SEARCH) {

			}

		} else if(action==ONTOUCH_PREVIOUS_RELAT) {

			// Moves to the previous relat. The copy in the current family is reused when present;
			// otherwise a placeholder with just the id is made. The text is fetched if missing.
			if(currentRelat!=null && currentRelat.getPrevId()!=-1) {
				Relat relat = currentFamilia.searchRelat(currentRelat.getPrevId());
				if(relat!=null) currentRelat=relat;
				else currentRelat = new Relat(currentRelat.getPrevId());
				if(StringUtils.isEmpty(currentRelat.getRelat()))
					getRelat(currentRelat);
				relatShowTools = true;
				refresh(PAGE_RELAT);
			}

		} else if(action==ONTOUCH_NEXT_RELAT) {

			if(currentRelat!=null && currentRelat.getNextId()!=-1) {
				Relat relat = currentFamilia.searchRelat(currentRelat.getNextId());
				if(relat!=null) currentRelat=relat;
				else currentRelat = new Relat(currentRelat.getNextId());
				if(StringUtils.isEmpty(currentRelat.getRelat()))
					getRelat(currentRelat);
				relatShowTools = true;
				refresh(PAGE_RELAT);
			}

		} else if(action==ONTOUCH_COMENTARIS) {

			// Els comentaris nomes s'obtenen quan es volen veure
			// i encara no son valids
			if(!currentRelat.hasValidComentaris())
				getComentaris(currentRelat);
			refresh(PAGE_COMENTARIS);

		} else if(action==ONTOUCH_SET_FAVORITO_RELAT) {

			if(usuari!=null) {
				// Only published relats can be favourites. The flag flips locally first, and the
				// server's reply refetches the favourites list.
				if(currentRelat.isPublicat()) {
					currentRelat.invFavorit();
					setFavorit(currentRelat);
					refreshRelatTools();
				}
			} else {
				refresh(PAGE_GUEST);		// El usuari no esta identificat
			}

		} else if(action==ONTOUCH_SET_FAVORITE_USER) {

			if(usuari!=null) {
				// Flips the author's favourite flag, sends it, and copies the follower count into
				// every author list that holds that user.
				currentUsuari.invFavorit();
				setAutorFavorit(currentUsuari);
				refreshAutorTools();
				expantFollowersToAllUsers(currentUsuari);
			} else {
				refresh(PAGE_GUEST);		// El usuari no esta identificat
			}

		} else if(action==ONTOUCH_STAR1 || action==ONTOUCH_STAR2 || action==ONTOUCH_STAR3 || action==ONTOUCH_STAR4 || action==ONTOUCH_STAR5) {

			// Sets the personal rating from the star number and sends it, then copies the relat's
			// rating and vote count into every list that holds it.
			if(action==ONTOUCH_STAR1) {
				currentRelat.changeValoracioPersonal(1);
			} else if(action==ONTOUCH_STAR2) {
				currentRelat.changeValoracioPersonal(2);
			} else if(action==ONTOUCH_STAR3) {
				currentRelat.changeValoracioPersonal(3);
			} else if(action==ONTOUCH_STAR4) {
				currentRelat.changeValoracioPersonal(4);
			} else if(action==ONTOUCH_STAR5) {
				currentRelat.changeValoracioPersonal(5);
			}
			votarRelat(currentRelat);
			expantValoracioToAllRelats(currentRelat);
			refreshRelatStars();
			refreshRelatDetails();

		} else if(action==ONTOUCH_SEND_COMENTARI) {

			if(currentRelat!=null) {
				// Only validated users may comment.
				if(usuari!=null && usuari.isValidat()) {
					EditText eMissatge = (EditText)findViewById(R.id.eMissatge);
					String text = eMissatge.getText().toString();
					if(StringUtils.isNotEmpty(text)) {
						// The comment is added locally before the server answers; the reply
						// fetches the comments again so they carry server ids.
						Comentari comentari = new Comentari();
						comentari.setText(text);
						comentari.setNick(usuari.getNick());
						comentari.setIdRelat(currentRelat.getId());
						comentari.setData(new Date());
						comentarRelat(currentRelat, comentari);
						currentRelat.addComentari(comentari);
						currentRelat.incNumComentaris();
						expantNumComentarisAllRelats(currentRelat);
						refresh();		// Refresca el que toque a cada moment
					}
					eMissatge.setText("");
					hideKeyboard(eMissatge);
				} else {
					refresh(PAGE_GUEST);		// El usuari no esta identificat o no esta validat
				}
			}

		} else if(action==ONTOUCH_RELATS_USER) {

			// Opens the author's own relat list, titled with their nick.
			currentFamilia = currentUsuari.getFamilia();
			if(currentFamilia!=null) {
				currentFamilia.setFamilia(getResources().getString(R.string.relatos_autor_title1)+" @"+currentUsuari.getNick());
				page=PAGE_RELATS;
				refresh(page, true, true);
			}

		} else if(action==ONTOUCH_SHARE_APP) {

			// Obre el menu que permet compartir el relat amb altres apps
			shareToSocialApps();

		} else if(action==ONTOUCH_PUBLISH_RELAT) {

			if(usuari!=null && usuari.isValidat()) {
				// A fresh Relat opens the editor; the save handler creates it on the server when
				// its id is -1.
				editRelat = new Relat();
				refresh(PAGE_EDIT_RELAT);
			} else {
				refresh(PAGE_GUEST);		// El usuari no esta identificat o no esta validat
			}

		} else if(action==ONTOUCH_CHANGE_BIBLIOTECA) {

			refresh(PAGE_BIBLIOTECA);

		}

	}

	/**
	 * Appends id to a comma list: null and 5 give "5", then "5" and 9 give "5,9".
	 */
	private String addItemToList(String list, int id) {
		return (list==null?NumberToString.toString(id):list+","+id);
	}

	/**
	 * Flips the deleted mark of every ticked message in the current box. Ids go into a delete list
	 * (not yet deleted) or a restore list (already deleted), one request is sent per non-empty
	 * list, and the messages are unticked and redrawn. The local change comes first, so the screen
	 * does not wait for the server.
	 */
	public void eliminarRecuperarMissatges() {

		String deleteList = null;
		String recoverList = null;
		boolean needRefresh = false;
		int status;

		if(currentFamilia!=null) {

			for(int cont1=0; cont1<currentFamilia.size(); cont1++) {
				Missatge missatge = (Missatge)currentFamilia.getItem(cont1);
				if(missatge.isChecked()) {
					// The inbox marks the receiver side and the sent box marks the sender side.
					if(currentFamilia.getId()==LIST_MENSAJES_RECIBIDOS) {
						if(missatge.isReceiverEliminat()) {
							recoverList = addItemToList(recoverList, missatge.getId());
						} else {
							deleteList = addItemToList(deleteList, missatge.getId());
						}
						missatge.invReceiverEliminat();
					} else if(currentFamilia.getId()==LIST_MENSAJES_ENVIADOS) {
						if(missatge.isSenderEliminat()) {
							recoverList = addItemToList(recoverList, missatge.getId());
						} else {
							deleteList = addItemToList(deleteList, missatge.getId());
						}
						missatge.invSenderEliminat();
					}
					needRefresh = true;
					missatge.setChecked(false);
				}
			}

			// 1 per a la llista de rebuts, 0 per a la d'enviats
			status = Missatge.I_AM_SENDER;
			if(currentFamilia.getId()==LIST_MENSAJES_RECIBIDOS)
				status = Missatge.I_AM_RECEIVER;

			// Elimina els missatges
			if(deleteList!=null)
				eliminarMensajes(deleteList, status);

			// Recupera els missatges
			if(recoverList!=null)
				recuperarMensajes(recoverList, status);

			// Refresca la pantalla
			if(needRefresh)
				refresh();

		}

	}

	/**
	 * Finds a user already loaded in any author list, matched by Usuari.equals on the nick.
	 * Returns null when no list holds it.
	 */
	public Usuari searchUsuari(String nick) {

		Usuari trobat = null;

		for(int cont1=0; cont1<familiesAutors.length && trobat==null; cont1++) {
			Familia familia = familiesAutors[cont1];
			if(familia!=null) {
				for(int cont2=0; cont2<familia.size() && trobat==null; cont2++) {
					Usuari item = (Usuari)familia.getItem(cont2);
					if(item!=null && item.equals(nick))
						trobat = item;
				}
			}
		}

		return trobat;

	}

	/**
	 * Returns the first non-null family whose equals accepts the id, or null for a null array or
	 * no match.
	 */
	public Familia searchFamilia(Familia [] families, int idFamilia) {

		Familia trobat = null;

		int cont1=0;
		if(families!=null) {
			for(; trobat==null && cont1<families.length; cont1++) {
				if(families[cont1]!=null)
					if(families[cont1].equals(idFamilia))
						trobat = families[cont1];
			}
		}

		return trobat;

	}

	public Familia searchFamiliaRelats(int idFamilia) {
		return searchFamilia(familiesRelats, idFamilia);
	}

	public Familia searchFamiliaAutors(int idFamilia) {
		return searchFamilia(familiesAutors, idFamilia);
	}

	public Familia searchFamiliaMissatges(int idFamilia) {
		return searchFamilia(familiesMissatges, idFamilia);
	}

	/**
	 * Searches the relat, author and message families in that order, then the current author's own
	 * family. LIST_NONE returns null at once.
	 */
	public Familia searchFamilia(int idFamilia) {
		Familia familia = null;
		if(idFamilia!=LIST_NONE) {
			familia = searchFamilia(familiesRelats, idFamilia);
			if(familia==null) {
				familia = searchFamilia(familiesAutors, idFamilia);
			}
			if(familia==null) {
				familia = searchFamilia(familiesMissatges, idFamilia);
			}
			if(familia==null && currentUsuari!=null) {
				familia = currentUsuari.getFamilia();
			}
		}
		return familia;
	}

	/**
	 * The same relat can sit in several lists as separate objects, so the rating and vote count
	 * are copied into each copy.
	 */
	public void expantValoracioToAllRelats(Relat currentRelat) {
		for(int cont1=0; cont1<familiesRelats.length; cont1++) {
			Familia familia = familiesRelats[cont1];
			if(familia!=null) {
				Relat relat = familia.searchRelat(currentRelat.getId());
				if(relat!=null) {
					relat.setValoracio(currentRelat.getValoracio());
					relat.setNumVots(currentRelat.getNumVots());
				}
			}
		}
	}

	/**
	 * Copies the comment count into every list copy of the relat.
	 */
	public void expantNumComentarisAllRelats(Relat currentRelat) {
		for(int cont1=0; cont1<familiesRelats.length; cont1++) {
			Familia familia = familiesRelats[cont1];
			if(familia!=null) {
				Relat relat = familia.searchRelat(currentRelat.getId());
				if(relat!=null) {
					relat.setNumComentaris(currentRelat.getNumComentaris());
				}
			}
		}
	}

	/**
	 * Copies the follower count into every author-list copy of the user.
	 */
	public void expantFollowersToAllUsers(Usuari currentUsuari) {
		for(int cont1=0; cont1<familiesAutors.length; cont1++) {
			Familia familia = familiesAutors[cont1];
			if(familia!=null) {
				Usuari usuari = familia.searchUsuari(currentUsuari.getNick());
				if(usuari!=null) {
					usuari.setFollowers(currentUsuari.getFollowers());
				}
			}
		}
	}

	/**
	 * Empties a family found by id in any array and returns it, or returns null. Callers refetch
	 * the family only when it was found.
	 */
	public Familia clearFamilia(int typeFamilia) {
		Familia familia = searchFamilia(typeFamilia);
		if(familia!=null) familia.clearItems();
		return familia;
	}

	private void setButtonParams(LinearLayout button, int width, int height, int firstColor, int lastColor, int numButtons, int pos) {
		int red1 = (firstColor&0x00FF0000)>>16;
		int green1 = (firstColor&0x0000FF00)>>8;
		int blue1 = (firstColor&0x000000FF);
		int red2 = (lastColor&0x00FF0000)>>16;
		int green2 = (lastColor&0x0000FF00)>>8;
		int blue2 = (lastColor&0x000000FF);
		float incRed = ((red2-red1)/numButtons)*pos;
		float incGreen = ((green2-green1)/numButtons)*pos;
		float incBlue = ((blue2-blue1)/numButtons)*pos;
		int red = red1+(int)incRed;
		int green = green1+(int)incGreen;
		int blue = blue1+(int)incBlue;
		int color = Color.argb(255, red, green, blue);
		button.getLayoutParams().width = width;
		button.getLayoutParams().height = height;
		button.setBackgroundColor(color);
	}

	private void setButtonParams(LinearLayout button, int width, int height, int color) {
		button.getLayoutParams().width = width;
		button.getLayoutParams().height = height;
		button.setBackgroundColor(color);
	}

	/**
	 * Header buttons. The person icon opens the profile for users, the guest page for expelled
	 * users, and login for guests.
	 */
	private void refreshHead() {

		/*
		 * Boto per veure les teves dades
		 */
		ImageView yo_button = (ImageView)findViewById(R.id.yo_button);
		yo_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(usuari!=null && usuari.isExpulsat()) {
					refresh(PAGE_GUEST);
				} else if(usuari!=null) {
					refresh(PAGE_PERFIL);
				} else {
					refresh(PAGE_LOGIN);
				}
			}
		});


		/*
		 * Boto per veure la pagina de
		 * quant a ...
		 */
		ImageView about_button = (ImageView)findViewById(R.id.about_button);
		about_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh(PAGE_ABOUT_US);
			}
		});

	}

	/**
	 * The back button on inner pages goes one history step back.
	 */
	private void refreshHead2() {

		/*
		 * Boto per tornar
		 */
		LinearLayout back_button = (LinearLayout)findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshBack();
			}
		});

	}

	/*
	 * Pestanyes de relats i autors
	 */
	private void refreshTabs() {

		// Each tab is half the screen wide. Only the tab that leads elsewhere gets a listener,
		// except on the search page, where both do.
		int size = this.screenWidth/2;
		LinearLayout btnTab1 = (LinearLayout)findViewById(R.id.btnTab1);
		LinearLayout btnTab2 = (LinearLayout)findViewById(R.id.btnTab2);
		btnTab1.getLayoutParams().width = size;
		btnTab2.getLayoutParams().width = size;

		if(page==PAGE_MAIN_MENU) {

			/*
			 * Tab 1 -> Tab 2
			 */
			btnTab1.setBackgroundResource(R.drawable.tab3);
			btnTab2.setBackgroundResource(R.drawable.tab2);

			btnTab2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refresh(PAGE_MAIN_AUTORS);
				}
			});

		}
			else if(page==PAGE_MAIN_AUTORS) {

			/*
			 * Tab 2 -> Tab 1
			 */
			btnTab1.setBackgroundResource(R.drawable.tab2);
			btnTab2.setBackgroundResource(R.drawable.tab3);

			btnTab1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refresh(PAGE_MAIN_MENU);
				}
			});

		} else if(page==PAGE_SEARCH) {

			/*
			 * Tab 1 -> Tab 2
			 * Tab 2 -> Tab 1
			 */
			btnTab1.setBackgroundResource(R.drawable.tab2);
			btnTab2.setBackgroundResource(R.drawable.tab2);

			btnTab1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refresh(PAGE_MAIN_MENU);
				}
			});

			btnTab2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refresh(PAGE_MAIN_AUTORS);
				}
			});

		}


	}

	private void refreshMissatgesTabs() {

		// Message tabs. Switching boxes sets currentFamilia before the request, so the reply
		// redraws the new box.
		int size = this.screenWidth/2;
		LinearLayout btnTab1 = (LinearLayout)findViewById(R.id.btnTab1);
		LinearLayout btnTab2 = (LinearLayout)findViewById(R.id.btnTab2);
		btnTab1.getLayoutParams().width = size;
		btnTab2.getLayoutParams().width = size;

		if(page==PAGE_MISSATGES_IN) {

			/*
			 * Tab 1 -> Tab 2
			 */
			btnTab1.setBackgroundResource(R.drawable.tab3);
			btnTab2.setBackgroundResource(R.drawable.tab2);

			btnTab2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentFamilia = searchFamilia(familiesMissatges, LIST_MENSAJES_ENVIADOS);
					getMissatgesEnviats();
					refresh(PAGE_MISSATGES_OUT);
				}
			});

		}
			else if(page==PAGE_MISSATGES_OUT) {

			/*
			 * Tab 2 -> Tab 1
			 */
			btnTab1.setBackgroundResource(R.drawable.tab2);
			btnTab2.setBackgroundResource(R.drawable.tab3);

			btnTab1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentFamilia = searchFamilia(familiesMissatges, LIST_MENSAJES_RECIBIDOS);
					getMissatgesRebuts();
					refresh(PAGE_MISSATGES_IN);
				}
			});

		}


	}

	private void refreshTools(){
		final LinearLayout bibliotecaSurface = (LinearLayout) findViewById(R.id.bibliotecaSurface);
		final ImageView btn_biblioteca = (ImageView) findViewById(R.id.btn_biblioteca);
		final ImageView btn_publish_relat = (ImageView) findViewById(R.id.btn_publish_relat);
		final ImageView btn_mensajes = (ImageView) findViewById(R.id.btn_mensajes);
	    final ImageView btn_buscar = (ImageView) findViewById(R.id.btn_buscar);
	    final ImageView unread_mensajes = (ImageView) findViewById(R.id.unread_mensajes);
		final ImageView btn_share = (ImageView) findViewById(R.id.btn_share);

		int index;
		// The unread badge appears from one unread message up, picked from UNREAD_ICONS.
		if (usuari!=null && usuari.getUnreadMessages()>0){
			unread_mensajes.setVisibility(View.VISIBLE);
			index = usuari.getUnreadMessages()-1;
			if (index>=UNREAD_ICONS.length) index = UNREAD_ICONS.length-1;
			unread_mensajes.setImageResource(UNREAD_ICONS[index]);
		}else{
			unread_mensajes.setVisibility(View.GONE);
		}

		// The library button appears only when the server allows switching contexts.
		if (parameters.getBibliotecable()){
			bibliotecaSurface.setVisibility(View.VISIBLE);
			btn_biblioteca.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_CHANGE_BIBLIOTECA, R.drawable.icona_biblioteca_on, R.drawable.icona_biblioteca_off));
		}else{
			bibliotecaSurface.setVisibility(View.GONE);
		}

		// Guests see disabled images but keep the same touch codes, and onTouchAction then sends
		// them to the guest page.
		if (usuari!=null){
			btn_publish_relat.setImageResource(R.drawable.icona_mis_relatos_off);
			btn_mensajes.setImageResource(R.drawable.icona_mensajes_off);
			btn_publish_relat.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_PUBLISH_RELAT, R.drawable.icona_mis_relatos_on, R.drawable.icona_mis_relatos_off));
			btn_mensajes.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_MENSAJES_IN, R.drawable.icona_mensajes_on, R.drawable.icona_mensajes_off));
		}else{
			btn_publish_relat.setImageResource(R.drawable.icona_mis_relatos_disabled_off);
			btn_mensajes.setImageResource(R.drawable.icona_mensajes_disabled_off);
			btn_publish_relat.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_PUBLISH_RELAT, R.drawable.icona_mis_relatos_disabled_on, R.drawable.icona_mis_relatos_disabled_off));
			btn_mensajes.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_MENSAJES_IN, R.drawable.icona_mensajes_disabled_on, R.drawable.icona_mensajes_disabled_off));
		}

		// On the search page the search button looks disabled, and onTouchAction ignores its code
		// there.
		if (page == PAGE_SEARCH){
			btn_buscar.setImageResource(R.drawable.icona_buscar_disabled_off);
			btn_buscar.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_BUSCAR, R.drawable.icona_buscar_disabled_on, R.drawable.icona_buscar_disabled_off));
		}else{
			btn_buscar.setImageResource(R.drawable.icona_buscar_off);
			btn_buscar.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_BUSCAR, R.drawable.icona_buscar_on, R.drawable.icona_buscar_off));
		}

		btn_share.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_SHARE_APP, R.drawable.icona_share_on, R.drawable.icona_share_off));
	}

	private void refreshMissatgesTools(){
		final ImageView btn_send_email = (ImageView) findViewById(R.id.btn_send_email);
		btn_send_email.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_NEW_MENSAJE, R.drawable.icona_resend_on, R.drawable.icona_resend_off));

		final ImageView btn_delete = (ImageView) findViewById(R.id.btn_delete);
		btn_delete.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_DELETE_MENSAJE, R.drawable.icona_delete_on, R.drawable.icona_delete_off));
	}

	/**
	 * Builds the menu grid of square cells, cols per row. Each new row or cell is found by its
	 * fixed id right after it is inflated, and that id is then set to 0 so the next findViewById
	 * finds the next one. Separators close a partial row with a filler, and hidden items add an
	 * empty row.
	 */
	private void refreshMenuItems(final Familia[] families, final MenuItem[] menu){
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        // The saved scroll offset is applied after layout, once the ScrollView can scroll.
        scrollView.post(new Runnable(){
            @Override
            public void run(){
                scrollView.scrollTo(0, desplY);
            }
        });

		int[][] colors = MENU_COLOURS;
		int padding = 10;
		if (isTablet()){
			colors = MENU_COLOURS_TABLET;
			padding = 15;
		}
		final int cols = colors[0].length;
		// Cell side: screen width minus cols+1 paddings, divided by cols. A 1080-pixel phone at
		// density 3 has a padding of 30 pixels and 2 columns, so the side is (1080 - 90) / 2 =
		// 495.
		final int size = (screenWidth - getPixels(padding) * (cols + 1)) / cols;
		int line = 0;
		int col = 0;

		// Line count used for the gradient steps of uncoloured cells.
		int totalLines = menu.length / cols;
		LinearLayout menuSurface = (LinearLayout) findViewById(R.id.menuSurface);
		for (int i=0; i<menu.length; i++){
			final MenuItem item = menu[i];
			if (item!=null && item.getVisible()){
				// id -16 marks a separator row
				if (item.getId()!=LIST_SEPARADOR){
					if (col==0) LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.row_menu, (LinearLayout) menuSurface, true);
	
					LinearLayout row_menu = (LinearLayout) findViewById(R.id.row_menu);
					LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.row_menu_col, (LinearLayout) row_menu, true);
	
					final LinearLayout column = (LinearLayout) findViewById(R.id.column);
					final ImageView iconColumn = (ImageView) findViewById(R.id.iconColumn);
					TextView textColumn = (TextView) findViewById(R.id.textColumn);
					
					// Items without a colour of their own get the gradient value for their column
					// and line.
					if (item.getColor()==-1){
						setButtonParams(column, size, size, colors[5][col], colors[6][col], totalLines, line);
					}else{
						setButtonParams(column, size, size, item.getColor());
					}
	
					if (item.getIcon()!=-1) iconColumn.setImageResource(item.getIcon());
					textColumn.setText(item.getNom());
                    column.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            if (item!=null){
                                // The scroll offset is kept so that returning to the menu shows
                                // the same part.
                                desplY = scrollView.getScrollY();
                                openFamilia(families, item.getId());
                            }
                        }
                    });
					// Clearing the ids makes the next lookup find the next inflated cell, not this
					// one.
					column.setId(0);
					iconColumn.setId(0);
					textColumn.setId(0);
					col++;
					// A full row starts a new line, and the next item inflates a new row.
					if (col>=cols){
						line++;
		                col = 0;
		                row_menu.setId(0);
					}
				}else{
					// A separator after a partial row fills the rest of that row with a block
					// (cols - col) cells wide, in a fixed colour, before the separator line.
					if (col!=0){
						LinearLayout row_menu = (LinearLayout) findViewById(R.id.row_menu);
						LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.row_menu_col, (LinearLayout) row_menu, true);
						final int width = (cols - col) * size;
						LinearLayout column = (LinearLayout) findViewById(R.id.column);
						ImageView iconColumn = (ImageView) findViewById(R.id.iconColumn);
						TextView textColumn = (TextView) findViewById(R.id.textColumn);
						setButtonParams(column, width, size, 0xFFF5F5F5);
	
						column.setId(0);
						iconColumn.setId(0);
						textColumn.setId(0);
						row_menu.setId(0);
						col = 0;
					}
					LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.row_menu_separador, menuSurface, true);
				}
			}else{
				// Hidden or null items inflate an empty row.
				LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.row_menu_empty, menuSurface, true);
			}
		}
	}

	/**
	 * Makes the family current and opens its list page. The keep-reading list is rebuilt from
	 * seguirLeyendo, and favourites and own relats need a suitable user or go to the guest page.
	 * An empty list is fetched: server families through getRelatosFamilia, built-ins by their own
	 * id. The page is pushed onto the history.
	 */
	public void openFamilia(final Familia[] families, final int idFamilia){
		final Familia familia = searchFamilia(families, idFamilia);
		if (familia!=null){
		    // The family that is already current opens again too, keeping the items it holds.
    			currentFamilia = familia;
    			if (currentFamilia!=null){
                    int page = PAGE_RELATS;
                    if (currentFamilia.isFamiliaRelats()){
                        page = PAGE_RELATS;
						// Opening a family always starts at the top.
						currentFamilia.setFirstRelatVisible(0);
						if (currentFamilia.getId()==LIST_RELATOS_SEGUIR_LEYENDO){
	    					currentFamilia.clear(Familia.ITEM_LLISTAT_COMPLET);
	    					currentFamilia.addNoNull(seguirLeyendo, Familia.ITEM_LLISTAT_COMPLET);
							// The keep-reading list is local, so it is always a single page.
							currentPage = 1;
							totalPages = 1;
						}else if (currentFamilia.getId()==LIST_RELATOS_FAVORITOS && (usuari==null || usuari.isExpulsat())){
							page = PAGE_GUEST;
						}else if (currentFamilia.getId()==LIST_RELATOS_PROPIOS && (usuari==null || usuari.isGuest() || usuari.isExpulsat())){
							page = PAGE_GUEST;
						}else if (currentFamilia.isEmpty()){
							if (currentFamilia.getId()>=0){
								getRelats(LIST_RELATOS_FAMILIA, currentFamilia.getId());
							}else{
								getRelats(currentFamilia.getId(), currentFamilia.getId());
							}
						}
                    }else if (currentFamilia.isFamiliaUsuaris()){
                    	page = PAGE_USUARIS;
                        if (currentFamilia.isEmpty()) getUsuaris(currentFamilia.getId(), currentFamilia.getId());
                    }
    	            refresh(page, true, true);
                }
		}
	}

	/**
	 * Opens a user by nick, reusing a copy from the author lists or making a new placeholder. An
	 * unloaded user is fetched, and the reply redraws the page.
	 */
	public void openUsuari(final String nick){
		page = PAGE_USUARI;
		currentUsuari = searchUsuari(nick);
		if (currentUsuari==null) currentUsuari = Usuari.newUsuari(nick);
		if (!currentUsuari.getLoaded()) getUsuari(currentUsuari);
		refresh(page, true, true);
	}

	/**
	 * Marks the comment deleted locally, sends the request and redraws without waiting.
	 */
	public void deleteComentari(Relat relat, final Comentari comentari){
		comentari.setEliminat(true);
		deleteComentari(comentari);
		refresh();
	}

	public void restoreComentari(Relat relat, final Comentari comentari){
		comentari.setEliminat(false);
		restoreComentari(comentari);
		refresh();
	}

	private void refreshMainAutors(){
		refreshHead();
		refreshTabs();
        refreshTools();
		refreshMenuItems(familiesAutors, menuAutors);
	}

	private void refreshMainMenu(){
		refreshHead();
		refreshTabs();
        refreshTools();
		refreshMenuItems(familiesRelats, menuFamilies);
		// The storage prompt is made from the main menu until the user has answered once.
		if (askForPermisions) writeStorageGranted = checkPermision(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_EXTERNAL_STORAGE);
	}

	private void refreshRelats(){
		// Draws a relat list page. The adapter is reused, and only told to redraw, when it already
		// shows the current family.
		TextView btnTabTitle = (TextView) findViewById(R.id.btnTabTitle);
		btnTabTitle.setText(currentFamilia.getFamilia(idioma));

		refreshHead2();
		if (currentFamilia!=null){
			final ListView listView = (ListView) findViewById(R.id.listView);
			relatsAdapter = (RelatsListAdapter) listView.getAdapter();
			if (relatsAdapter==null || currentFamilia.getId()!=relatsAdapter.getFamiliaId()){
				relatsAdapter = new RelatsListAdapter(MainActivity.this, currentFamilia, idioma);
				listView.setAdapter(relatsAdapter);
			}else{
				relatsAdapter.notifyDataSetChanged();
			}
			// A remembered position is restored after layout and then forgotten, so only the first
			// draw after returning jumps to it.
			if (currentFamilia.getFirstRelatVisible()!=0){
				listView.post(new Runnable(){
		            @Override
		            public void run(){
		        		if (currentFamilia!=null){
		        			listView.setSelection(currentFamilia.getFirstRelatVisible());
		        			currentFamilia.setFirstRelatVisible(0);
		        		}
		            }
		        });
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					if (currentFamilia!=null){
						// The clicked position is remembered so that coming back restores it.
						currentFamilia.setFirstRelatVisible(position);
						currentRelat = (Relat) currentFamilia.getItem(position);
						if (currentRelat!=null){
	                        // An unloaded relat is fetched, and its reply redraws the relat page.
	                        if (!currentRelat.getLoaded()) getRelat(currentRelat);
							relatShowTools = true;
		                    refresh(PAGE_RELAT);
						}
					}
				}
			});
		}
	}

	private void refreshUsuaris(){
		// Draws an author list page with the same position and click rules as refreshRelats. An
		// existing adapter is only told to redraw.
		TextView btnTabTitle = (TextView) findViewById(R.id.btnTabTitle);
		btnTabTitle.setText(currentFamilia.getFamilia());

		refreshHead2();
		if (currentFamilia!=null){
			final ListView listView = (ListView) findViewById(R.id.listView);
			usuarisAdapter = (UsuarisListAdapter) listView.getAdapter();
			if (usuarisAdapter==null){
				usuarisAdapter = new UsuarisListAdapter(MainActivity.this, usuari, currentFamilia);
				listView.setAdapter(usuarisAdapter);
			}else{
				usuarisAdapter.notifyDataSetChanged();
			}
			if (currentFamilia.getFirstRelatVisible()!=0){
				listView.post(new Runnable(){
		            @Override
		            public void run(){
		        		if (currentFamilia!=null){
		        			listView.setSelection(currentFamilia.getFirstRelatVisible());
		        			currentFamilia.setFirstRelatVisible(0);
		        		}
		            }
		        });
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					if (currentFamilia!=null){
						currentFamilia.setFirstRelatVisible(position);
						currentUsuari = (Usuari) currentFamilia.getItem(position);
						if (currentUsuari!=null){
	                        if (!currentUsuari.getLoaded()) getUsuari(currentUsuari);
		                    refresh(PAGE_USUARI);
						}
					}
				}
			});
		}
	}

	private void refreshMissatgesChecks(){
		final CheckBox checkAll = (CheckBox) findViewById(R.id.checkAll);
		// Select-all always starts unticked on a redraw.
		checkAll.setChecked(false);
		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				// Every item in the current family is cast to Missatge, so this is only valid on
				// the message pages. Only the messages the list shows are ticked: no end-of-list
				// rows, and deleted ones only while they are shown.
				for (int i=0; i<currentFamilia.size(); i++){
					final Missatge missatge = (Missatge) currentFamilia.getItem(i);
					boolean eliminat = currentFamilia.getId()==LIST_MENSAJES_RECIBIDOS ? missatge.isReceiverEliminat() : missatge.isSenderEliminat();
					missatge.setChecked(isChecked && missatge.getItemType()>=0 && (currentFamilia.getShowAll() || !eliminat));
				}
				missatgesAdapter.notifyDataSetChanged();
			}
		});

		final CheckBox checkDeleted = (CheckBox) findViewById(R.id.checkDeleted);
		// Show-deleted mirrors the family's flag and redraws the list when it changes.
		checkDeleted.setChecked(currentFamilia.getShowAll());
		checkDeleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				currentFamilia.setShowAll(checkDeleted.isChecked());
				refresh();
			}
		});
	}

	private void refreshMissatgesIn(){
		// Inbox page: tabs, tools, back button, check boxes and list, with the same adapter and
		// position rules as the other list pages.
		refreshMissatgesTabs();
		refreshMissatgesTools();
        refreshHead2();
		if (currentFamilia!=null){
			refreshMissatgesChecks();

			TextView btnTabTitle = (TextView) findViewById(R.id.btnTabTitle);
			btnTabTitle.setText(currentFamilia.getFamilia());

			final ListView listView = (ListView) findViewById(R.id.listView);
			missatgesAdapter = (MissatgesListAdapter) listView.getAdapter();
			if (missatgesAdapter==null){
				missatgesAdapter = new MissatgesListAdapter(MainActivity.this, currentFamilia);
				listView.setAdapter(missatgesAdapter);
			}else{
				missatgesAdapter.notifyDataSetChanged();
			}
			if (currentFamilia.getFirstRelatVisible()!=0){
				listView.post(new Runnable(){
		            @Override
		            public void run(){
		        		if (currentFamilia!=null){
		        			listView.setSelection(currentFamilia.getFirstRelatVisible());
		        			currentFamilia.setFirstRelatVisible(0);
		        		}
		            }
		        });
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					if (currentFamilia!=null){
						currentFamilia.setFirstRelatVisible(position);
						currentMissatge = (Missatge) currentFamilia.getItem(position);
						if (currentMissatge!=null){
	                        if (!currentMissatge.getLoaded()) getMissatge(currentMissatge);
		                    refresh(PAGE_MISSATGE);
						}
					}
				}
			});
		}
	}

	private void refreshMissatgesOut(){
		// Sent-box page, drawn exactly like the inbox.
		refreshMissatgesTabs();
		refreshMissatgesTools();
        refreshHead2();
		if (currentFamilia!=null){
			refreshMissatgesChecks();

			TextView btnTabTitle = (TextView) findViewById(R.id.btnTabTitle);
			btnTabTitle.setText(currentFamilia.getFamilia());

			final ListView listView = (ListView) findViewById(R.id.listView);
			missatgesAdapter = (MissatgesListAdapter) listView.getAdapter();
			if (missatgesAdapter==null){
				missatgesAdapter = new MissatgesListAdapter(MainActivity.this, currentFamilia);
				listView.setAdapter(missatgesAdapter);
			}else{
				missatgesAdapter.notifyDataSetChanged();
			}
			if (currentFamilia.getFirstRelatVisible()!=0){
				listView.post(new Runnable(){
		            @Override
		            public void run(){
		        		if (currentFamilia!=null){
		        			listView.setSelection(currentFamilia.getFirstRelatVisible());
		        			currentFamilia.setFirstRelatVisible(0);
		        		}
		            }
		        });
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					if (currentFamilia!=null){
						currentFamilia.setFirstRelatVisible(position);
						currentMissatge = (Missatge) currentFamilia.getItem(position);
						if (currentMissatge!=null){
	                        if (!currentMissatge.getLoaded()) getMissatge(currentMissatge);
		                    refresh(PAGE_MISSATGE);
						}
					}
				}
			});
		}
	}

	private void setSize(TextView relatTitol, TextView relatText, TextView relatAutor1, TextView relatAutor2){
		relatTitol.setTextSize(TypedValue.COMPLEX_UNIT_PX, relatTextSize + getPixels(10));
        relatText.setTextSize(TypedValue.COMPLEX_UNIT_PX, relatTextSize);
        relatAutor1.setTextSize(TypedValue.COMPLEX_UNIT_PX, relatTextSize + getPixels(2));
        relatAutor2.setTextSize(TypedValue.COMPLEX_UNIT_PX, relatTextSize + getPixels(2));
	}

	
	private void setZoomIcon(int maxSize, int minSize, final ImageView btn_zoom_in, final ImageView btn_zoom_out){
		// Zoom in works while the size is below maxSize, and zoom out while it is above minSize.
		// At a limit the button shows its disabled image and loses its listener. At density 2 the
		// limits are 64 and 24 pixels, so from 36 it takes fourteen zoom-ins to reach the top.
		if (relatTextSize<maxSize){
			btn_zoom_in.setImageResource(ICONS_ZOOM_IN[relatTexture][2]);
			btn_zoom_in.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_ZOOM_IN,
					                                               ICONS_ZOOM_IN[relatTexture][3],
					                                               ICONS_ZOOM_IN[relatTexture][2]));
		}else{
			btn_zoom_in.setImageResource(ICONS_ZOOM_IN[relatTexture][0]);
			btn_zoom_in.setOnTouchListener(null);
		}
		if (relatTextSize>minSize){
			btn_zoom_out.setImageResource(ICONS_ZOOM_OUT[relatTexture][2]);
			btn_zoom_out.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_ZOOM_OUT,
					                                                ICONS_ZOOM_OUT[relatTexture][3],
					                                                ICONS_ZOOM_OUT[relatTexture][2]));
		}else{
			btn_zoom_out.setImageResource(ICONS_ZOOM_OUT[relatTexture][0]);
			btn_zoom_out.setOnTouchListener(null);
		}
	}

	private void refreshRelatTools() {
		// Elements de la barra de eines
		final ImageView btn_zoom_in = (ImageView) this.findViewById(R.id.btn_zoom_in);
		final ImageView btn_zoom_out = (ImageView) this.findViewById(R.id.btn_zoom_out);
		ImageView btn_texture = (ImageView) this.findViewById(R.id.btn_texture);
		final ImageView btn_show_tools = (ImageView) this.findViewById(R.id.btn_show_tools);
		ImageView btn_favoritos = (ImageView) this.findViewById(R.id.btn_favoritos);
		ImageView btn_comentaris = (ImageView) this.findViewById(R.id.btn_comentaris);
		this.setZoomIcon(this.getPixels(MAX_TEXT_DPS_SIZE),this.getPixels(MIN_TEXT_DPS_SIZE),btn_zoom_in,btn_zoom_out);
		// The texture button is hidden on the relat page.
		btn_texture.setVisibility(View.GONE);
		// Comportament dels botons si no estas loguejat o si el relat no
		// esta publicat (o encara que estas loguejat)
		relatTexture = 0;
		// The favourite icon shows its state only for a loaded, published relat and a validated
		// user; otherwise it looks disabled.
		if ((currentRelat.isLoaded()) && (currentRelat.isPublicat()) && (this.usuari != null) && this.usuari.isValidat()) {
			if (currentRelat.getFavorit()) {
				btn_favoritos.setImageResource(ICONS_FAVORITOS[relatTexture][3]);
			} else {
				btn_favoritos.setImageResource(ICONS_FAVORITOS[relatTexture][2]);
			}
		} else {
			btn_favoritos.setImageResource(ICONS_FAVORITOS[relatTexture][0]);			
		}
		// Touch images swap between the two given states. A guest gets the disabled pair and is
		// sent to the guest page by onTouchAction.
		if ((currentRelat.isLoaded()) && (currentRelat.isPublicat())) {
			if (this.usuari != null) {
				if (currentRelat.getFavorit()) {
					btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(this,ONTOUCH_SET_FAVORITO_RELAT,ICONS_FAVORITOS[relatTexture][2],ICONS_FAVORITOS[relatTexture][3]));
				} else {
					btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(this,ONTOUCH_SET_FAVORITO_RELAT,ICONS_FAVORITOS[relatTexture][3],ICONS_FAVORITOS[relatTexture][2]));
				}
			} else {
				btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(this,ONTOUCH_SET_FAVORITO_RELAT,ICONS_FAVORITOS[relatTexture][1],ICONS_FAVORITOS[relatTexture][0]));		
			}
		} else btn_favoritos.setOnTouchListener(null);
		// Icona de comentaris
		if ((currentRelat.isLoaded()) && (currentRelat.isPublicat())) {
			btn_comentaris.setImageResource(ICONS_COMENTARIS[relatTexture][2]);
		} else {
			btn_comentaris.setImageResource(ICONS_COMENTARIS[relatTexture][0]);			
		}
		// Barra de opciones per al relat
		final LinearLayout relatSurface = (LinearLayout) this.findViewById(R.id.relatSurface); 
		final LinearLayout buttonSurface2 = (LinearLayout) this.findViewById(R.id.buttonSurface2);
		// Tocar el relat amaga la barra de eines
		relatSurface.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSurface2.setVisibility(View.GONE);
				btn_show_tools.setImageResource(R.drawable.icona_buttons_show);
				relatShowTools = false;
			}			
		});
		// Mostrar/ocultar barra de eines
		btn_show_tools.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (relatShowTools) {
					relatShowTools = false;
					buttonSurface2.setVisibility(View.GONE);
					btn_show_tools.setImageResource(R.drawable.icona_buttons_show);
				} else {
					relatShowTools = true;
					buttonSurface2.setVisibility(View.VISIBLE);
					btn_show_tools.setImageResource(R.drawable.icona_buttons_hide);
				}
			}			
		});
		// Comments open only for loaded, published relats.
		if ((currentRelat.isLoaded()) && (currentRelat.isPublicat())) {
			btn_comentaris.setOnTouchListener(new OnTouchImageAdapter(this,ONTOUCH_COMENTARIS,ICONS_COMENTARIS[relatTexture][3],ICONS_COMENTARIS[relatTexture][2]));
		} else btn_comentaris.setOnTouchListener(null);
	}

	
	private void refreshRelatStars() {
		LinearLayout starsSurface = (LinearLayout) this.findViewById(R.id.starsSurface);
		// Stars appear only for logged users on published relats. The first n stars, n being the
		// personal rating, get that rating's icon and the rest get the texture's disabled icon, so
		// a rating of 3 fills stars one to three.
		if ((this.usuari == null) || (currentRelat == null) || (!currentRelat.isPublicat())) {
			starsSurface.setVisibility(View.GONE);			
		} else {
			starsSurface.setVisibility(View.VISIBLE);			
			// Elements de la barra de valoració
			ImageView btn_stars1 = (ImageView) this.findViewById(R.id.btn_stars1);
			ImageView btn_stars2 = (ImageView) this.findViewById(R.id.btn_stars2);
			ImageView btn_stars3 = (ImageView) this.findViewById(R.id.btn_stars3);
			ImageView btn_stars4 = (ImageView) this.findViewById(R.id.btn_stars4);
			ImageView btn_stars5 = (ImageView) this.findViewById(R.id.btn_stars5);
			int[] icones = new int[] {
					R.drawable.icona_star_disabled1,
					R.drawable.icona_star_disabled1,
					R.drawable.icona_star_disabled1,
					R.drawable.icona_star_disabled1,
					R.drawable.icona_star_disabled1
			};
			// Icona de les estrelles marcades segons la valoració personal
			int idIcona1 = R.drawable.icona_star1;
			if (currentRelat.getValoracioPersonal() == 2) idIcona1 = R.drawable.icona_star2;
			else if (currentRelat.getValoracioPersonal() == 3) idIcona1 = R.drawable.icona_star3;
			else if (currentRelat.getValoracioPersonal() == 4) idIcona1 = R.drawable.icona_star4;
			if (currentRelat.getValoracioPersonal() == 5) idIcona1 = R.drawable.icona_star5; 
			int idIcona2 = R.drawable.icona_star_disabled1;
			if (relatTexture == 1) idIcona2 = R.drawable.icona_star_disabled2;
			if (relatTexture == 2) idIcona2 = R.drawable.icona_star_disabled3;
			for(int cont1=0;cont1<icones.length;cont1++) {
				if (cont1 < currentRelat.getValoracioPersonal()) {
					icones[cont1] = idIcona1;
				} else {
					icones[cont1] = idIcona2;
				}
			}
			btn_stars1.setImageResource(icones[0]);
			btn_stars2.setImageResource(icones[1]);
			btn_stars3.setImageResource(icones[2]);
			btn_stars4.setImageResource(icones[3]);
			btn_stars5.setImageResource(icones[4]);
			
			btn_stars1.setOnTouchListener(new OnTouchImageAdapter(this,ONTOUCH_STAR1,R.drawable.icona_stars1,icones[0]));		
			btn_stars2.setOnTouchListener(new OnTouchImageAdapter(this,ONTOUCH_STAR2,R.drawable.icona_stars1,icones[1]));		
			btn_stars3.setOnTouchListener(new OnTouchImageAdapter(this,ONTOUCH_STAR3,R.drawable.icona_stars3,icones[2]));		
			btn_stars4.setOnTouchListener(new OnTouchImageAdapter(this,ONTOUCH_STAR4,R.drawable.icona_stars3,icones[3]));		
			btn_stars5.setOnTouchListener(new OnTouchImageAdapter(this,ONTOUCH_STAR5,R.drawable.icona_stars5,icones[4]));
		}
	}

	private void refreshRelatDetails() {
		// Información sobre descargas, valoraciones y comentarios del relato
		final LinearLayout downloadSurface = (LinearLayout) this.findViewById(R.id.downloadSurface);
		final LinearLayout starSurface = (LinearLayout) this.findViewById(R.id.starSurface);
		final LinearLayout comentarisSurface = (LinearLayout) this.findViewById(R.id.comentarisSurface);
		// Información sobre el relato y sus descargas
		final TextView relatId = (TextView) this.findViewById(R.id.relatId);
		final TextView relatFamilia = (TextView) this.findViewById(R.id.relatFamilia);
		final TextView relatData = (TextView) this.findViewById(R.id.relatData);
		final TextView relatDownloads = (TextView) this.findViewById(R.id.relatDownloads);
		final TextView relatEstrelles = (TextView) this.findViewById(R.id.relatEstrelles);
		final TextView relatComentaris = (TextView) this.findViewById(R.id.relatComentaris);
		// Identificador
		relatId.setText("#"+currentRelat.getId());
		if (currentRelat.getDownloads() > 0) {
			downloadSurface.setVisibility(View.VISIBLE);			
			relatDownloads.setText(NumberToString.toString(currentRelat.getDownloads()));
		} else {
			downloadSurface.setVisibility(View.GONE);			
		}
		// Estrellas
		if (currentRelat.getValoracio() > 0.0) {
			starSurface.setVisibility(View.VISIBLE);
			relatEstrelles.setText(currentRelat.getValoracioAsString()+"/"+currentRelat.getNumVots());
		} else {
			starSurface.setVisibility(View.GONE);
		}
		// Comentarios
		if (currentRelat.getNumComentaris() > 0) {
			comentarisSurface.setVisibility(View.VISIBLE);
			relatComentaris.setText(NumberToString.toString(currentRelat.getNumComentaris()));
		} else {
			comentarisSurface.setVisibility(View.GONE);
		}
		// Familia
		Familia familia = null;
		// The current family is reused when it is the relat's own; otherwise the family is looked
		// up among the relat families. Tapping the family name opens it.
		if ((currentFamilia != null) && (currentFamilia.equals(currentRelat.getIdFamilia()))) {
			familia = currentFamilia;
		} else {
			familia = this.searchFamilia(familiesRelats,currentRelat.getIdFamilia());
		}
		if (familia != null) {
			relatFamilia.setText(familia.getFamilia(idioma));
			relatFamilia.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Familia[] families = MainActivity.this.getFamiliesRelats();
					MainActivity.this.openFamilia(families,currentRelat.getIdFamilia());					
				}
			});
		}
		// Data de publicación
		relatData.setText(NumberToString.toDateString(currentRelat.getDataPublicacio()));

	}

	
	private void refreshWarnings() {
		// Mensaje de error y botones
		final LinearLayout avisSurface = (LinearLayout) this.findViewById(R.id.avisSurface);
		final TextView avisTitle = (TextView) this.findViewById(R.id.avisTitle);
		final TextView avisMessage = (TextView) this.findViewById(R.id.avisMessage);
		final TextView errorMsg = (TextView) this.findViewById(R.id.errorMsg);
		final TextView processingMessage = (TextView) this.findViewById(R.id.processingMessage);
		final LinearLayout processingSurface  = (LinearLayout) this.findViewById(R.id.processingSurface);
		final LinearLayout errorSurface  = (LinearLayout) this.findViewById(R.id.errorSurface);
		final LinearLayout buttonsSurface  = (LinearLayout) this.findViewById(R.id.buttonsSurface);
		final Button btnLeft = (Button) this.findViewById(R.id.btnLeft);
		final Button btnRight = (Button) this.findViewById(R.id.btnRight);
		// Botones (Arriba)
		if (currentRelat.isEliminat()) {
			avisTitle.setText(this.getResources().getString(R.string.relat_esborrat1));
			avisMessage.setText(this.getResources().getString(R.string.relat_esborrat2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			errorSurface.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.GONE);
			btnLeft.setVisibility(View.GONE);
			// Only admins may restore a deleted relat.
			if ((usuari != null) && (usuari.isAdmin())) {
				buttonsSurface.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(this.getResources().getString(R.string.relat_recuperar));
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage=null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.restoring_relato));
						MainActivity.this.recuperarRelat(currentRelat);
					}
				});											
			}
		} else if (currentRelat.canEdit(usuari)) {
			avisTitle.setText(this.getResources().getString(R.string.relat_no_publicat1));
			avisMessage.setText(this.getResources().getString(R.string.relat_no_publicat2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			if (errorMessage != null) {
				errorSurface.setVisibility(View.VISIBLE);
				errorMsg.setText(errorMessage);
			} else {
				errorSurface.setVisibility(View.GONE);
			}
			buttonsSurface.setVisibility(View.VISIBLE);
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setText(this.getResources().getString(R.string.relat_editar));
			btnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnLeft.setEnabled(false);
					btnRight.setEnabled(false);
					// Set first so that refresh(PAGE_EDIT_RELAT) already finds the relat to edit.
					editRelat = currentRelat;
					MainActivity.this.refresh(PAGE_EDIT_RELAT);					
				}
			});
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(this.getResources().getString(R.string.relat_publicar));
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnLeft.setEnabled(false);
					btnRight.setEnabled(false);
					MainActivity.this.errorMessage=null;
					errorSurface.setVisibility(View.GONE);
					processingSurface.setVisibility(View.VISIBLE);
					processingMessage.setText(MainActivity.this.getResources().getString(R.string.publishing_relato));
					MainActivity.this.publicarRelat(currentRelat);
				}
			});											
		} else if (!currentRelat.isValidat()) {
			avisTitle.setText(this.getResources().getString(R.string.relat_no_validat1));
			avisMessage.setText(this.getResources().getString(R.string.relat_no_validat2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.GONE);
			if (errorMessage != null) {
				errorSurface.setVisibility(View.VISIBLE);
				errorMsg.setText(errorMessage);
			} else {
				errorSurface.setVisibility(View.GONE);
			}
			btnLeft.setVisibility(View.GONE);
			btnRight.setVisibility(View.GONE);
			// VIP users and admins may validate or delete an unvalidated relat; its author may
			// only unpublish it.
			if ((usuari != null) && (usuari.isVIP() || usuari.isAdmin())) {
				buttonsSurface.setVisibility(View.VISIBLE);
				btnLeft.setVisibility(View.VISIBLE);
				btnLeft.setText(this.getResources().getString(R.string.relat_validar));
				btnLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage=null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.validating_relato));
						MainActivity.this.validarRelat(currentRelat);
					}
				});											
				buttonsSurface.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(this.getResources().getString(R.string.relat_eliminar));
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage = null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.deleting_relato));
						MainActivity.this.esborrarRelat(currentRelat);
					}
				});											
			} else if ((usuari != null) && (usuari.equals(currentRelat.getNick()))) {
				buttonsSurface.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(this.getResources().getString(R.string.relat_despublicar));
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage = null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.unpublishing_relato));
						MainActivity.this.despublicarRelat(currentRelat);
						}
				});											
			}
		} else if (currentRelat.hasDenuncies()) {
			avisTitle.setText(this.getResources().getString(R.string.relat_complaint1));
			avisMessage.setText(this.getResources().getString(R.string.relat_complaint2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.GONE);
			if (errorMessage != null) {
				errorSurface.setVisibility(View.VISIBLE);
				errorMsg.setText(errorMessage);
			} else {
				errorSurface.setVisibility(View.GONE);
			}
			btnLeft.setVisibility(View.GONE);
			btnRight.setVisibility(View.GONE);
			// For reported relats, admins may clear the report by validating, or delete; the
			// author may unpublish.
			if ((usuari != null) && (usuari.isAdmin())) {
				btnLeft.setVisibility(View.VISIBLE);
				btnLeft.setText(this.getResources().getString(R.string.relat_validar));
				btnLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage = null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.validating_relato));
						MainActivity.this.validarRelat(currentRelat);
					}
				});											
				buttonsSurface.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(this.getResources().getString(R.string.relat_eliminar));
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage = null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.deleting_relato));
						MainActivity.this.esborrarRelat(currentRelat);
					}
				});											
			} else if ((usuari != null) && (usuari.equals(currentRelat.getNick()))) {
				buttonsSurface.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(this.getResources().getString(R.string.relat_despublicar));
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage = null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.unpublishing_relato));
						MainActivity.this.despublicarRelat(currentRelat);
					}
				});											
			}
		} else if ((usuari != null) && (usuari.equals(currentRelat.getNick()))) {
			avisTitle.setText(this.getResources().getString(R.string.relat_autor1));
			avisMessage.setText(this.getResources().getString(R.string.relat_autor2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			errorSurface.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.GONE);
			btnLeft.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(this.getResources().getString(R.string.relat_despublicar));
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnRight.setEnabled(false);
					MainActivity.this.errorMessage = null;
					errorSurface.setVisibility(View.GONE);
					processingSurface.setVisibility(View.VISIBLE);
					processingMessage.setText(MainActivity.this.getResources().getString(R.string.unpublishing_relato));
					MainActivity.this.despublicarRelat(currentRelat);
				}
			});											
		} else if ((usuari != null) && (usuari.isAdmin())) {
			avisTitle.setText(this.getResources().getString(R.string.relat_publicat1));
			avisMessage.setText(this.getResources().getString(R.string.relat_publicat2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			errorSurface.setVisibility(View.GONE);
			btnLeft.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(this.getResources().getString(R.string.relat_eliminar));
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnLeft.setEnabled(false);
					btnRight.setEnabled(false);
					MainActivity.this.errorMessage = null;
					errorSurface.setVisibility(View.GONE);
					processingSurface.setVisibility(View.VISIBLE);
					processingMessage.setText(MainActivity.this.getResources().getString(R.string.deleting_relato));
					MainActivity.this.esborrarRelat(currentRelat);
				}
			});											
		} else {
			avisSurface.setVisibility(View.GONE);
		}
	}

    private void refreshRelat() {
        // Draws the relat page from currentRelat: tools, stars, details and notice first, then
        // texture colours, optional video and app buttons, previous and next links, text, image,
        // author link, report button and scroll position.
        if (currentRelat!=null) {

            refreshRelatTools();
            refreshRelatStars();
            refreshRelatDetails();
            refreshWarnings();

            // Keeps the TEXTURES lookups below within range if the stored index is out of range.
            if (relatTexture>=TEXTURES.length) {
                relatTexture = 0;
            }

            final LinearLayout downloadingSurface = (LinearLayout) findViewById(R.id.downloadingSurface);
            final LinearLayout relat_surface = (LinearLayout) findViewById(R.id.relat_surface);
            final LinearLayout buttonSurface = (LinearLayout) findViewById(R.id.buttonSurface);

            relat_surface.setBackgroundResource(TEXTURES[relatTexture][0]);
            buttonSurface.setBackgroundColor(TEXTURES[relatTexture][3]);

            LinearLayout youtubeSurface = (LinearLayout) findViewById(R.id.youtubeSurface);
            final Button btnYoutube = (Button) findViewById(R.id.btnYoutube);
            // The video button appears only when the relat has a video id, which is appended to
            // YOUTUBE_LINK.
            if (currentRelat.hasYoutube()) {
                youtubeSurface.setVisibility(View.VISIBLE);
                btnYoutube.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        openUrl(YOUTUBE_LINK+currentRelat.getYoutube());
                    }
                });
            } else {
                youtubeSurface.setVisibility(View.GONE);
            }

            LinearLayout packageNameSurface = (LinearLayout) findViewById(R.id.packageNameSurface);
            final Button btnPackageName = (Button) findViewById(R.id.btnPackageName);
            if (currentRelat.hasPackageName()) {
                packageNameSurface.setVisibility(View.VISIBLE);
                // Installed packages are launched; other packages open their store page.
                final boolean installed = AppUtils.isPackageInstalled(MainActivity.this, currentRelat.getPackageName());
                if (installed) {
                    btnPackageName.setText(getResources().getString(R.string.relat_executar));
                } else {
                    btnPackageName.setText(getResources().getString(R.string.relat_instalar));
                }
                btnPackageName.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        if (installed) {
                            openPackage(currentRelat.getPackageName());
                        } else {
                            openUrl(GOOGLE_PLAY_LINK+currentRelat.getPackageName());
                        }
                    }
                });
            } else {
                packageNameSurface.setVisibility(View.GONE);
            }

            final TextView relatTitol = (TextView) findViewById(R.id.relatTitol);
            final TextView relatText = (TextView) findViewById(R.id.relatText);
            final TextView relatAutor = (TextView) findViewById(R.id.relatAutor);
            final TextView relatAutorBy = (TextView) findViewById(R.id.relatAutorBy);
            final LinearLayout previousRelatSurface = (LinearLayout) findViewById(R.id.previousRelatSurface);
            final LinearLayout nextRelatSurface = (LinearLayout) findViewById(R.id.nextRelatSurface);
            final TextView nextRelatText = (TextView) findViewById(R.id.nextRelatText);
            final TextView previousRelatText = (TextView) findViewById(R.id.previousRelatText);

            relatTitol.setTextColor(TEXTURES[relatTexture][1]);
            relatText.setTextColor(TEXTURES[relatTexture][2]);
            nextRelatText.setTextColor(TEXTURES[relatTexture][1]);
            previousRelatText.setTextColor(TEXTURES[relatTexture][1]);
            relatAutor.setTextColor(TEXTURES[relatTexture][4]);
            relatAutorBy.setTextColor(TEXTURES[relatTexture][2]);

            // The previous and next links appear only once the text is loaded.
            if (currentRelat.getPrevId() != -1 && StringUtils.isNotEmpty(currentRelat.getRelat())) {
                previousRelatSurface.setVisibility(View.VISIBLE);
                previousRelatText.setOnTouchListener(new OnTouchLabelAdapter( this, ONTOUCH_PREVIOUS_RELAT, TEXTURES[relatTexture][4], TEXTURES[relatTexture][1]));
            } else {
                previousRelatSurface.setVisibility(View.GONE);
            }
            if (currentRelat.getNextId() != -1 && StringUtils.isNotEmpty(currentRelat.getRelat())) {
                nextRelatSurface.setVisibility(View.VISIBLE);
                nextRelatText.setOnTouchListener(new OnTouchLabelAdapter( this, ONTOUCH_NEXT_RELAT, TEXTURES[relatTexture][4], TEXTURES[relatTexture][1]));
            } else {
                nextRelatSurface.setVisibility(View.GONE);
            }

            relatTitol.setText(currentRelat.getTitol(idioma));
            // Deleted relats show a notice instead of the text, except to admins.
            if (currentRelat.isEliminat() && (usuari==null||!usuari.isAdmin())) {
                relatText.setText(getResources().getString(R.string.relat_esborrat3));
                downloadingSurface.setVisibility(View.GONE);
            } else {
                if (StringUtils.isNotEmpty(currentRelat.getRelat())) {
                    // Newlines become <br> because Html.fromHtml treats them as plain spaces.
                    relatText.setText(Html.fromHtml(StringUtils.substString(currentRelat.getRelat(idioma),"\n","<br>")));
                    downloadingSurface.setVisibility(View.GONE);
                } else {
                    // Empty text means the relat is still downloading, so the progress area shows.
                    relatText.setText("");
                    downloadingSurface.setVisibility(View.VISIBLE);
                }
            }

            LinearLayout iconSurface = (LinearLayout) findViewById(R.id.iconSurface);
            if (currentRelat.hasImage()) {
                iconSurface.setVisibility(View.VISIBLE);

                ImageView iconRelat = (ImageView) findViewById(R.id.iconRelat);

                int newWidth = iconRelat.getLayoutParams().width;
                // Landscape or square relat images take the full screen width, and the height
                // follows the server's aspect ratio: 800 by 600 at width 1080 gives 810.
                if (parameters.getImageWidth() >= parameters.getImageHeight()) {
                    newWidth = screenWidth;
                }
                final int newHeight = parameters.getImageHeight() * newWidth / parameters.getImageWidth();

                iconRelat.getLayoutParams().height = newHeight;
                iconRelat.getLayoutParams().width = newWidth;

                this.downloadImage(currentRelat.getImage(), iconRelat, null);
            } else {
                iconSurface.setVisibility(View.GONE);
            }

            LinearLayout autorSurface = (LinearLayout) findViewById(R.id.autorSurface);
            if (StringUtils.isNotEmpty(currentRelat.getNick())) {
                autorSurface.setVisibility(View.VISIBLE);
                relatAutor.setText("@"+currentRelat.getNick());
                relatAutor.setOnClickListener(new TextView.OnClickListener() {
                    public void onClick(View v) {
                        if (currentRelat != null) {
                            openUsuari(currentRelat.getNick());
                        }
                    }
                });
            } else {
                autorSurface.setVisibility(View.GONE);
            }

            if (relatTextSize == -1) {
                relatTextSize = this.getPixels(18);
            }
            this.setSize(relatTitol, relatText, relatAutor, relatAutorBy);

            LinearLayout optionsSurface = (LinearLayout) findViewById(R.id.optionsSurface);
            // The report button shows for guests and for users who are neither admin nor the
            // author.
            boolean showBotoDenunciar = false;
            if (usuari==null) {
                showBotoDenunciar = true;
            }
            if (usuari!=null && !usuari.isAdmin() && !usuari.equals(currentRelat.getNick())) {
                showBotoDenunciar = true;
            }
            if (showBotoDenunciar) {
                optionsSurface.setVisibility(View.VISIBLE);
                LinearLayout btnDenunciar = (LinearLayout) findViewById(R.id.btnDenunciar);
                if (showBotoDenunciar) {
                    btnDenunciar.setVisibility(View.VISIBLE);
                    btnDenunciar.setOnClickListener(new LinearLayout.OnClickListener() {
                        public void onClick(View v) {
                            refresh(PAGE_DENUNCIAR_RELAT);
                        }
                    });
                } else {
                    btnDenunciar.setVisibility(View.GONE);
                }
            } else {
                optionsSurface.setVisibility(View.GONE);
            }

            // Restore the saved scroll position and keep it updated while scrolling
            final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            // A saved scroll position is restored after layout. The listener then keeps it up to
            // date, and onKeyDown uses it for the keep-reading list.
            if (this.currentRelat.getScrollY() != 0) {
                scrollView.post(new Runnable() {
                    public void run() {
                        if (currentRelat != null) {
                            scrollView.scrollTo(0, currentRelat.getScrollY());
                        }
                    }
                });
            }
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (currentRelat != null) {
                        currentRelat.setScrollY(scrollView.getScrollY());
                    }
                }
            });
        }
    }

    private void refreshAutorDetails() {
        LinearLayout headSurface = (LinearLayout) findViewById(R.id.headSurface);
        // The author header shows only for users with their own relats. The count uses singular or
        // plural text, and the rating shows only when there are votes.
        if (this.currentUsuari.hasRelatsPropis()) {
            headSurface.setVisibility(View.VISIBLE);
            LinearLayout followersSurface = (LinearLayout) findViewById(R.id.followersSurface);
            LinearLayout starSurface = (LinearLayout) findViewById(R.id.starSurface);

            TextView usuariNick = (TextView) findViewById(R.id.usuariNick);
            TextView usuariNumRelats = (TextView) findViewById(R.id.usuariNumRelats);
            TextView usuariEstrelles = (TextView) findViewById(R.id.usuariEstrelles);
            TextView usuariFolowers = (TextView) findViewById(R.id.usuariFolowers);
            TextView usuariData  = (TextView) findViewById(R.id.usuariData);

            String titolUltimRelat = this.currentUsuari.getUltimRelat();
            if (titolUltimRelat.length()>20) {
                titolUltimRelat = StringUtils.copy(titolUltimRelat, 20)+"...";
            }
            usuariNick.setText("@"+this.currentUsuari.getNick());
            if (this.currentUsuari.getNumRelats()>1) {
                usuariNumRelats.setText(this.currentUsuari.getNumRelats()+" "+this.getResources().getString(R.string.autor_num_relats));
            } else if (this.currentUsuari.getNumRelats()==1) {
                usuariNumRelats.setText(this.currentUsuari.getNumRelats()+" "+this.getResources().getString(R.string.autor_un_relat));
            } else {
                usuariNumRelats.setVisibility(View.GONE);
            }
            if (this.currentUsuari.getNumVots()>0) {
                starSurface.setVisibility(View.VISIBLE);
                usuariEstrelles.setText(NumberToString.toNumber(this.currentUsuari.getValoracio(), 2)+"/"+this.currentUsuari.getNumVots());
            } else {
                starSurface.setVisibility(View.GONE);
            }
            if (this.currentUsuari.getFollowers()>=0) {
                followersSurface.setVisibility(View.VISIBLE);
                usuariFolowers.setText(NumberToString.toString(this.currentUsuari.getFollowers()));
            } else {
                followersSurface.setVisibility(View.VISIBLE);
            }
            usuariData.setText(NumberToString.toDateString(this.currentUsuari.getDataAlta()));
        } else {
            headSurface.setVisibility(View.GONE);
        }
    }

    private void refreshAutorTools() {
        ImageView btn_missatge = (ImageView) findViewById(R.id.btn_missatge);
        ImageView btn_favoritos = (ImageView) findViewById(R.id.btn_favoritos);
        ImageView btn_relatos_usuari = (ImageView) findViewById(R.id.btn_relatos_usuari);

        // On the author page, the favourite button is active only for validated users and needs
        // the author loaded; the author's relats button is active only when the author has relats.
        if (this.currentUsuari.isLoaded()) {
            if (this.usuari!=null && this.usuari.isValidat()) {
                if (this.currentUsuari.isFavorit()) {
                    btn_favoritos.setImageResource(ICONS_FAVORITOS[0][3]);
                    btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, ONTOUCH_SET_FAVORITE_USER, ICONS_FAVORITOS[0][2], ICONS_FAVORITOS[0][3]));
                } else {
                    btn_favoritos.setImageResource(ICONS_FAVORITOS[0][2]);
                    btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, ONTOUCH_SET_FAVORITE_USER, ICONS_FAVORITOS[0][3], ICONS_FAVORITOS[0][2]));
                }
            } else {
                btn_favoritos.setImageResource(ICONS_FAVORITOS[0][0]);
                btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, ONTOUCH_SET_FAVORITE_USER, ICONS_FAVORITOS[0][1], ICONS_FAVORITOS[0][0]));
            }
        } else {
            btn_favoritos.setImageResource(ICONS_FAVORITOS[0][0]);
            btn_favoritos.setOnTouchListener(null);
        }
        if (this.usuari!=null && this.usuari.isValidat()) {
            btn_missatge.setImageResource(R.drawable.icona_mensajes_off);
            btn_missatge.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, ONTOUCH_MENSAJE_TO, R.drawable.icona_mensajes_on, R.drawable.icona_mensajes_off));
        } else {
            btn_missatge.setImageResource(R.drawable.icona_mensajes_disabled_off);
            btn_missatge.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, ONTOUCH_MENSAJE_TO, R.drawable.icona_mensajes_disabled_on, R.drawable.icona_mensajes_disabled_off));
        }
        if (this.currentUsuari.isLoaded()) {
            if (this.currentUsuari.hasRelatsPropis()) {
                btn_relatos_usuari.setImageResource(R.drawable.icona_relats_usuari_off);
                btn_relatos_usuari.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, ONTOUCH_RELATS_USER, R.drawable.icona_relats_usuari_on, R.drawable.icona_relats_usuari_off));
            } else {
                btn_relatos_usuari.setImageResource(R.drawable.icona_relats_usuari_disabled_off);
                btn_relatos_usuari.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, ONTOUCH_RELATS_USER, R.drawable.icona_relats_usuari_disabled_on, R.drawable.icona_relats_usuari_disabled_off));
            }
        } else {
            btn_relatos_usuari.setImageResource(R.drawable.icona_relats_usuari_disabled_off);
            btn_relatos_usuari.setOnTouchListener(null);
        }

    }

    private void refreshWarningsUsuari() {
        final LinearLayout avisSurface = (LinearLayout) findViewById(R.id.avisSurface);
        TextView avisTitle = (TextView) findViewById(R.id.avisTitle);
        TextView avisMessage = (TextView) findViewById(R.id.avisMessage);
        final TextView errorMsg = (TextView) findViewById(R.id.errorMsg);
        final TextView processingMessage = (TextView) findViewById(R.id.processingMessage);

        final LinearLayout processingSurface = (LinearLayout) findViewById(R.id.processingSurface);
        final LinearLayout errorSurface = (LinearLayout) findViewById(R.id.errorSurface);
        LinearLayout layout = (LinearLayout) findViewById(R.id.buttonsSurface);
        final Button btnLeft = (Button) findViewById(R.id.btnLeft);
        final Button btnRight = (Button) findViewById(R.id.btnRight);

        // Admin-only notice on a user page, chosen in this order: expelled (restore), guest
        // (validate or disable), picture waiting (approve or reject), validated (disable).
        if (this.usuari!=null && this.usuari.isAdmin()) {
            avisSurface.setVisibility(View.VISIBLE);
            if (this.currentUsuari.isExpulsat()) {
                avisTitle.setText(this.getResources().getString(R.string.usuari_expulsat1));
                avisMessage.setText(this.getResources().getString(R.string.usuari_expulsat2));
                avisSurface.setVisibility(View.VISIBLE);
                processingSurface.setVisibility(View.GONE);
                if (errorMessage!=null) {
                    errorSurface.setVisibility(View.VISIBLE);
                    errorMsg.setText(errorMessage);
                } else {
                    errorSurface.setVisibility(View.GONE);
                }
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText(this.getResources().getString(R.string.usuari_habilitar));
                btnRight.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        btnLeft.setEnabled(false);
                        btnRight.setEnabled(false);
                        errorMessage = null;
                        errorSurface.setVisibility(View.GONE);
                        processingSurface.setVisibility(View.VISIBLE);
                        processingMessage.setText(getResources().getString(R.string.restoring_usuari));
                        habilitarUsuari(currentUsuari);
                    }
                });
            } else if (this.currentUsuari.isGuest()) {
                avisTitle.setText(this.getResources().getString(R.string.usuari_guest1));
                avisMessage.setText(this.getResources().getString(R.string.usuari_guest2));
                avisSurface.setVisibility(View.VISIBLE);
                processingSurface.setVisibility(View.GONE);
                if (errorMessage!=null) {
                    errorSurface.setVisibility(View.VISIBLE);
                    errorMsg.setText(errorMessage);
                } else {
                    errorSurface.setVisibility(View.GONE);
                }
                btnLeft.setVisibility(View.VISIBLE);
                btnLeft.setText(this.getResources().getString(R.string.usuari_validar));
                btnLeft.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        btnLeft.setEnabled(false);
                        btnRight.setEnabled(false);
                        errorMessage = null;
                        errorSurface.setVisibility(View.GONE);
                        processingSurface.setVisibility(View.VISIBLE);
                        processingMessage.setText(getResources().getString(R.string.validating_usuari));
                        validarUsuari(currentUsuari);
                    }
                });
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText(this.getResources().getString(R.string.usuari_deshabilitar));
                btnRight.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        btnLeft.setEnabled(false);
                        btnRight.setEnabled(false);
                        errorMessage = null;
                        errorSurface.setVisibility(View.GONE);
                        processingSurface.setVisibility(View.VISIBLE);
                        processingMessage.setText(getResources().getString(R.string.deleting_usuari));
                        deshabilitarUsuari(currentUsuari);
                    }
                });
            } else if (!this.currentUsuari.getStatusImage() && this.currentUsuari.hasImage()) {
                avisTitle.setText(this.getResources().getString(R.string.usuari_no_validat1));
                avisMessage.setText(this.getResources().getString(R.string.usuari_no_validat2));
                avisSurface.setVisibility(View.VISIBLE);
                processingSurface.setVisibility(View.GONE);
                if (errorMessage!=null) {
                    errorSurface.setVisibility(View.VISIBLE);
                    errorMsg.setText(errorMessage);
                } else {
                    errorSurface.setVisibility(View.GONE);
                }
                btnLeft.setVisibility(View.VISIBLE);
                btnLeft.setText(this.getResources().getString(R.string.usuari_validar));
                btnLeft.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        btnLeft.setEnabled(false);
                        btnRight.setEnabled(false);
                        errorMessage = null;
                        errorSurface.setVisibility(View.GONE);
                        processingSurface.setVisibility(View.VISIBLE);
                        processingMessage.setText(getResources().getString(R.string.validating_foto_usuari));
                        validarFotoUsuari(currentUsuari);
                    }
                });
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText(this.getResources().getString(R.string.usuari_rebutjar));
                btnRight.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        btnLeft.setEnabled(false);
                        btnRight.setEnabled(false);
                        errorMessage = null;
                        errorSurface.setVisibility(View.GONE);
                        processingSurface.setVisibility(View.VISIBLE);
                        processingMessage.setText(getResources().getString(R.string.deleting_foto_usuari));
                        rebutjaFotoUsuari(currentUsuari);
                    }
                });
            } else if (this.currentUsuari.isValidat()){
                avisTitle.setText(this.getResources().getString(R.string.usuari_ok1));
                avisMessage.setText(this.getResources().getString(R.string.usuari_ok2));
                avisSurface.setVisibility(View.VISIBLE);
                processingSurface.setVisibility(View.GONE);
                if (errorMessage!=null) {
                    errorSurface.setVisibility(View.VISIBLE);
                    errorMsg.setText(errorMessage);
                } else {
                    errorSurface.setVisibility(View.GONE);
                }
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText(this.getResources().getString(R.string.usuari_deshabilitar));
                btnRight.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        btnLeft.setEnabled(false);
                        btnRight.setEnabled(false);
                        errorMessage = null;
                        errorSurface.setVisibility(View.GONE);
                        processingSurface.setVisibility(View.VISIBLE);
                        processingMessage.setText(getResources().getString(R.string.deleting_usuari));
                        deshabilitarUsuari(currentUsuari);
                    }
                });

            }
        } else {
            avisSurface.setVisibility(View.GONE);
        }

    }

    private void refreshMissatgeTools()
    {
        ImageView btn_response = findViewById(R.id.btn_response);
        // Replying is disabled for messages the user sent; forwarding is always possible.
        if(!usuari.equals(currentMissatge.getNickSender())) {
            btn_response.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_RESPONSE_MENSAJE, R.drawable.icona_mis_relatos_on, R.drawable.icona_mis_relatos_off));
        }
        else {
            btn_response.setImageResource(R.drawable.icona_mis_relatos_disabled_off);
            btn_response.setOnTouchListener(null);
        }


        ImageView btn_resend = findViewById(R.id.btn_resend);
        btn_resend.setOnTouchListener(new OnTouchImageAdapter(this, ONTOUCH_RESPONSE_TO_MENSAJE, R.drawable.icona_resend_on, R.drawable.icona_resend_off));
    }

    private void refreshMissatge()
    {
        // Draws the open message: id, dates, sender link, subject, status tick, HTML body and
        // reply buttons. The progress area shows until the message is loaded.
        if(currentMissatge != null) {

            refreshMissatgeTools();

            TextView missatgeId = findViewById(R.id.missatgeId);
            TextView missatgeDataEnviat = findViewById(R.id.missatgeDataEnviat);
            TextView missatgeDataRebut = findViewById(R.id.missatgeDataRebut);
            TextView missatgeSender = findViewById(R.id.missatgeSender);
            LinearLayout btn_response2 = findViewById(R.id.btn_response2);
            LinearLayout btn_resend2 = findViewById(R.id.btn_resend2);
            ImageView icon_response2 = findViewById(R.id.icon_response2);
            missatgeId.setText("#"+currentMissatge.getId());
            missatgeDataEnviat.setText(currentMissatge.getDataSendedAsString());
            missatgeDataRebut.setText(currentMissatge.getDataReadedAsString());

            missatgeSender.setText("@" + currentMissatge.getNickSender());
            missatgeSender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUsuari(currentMissatge.getNickSender());
                }
            });

            TextView titleMissatge = findViewById(R.id.titleMissatge);
            titleMissatge.setText(currentMissatge.getSubject());

            LinearLayout downloadingSurface = findViewById(R.id.downloadingSurface);
            if(currentMissatge.getLoaded()) downloadingSurface.setVisibility(View.GONE);
            else downloadingSurface.setVisibility(View.VISIBLE);

            ImageView statusMissatge = findViewById(R.id.statusMissatge);
            // Status icon for a sent, received or read message.
            if(currentMissatge.isSended()) statusMissatge.setImageResource(R.drawable.icona_check_disabled);
            else if(currentMissatge.isReceived()) statusMissatge.setImageResource(R.drawable.icona_check_double);
            else if(currentMissatge.isReaded()) statusMissatge.setImageResource(R.drawable.icona_check);

            TextView missatgeText = findViewById(R.id.missatgeText);
            Spanned result;
            // From Android N the overload with flags is used; older versions use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { result = Html.fromHtml(currentMissatge.getMissatge(), Html.FROM_HTML_MODE_LEGACY); }
            else { result = Html.fromHtml(currentMissatge.getMissatge()); }
            missatgeText.setText(result);

            if(!usuari.equals(currentMissatge.getNickSender())) {
                btn_response2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        editMissatge = responseMessage(currentMissatge, false);
                        refresh(PAGE_SEND_MISSATGE);
                    }
                });
            }
            else {
                icon_response2.setImageResource(R.drawable.icona_mis_relatos_disabled_off);
                btn_response2.setOnClickListener(null);
            }

            btn_resend2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editMissatge = responseMessage(currentMissatge, true);
                    refresh(PAGE_SEND_MISSATGE);
                }
            });
        }
    }

    private void refreshFotoUsuari()
    {
        LinearLayout fotoSurface = findViewById(R.id.fotoSurface);
        // The picture shows when the user has one that is approved, and always to admins. On
        // phones it is a square as wide as the screen.
        if(!currentUsuari.hasImage() || (!currentUsuari.getStatusImage() && (usuari==null || !usuari.isAdmin()))) {
            fotoSurface.setVisibility(View.GONE);
        }
        else {

            RelativeLayout foto1Layout = findViewById(R.id.foto1Layout);
            LinearLayout downloadingFoto = findViewById(R.id.downloadingFoto);
            ImageView foto1 = findViewById(R.id.foto1);
            ImageView ombrafoto1 =findViewById(R.id.ombrafoto1);

            if(!isTablet()) {
                foto1Layout.getLayoutParams().width = screenWidth;
                foto1Layout.getLayoutParams().height = screenWidth;

                downloadingFoto.getLayoutParams().width = screenWidth;
                downloadingFoto.getLayoutParams().height = screenWidth;

                foto1.getLayoutParams().width = screenWidth;
                foto1.getLayoutParams().height = screenWidth;

                ombrafoto1.getLayoutParams().width = screenWidth;
                ombrafoto1.getLayoutParams().height = screenWidth;
            }

            fotoSurface.setVisibility(View.VISIBLE);
            if(currentUsuari.hasImage()) downloadImage(currentUsuari.getImage(), foto1, downloadingFoto);
            else downloadingFoto.setVisibility(View.GONE);
        }
    }

    private void refreshFitxa()
    {
        // Draws another user's profile form. The email shows if it is public or the viewer is an
        // admin, the web field if it is set or the viewer is an admin, and the admin controls
        // (type, sex, birth date, save) only to admins.
        final LinearLayout fitxaAdmin = findViewById(R.id.fitxaAdmin);
        final EditText eAboutMe = findViewById(R.id.eAboutMe);
        eAboutMe.setText(Html.fromHtml(currentUsuari.getComentari()));
        final EditText eEmail = findViewById(R.id.eEmail);
        LinearLayout emailSurface = findViewById(R.id.emailSurface);
        if(!currentUsuari.getShowEmail() && (usuari==null || !usuari.isAdmin())) {
            emailSurface.setVisibility(View.GONE);
        }
        else {
            eEmail.setText(currentUsuari.getEmail());
            emailSurface.setVisibility(View.VISIBLE);
        }
        LinearLayout webPageSurface = findViewById(R.id.webPageSurface);
        final EditText eWebPage = findViewById(R.id.eWebPage);
        ImageView btn_webPage = findViewById(R.id.btn_webPage);
        final LinearLayout btnOkProgress = findViewById(R.id.btnOkProgress);
        if(StringUtils.isNotEmpty(currentUsuari.getWeb()) || usuari!=null && usuari.isAdmin()) {
            webPageSurface.setVisibility(View.VISIBLE);
            eWebPage.setText(currentUsuari.getWeb());
            btn_webPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openUrl(currentUsuari.getWeb());
                }
            });
        }
        else {
            webPageSurface.setVisibility(View.GONE);
        }
        if(usuari!=null && usuari.isAdmin()) {
            fitxaAdmin.setVisibility(View.VISIBLE);
            eAboutMe.setEnabled(true);
            eWebPage.setEnabled(true);
            btnOkProgress.setVisibility(View.GONE);
            String[] data = new String[] {
                "Usuario invitado",
                "Usuario normal",
                "Usuario VIP",
                "Usuario administrador" };
            final Spinner spinner = findViewById(R.id.spinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.row_spinner, data);
            adapter.setDropDownViewResource(R.layout.row_spinner);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { }
                @Override public void onNothingSelected(AdapterView parent) { }
            });
            // spinner positions are the user type shifted by one
            spinner.setSelection(currentUsuari.getTipusUsuari() + 1);

            final CheckBox showEmail = findViewById(R.id.showEmail);
            showEmail.setChecked(currentUsuari.getShowEmail());

            ImageView socHome = findViewById(R.id.socHome);
            ImageView socDona = findViewById(R.id.socDona);
            ImageView socParella = findViewById(R.id.socParella);
            ImageView socTrans = findViewById(R.id.socTrans);

            refreshPerfilSexe(currentUsuari);

            socHome.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentUsuari.setSexe(Usuari.USUARI_HOME);
                    refreshPerfilSexe(currentUsuari);
                }
            });
            socDona.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentUsuari.setSexe(Usuari.USUARI_DONA);
                    refreshPerfilSexe(currentUsuari);
                }
            });
            socParella.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentUsuari.setSexe(Usuari.USUARI_PARELLA);
                    refreshPerfilSexe(currentUsuari);
                }
            });
            socTrans.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentUsuari.setSexe(Usuari.USUARI_TRANS);
                    refreshPerfilSexe(currentUsuari);
                }
            });

            final DatePicker datePicker = findViewById(R.id.datePicker);
            if(currentUsuari.getDataNaixement()!=null) {
                int any = currentUsuari.getAnyNaixement();
                int mes = currentUsuari.getMesNaixement();
                int dia = currentUsuari.getDiaNaixement();
                datePicker.updateDate(any, mes, dia);
            }

            final Button btnOk = findViewById(R.id.btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int dia = datePicker.getDayOfMonth();
                    int mes = datePicker.getMonth();
                    int any = datePicker.getYear();
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, any);
                    calendar.set(Calendar.MONTH, mes);
                    calendar.set(Calendar.DAY_OF_MONTH, dia);
                    Date dataNaixement = calendar.getTime();
                    errorMessage = null;
                    // a birth date equal to today means no date was picked
                    Date d = new Date();
                    if (dia == d.getDate() && mes == d.getMonth() && any == d.getYear()+1900)
                        dataNaixement = null;
                    // With a real date, the age in years must pass validaEdat before anything is
                    // sent.
                    if (dataNaixement != null)
                        errorMessage = validaEdat(Usuari.calculaAnys(dataNaixement));

                    // The controls stay locked while the request runs; the reply copies the saved
                    // user and redraws.
                    if(errorMessage == null) {
                        btnOkProgress.setVisibility(View.VISIBLE);
                        btnOk.setEnabled(false);
                        eAboutMe.setEnabled(false);
                        eWebPage.setEnabled(false);
                        showEmail.setEnabled(false);
                        datePicker.setEnabled(false);
                        currentUsuari.setComentari(eAboutMe.getText().toString());
                        currentUsuari.setWeb(eWebPage.getText().toString());
                        currentUsuari.setShowEmail(showEmail.isChecked());
                        currentUsuari.setDataNaixement(dataNaixement);
                        Spinner spinner = findViewById(R.id.spinner);
                        // Position back to type: position 3 becomes 2, and position 0 becomes -1.
                        currentUsuari.setTipusUsuari(spinner.getSelectedItemPosition()-1);
                        changeAutorProfile(currentUsuari);
                    }
                    else {
                        refresh();
                    }
                }
            });
        }
        else {
            fitxaAdmin.setVisibility(View.GONE);
        }
    }

    private void refreshUsuari()
    {
        // Draws a user's page: tools, header, admin notice, scroll, error, nick, age, sex and
        // type. Once the user is loaded it adds the profile and picture; until then it shows a
        // progress area.
        if(currentUsuari != null) {
            refreshAutorTools();
            refreshAutorDetails();
            refreshWarningsUsuari();

            final ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.post(new Runnable() {
                @Override
                public void run() { scrollView.scrollTo(0, desplY); }
            });

            LinearLayout errorSurface = findViewById(R.id.errorSurface);
            TextView errorMsg = findViewById(R.id.errorMsg);
            if(errorMessage != null) {
                errorSurface.setVisibility(View.VISIBLE);
                errorMsg.setText(errorMessage);
            }
            else {
                errorSurface.setVisibility(View.GONE);
            }
            ImageView imSexe = findViewById(R.id.imSexe);
            TextView eNickname = findViewById(R.id.eNickname);
            TextView eEdat = findViewById(R.id.eEdat);
            eNickname.setText(currentUsuari.getNick());
            if(currentUsuari.getEdat() != -1) {
                eEdat.setText(", " + currentUsuari.getEdat());
                eEdat.setVisibility(View.VISIBLE);
            }
            else {
                eEdat.setVisibility(View.GONE);
            }
            if(currentUsuari.isHome()) {
                imSexe.setImageResource(R.drawable.icona_sexe_home);
            }
            else if(currentUsuari.isDona()) {
                imSexe.setImageResource(R.drawable.icona_sexe_dona);
            }
            else if(currentUsuari.isTrans()) {
                imSexe.setImageResource(R.drawable.icona_sexe_trans);
            }
            else if(currentUsuari.isParella()) {
                imSexe.setImageResource(R.drawable.icona_sexe_parella);
            }
            TextView eTipusUsuari = findViewById(R.id.eTipusUsuari);
            if(currentUsuari.isVIP()) eTipusUsuari.setText(R.string.perfil_usuari_VIP);
            else if(currentUsuari.isAdmin()) eTipusUsuari.setText(R.string.perfil_usuari_admin);
            LinearLayout fitxaSurface = findViewById(R.id.fitxaSurface);
            LinearLayout downloadingSurface = findViewById(R.id.downloadingSurface);
            if(currentUsuari.getLoaded()) {
                fitxaSurface.setVisibility(View.VISIBLE);
                downloadingSurface.setVisibility(View.GONE);

                refreshFotoUsuari();
                refreshFitxa();

                LinearLayout btn_relatos_usuari_surface = findViewById(R.id.btn_relatos_usuari_surface);
                if(currentUsuari.hasRelatsPropis()) {
                    btn_relatos_usuari_surface.setVisibility(View.VISIBLE);
                    LinearLayout btn_relatos_usuari2 = findViewById(R.id.btn_relatos_usuari2);
                    LinearLayout btn_borrar_relatos_usuari = findViewById(R.id.btn_borrar_relatos_usuari);
                    final LinearLayout btnOkProgress = findViewById(R.id.btnOkProgress);
                    // Expelled authors get a button that deletes all their relats instead of one
                    // that browses them.
                    if (currentUsuari.isExpulsat()) {
                        btn_borrar_relatos_usuari.setVisibility(View.VISIBLE);
                        btn_relatos_usuari2.setVisibility(View.GONE);
                        btn_borrar_relatos_usuari.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                btnOkProgress.setVisibility(View.VISIBLE);
                                borrarRelatsAutor(currentUsuari);
                            }
                        });
                    }
                    else {
                        btn_relatos_usuari2.setVisibility(View.VISIBLE);
                        btn_borrar_relatos_usuari.setVisibility(View.GONE);
                        if(currentUsuari.hasRelatsPropis()){
                            btn_relatos_usuari2.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    currentFamilia = currentUsuari.getFamilia();
                                    if(currentFamilia != null) {
                                        currentFamilia.setFamilia(getResources().getString(R.string.relatos_autor_title1)+" @"+currentUsuari.getNick());
                                        page = PAGE_RELATS;
                                        refresh(page, true, true);
                                    }
                                }
                            });
                        }
                    }
                }
                else {
                    btn_relatos_usuari_surface.setVisibility(View.GONE);
                }
            }
            else {
                fitxaSurface.setVisibility(View.GONE);
                downloadingSurface.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshSendMissatge()
    {
        // Draws the send page from editMissatge. A submit is validated in order: receiver present,
        // receiver not the sender, body present, and sender validated unless writing to admin.
        if(editMissatge != null) {

            refreshHead2();

            final TextView eNickReceiver = findViewById(R.id.eNickReceiver);
            final TextView eAsunto = findViewById(R.id.eAsunto);
            final TextView eResponse = findViewById(R.id.eResponse);
            final TextView btnSend = findViewById(R.id.btnSend);
            final LinearLayout btnSendProgress = findViewById(R.id.btnSendProgress);
            final LinearLayout errorSurface = findViewById(R.id.errorSurface);
            final TextView errorMsg = findViewById(R.id.errorMsg);

            if(StringUtils.isNotEmpty(editMissatge.getNickReceiver()))
                eNickReceiver.setText("@"+editMissatge.getNickReceiver());
            if(!editMissatge.getEnableNickReceiver()) {
                eNickReceiver.setEnabled(false);
                eNickReceiver.setBackgroundResource(R.drawable.edit_box_disabled);
            }
            eAsunto.setText(editMissatge.getSubject());
            eResponse.setText(editMissatge.getMissatge());
            btnSendProgress.setVisibility(View.GONE);
            errorSurface.setVisibility(View.GONE);
            if(errorMessage != null) {
                errorMsg.setText(errorMessage);
                errorSurface.setVisibility(View.VISIBLE);
            }
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = eResponse.getText().toString();
                    String asunto = eAsunto.getText().toString();
                    String toNick = eNickReceiver.getText().toString();
                    // A leading @ is cut off before the checks.
                    if(StringUtils.isNotEmpty(toNick) && toNick.startsWith("@")) toNick = StringUtils.copy(toNick, 1, -1);
                    errorMessage = null;
                    if(StringUtils.isEmpty(toNick)) errorMessage = getResources().getString(R.string.missatge_no_nick);
                    else if(usuari.equals(toNick)) errorMessage = getResources().getString(R.string.missatge_no_self);
                    else if(StringUtils.isEmpty(text)) errorMessage = getResources().getString(R.string.missatge_no_missatge);
                    else if(!usuari.isValidat() && !StringUtils.equals(toNick, "admin", false)) {
                        errorMessage = getResources().getString(R.string.missatge_no_validat);
                        refresh(PAGE_GUEST);
                    }
                    if(errorMessage == null) {
                        btnSend.setEnabled(false);
                        eResponse.setEnabled(false);
                        eAsunto.setEnabled(false);
                        btnSendProgress.setVisibility(View.VISIBLE);
                        errorSurface.setVisibility(View.GONE);
                        editMissatge.setNickReceiver(toNick);
                        editMissatge.setSubject(asunto);
                        editMissatge.setMissatge(text);
                        enviarMissatge(editMissatge);
                    }
                    else {
                        errorMsg.setText(errorMessage);
                        errorSurface.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

	private void refreshLogin() {
		// Draws the login page. Hint texts count as empty, and the button is ignored while a
		// request runs.
		if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {
			loadBackgrooundImage();
		}
		
		ImageView imBackground = (ImageView) findViewById(R.id.imBackground);
		imBackground.setImageBitmap(backgroundBitmap);

		final LinearLayout btnOkProgress = (LinearLayout) findViewById(R.id.btnOkProgress);
		btnOkProgress.setVisibility(LinearLayout.INVISIBLE);

		final EditText eUserId	= (EditText) findViewById(R.id.eUserId);
		final EditText ePassword= (EditText) findViewById(R.id.ePassword);
		
		TextView btn_guest				= (TextView) findViewById(R.id.btn_guest);
		TextView btn_forgot_password	= (TextView) findViewById(R.id.btn_forgot_password);
		TextView btn_register			= (TextView) findViewById(R.id.btn_register);
		
		btn_register.setOnTouchListener			(new OnTouchLabelAdapter(this, ONTOUCH_REGISTER, LINK_COLOURS[0], LINK_COLOURS[1]));
		btn_forgot_password.setOnTouchListener	(new OnTouchLabelAdapter(this, ONTOUCH_FORGOT_KEY, LINK_COLOURS[0], LINK_COLOURS[1]));
		btn_guest.setOnTouchListener				(new OnTouchLabelAdapter(this, ONTOUCH_GUEST, LINK_COLOURS[0], LINK_COLOURS[1]));
		
		final String defaultUsername = getResources().getString(R.string.username);
		final String defaultPassword = getResources().getString(R.string.password);
		
		initEditText(eUserId,  null, defaultUsername);
		initEditText(ePassword,null, defaultPassword, true);

		LinearLayout errorSurface	= (LinearLayout) findViewById(R.id.errorSurface);
		TextView errorMsg				= (TextView) findViewById(R.id.errorMsg);

		if (errorMessage != null) {
			errorMsg.setText(errorMessage);
			errorSurface.setVisibility(LinearLayout.VISIBLE);
		} else {
			errorSurface.setVisibility(LinearLayout.GONE);
		}
		
		final Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				hideKeyboard(eUserId);
				hideKeyboard(ePassword);
				
				if (!busy) {
					String username = eUserId.getText().toString();
					String password = ePassword.getText().toString();
					
					// the hint texts count as empty fields
					if (username.equals(defaultUsername)) {
						username = null;
					}
					if (password.equals(defaultPassword)) {
						password = null;
					}
					// Locks the form until the reply redraws the page.
					btnOkProgress.setVisibility(LinearLayout.VISIBLE);
					
					btnOk.setEnabled(false);
					eUserId.setEnabled(false);
					ePassword.setEnabled(false);
					
					eUserId.setBackgroundResource(R.drawable.edit_box_disabled);
					ePassword.setBackgroundResource(R.drawable.edit_box_disabled);

					login(username, password, false);
				}
			}			
		 });
		 
	}

	private void refreshGuest() 
	{
		if (backgroundBitmap == null || backgroundBitmap.isRecycled()) 
		{
			loadBackgrooundImage();
		}
		ImageView imBackground = (ImageView) findViewById(R.id.imBackground);
		imBackground.setImageBitmap(backgroundBitmap);
		
		TextView guestText = (TextView) findViewById(R.id.guestText);
		
		// The guest page text depends on who is here: no user, an expelled user, or another
		// restriction. Only guests get the login and cancel buttons.
		if (usuari == null) 
		{
			guestText.setText(Html.fromHtml(getResources().getString(R.string.guest_text1)));
		} 
		else 
		{
			if (usuari.isExpulsat()) 
			{
				guestText.setText(Html.fromHtml(getResources().getString(R.string.guest_text5)));
			} 
			else 
			{
				guestText.setText(Html.fromHtml(getResources().getString(R.string.guest_text4)));
			}
		}
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		if (usuari == null) 
		{
			btnOk.setVisibility(LinearLayout.VISIBLE);
			btnOk.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					refresh(PAGE_LOGIN);
				}
			});
		} 
		else 
		{
			btnOk.setVisibility(LinearLayout.GONE);
		}

		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		if (usuari == null) 
		{
			btnCancel.setVisibility(LinearLayout.VISIBLE);
			btnCancel.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					refreshBack();
				}
			});
		} 
		else 
		{
			btnCancel.setVisibility(LinearLayout.GONE);
		}		
	}

	private void refreshPerfilSexe(Usuari usuari) {
		ImageView imSexe = (ImageView)findViewById(R.id.imSexe);
		// Sets the large sex icon and lights the matching choice among the four, leaving the
		// others disabled.
		if (usuari.isHome()) {
			imSexe.setImageResource(R.drawable.icona_sexe_home);
		} else if (usuari.isDona()) {
			imSexe.setImageResource(R.drawable.icona_sexe_dona);
		} else if (usuari.isTrans()) {
			imSexe.setImageResource(R.drawable.icona_sexe_trans);
		} else if (usuari.isParella()) {
			imSexe.setImageResource(R.drawable.icona_sexe_parella);
		}
		
		ImageView socHome		= (ImageView)findViewById(R.id.socHome);
		ImageView socDona		= (ImageView)findViewById(R.id.socDona);
		ImageView socParella	= (ImageView)findViewById(R.id.socParella);
		ImageView socTrans		= (ImageView)findViewById(R.id.socTrans);
		
		socHome.setImageResource	(R.drawable.icona_sex_home_disabled);
		socDona.setImageResource	(R.drawable.icona_sex_dona_disabled);
		socParella.setImageResource(R.drawable.icona_sex_parella_disabled);
		socTrans.setImageResource	(R.drawable.icona_sex_trans_disabled);
		
		if (usuari.isHome()) {
			socHome.setImageResource(R.drawable.icona_sex_home);
		} else if (usuari.isDona()) {
			socDona.setImageResource(R.drawable.icona_sex_dona);
		} else if (usuari.isParella()) {
			socParella.setImageResource(R.drawable.icona_sex_parella);
		} else if (usuari.isTrans()) {
			socTrans.setImageResource(R.drawable.icona_sex_trans);
		}
	}

	private void refreshPerfilFoto() 
	{
		LinearLayout downloadingFoto	= (LinearLayout) findViewById(R.id.downloadingFoto);
		ImageView foto1						= (ImageView) findViewById(R.id.foto1);
		ImageView foto1_delete				= (ImageView) findViewById(R.id.foto1_delete);
		
		// Draws the logged user's picture. Tapping it opens the camera-or-gallery chooser, and
		// delete clears the picture locally and on the server.
		if (usuari.hasImage())
		{
			downloadImage(usuari.getImage(), foto1, downloadingFoto);
			foto1_delete.setVisibility(ImageView.VISIBLE);
		} 
		else 
		{
			foto1.setImageResource(R.drawable.icona_empty_pic);
			downloadingFoto.setVisibility(LinearLayout.GONE);
			foto1_delete.setVisibility(ImageView.GONE);
		}

		foto1.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
					String[] options = {
							getResources().getString(R.string.sourceCamera),
							getResources().getString(R.string.sourceGallery)
					};
					// request code 1: choice of the picture source
					openComboActivity(REQUEST_PHOTO_SOURCE, getResources().getString(R.string.sourceCaption), options);
			}
		});

		foto1_delete.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) {
				usuari.setImage(null);
				clearProfileImage(usuari);
				refreshPerfilFoto();
			}
		});

	}

	private void refreshPerfil()
	{
		// Profile page of the logged user: text fields with hint defaults, sex choice, flags,
		// birth date, save and logout.
		if (usuari != null)
		{		
			refreshHead2();
			
			refreshPerfilSexe(usuari);
			
			refreshPerfilFoto();

			LinearLayout errorSurface		= (LinearLayout) findViewById(R.id.errorSurface);
			TextView errorMsg					= (TextView) findViewById(R.id.errorMsg);

			final LinearLayout btnOkProgress		= (LinearLayout) findViewById(R.id.btnOkProgress);
			btnOkProgress.setVisibility(LinearLayout.GONE);

			final ScrollView scrollView	= (ScrollView)findViewById(R.id.scrollView);
			scrollView.post(new Runnable() 
			{
		     @Override
		     public void run()
		     {
		    	 scrollView.scrollTo(0, 0);
		     }
		   });
			
			if (errorMessage != null) 
			{
				errorSurface.setVisibility(LinearLayout.VISIBLE);
				errorMsg.setText(errorMessage);
			} 
			else 
			{
				errorSurface.setVisibility(LinearLayout.GONE);
			}

			TextView eNickname = (TextView)findViewById(R.id.eNickname);
			TextView eEdat		 = (TextView)findViewById(R.id.eEdat);
			eNickname.setText(usuari.getNick());
			if (usuari.getEdat() != -1) 
			{
				eEdat.setText(", " + usuari.getEdat());
			} 
			else 
			{
				eEdat.setVisibility(TextView.GONE);
			}
			
			final EditText eAboutMe = (EditText)findViewById(R.id.eAboutMe);
			final EditText eWebPage	= (EditText)findViewById(R.id.eWebPage);
			
			ImageView btn_webPage	= (ImageView)findViewById(R.id.btn_webPage);
			
			final String defaultAboutMe	= getResources().getString(R.string.perfil_about_me);
			final String defaultWebPage	= getResources().getString(R.string.perfil_web);
			
			initEditText(eAboutMe, usuari.getComentari(), defaultAboutMe);
			initEditText(eWebPage, usuari.getWeb(), defaultWebPage);

			if (StringUtils.isNotEmpty(usuari.getComentari()))
			{
				eAboutMe.setText(Html.fromHtml(usuari.getComentari()));
			}

			TextView eTipusUsuari = (TextView)findViewById(R.id.eTipusUsuari);
			if (usuari.isVIP()) 
			{
				eTipusUsuari.setText(R.string.perfil_usuari_VIP);
			} 
			else if (usuari.isAdmin()) 
			{
				eTipusUsuari.setText(R.string.perfil_usuari_admin);
			}
			
			final EditText eEmail = (EditText)findViewById(R.id.eEmail);
			eEmail.setEnabled(false);
			eEmail.setText(usuari.getEmail());
			
			ImageView socHome		= (ImageView)findViewById(R.id.socHome);
			ImageView socDona		= (ImageView)findViewById(R.id.socDona);
			ImageView socParella	= (ImageView)findViewById(R.id.socParella);
			ImageView socTrans	= (ImageView)findViewById(R.id.socTrans);
			
			socHome		.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					usuari.setSexe(Usuari.USUARI_HOME);
					refreshPerfilSexe(usuari);
				}
			});

			socDona		.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					usuari.setSexe(Usuari.USUARI_DONA);
					refreshPerfilSexe(usuari);
				}
			});

			socParella	.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					usuari.setSexe(Usuari.USUARI_PARELLA);
					refreshPerfilSexe(usuari);
				}
			});

			socTrans		.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					usuari.setSexe(Usuari.USUARI_TRANS);
					refreshPerfilSexe(usuari);
				}
			});
			
			
			
			final CheckBox showEmail		= (CheckBox)findViewById(R.id.showEmail);
			showEmail.setChecked(usuari.getShowEmail());

			final CheckBox playSoundCheck	= (CheckBox)findViewById(R.id.playSoundCheck);
			playSoundCheck.setChecked(usuari.getPlaySound());

			final CheckBox vibrateCheck	= (CheckBox)findViewById(R.id.vibrateCheck);
			vibrateCheck.setChecked(usuari.getVibrate());
			
			btn_webPage.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					String webPage = eWebPage.getText().toString();
					if (StringUtils.isNotEmpty(webPage))
					{ 
						openUrl(webPage);
					}
				}
			});

			final DatePicker datePicker = (DatePicker)findViewById(R.id.datePicker);
			if (usuari.getDataNaixement() != null) 
			{
				int any = usuari.getAnyNaixement();
				int mes = usuari.getMesNaixement();
				int dia = usuari.getDiaNaixement();
				datePicker.updateDate(any, mes, dia);
			}
			
			final Button btnOk = (Button)findViewById(R.id.btnOk);
			final Button btnLogout = (Button)findViewById(R.id.btnLogout);
			
			btnOk.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					int dia	= datePicker.getDayOfMonth();
					int mes	= datePicker.getMonth();
					int any	= datePicker.getYear();

					errorMessage = null;
					// The age from the picker's day, month and year must pass validaEdat.
					errorMessage = validaEdat(Usuari.calculaAnys(dia, mes, any));
					
					if (errorMessage == null) {
						btnOkProgress.setVisibility(LinearLayout.VISIBLE);
						
						String aboutMe	= eAboutMe.getText().toString();
						String webPage	= eWebPage.getText().toString();
						
						// Hint texts are sent as null.
						if (aboutMe.equals(defaultAboutMe)) {
							aboutMe = null;
						}
						if (webPage.equals(defaultWebPage)) {
							webPage = null;
						}
						
						usuari.setComentari(aboutMe);
						usuari.setWeb(webPage);
						usuari.setShowEmail		(showEmail.isChecked());
						usuari.setVibrate			(vibrateCheck.isChecked());
						usuari.setPlaySound		(playSoundCheck.isChecked());

						usuari.setDataNaixement	(dia, mes, any);
						
						eAboutMe			.setEnabled(false);
						eWebPage			.setEnabled(false);
						showEmail		.setEnabled(false);
						vibrateCheck	.setEnabled(false);
						playSoundCheck	.setEnabled(false);
						datePicker		.setEnabled(false);
						
						btnLogout		.setEnabled(false);
						btnOk				.setEnabled(false);
						
						// Local settings are saved before the request is sent.
						saveUsuari();

						changeMyProfile(usuari);
					} else {
						refresh();
					}
				}
			 });
	
			btnLogout.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Logout clears the user locally at once, resets the menus and stored
					// credentials, and goes back without waiting for the reply.
					logout();
					usuari = null;
					showHideFamilies();
					saveUsuari();
					refreshBack();
				}
			 });
		}
	}

	


	
	private void refreshRegisterSexe() {
		ImageView socHome		= (ImageView)findViewById(R.id.socHome);
		ImageView socDona		= (ImageView)findViewById(R.id.socDona);
		ImageView socParella	= (ImageView)findViewById(R.id.socParella);
		ImageView socTrans	= (ImageView)findViewById(R.id.socTrans);
		
		// Lights the chosen sex icon on the register page among the four.
		socHome.setImageResource	(R.drawable.icona_sex_home_disabled);
		socDona.setImageResource	(R.drawable.icona_sex_dona_disabled);
		socParella.setImageResource(R.drawable.icona_sex_parella_disabled);
		socTrans.setImageResource	(R.drawable.icona_sex_trans_disabled);
		
		if (registerUsuari.isHome()) {
			socHome.setImageResource(R.drawable.icona_sex_home);
		} else if (registerUsuari.isDona()) {
			socDona.setImageResource(R.drawable.icona_sex_dona);
		} else if (registerUsuari.isParella()) {
			socParella.setImageResource(R.drawable.icona_sex_parella);
		} else if (registerUsuari.isTrans()) {
			socTrans.setImageResource(R.drawable.icona_sex_trans);
		}		
	}

    private void refreshRegister()
    {
        // Draws the register page from registerUsuari. A submit is validated in order: nick
        // present and at least 6 characters, email present and valid, password present and at
        // least 6, verification present and equal, then age.
        if (registerUsuari == null)
        {
            registerUsuari = new Usuari();
        }

        if (backgroundBitmap == null || backgroundBitmap.isRecycled()) loadBackgrooundImage();

        ImageView imBackground = (ImageView) findViewById(R.id.imBackground);
        imBackground.setImageBitmap(backgroundBitmap);

        refreshRegisterSexe();

        final LinearLayout btnOkProgress = (LinearLayout) findViewById(R.id.btnOkProgress);
        btnOkProgress.setVisibility(View.GONE);

        final LinearLayout errorSurface = (LinearLayout) findViewById(R.id.errorSurface);
        final TextView errorMsg = (TextView) findViewById(R.id.errorMsg);
        if (errorMessage != null)
        {
            errorMsg.setText(errorMessage);
            errorSurface.setVisibility(View.VISIBLE);
        }
        else
        {
            errorSurface.setVisibility(View.GONE);
        }

        final EditText eNick = (EditText) findViewById(R.id.eNick);
        final EditText eEmail = (EditText) findViewById(R.id.eEmail);
        final EditText ePassword = (EditText) findViewById(R.id.ePassword);
        final EditText eVerifyPassword =  (EditText) findViewById(R.id.eVerifyPassword);

        final String defaultUsername = getResources().getString(R.string.username);
        final String defaultEmail = getResources().getString(R.string.email);
        final String defaultPassword = getResources().getString(R.string.password);
        final String defaultVerifyPassword = getResources().getString(R.string.verifyPassword);

        // Password fields start as plain text so their hint shows; initEditText switches them to
        // masked input on focus.
        ePassword.setInputType(InputType.TYPE_CLASS_TEXT);
        eVerifyPassword.setInputType(InputType.TYPE_CLASS_TEXT);

        initEditText(eNick, registerUsuari.getNick(), defaultUsername);
        initEditText(eEmail, registerUsuari.getEmail(), defaultEmail);
        initEditText(ePassword, null, defaultPassword, true);
        initEditText(eVerifyPassword, null, defaultVerifyPassword, true);

        final ImageView socHome = (ImageView) findViewById(R.id.socHome);
        final ImageView socDona = (ImageView) findViewById(R.id.socDona);
        final ImageView socParella = (ImageView) findViewById(R.id.socParella);
        final ImageView socTrans = (ImageView) findViewById(R.id.socTrans);

        socHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registerUsuari.setSexe(Usuari.USUARI_HOME);
                refreshRegisterSexe();
            }
        });

        socDona.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registerUsuari.setSexe(Usuari.USUARI_DONA);
                refreshRegisterSexe();
            }
        });

        socParella.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registerUsuari.setSexe(Usuari.USUARI_PARELLA);
                refreshRegisterSexe();
            }
        });

        socTrans.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registerUsuari.setSexe(Usuari.USUARI_TRANS);
                refreshRegisterSexe();
            }
        });

        final DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
        if (registerUsuari.getDataNaixement() != null)
        {
            int any = registerUsuari.getAnyNaixement();
            int mes = registerUsuari.getMesNaixement();
            int dia = registerUsuari.getDiaNaixement();
            datePicker.updateDate(any, mes, dia);
        }

        final Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard(eNick);
                hideKeyboard(eEmail);
                hideKeyboard(ePassword);
                hideKeyboard(eVerifyPassword);

                btnOkProgress.setVisibility(View.VISIBLE);

                String nickName = eNick.getText().toString();
                String email = eEmail.getText().toString();
                String password = ePassword.getText().toString();
                String verificaPassword = eVerifyPassword.getText().toString();

                if (nickName.equals(defaultUsername))
                {
                    nickName = null;
                }

                if (email.equals(defaultEmail))
                {
                    email = null;
                }

                if (password.equals(defaultPassword))
                {
                    password = null;
                }

                if (verificaPassword.equals(defaultVerifyPassword))
                {
                    verificaPassword = null;
                }

                registerUsuari.setNick(nickName);
                registerUsuari.setEmail(email);

                int dia = datePicker.getDayOfMonth();
                int mes = datePicker.getMonth();
                int any = datePicker.getYear();
                // The birth date is stored before validation so that a redraw keeps it.
                registerUsuari.setDataNaixement(dia, mes, any);

                errorMessage = null;

                if (StringUtils.isEmpty(nickName))
                {
                    errorMessage = activity.getResources().getString(R.string.error_empty_nick);
                }
                else if (nickName.length() < 6)
                {
                    errorMessage = activity.getResources().getString(R.string.error_small_nick);
                }
                else if (StringUtils.isEmpty(email))
                {
                    errorMessage = activity.getResources().getString(R.string.error_empty_email);
                }
                else if (!ValidaUtils.validaEmail(email, new ErrorEx()))
                {
                    errorMessage = activity.getResources().getString(R.string.error_invalid_email);
                }
                else if (StringUtils.isEmpty(password))
                {
                    errorMessage = activity.getResources().getString(R.string.error_empty_password);
                }
                else if (password.length() < 6)
                {
                    errorMessage = activity.getResources().getString(R.string.error_small_small_password);
                }
                else if (StringUtils.isEmpty(verificaPassword))
                {
                    errorMessage = activity.getResources().getString(R.string.error_empty_verify_password);
                }
                else if (!password.equals(verificaPassword))
                {
                    errorMessage = activity.getResources().getString(R.string.error_empty_bad_password);
                }
                else
                {
                    errorMessage = validaEdat(registerUsuari.getEdat());
                }

                if (errorMessage == null)
                {
                    eNick.setEnabled(false);
                    eEmail.setEnabled(false);
                    ePassword.setEnabled(false);
                    eVerifyPassword.setEnabled(false);
                    btnOk.setEnabled(false);

                    register(registerUsuari, password, verificaPassword);
                }
                else
                {
                    refresh();
                }
            }
        });


        // Each draw re-enables the form, so the form is usable again after an error reply redraws
        // the page.
        eNick.setEnabled(true);
        eEmail.setEnabled(true);
        ePassword.setEnabled(true);
        eVerifyPassword.setEnabled(true);
        btnOk.setEnabled(true);
    }

    private void refreshSearchStyle()
    {
        // Shows the relat field or the author field. Switching saves the text of the field being
        // left, so it is there again when the user switches back.
        final LinearLayout searchRelatSurface = (LinearLayout) findViewById(R.id.searchRelatSurface);
        final LinearLayout searchUsuariSurface = (LinearLayout) findViewById(R.id.searchUsuariSurface);
        final ImageView btnSearchRelat = (ImageView) findViewById(R.id.btnSearchRelat);
        final ImageView btnSearchUsuari = (ImageView) findViewById(R.id.btnSearchUsuari);

        btnSearchRelat.setImageResource(R.drawable.icona_mis_relatos_disabled_off);
        btnSearchUsuari.setImageResource(R.drawable.icona_sex_parella_disabled);

        final EditText eSearchRelat = (EditText) findViewById(R.id.eSearchRelat);
        final EditText eSearchUsuari = (EditText) findViewById(R.id.eSearchUsuari);

        if (searchStyle == 0) // relats
        {
            searchRelatSurface.setVisibility(View.VISIBLE);
            searchUsuariSurface.setVisibility(View.GONE);
            btnSearchRelat.setImageResource(R.drawable.icona_mis_relatos_off);

            btnSearchUsuari.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    searchAutor = eSearchUsuari.getText().toString();
                    searchStyle = 1;
                    refreshSearchStyle();
                }

            });

            eSearchRelat.requestFocus();
            btnSearchRelat.setOnClickListener(null);
        }
        else if (searchStyle == 1) // usuaris
        {
            searchRelatSurface.setVisibility(View.GONE);
            searchUsuariSurface.setVisibility(View.VISIBLE);
            btnSearchUsuari.setImageResource(R.drawable.icona_sex_parella);

            btnSearchRelat.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    searchRelat = eSearchRelat.getText().toString();
                    searchStyle = 0;
                    refreshSearchStyle();
                }

            });

            eSearchUsuari.requestFocus();
            btnSearchUsuari.setOnClickListener(null);
        }

        hideKeyboard(eSearchRelat);
        hideKeyboard(eSearchUsuari);
    }

    private void refreshSearch()
    {
        // Search page. Author searches get an '@' prefix, which api() uses to pick the author
        // search family. Empty text sends nothing.
        refreshHead();
        refreshTabs();
        refreshTools();
        refreshSearchStyle();

        final EditText eSearchRelat = (EditText) findViewById(R.id.eSearchRelat);
        final EditText eSearchUsuari = (EditText) findViewById(R.id.eSearchUsuari);

        eSearchRelat.setText(searchRelat);
        eSearchUsuari.setText(searchAutor);

        final Button btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard(eSearchRelat);
                hideKeyboard(eSearchUsuari);

                if (searchStyle == 0)
                {
                    searchRelat = eSearchRelat.getText().toString();
                }
                else if (searchStyle == 1)
                {
                    searchAutor = eSearchUsuari.getText().toString();
                }

                String searchText = searchRelat;
                if (searchStyle == 1)
                {
                    searchText = searchAutor;
                }

                if (StringUtils.isNotEmpty(searchText))
                {
                    if (searchStyle == 1)
                    {
                        searchText = "@" + searchText;
                    }

                    search(searchText);
                }
            }
        });
    }

    private void refreshComentaris()
    {

        // Comments page on the first texture's background, with a fresh adapter. Only validated
        // users can type and send.
        final LinearLayout comentarisSurface = (LinearLayout) findViewById(R.id.comentarisSurface);
        comentarisSurface.setBackgroundResource(TEXTURES[0][0]);

        final ListView listView = (ListView) findViewById(R.id.listView);
        final ComentarisListAdapter comentarisAdapter = new ComentarisListAdapter(MainActivity.this, currentRelat);
        listView.setAdapter(comentarisAdapter);

        final ImageView btnSend = (ImageView) findViewById(R.id.btnSend);
        final EditText eMissatge = (EditText) findViewById(R.id.eMissatge);

        if (usuari == null || !usuari.isValidat())
        {
            eMissatge.setEnabled(false);
            btnSend.setImageResource(R.drawable.icona_send_disabled_off);
            btnSend.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, ONTOUCH_SEND_COMENTARI, R.drawable.icona_send_disabled_on, R.drawable.icona_send_disabled_off));
        }
        else
        {
            eMissatge.setEnabled(true);
            btnSend.setImageResource(R.drawable.icona_send_off);
            btnSend.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, ONTOUCH_SEND_COMENTARI, R.drawable.icona_send_on, R.drawable.icona_send_off));
        }
    }

    private void refreshAboutUs()
    {
        // About page: fixed relats 0 and 2, rating, web and social links, version info and server
        // name. It needs serverIndex set.
        refreshHead2();

        final Button btnConditions = (Button) findViewById(R.id.btnConditions);
        btnConditions.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openRelatById(0, "Condiciones de uso");
            }
        });

        final Button btnBookStyle = (Button) findViewById(R.id.btnBookStyle);
        btnBookStyle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openRelatById(2, "Libro de estilo");
            }
        });

        final Button btnVoteApp = (Button) findViewById(R.id.btnVoteApp);
        btnVoteApp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openUrl(GOOGLE_PLAY);
            }
        });

        final Button btnSybenexWeb = (Button) findViewById(R.id.btnSybenexWeb);
        btnSybenexWeb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openUrl("https://www.publisher.example");
            }
        });

        final ImageView btnFacebook = (ImageView) findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openUrl(APP_CHATIX_FACEBOOK);
            }
        });

        final ImageView btnWeb = (ImageView) findViewById(R.id.btnWeb);
        btnWeb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openUrl("https://www.publisher.example");
            }
        });

        // Versió de l'aplicació
        String versionName = null;
        int versionCode = -1;

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        TextView versionInfo = (TextView) findViewById(R.id.versionInfo);
        versionInfo.setText("Sybenex Catalog v" + versionName + " (" + versionCode + ")");

        String text = SERVERS[serverIndex][0];
        if (appParams.isDebug())
        {
            text += " [Debug mode]";
        }

        final TextView serverInfo = (TextView) findViewById(R.id.serverInfo);
        serverInfo.setText(text);
        serverInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openUrl("http://" + SERVERS[serverIndex][0] + "/" + context);
            }
        });
    }

    private void refreshBiblioteca()
    {
        // Library page. A different context from AVAILABLE_CONTEXT is applied at once for guests,
        // restarting from the logo page, or after the logout reply for logged users.
        if (backgroundBitmap == null || backgroundBitmap.isRecycled()) loadBackgrooundImage();

        ImageView imBackground = (ImageView) findViewById(R.id.imBackground);
        imBackground.setImageBitmap(backgroundBitmap);

        final EditText eContext = (EditText) findViewById(R.id.eContext);
        final Button btnOk = (Button) findViewById(R.id.btnOk);

        eContext.setText(context);

        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String text = eContext.getText().toString();
                if (!StringUtils.equals(text, context, false) && SetUtils.stringInArray(text, true, AVAILABLE_CONTEXT))
                {
                    newContext = text;
                    if (usuari != null)
                    {
                        logout();
                    }
                    else
                    {
                        serverIndex = -1;
                        context = newContext;
                        newContext = null;

                        saveContext();
                        refresh(PAGE_LOGO);
                    }
                }
            }
        });
    }

    private int searchFamiliaInList(int idFamilia, Familia[] list)
    {
        // Index of the family with this id in list, or 0 when absent, which is the placeholder's
        // position.
        int trobat = 0;
        for (int cont1 = 0; trobat == 0 && cont1 < list.length; cont1++)
        {
            if (list[cont1] != null && list[cont1].getId() == idFamilia)
            {
                trobat = cont1;
            }
        }

        return trobat;
    }

    public void refreshPublishFoto()
    {
        final LinearLayout foto1Surface = (LinearLayout) findViewById(R.id.foto1Surface);

        // Editor picture: only a relat that already has an id can carry one. The height follows
        // the server's image aspect ratio, so 600 pixels wide for an 800 by 600 image gives 450.
        if (editRelat.getId() != -1)
        {
            foto1Surface.setVisibility(View.VISIBLE);

            final LinearLayout downloadingFoto = (LinearLayout) findViewById(R.id.downloadingFoto);

            final LinearLayout foto1Layout = (LinearLayout) findViewById(R.id.downloadingFoto);
            final ImageView foto1 = (ImageView) findViewById(R.id.foto1);
            final ImageView foto1_delete = (ImageView) findViewById(R.id.foto1_delete);

            int height = foto1.getLayoutParams().width * parameters.getImageHeight() / parameters.getImageWidth();

            foto1Layout.getLayoutParams().height = height;
            foto1.getLayoutParams().height = height;
            downloadingFoto.getLayoutParams().height = height;

            if (editRelat.hasImage())
            {
                downloadImage(editRelat.getImage(), foto1, downloadingFoto);
                foto1_delete.setVisibility(View.VISIBLE);
            }
            else
            {
                foto1.setImageResource(R.drawable.icona_empty_pic2);
                downloadingFoto.setVisibility(View.GONE);
                foto1_delete.setVisibility(View.GONE);
            }

            foto1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String[] options = { getResources().getString(R.string.sourceCamera), getResources().getString(R.string.sourceGallery) };
                    openComboActivity(REQUEST_PHOTO_SOURCE, getResources().getString(R.string.sourceCaption), options);
                }
            });

            foto1_delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    editRelat.setImage(null);
                    clearRelatImage(editRelat);
                    refreshPublishFoto();
                }
            });
        }
        else
        {
            foto1Surface.setVisibility(View.GONE);
        }
    }

	private void refreshEditRelat() {
		// Draws the editor from editRelat: family spinner, fields, VIP-only extras and error. Save
		// validates title, text and family, locks the form, and then creates or updates the relat.
		refreshHead2();
		refreshPublishFoto();
		final Familia[] list=generatePublishFamilies();
		Spinner spinner=(Spinner)findViewById(R.id.spinner);
		ArrayAdapter adapter = new ArrayAdapter<Familia>(this, R.layout.row_spinner, list);
		adapter.setDropDownViewResource(R.layout.row_spinner);		
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}

		});
		final ScrollView scrollView=(ScrollView)findViewById(R.id.scrollView);
		final TextView eTitle=(TextView)findViewById(R.id.eTitle);
		final TextView eDescription=(TextView)findViewById(R.id.eDescription);
		final TextView eRelat=(TextView)findViewById(R.id.eRelat);
		final TextView eYouTube=(TextView)findViewById(R.id.eYouTube);
		final TextView ePackageName=(TextView)findViewById(R.id.ePackageName);
		final CheckBox cbGrandesSeries=(CheckBox)findViewById(R.id.cbGrandesSeries);
		final CheckBox cbAnonim=(CheckBox)findViewById(R.id.cbAnonim);
		final LinearLayout grandesSeriesSurface=(LinearLayout)findViewById(R.id.grandesSeriesSurface);
		final LinearLayout youtubeSurface=(LinearLayout)findViewById(R.id.youtubeSurface);
		final LinearLayout packageNameSurface=(LinearLayout)findViewById(R.id.packageNameSurface);
		eTitle.setText(editRelat.getTitol());
		eDescription.setText(editRelat.getDescripcio());
		eRelat.setText(editRelat.getRelat());
		cbAnonim.setChecked(editRelat.getAnonim());
		// The video, app package and series fields are only for VIP users and admins.
		if (usuari.isVIP() || usuari.isAdmin()) {
			youtubeSurface.setVisibility(View.VISIBLE);
			packageNameSurface.setVisibility(View.VISIBLE);
			grandesSeriesSurface.setVisibility(View.VISIBLE);
			eYouTube.setText(editRelat.getYoutube());
			ePackageName.setText(editRelat.getPackageName());
			cbGrandesSeries.setChecked(editRelat.getGransSeries());
		} else {
			youtubeSurface.setVisibility(View.GONE);
			packageNameSurface.setVisibility(View.GONE);
			grandesSeriesSurface.setVisibility(View.GONE);			
		}
		final int spinnerPosition=searchFamiliaInList(editRelat.getIdFamilia(), list);
		spinner.setSelection(spinnerPosition);
		final LinearLayout errorSurface=(LinearLayout)findViewById(R.id.errorSurface);
		final TextView errorMsg=(TextView)findViewById(R.id.errorMsg);
		final LinearLayout btnSendProgress=(LinearLayout)findViewById(R.id.btnSendProgress);
		btnSendProgress.setVisibility(View.GONE);
		errorSurface.setVisibility(View.GONE);
		if (errorMessage!=null) {
			errorMsg.setText(errorMessage);
			errorSurface.setVisibility(View.VISIBLE);
		}
		final Button btnSave=(Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editRelat.setTitol(eTitle.getText().toString());
				editRelat.setRelat(eRelat.getText().toString());
				editRelat.setDescripcio(eDescription.getText().toString());
				editRelat.setAnonim(cbAnonim.isChecked());
				editRelat.setNick(usuari.getNick());
				if (usuari.isVIP() || usuari.isAdmin()) {
					editRelat.setYoutube(eYouTube.getText().toString());
					editRelat.setPackageName(ePackageName.getText().toString());
					editRelat.setGransSeries(cbGrandesSeries.isChecked());
				} else {
					editRelat.setYoutube(null);
					editRelat.setGransSeries(false);					
				}
				Spinner spinner=(Spinner)findViewById(R.id.spinner);	
				Familia familia=(Familia)spinner.getSelectedItem();
				// A placeholder selection gives id -1, which is refused below.
				if (familia!=null)
					editRelat.setIdFamilia(familia.getId());
				else
					editRelat.setIdFamilia(-1);
				errorMessage=null;
				if (StringUtils.isEmpty(editRelat.getTitol())) {
					errorMessage=getResources().getString(R.string.publish_no_title);
				} else if (StringUtils.isEmpty(editRelat.getRelat())) {
					errorMessage=getResources().getString(R.string.publish_no_relat);
				} else if (editRelat.getIdFamilia()==-1) {
					errorMessage=getResources().getString(R.string.publish_no_familia);
				}
				if (errorMessage==null) {					
					btnSave.setEnabled(false);
					eTitle.setEnabled(false);
					eDescription.setEnabled(false);
					eRelat.setEnabled(false);
					eYouTube.setEnabled(false);
					ePackageName.setEnabled(false);
					cbGrandesSeries.setEnabled(false);
					cbAnonim.setEnabled(false);
					btnSendProgress.setVisibility(View.VISIBLE);
					errorSurface.setVisibility(View.GONE);
					// An id of -1 means the story has not been created yet.
					if (editRelat.getId()==-1) {
						crearRelato(editRelat);
					} else {
						guardarRelato(editRelat);
					}
				
				} else {
					errorMsg.setText(errorMessage);
					errorSurface.setVisibility(View.VISIBLE);
					scrollView.scrollTo(0, 0);
				}
			
			}
		});

	}

    private void refreshDenunciarRelat() {
		// Report page. At least one reason and some details are required; the report is then sent,
		// the local count goes up, and the page closes without waiting.
		refreshHead2();
		final ScrollView scrollView=(ScrollView)findViewById(R.id.scrollView);
		final LinearLayout errorSurface=(LinearLayout)findViewById(R.id.errorSurface);
		final TextView errorMsg=(TextView)findViewById(R.id.errorMsg);
		final CheckBox cbReason1=(CheckBox)findViewById(R.id.cbReason1);
		final CheckBox cbReason2=(CheckBox)findViewById(R.id.cbReason2);
		final CheckBox cbReason3=(CheckBox)findViewById(R.id.cbReason3);
		final CheckBox cbReason4=(CheckBox)findViewById(R.id.cbReason4);
		final EditText eDetails=(EditText)findViewById(R.id.eDetails);
		final Button btnOk=(Button)findViewById(R.id.btnOk);
		scrollView.scrollTo(0,0);
		if (errorMessage!=null) {
			errorSurface.setVisibility(View.VISIBLE);
			errorMsg.setText(errorMessage);
		} else {
			errorSurface.setVisibility(View.GONE);			
		}
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean reason1=cbReason1.isChecked();
				boolean reason2=cbReason2.isChecked();
				boolean reason3=cbReason3.isChecked();
				boolean reason4=cbReason4.isChecked();
				String comentaris=eDetails.getText().toString();
				errorMessage=null;
				if (!reason1 && !reason2 && !reason3 && !reason4) {
					errorMessage=activity.getResources().getString(R.string.error_complaint_reason);
				} else if (StringUtils.isEmpty(comentaris)) {
					errorMessage=activity.getResources().getString(R.string.error_complaint_details);
				}
				if (errorMessage==null) {
					cbReason1.setEnabled(false);
					cbReason2.setEnabled(false);
					cbReason3.setEnabled(false);
					cbReason4.setEnabled(false);
					eDetails.setEnabled(false);
					btnOk.setEnabled(false);
					denunciarRelat(currentRelat, reason1, reason2, reason3, reason4, comentaris);
					currentRelat.incNumDenuncies();
					refreshBack();
				} else {
					refresh();
				}
			}
		});
    }

	private void refreshPermisionsError() {
		// Storage refusal page: OK re-enables the prompt and goes back, and cancel just goes back.
		if (backgroundBitmap==null || backgroundBitmap.isRecycled()) {
			loadBackgrooundImage();
		}
		final ImageView imBackground=(ImageView)findViewById(R.id.imBackground);
		imBackground.setImageBitmap(backgroundBitmap);
		Button btnOk=(Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askForPermisions=true;
				refreshBack();
			}
		});		
		Button btnCancel=(Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshBack();
			}
		});
	}

	private void refreshError() {
	
			// Maps the last apiError code to two message texts, and OK leaves the app. An error
			// must have been recorded.
			String message1=null;
			String message2=null;
			if (apiError.getError().equals("DATABASE_ERROR") || apiError.getError().equals("EMERGENCY_ERROR")) {
				message1=getResources().getString(R.string.error_server);
				message2=getResources().getString(R.string.error_server_offline);
			} else if (apiError.getError().equals("SOCKET_ERROR")) {
				message1=getResources().getString(R.string.error_socket);
				message2=getResources().getString(R.string.error_no_data);
			} else if (apiError.getError().equals("REQUEST_ERROR")) {
				message1=getResources().getString(R.string.error_server);
				message2=getResources().getString(R.string.error_no_data);
			} else {
				message1=getResources().getString(R.string.error_server);
				message2 = getResources().getString(R.string.error_unknow);	
			}
			TextView errorCode=(TextView)findViewById(R.id.errorCode);
			errorCode.setText(message1);
			TextView errorMessage=(TextView)findViewById(R.id.errorMessage);
			errorMessage.setText(message2);
			Button btnOk=(Button)findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appParams.exit();
				}
			});
	}

	private boolean incrementaPartides() {
		// Counts a launch and reports when the rating page is due: true when not yet rated and the
		// count is a multiple of 3, as on the third and sixth launches.
		execucions++;
		return !googlePlayVoted && execucions%3==0;	
	}

	public void refresh(int page, boolean changed, boolean push) {
		// Central redraw. The page is pushed onto history when push is set, it differs from the
		// top entry, and it is not -1, logo, login or guest. Switching between the two menu tabs
		// or the two message boxes replaces the top entry instead. changed re-inflates the layout,
		// and then the page's refresh method runs.
		Page popPage=null;
		if (!backPage.isEmpty()) {
			popPage=(Page)backPage.peek();
		}
		if (push && (popPage==null || !popPage.equals(page, currentFamilia, currentUsuari, currentRelat)) && page!=-1 && page!=PAGE_LOGO && page!=PAGE_LOGIN && page!=PAGE_GUEST) {
			// Switching between sibling pages replaces the top history entry instead of stacking it.
			if (popPage!=null) {			
				if ((popPage.page==PAGE_MAIN_MENU && page==PAGE_MAIN_AUTORS) || (popPage.page==PAGE_MAIN_AUTORS && page==PAGE_MAIN_MENU)) {
					backPage.pop();
				}
				if ((popPage.page==PAGE_MISSATGES_IN && page==PAGE_MISSATGES_OUT) || (popPage.page==PAGE_MISSATGES_OUT && page==PAGE_MISSATGES_IN)) {
					backPage.pop();
				}
			}
			backPage.push(new Page(page, currentFamilia, currentUsuari, currentRelat));	
		}
		if (changed)
			changePage(page);
		if (page==PAGE_LOGO) {
			refreshLogo();
		} else if (page==PAGE_MAIN_MENU) {
			refreshMainMenu();
		} else if (page==PAGE_MAIN_AUTORS) {
			refreshMainAutors();
		} else if (page==PAGE_LOGIN) {
			refreshLogin();
		} else if (page==PAGE_ERROR) {
			refreshError();
		} else if (page==PAGE_RELATS) {
			refreshRelats();
		} else if (page==PAGE_USUARIS) {
			refreshUsuaris();
		} else if (page==PAGE_RELAT) {
			refreshRelat();
		}  else if (page==PAGE_USUARI) {
			refreshUsuari();
		} else if (page==PAGE_GUEST) {
			refreshGuest();
		} else if (page==PAGE_PERFIL) {
			refreshPerfil();
		} else if (page==PAGE_ABOUT_US) {
			refreshAboutUs();
		} else if (page==PAGE_PERMISIONS_ERROR) {
			refreshPermisionsError();
		} else if (page==PAGE_REGISTER) {
			refreshRegister();
		} else if (page==PAGE_SEARCH) {
			refreshSearch();
		} else if (page==PAGE_COMENTARIS) {
			refreshComentaris();
		} else if (page==PAGE_MISSATGES_IN) {
			refreshMissatgesIn();
		} else if (page==PAGE_MISSATGES_OUT) {
			refreshMissatgesOut();
		} else if (page==PAGE_MISSATGE) {
			refreshMissatge();
		} else if (page==PAGE_SEND_MISSATGE) {
			refreshSendMissatge();
		} else if (page==PAGE_EDIT_RELAT) {
			refreshEditRelat();
		} else if (page==PAGE_DENUNCIAR_RELAT) {
			refreshDenunciarRelat();
		} else if (page==PAGE_BIBLIOTECA) {
			refreshBiblioteca();
		} 
	}

	
	public void refresh(int page) {
		// Re-inflates only when the page changes; the same page is just redrawn.
		boolean changed=false;
		if (this.page!=page)
			changed=true;
		refresh(page, changed, true);
	}

	public void refresh() {
		// Redraws the current page without re-inflating.
		refresh(page);
	}

	public void refreshBack() {
		// Goes one step back. The top entry is dropped unless it is the only one or the guest page
		// is showing; guest is never pushed, so the top is already the page before it. The new top
		// restores page, family, user and relat and is redrawn without a push.
		if (backPage.size()>1 && page!=PAGE_GUEST) {
			backPage.pop();
		}
		if (!backPage.isEmpty()) {
			Page pageElement=(Page)backPage.peek();			
			this.page=pageElement.page;
			currentFamilia=pageElement.familia;
			currentUsuari=pageElement.usuari; 
			currentRelat=pageElement.relat;			
			// A relat left through back has lost its text, so it is asked for again, as in actions 12 and 13.
			if(page==PAGE_RELAT && StringUtils.isEmpty(currentRelat.getRelat()))
				getRelat(currentRelat);
		}
		refresh(page, true, false);
	}

	@Override
	public void refresh(Bundle bundle) {
		// Dispatches a handler bundle. Missing keys default to changed false, push true and the
		// main menu page. The action chooses between going back, a full redraw, a photo-area
		// redraw, storing an error text, starting ads and finishing.
		String action=null;
		String error=null;
		boolean changed=true;
		boolean push=false;
		int page=this.page;
		if (bundle!= null) {
			action=bundle.getString("action");
			changed=bundle.getBoolean("changed", false);
			error=bundle.getString("error");
			push=bundle.getBoolean("push", true);
			page=bundle.getInt("page", PAGE_MAIN_MENU);
		}
		if (action!=null) {
			if (action.equals("BACK")) {
				refreshBack();
			} else if (action.equals("REFRESH")) {
				refresh(page, changed, push);
			} else if (action.equals("REFRESH_PROFILE_PHOTO")) {
				refreshPerfilFoto();
			} else if (action.equals("REFRESH_RELAT_PHOTO")) {
				refreshPublishFoto();
			} else if (action.equals("REFRESH_ERROR")) {
				this.errorMessage=error;
			} else if (action.equals("INIT_PUBLICITAT")) {
				appParams.initPublicitat();
			} else if (action.equals("INTERTITIAL_COMPLITED")) {
				finish();					
			}
		}
	}
}
