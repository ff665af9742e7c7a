package com.sybenex.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.locale.LocaleUtils;
import cat.lib.piles.Lifo;
import cat.lib.timers.TimerEx;
import cat.lib.timers.Timezable;
import cat.lib.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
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
import java.util.Locale;

/**
 * Single screen of the app: restores the saved user and reading state, configures the ad layer and
 * runs a one-second timer that pings the server when idle.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface
{

	private final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
	private final String ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID";
	private final String ADMOB_POPUP_ID = "YOUR_ADMOB_POPUP_ID";
	private final String ADMOB_REWARDED_ID = "YOUR_ADMOB_REWARDED_ID";
	private final String STARTAPP_ID = "YOUR_STARTAPP_ID";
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
	public final int SEARCH_RELAT = 0;
	public final int SEARCH_AUTOR = 1;
	public final int TIME_OUT = 10000;
	/**
	 * Number of onTimer ticks between pings; with the timer started at 1000 ms per tick this is
	 * 1500 s, or 25 minutes.
	 */
	public final int PING_COUNTER = 1500;
	private final boolean NIGHT_VISION = false;
	/**
	 * Limits for the reading text size, in dp.
	 */
	public final int MAX_TEXT_DPS_SIZE = 32;
	public final int MIN_TEXT_DPS_SIZE = 12;
	public final String [] CODI_IDIOMES = { "ES" };
	private final String [] COUNTRIES = {	"an", "ar", "at", "au", "be", "bg", "bo", "br", "ca", "cl", "co", "cr", "de", "ec", "es", "fr",
											"hn", "it", "jm", "jp", "lu", "mx", "ni", "no", "pa", "pe", "pr", "pt", "py", "ru", "se", "sh",
											"sv", "uk", "us", "uy", "ve" };
	/**
	 * Colours are packed ARGB ints, which show as negative because the alpha byte is set.
	 */
	private final int [][] MENU_COLOURS = { {-14047845, -2637744}, {-11820365, -1008832}, {-11825469, -493485}, {-11833645, -5483624}, {-11776306, 	-8901462}, {-14047845, -2637744}, {-11776306, -8901462} };
	private final int [][] MENU_COLOURS_TABLET = { {-14047845, -11820365, -11825469}, {-2637744, -1008832, -493485}, {-11825469, -493485, -11825469}, 
										{-11833645, -5483624, -11833645}, {-11776306, -8901462, -11776306}, {-14047845, -2637744, -14047845}, {-11776306, -8901462, -11776306} };
	private final int [] LINK_COLOURS = { -4259840, -12303185 };
	/**
	 * Each row holds a background drawable followed by four colours.
	 */
	private final int [][] TEXTURES = {	{ R.drawable.fondo_paper, -4259840, -16777216, -726046, -16777025 },
										{ R.drawable.fondo_pissarra, -13108, -1710619, -16769246, -2236929 },
										{ R.drawable.fondo_cuir, -8739, -3355444, -16119284, -2236929 } };
	/**
	 * Column indices into the ICONS_* rows; every row lists its four drawables in this order.
	 */
	private final int DISABLED_OFF = 0;
	private final int DISABLED_ON = 1;
	private final int ENABLED_OFF = 2;
	private final int ENABLED_ON = 3;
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
	private final int [] UNREAD_ICONS = {
						R.drawable.icona_unread1, R.drawable.icona_unread2, R.drawable.icona_unread3, R.drawable.icona_unread4, R.drawable.icona_unread5, R.drawable.icona_unread6, R.drawable.icona_unread7, R.drawable.icona_unread8, R.drawable.icona_unread9,
						R.drawable.icona_unread99
							 };
	private boolean BIBLIOTECABLE = false;
	private LinearLayout surface = null;
	private LinearLayout publiSurface = null;
	private MainActivity activity = null;
	private AppHandler handler = null;
	private SharedPreferences settings = null;
	private Gson json = null;
	private AppParams appParams = null;
	private String sessionId = null;
	private TimerEx timer = null;
	private boolean appFocused = false;
	public String [][] SERVERS = null;
	public String context = "apps";
	public String newContext = null;
	/**
	 * Starts at the full period, so the first ping comes only after PING_COUNTER ticks, not at
	 * launch.
	 */
	private int timerCounter = PING_COUNTER;
	private Bitmap backgroundBitmap = null;
	private String serverUrl = null;
	private int serverIndex = -1;
	private int page = -1;
	private Lifo backPage = null;
	private String idioma = "es";
	private String country = "es";
	private boolean googlePlayVoted = false;
	private boolean showVotarPage = false;
	private int execucions = 0;
	private boolean busy = false;
	private boolean logged = false;
	private boolean showHideUsers = true;
	private boolean askForPermisions = true;
	private boolean writeStorageGranted = false;
	private String errorMessage = null;
	private String processMessage = null;
	private int focusedMenuOption = -1;
	private Usuari registerUsuari = null;
	private Usuari usuari = null;
	private ErrorEx apiError = null;
	private Params parameters = null;
	private Familia [] familiesRelats = null;
	private Familia [] familiesAutors = null;
	private Familia [] familiesMissatges = null;
	private MenuItem [] menuFamilies = null;
	private MenuItem [] menuAutors = null;
	private Familia currentFamilia = null;
	private Relat currentRelat = null;
	private Usuari currentUsuari = null;
	private Missatge currentMissatge = null;
	private Missatge editMissatge = null;
	private Relat editRelat = null;
	private int currentPage = 0;
	private int totalPages = 0;
	private float SCALE = 0f;
	private float densitat = 1;
	private int screenHeight = 0;
	private int screenWidth = 0;
	private int relatTextSize = -1;
	private int relatTexture = 0;
	private boolean relatShowTools = true;
	private RelatsListAdapter relatsAdapter = null;
	private UsuarisListAdapter usuarisAdapter = null;
	private ComentarisListAdapter comentarisAdapter = null;
	private MissatgesListAdapter missatgesAdapter = null;
	private Relat [] seguirLeyendo = null;
	private int searchStyle = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		activity = this;
		surface = (LinearLayout) findViewById(R.id.surface);
		// Only fields annotated with @Expose are read or written, and dates use this exact
		// pattern; the stored reading list depends on both.
		json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setDateFormat("dd-MM-yyyy HH:mm:ss").create();
		SCALE = this.getResources().getDisplayMetrics().density;
		densitat = this.getResources().getDisplayMetrics().density;
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		// Each call reports into a throwaway ErrorEx, so a failure to create a folder does not
		// stop startup.
		FileUtils.createFolder("sdcard/Android/data/com.sybenex.catalog/cache/temp/", new ErrorEx());
		FileUtils.createFolder("sdcard/Android/data/com.sybenex.catalog/cache/pics/", new ErrorEx());
		apiError = new ErrorEx();
		Locale locale = this.getResources().getConfiguration().locale;
		String idioma = StringUtils.toLowerCase(locale.getLanguage());
		this.country = LocaleUtils.getISO1Country(locale);
		// The file name and the key prefix differ; renaming either one stops the saved values from
		// being found.
		settings = getSharedPreferences("com.sybenex.relatos", Context.MODE_PRIVATE);
		// While BIBLIOTECABLE is false, context keeps its default "apps".
		if (BIBLIOTECABLE == true) context = settings.getString("com.sybenex.catalog.context", "apps");
		String valor = settings.getString("com.sybenex.catalog.username", null);
		String password = settings.getString("com.sybenex.catalog.key", null);
		valor = StringUtils.notEmpty(valor); password = StringUtils.notEmpty(password);
		// The saved user is restored only when both nick and key come back non-null from notEmpty;
		// otherwise usuari stays null.
		if ((valor != null) && (password != null))
		{
			this.usuari = new Usuari();
			usuari.setNick(valor);
			usuari.setPassword( password );
			usuari.setVibrate( false ); usuari.setPlaySound( false );
		}
		// The local idioma shadows this field until here; appParams and setIdioma below also use
		// the local value.
		this.idioma = idioma;
		this.googlePlayVoted = settings.getBoolean("com.sybenex.catalog.votat", false);
		// The key is spelled "execucios" and must stay so to read counts saved earlier.
		this.execucions = settings.getInt("com.sybenex.catalog.execucios", 0);
		this.relatTextSize = settings.getInt("com.sybenex.catalog.textSize", getPixels(18));
		this.relatTexture = settings.getInt("com.sybenex.catalog.relatTexture", 0);
		valor = settings.getString("com.sybenex.catalog.seguirLeyendo", null);
		if (valor != null)
		{
			// Any failure to parse the stored list, of whatever kind, discards it rather than
			// stopping startup.
			try { seguirLeyendo = getJson().fromJson(valor, Relat[].class); }
			catch (JsonSyntaxException ex) { seguirLeyendo = null; }
			catch (JsonIOException ex) { seguirLeyendo = null; }
			catch (IllegalArgumentException ex) { seguirLeyendo = null; }
			catch (Exception ex) { seguirLeyendo = null; }
		}
		// A stored array keeps its stored length; only a missing or unreadable value gives 10
		// empty slots.
		if (seguirLeyendo == null) seguirLeyendo = new Relat[10];
		if ((this.idioma.equals("es") == true) || (this.idioma.equals("en") == true)) { } else if (this.idioma.equals("ca") == true) { }
		publiSurface = (LinearLayout) findViewById(R.id.publicitatSurfaceBottom);
		// The handler must exist before the timer starts, because onTimer posts its messages
		// through it.
		handler = new AppHandler(this);
		this.appParams = new AppParams(this, this.getPackageName());
		// All ad settings are applied before init(), which runs last.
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
		appParams.setCookiesMessage(2);
		appParams.init();
		setIdioma(idioma);
		this.showVotarPage = this.incrementaPartides();
		timer = new TimerEx();
		timer.start(this, 1000);
		backPage = new Lifo();
		Log.e("relats", "starting...");
		refresh(1);
	}

	@Override
	public void onTimer(TimerEx sender)
	{
		boolean changed = false;
		// counts down the ticks and pings the server when idle
		--timerCounter;
		// While busy the counter is not reset and keeps going below zero, so the ping fires on the
		// first idle tick.
		if (timerCounter <= 0)
		{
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

}
