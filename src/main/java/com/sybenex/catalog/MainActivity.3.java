package com.sybenex.catalog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.tcpIP.HttpUtils;
import cat.lib.timers.Timezable;
import cat.lib.utils.StreamUtils;
import cat.lib.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sybenex.catalog.classes.ApiTransport;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.MenuItem;
import com.sybenex.catalog.classes.Missatge;
import com.sybenex.catalog.classes.Params;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.qcervol.mypubli.jdk.AppParams;
import com.qcervol.mypubli.jdk.PubliInterface;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Holds the session id, the chosen server and the cached families and current items. Both the UI
 * and the api worker thread read and write these fields.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface {
  public final static String[][] SERVER_ROOT = {{"sybenex.com", ""}};

  private MainActivity activity;
  private AppHandler handler;
  private SharedPreferences settings;
  private Gson json;
  private AppParams appParams;
  private String sessionId;
  public String[][] SERVERS;
  public String context;
  public String newContext;
  private int timerCounter;
  private String serverUrl;
  /**
   * -1 means no server has been chosen yet, and a logout that switches context resets it to -1.
   */
  private int serverIndex;
  private int page;
  private boolean busy;
  private boolean logged;
  private String errorMessage;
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
  private Relat editRelat;
  /**
   * Every list answer overwrites currentPage and totalPages. They describe the most recent list
   * received, not necessarily the family being shown.
   */
  private int currentPage;
  private int totalPages;

  // Sends an API request on a background thread and applies the answer to the app's lists, pages and messages
  public void api(final Map params) {
    // busy and timerCounter are set on the caller's thread before the worker starts, so busy is
    // already true when api returns.
    busy = true;
    timerCounter = 1500;
    new Thread(new Runnable() {
      public void run() {
        ApiTransport apiTransport;
        HttpURLConnection connection;
        InputStream input;
        String apiResult;
        String newSessionId;

        String path;
        // The candidate list is reset to SERVER_ROOT on every call, so server discovery always
        // walks that one fixed table.
        SERVERS = SERVER_ROOT;

        apiTransport = null;
        apiResult = null;
        // serverIndex -1 means no server has answered yet. It stays -1 after a failed discovery,
        // so the next call retries every server.
        if (serverIndex == -1) {
          // Try each server until one answers
          for (int n = 0; serverIndex == -1 && n < SERVERS.length; n++) {
            serverUrl = "https://" + SERVERS[n][0];
            if (SERVERS[n][1].length() > 0) serverUrl += ":" + SERVERS[n][1];
            serverUrl += "/" + context;
            // Errors are cleared before each attempt, so a failure from an earlier server or an
            // earlier call is not mistaken for a failure of this one.
            apiError.clearErrors();
            path = FileUtils.concatFolder(serverUrl, "apis");
            // During discovery the second argument is 0. Once a server has been chosen, the same
            // request passes 1.
            connection = HttpUtils.requestUrlConnection(path, 0, HttpUtils.encodeParams(params), null, MainActivity.this.sessionId, 10000, apiError);
            // The session id is read from every connection but only replaced when a non-empty one
            // comes back. Otherwise the previous id is kept for the next request.
            newSessionId = HttpUtils.getSessionId(connection);
            if (!StringUtils.isEmpty(newSessionId)) MainActivity.this.sessionId = newSessionId;
            input = HttpUtils.getInputStream(connection, path, apiError);
            if (input != null && apiError.getError() == null){
              apiResult = StreamUtils.inputStreamToString(input, "utf-8", apiError);
            }
            // Disconnect runs even when no input stream was obtained.
            HttpUtils.disconnect(connection, apiError);
            // The loop stops at the first server that returned a body with no error. Its position
            // is kept in serverIndex, and serverUrl keeps the URL built for it.
            if (apiResult != null && apiError.getError() == null) serverIndex = n;
          }
        }
        else {
          apiError.clearErrors();
          path = FileUtils.concatFolder(serverUrl, "apis");
          Log.e("relats", path);
          connection = HttpUtils.requestUrlConnection(path, 1, HttpUtils.encodeParams(params), null, MainActivity.this.sessionId, 10000, apiError);
          newSessionId = HttpUtils.getSessionId(connection);
          if (!StringUtils.isEmpty(newSessionId)) MainActivity.this.sessionId = newSessionId;
          input = HttpUtils.getInputStream(connection, path, apiError);
          if (input != null && apiError.getError() == null) apiResult = StreamUtils.inputStreamToString(input, "utf-8", apiError);
          HttpUtils.disconnect(connection, apiError);
        }
        // When no body was read, the transport stays null and apiError already holds the network
        // error.
        if (apiResult != null) {
          try {
            apiTransport = json.fromJson(apiResult, ApiTransport.class);
            // Gson returns null for empty input. This is reported as the same JSON_ERROR as a
            // parse exception, so every decoding failure reaches the action handling in one form.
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
        if (apiError.getError() == null && apiTransport != null) {
            String result = apiTransport.getResult();
            // A null result counts as success. Only a non-null value other than "OK" becomes an
            // error, taken from the text "DESCRIPTION: <result>".
            if (result != null && !result.equals("OK")) {
              apiError.setErrorFromText("DESCRIPTION: " + result);
            }
        }
        // Without an "action" entry nothing is applied and no UI message is sent. Only busy is
        // cleared.
        String action = (String) params.get("action");
        // Every branch below starts from the page the activity currently shows. A branch changes
        // it only to move the UI elsewhere.
        int realPage = activity.page;
        if (action != null) {
          // These defaults hold for any action not matched below, including errors, so the UI is
          // refreshed with realPage. A branch that must stay silent has to set refresh to false
          // itself.
          boolean refresh = true;
          boolean changed = true;
          boolean push = true;
          String _action = "REFRESH";
          // Branches are tested in order, and the first match wins. The error checks go before any
          // per-action handling.
          if (apiError.getError() != null) {
            Log.e("relats", apiError.getError());
            // A LOGIN_ERROR is special only while logged in. When not logged in, it falls through
            // to the per-action handling like any other error.
            if (logged && apiError.getError().equals("LOGIN_ERROR")) {
              // For any action other than logout, the session is treated as lost and the UI goes
              // to page 12. A LOGIN_ERROR on logout itself exits the app instead.
              if (!action.equals("logout")) {
                logged = false;
                realPage = 12;
              }
              else appParams.exit();
            }
            else if (apiError.getError().equals("REQUEST_ERROR") || apiError.getError().equals("DATABASE_ERROR") || apiError.getError().equals("EMERGENCY_ERROR")) {
              // These server-side errors override the per-action handling below, whatever the
              // action was.
              realPage = 11;
            }
            else {
              if (action.equals("connect")) {
                realPage = 11;
              }
              else if (action.equals("login")) {
                if (apiError.getError().equals("USER_NOT_FOUND_ERROR")) {
                  errorMessage = activity.getResources().getString(R.string.error_user_not_found);
                  realPage = 12;
                }
                else if (apiError.getError().equals("USER_BANNED_ERROR")) {
                  // usuari must be non-null when a login is refused this way. The refused user is
                  // marked as eliminated rather than discarded.
                  usuari.setEliminat(true);
                  realPage = 2;
                }
                else if (apiError.getError().equals("AUTHENTICATION_ERROR")) {
                  errorMessage = activity.getResources().getString(R.string.error_authentication);
                  realPage = 12;
                }
                else realPage = 11;
              }
              else if (action.equals("getRelatosFamilia") || action.equals("getRelatosPropios") || action.equals("getRelatosNuevos") || action.equals("getRelatosMasValorados") || action.equals("getRelatosMasLeidos") || action.equals("getRelatosFavoritos")) {
                // currentFamilia must be set before any list request is made. Its error is
                // recorded on the family, and the UI is still refreshed.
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
                // On pages 18 and 19 a failed delete is not shown. On any other page the UI
                // refreshes.
                if (realPage == 18 || realPage == 19) refresh = false;
              }
              else if (action.equals("recuperarMensajes")) {
                if (realPage == 18 || realPage == 19) refresh = false;
              }
              else if (action.equals("crearRelato")) {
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
                // The error message is set only while page 7 is shown. On other pages refresh
                // stays true and errorMessage keeps its previous value.
                if (realPage == 7) {
                  errorMessage = activity.getResources().getString(R.string.error_publishing_error);
                  refresh = true;
                }
              }
              else if (action.equals("despublicarRelato")) {
                if (realPage == 7) {
                  errorMessage  = activity.getResources().getString(R.string.error_unpublishing_error);
                  refresh = true;
                }
              }
              else if (action.equals("eliminarRelato")) {
                if (realPage == 7) {
                  errorMessage = activity.getResources().getString(R.string.error_deleting_error);
                  refresh = true;
                }
              }
              else if (action.equals("recuperarRelato")) {
                if (realPage == 7) {
                  errorMessage = activity.getResources().getString(R.string.error_deleting_error);
                  refresh = true;
                }
              }
              else if (action.equals("validaRelato")) {
                if (realPage == 7) {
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
            // A successful connect rebuilds every family list and menu from the answer before any
            // page is chosen. The menus depend on the families built just before them.
            if (action.equals("connect")) {
              parameters = apiTransport.getParams();
              familiesRelats = MainActivity.this.initFamilies(apiTransport.getFamilies());
              familiesAutors = MainActivity.this.initFamiliesAutors();
              familiesMissatges = MainActivity.this.initFamiliesMissatges();
              menuFamilies = MainActivity.this.initMenuFamilies(familiesRelats);
              menuAutors = MainActivity.this.initMenuAutors(familiesAutors);
              // With a stored user, login is sent at once and this answer shows nothing. The login
              // answer then decides the page. Without a user, page 12 is shown when a minimum age
              // is set, otherwise page 2.
              if (usuari != null) {
                MainActivity.this.login(usuari);
                refresh = false;
              }
              else if (parameters.getMinAge() > 0) realPage = 12;
              else realPage = 2;
            }
            else if (action.equals("login")) {
              // validaUsuari may return null. The user is still saved and the families
              // re-filtered, and page 2 is shown either way.
              usuari = Usuari.validaUsuari(apiTransport.getUsuari());
              if (usuari != null) {
                // The password is taken from the request parameters, and the sound and vibration
                // options from settings, both defaulting to true.
                usuari.setPassword((String) params.get("password"));
                usuari.setVibrate(settings.getBoolean("com.sybenex.catalog.vibrate", true));
                usuari.setPlaySound(settings.getBoolean("com.sybenex.catalog.playSounds", true));
              }
              MainActivity.this.saveUsuari();
              MainActivity.this.showHideFamilies();
              realPage = 2;
            }
            else if (action.equals("directRegister")) {
              usuari = Usuari.validaUsuari(apiTransport.getUsuari());
              if (usuari != null) {
                usuari.setPassword((String) params.get("password"));
                usuari.setVibrate(settings.getBoolean("com.sybenex.catalog.vibrate", true));
                usuari.setPlaySound(settings.getBoolean("com.sybenex.catalog.playSounds", true));
              }
              MainActivity.this.saveUsuari();
              MainActivity.this.showHideFamilies();
              realPage = 2;
            }
            else if (action.equals("changeMyProfile")) {
              _action = "BACK";
              refresh = true;
            }
            else if (action.equals("logout")) {
              refresh = false;
              // A pending context switch is applied only after a successful logout. serverIndex is
              // reset so the next request rediscovers a server under the new context. The context
              // is saved, and page 1 is shown.
              if (newContext != null) {
                 realPage = 1;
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
              // List answers always replace the family's items. The UI refreshes only when page 4
              // still shows that same family, so an answer arriving after the user has moved on
              // updates the data silently.
              refresh = false;
              // params must hold an Integer under "idFamilia". A missing entry fails on unboxing
              // and another type fails the cast, either way on this worker thread.
              int idFamilia = (Integer) params.get("idFamilia");
              Familia familia = MainActivity.this.searchFamilia(familiesRelats, idFamilia);
              if (familia != null) {
                familia.clearItems();
                familia.addItems(apiTransport.getRelats());
                currentPage = apiTransport.getCurrentPage();
                totalPages = apiTransport.getTotalPages();
                if (realPage == 4 && familia.equals(currentFamilia))  refresh = true;
              }
            }
            else if (action.equals("getAutoresMasValorados") || action.equals("getAutoresNuevos") || action.equals("getAutoresEliminados") || action.equals("getAutoresMasSeguidos") || action.equals("getAutoresFavoritos") || action.equals("getAutoresEliminados") || action.equals("getAutoresSinValidar") || action.equals("getUsuariosNuevos")) {
              // Author lists fill the same way as relat lists, but with usuaris and page 5.
              refresh = false;
              int idFamilia = (Integer) params.get("idFamilia");
              Familia familia = searchFamilia(familiesAutors, idFamilia);
              if (familia != null) {
                familia.clearItems();
                familia.addItems(apiTransport.getUsuaris());
                currentPage = apiTransport.getCurrentPage();
                totalPages = apiTransport.getTotalPages();
                if (realPage == 5 && familia.equals(currentFamilia)) refresh = true;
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
                if (realPage == 5 && familia.equals(currentFamilia)) refresh = true;
              }
            }
            else if (action.equals("getComentariosRelato")) {
              refresh = false;
              int idRelato = (Integer) params.get("idRelato");
              if (currentRelat != null && currentRelat.equals(idRelato)) {
                currentRelat.setComentaris(apiTransport.getComentaris());
                if (realPage == 17) refresh = true;
              }
            }
            else if (action.equals("nextPage")) { // Descarregar següent pàgina de la família
              refresh = false;
              int idFamilia = (Integer) params.get("idFamilia");
              // nextPage looks the id up across all families. The family type decides which list
              // is appended: 0 relats, 1 usuaris, 2 missatges. Any other type appends nothing.
              Familia familia = MainActivity.this.searchFamilia(idFamilia);
              if (familia != null) {
                // Any other type appends nothing.
                if (familia.getType() == 0) familia.addItems(apiTransport.getRelats());
                else if (familia.getType() == 1) familia.addItems(apiTransport.getUsuaris());
                else if (familia.getType() == 2) familia.addItems(apiTransport.getMissatges());
                // The items are appended, not replaced, so the UI message says nothing changed. It
                // refreshes whenever the family is current, whatever the page.
                changed = false;
                currentPage = apiTransport.getCurrentPage();
                totalPages = apiTransport.getTotalPages();
                if (familia.equals(currentFamilia)) refresh = true;
              }
            }
            else if (action.equals("addFavoritos")) {
              // After adding a favourite, family -6 is emptied and requested again. Its own answer
              // refreshes it later.
              Familia familia = clearFamilia(-6);
              if (familia != null) getRelats(-6, familia.getId());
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
            else if (action.equals("getRelato")) {
              refresh = false;
              Relat relat = apiTransport.getRelat();
              if (realPage == 7 && Relat.equal(relat, currentRelat)) {
                currentRelat.copy(relat);
                refresh = true;
              }
            }
            else if (action.equals("getAutor")) {
              refresh = false;
              Usuari autor = apiTransport.getUsuari();
              if (realPage == 8 && Usuari.equal(autor, currentUsuari)) {
                currentUsuari.copy(autor);
                currentUsuari.addRelats(apiTransport.getRelats());
                refresh = true;
              }
            }
            else if (action.equals("getMensaje")) {
              refresh = false;
              Missatge missatge = apiTransport.getMissatge();
              if (realPage == 20 && Missatge.equal(missatge, currentMissatge)) {
                currentMissatge.copy(missatge);
                refresh = true;
              }
            }
            else if (action.equals("getMensajesRecibidos")) {
              refresh = false;
              // Received messages fill family -100 and refresh only on page 18. Sent messages use
              // -101 and page 19.
              Familia familia = searchFamilia(familiesMissatges, -100);
              if (familia != null) {
                 familia.clearItems();
                 familia.addItems(apiTransport.getMissatges());
                 currentPage = apiTransport.getCurrentPage();
                 totalPages = apiTransport.getTotalPages();
                 if (realPage == 18 && familia.equals(currentFamilia)) refresh = true;
              }
            }
            else if (action.equals("getMensajesEnviados")) {
              refresh = false;
              Familia familia = searchFamilia(familiesMissatges, -101);
              if (familia != null) {
                familia.clearItems();
                familia.addItems(apiTransport.getMissatges());
                currentPage = apiTransport.getCurrentPage();
                totalPages = apiTransport.getTotalPages();
                if (realPage == 19 && familia.equals(currentFamilia)) refresh = true;
              }
            }
            else if (action.equals("enviarMensaje")) {
              if (realPage == 21) {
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
              // The created relat is matched to the one being edited by title only. The third
              // argument of StringUtils.equals is false. A new Relat is made, so the previous
              // currentRelat object is left untouched.
              if (realPage == 22  && StringUtils.equals(relat.getTitol(), editRelat.getTitol(), false)) {
                currentRelat = new Relat();
                currentRelat.copy(relat);
                _action = "BACK";
                refresh = true;
              }
            }
            else if (action.equals("editarRelato")) {
              refresh = false;
              Relat relat = apiTransport.getRelat();
              if (realPage == 22 && relat != null && relat.equals(editRelat)) {
                currentRelat.copy(relat);
                _action = "BACK";
                refresh = true;
              }
            }
            else if (action.equals("publicarRelato")) {
              refresh = false;
              if (realPage == 7) {
                Relat relat = apiTransport.getRelat();
                if (relat != null && relat.equals(currentRelat)) {
                  currentRelat.copy(relat);
                  refresh = true;
                }
              }
            }
            else if (action.equals("despublicarRelato")) {
              refresh = false;
              if (realPage == 7) {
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
              if (realPage == 7 && relat != null && relat.equals(currentRelat)) {
                currentRelat.copy(relat);
                refresh = true;
              }
            }
            else if (action.equals("recuperarRelato")) {
              refresh = false;
              Relat relat = apiTransport.getRelat();
              if (realPage == 7 && relat != null && relat.equals(currentRelat)) {
                currentRelat.copy(relat);
                refresh = true;
              }
            }
            else if (action.equals("validaRelato")) {
              refresh = false;
              Relat relat = apiTransport.getRelat();
              if (realPage == 7 && relat != null && relat.equals(currentRelat)) {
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
              if (realPage == 8 && usuari != null && usuari.equals(currentUsuari)) {
                realPage = 8;
                currentUsuari.copy(usuari);
                refresh = true;
              }
            }
            else if (action.equals("restaurarUsuario")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              if (realPage == 8 && usuari != null && usuari.equals(currentUsuari)) {
                realPage = 8;
                currentUsuari.copy(usuari);
                refresh = true;
              }
            }
            else if (action.equals("validaFotoPerfil")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              if (realPage == 8 && usuari != null && usuari.equals(currentUsuari)) {
                realPage = 8;
                currentUsuari.copy(usuari);
                refresh = true;
              }
            }
            else if (action.equals("rebutjaFotoPerfil")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              if (realPage == 8 && usuari != null && usuari.equals(currentUsuari)) {
                realPage = 8;
                currentUsuari.copy(usuari);
                refresh = true;
              }
            }
            else if (action.equals("validarUsuario")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              if (realPage == 8 && usuari != null && usuari.equals(currentUsuari)) {
                realPage = 8;
                currentUsuari.copy(usuari);
                refresh = true;
              }
            }
            else if (action.equals("changeAutorProfile")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              if (realPage == 8 && usuari != null && usuari.equals(currentUsuari)) {
                currentUsuari.copy(usuari);
                realPage = 8;
                refresh = true;
              }
            }
            else if (action.equals("borrarRelatosAutor")) {
              refresh = false;
              Usuari usuari = apiTransport.getUsuari();
              if (realPage == 8 && Usuari.equal(usuari, currentUsuari)) {
                // The author's relats are replaced by the list in the answer, not merged with it.
                currentUsuari.clearRelats();
                currentUsuari.addRelats(apiTransport.getRelats());
                refresh = true;
              }
            }
            else if (action.equals("search")) {
              // A search answer with a usuari opens page 8, and one with a relat opens page 7.
              // Otherwise the result list is shown. refresh keeps its default of true in all three
              // cases.
              Usuari _usuari = apiTransport.getUsuari();
              Relat _relat = apiTransport.getRelat();
              apiTransport.getRelats();
              if (_usuari != null) {
                realPage = 8;
                currentUsuari = _usuari;
                // Page 8 is shown at once, and a second request loads the full user when the
                // answer held only part of it.
                if (!currentUsuari.getLoaded()) MainActivity.this.getUsuari(currentUsuari);
              }
              else if (_relat != null) {
                realPage = 7;
                currentRelat = _relat;
              }
              else {
                Familia familia;
                // An empty search goes to the relat results family, -14. A leading '@' uses the
                // author family, -60.
                String search = (String) params.get("search");
                
                // A search starting with '@' looks for authors
                if (search.length() > 0 && search.charAt(0) == '@') familia = MainActivity.this.searchFamilia(familiesAutors, -60);
                else familia = MainActivity.this.searchFamilia(familiesRelats, -14);
                if (familia != null) {
                  currentFamilia = familia;
                  currentFamilia.clearItems();
                  currentPage = apiTransport.getCurrentPage();
                  totalPages = apiTransport.getTotalPages();
                  // The family type decides which list fills it and which page opens: type 0 goes
                  // to page 4, type 1 to page 5. Any other type only clears the family and leaves
                  // the page unchanged.
                  if (familia.getType() == 0) {
                    currentFamilia.addItems(apiTransport.getRelats());
                    realPage = 4;
                    refresh = true;
                  }
                  else if (familia.getType() == 1) {
                    currentFamilia.addItems(apiTransport.getUsuaris());
                    realPage = 5;
                    refresh = true;
                  }
                }
              }
            }
            else if (action.equals("---")) {
              realPage = 2;
            }
          }
          // This runs on the worker thread, so the result reaches the UI as a handler message
          // carrying action, changed, push and page.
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
        // busy is cleared only when run finishes without an exception. A throw anywhere above
        // leaves it true.
        busy = false;
      }
    }).start();
  }

}
