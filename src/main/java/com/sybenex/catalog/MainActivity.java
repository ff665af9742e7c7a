package com.sybenex.catalog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import cat.lib.errors.ErrorEx;
import cat.lib.piles.Lifo;
import cat.lib.timers.TimerEx;
import cat.lib.timers.Timezable;

import com.google.gson.Gson;
import com.sybenex.catalog.adapters.ComentarisListAdapter;
import com.sybenex.catalog.adapters.MissatgesListAdapter;
import com.sybenex.catalog.adapters.RelatsListAdapter;
import com.sybenex.catalog.adapters.UsuarisListAdapter;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.MenuItem;
import com.sybenex.catalog.classes.Missatge;
import com.sybenex.catalog.classes.Params;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.qcervol.mypubli.jdk.AppParams;
import com.qcervol.mypubli.jdk.PubliInterface;

/*
 * Main activity of the app. It keeps page identifiers, list identifiers,
 * preference keys, server addresses, touch action codes, colour and icon
 * tables, and the current screen, session and search data.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface {
	public final static String APP_PACKAGE = "com.sybenex.catalog";
	/**
	 * SharedPreferences files are looked up by this name, so renaming it leaves every value saved
	 * under the old name unread. It does not have to match APP_PACKAGE.
	 */
	public final static String PREFERENCES_FILE_NAME = "com.sybenex.relatos";
	public static final String DEFAULT_CONTEXT = "apps";
	/**
	 * DEFAULT_CONTEXT is the first entry of this array.
	 */
	public static final String[] AVAILABLE_CONTEXT = {"apps","relatos","recetas","books","karaoke"};
	/**
	 * Each row holds a host and a port as text. The second row has an empty port string, like the
	 * single row of SERVER_ROOT.
	 */
	public static final String[][] SERVER_ROOT_DEV = {{"192.168.1.213","8080"},{"catalog-host.example",""}};
	public static final String[][] SERVER_ROOT = {{"catalog-host.example",""}};
	public static final String APP_CHATIX_FACEBOOK = "https://www.facebook.com/example-page";
	public static final String SYBENEX_WEB = "https://catalog-host.example";
	/**
	 * Ends at "id=", so a package name is appended. GOOGLE_PLAY_LINK + APP_PACKAGE gives exactly
	 * GOOGLE_PLAY.
	 */
	public static final String GOOGLE_PLAY_LINK = "https://play.google.com/store/apps/details?id=";
	public final static String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=com.sybenex.catalog";
	/**
	 * Ends at "v=", so a video id is appended to form the watch address.
	 */
	public static final String YOUTUBE_LINK = "https://www.youtube.com/watch?v=";
	public static final String PICS_FOLDER = "sdcard/Android/data/com.sybenex.catalog/cache/pics/";
	public static final String TEMP_FOLDER = "sdcard/Android/data/com.sybenex.catalog/cache/temp/";
	/**
	 * Static and not final, so a change made through any instance is seen by all of them.
	 */
	public static double PROPORCIO_FOTOS = 1.0;
	/**
	 * Final instance fields with no initializer must be assigned exactly once in every
	 * constructor, or the class does not compile.
	 */
	public final int 	TIME_OUT;
	public final int 	PING_COUNTER;
	public final int	MAX_TEXT_DPS_SIZE;
	public final int	MIN_TEXT_DPS_SIZE;
	/**
	 * Shares the value -1 with LIST_RELATOS_FAMILIA; the two are told apart only by where they are
	 * used.
	 */
	public static final int	RETURN_NONE 				= -1;
	/**
	 * List ids are negative and grouped: stories -1 to -16, authors and users -50 to -60, messages
	 * -100 and -101. -999 lies outside every group. A new id must not repeat a value already taken
	 * in this block.
	 */
	public static final int LIST_NONE = -999;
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
	public static final int LIST_SEPARADOR = -16;
	/**
	 * This group is not declared in value order, but each value from -50 to -60 is used exactly
	 * once.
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
	public static final int LIST_MENSAJES_RECIBIDOS = -100;
	public static final int LIST_MENSAJES_ENVIADOS = -101;
	/**
	 * Page ids run from 1 to 24 with no 6; each must stay distinct.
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
	 * Codes named ASK_PERMISSION or WRITE_EXTERNAL_STORAGE are distinct among themselves (0, 1,
	 * 2), as are the photo-source and picture codes (1, 2, 3). Values repeat only across the two
	 * groups.
	 */
	public static final int REQUEST_PHOTO_SOURCE = 1;
	public static final int RETURN_SOURCE_GALLERY = 1;
	/**
	 * RETURN_TAKED_PICTURE and RETURN_SOURCE_CAMERA are both 0, so a 0 cannot tell them apart.
	 */
	public static final int RETURN_TAKED_PICTURE = 0;
	public static final int REQUEST_CAMERA_ASK_PERMISSION = 1;
	public static final int REQUEST_GALLERY_ASK_PERMISSION = 2;
	public static final int REQUEST_GALLERY_PICTURE = 3;
	public static final int REQUEST_CAMERA_PICTURE = 2;
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;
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
	private final String ADMOB_APP_ID;
	private final String ADMOB_BANNER_ID;
	private final String ADMOB_REWARDED_ID;
	private final String ADMOB_POPUP_ID;
	private final String STARTAPP_ID;
	private final boolean NIGHT_VISION;

	/**
	 * Touch action codes are per-instance finals, so each constructor must give all of them a
	 * value. Keep the values distinct to tell the actions apart.
	 */
	public final int 	ONTOUCH_NONE;
	public final int 	ONTOUCH_ZOOM_IN;
	public final int 	ONTOUCH_ZOOM_OUT;
	public final int 	ONTOUCH_SET_TEXTURE;
	public final int 	ONTOUCH_FAVORITOS;
	public final int 	ONTOUCH_REGISTER;
	public final int 	ONTOUCH_FORGOT_KEY;
	public final int 	ONTOUCH_GUEST;
	public final int 	ONTOUCH_MIS_RELATOS;
	public final int 	ONTOUCH_BUSCAR;
	public final int 	ONTOUCH_PREVIOUS_RELAT;
	public final int 	ONTOUCH_NEXT_RELAT;
	public final int 	ONTOUCH_COMENTARIS;
	public final int 	ONTOUCH_SET_FAVORITO_RELAT;
	public final int 	ONTOUCH_SET_FAVORITE_USER;
	public final int	ONTOUCH_STAR1;
	public final int	ONTOUCH_STAR2;
	public final int	ONTOUCH_STAR3;
	public final int	ONTOUCH_STAR4;
	public final int	ONTOUCH_STAR5;
	public final int	ONTOUCH_SEND_COMENTARI;
	public final int	ONTOUCH_RELATS_USER;
	public final int	ONTOUCH_SHARE_APP;
	public final int	ONTOUCH_MENSAJES_IN;
	public final int	ONTOUCH_MENSAJES_OUT;
	public final int	ONTOUCH_RESPONSE_MENSAJE;
	public final int	ONTOUCH_RESPONSE_TO_MENSAJE;
	public final int	ONTOUCH_NEW_MENSAJE;
	public final int	ONTOUCH_MENSAJE_TO;
	public final int	ONTOUCH_DELETE_MENSAJE;
	public final int	ONTOUCH_PUBLISH_RELAT;
	public final int	ONTOUCH_CHANGE_BIBLIOTECA;
	public final int SEARCH_RELAT;
	public final int SEARCH_AUTOR;
	public final static int IDIOMA_ESPANYOL = 0;
	public final String[] CODI_IDIOMES;
	private final String[] COUNTRIES;
	private final int[][] MENU_COLOURS;
	private final int[][] MENU_COLOURS_TABLET;
	private final int[] LINK_COLOURS;
	private final int[][] TEXTURES;
	private final int DISABLED_OFF;
	private final int DISABLED_ON;
	private final int ENABLED_OFF;
	private final int ENABLED_ON;
	private final int[][] ICONS_ZOOM_IN;
	private final int[][] ICONS_ZOOM_OUT;
	private final int[][] ICONS_TEXTURE;
	private final int[][] ICONS_FAVORITOS;
	private final int[][] ICONS_COMENTARIS;
	private final int[] UNREAD_ICONS;
	private LinearLayout surface;
	private LinearLayout publiSurface;
	private MainActivity activity;
	private AppHandler handler;
	private SharedPreferences settings;
	private Gson json;
	private AppParams appParams;
	private String sessionId;
	private TimerEx timer;
	private boolean appFocused;
	public String[][] SERVERS;
	public String context;
	public String newContext;
	private int timerCounter;
	private boolean BIBLIOTECABLE;
	private Bitmap backgroundBitmap;
	private String serverUrl;
	private int serverIndex;
	private int page;
	private Lifo backPage;
	private String idioma;
	private String country;
	private boolean googlePlayVoted;
	private boolean showVotarPage;
	private int execucions;
	private boolean busy;
	private boolean logged;
	private boolean showHideUsers;
	private boolean askForPermisions;
	private boolean writeStorageGranted;
	private String errorMessage;
	private String processMessage;
	private int focusedMenuOption;
	private Usuari registerUsuari;
	private Usuari usuari;
	private ErrorEx apiError;
	private Params parameters;
	private Familia[] familiesRelats;
	private Familia[] familiesAutors;
	private Familia[] familiesMissatges;
	private MenuItem[] menuFamilies;
	private MenuItem[] menuAutors;
	private Familia currentFamilia;
	private Relat currentRelat;
	private Usuari currentUsuari;
	private Missatge currentMissatge;
	private Missatge editMissatge;
	private Relat editRelat;
	private int currentPage;
	private int totalPages;
	private float SCALE;
	private float densitat;
	private int screenHeight;
	private int screenWidth;
	private int relatTextSize;
	private int relatTexture;
	private boolean relatShowTools;
	private RelatsListAdapter relatsAdapter;
	private UsuarisListAdapter usuarisAdapter;
	private ComentarisListAdapter comentarisAdapter;
	private MissatgesListAdapter missatgesAdapter;
	private Relat[] seguirLeyendo;
	private int searchStyle;
	private String searchRelat;
	private String searchAutor;
	private int desplY;
}
