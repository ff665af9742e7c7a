package com.sybenex.catalog;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Toast;

import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.timers.Timezable;
import cat.lib.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sybenex.catalog.classes.ApiTransport;
import com.sybenex.catalog.classes.Comentari;
import com.sybenex.catalog.classes.Missatge;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.sybenex.catalog.utils.AppUtils;
import com.qcervol.mypubli.jdk.AppParams;
import com.qcervol.mypubli.jdk.PubliInterface;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface {

    /**
     * [Relat]
     */
    public void getRelats(int list, int idFamilia) {
        Map<String, Object> params = new HashMap<String, Object>();
        // List codes run from -1 to -13; -11 is not mapped. A code with no branch leaves the
        // "action" entry out, yet the request is still sent with idFamilia and json.
        if (list == -1) {
            params.put("action", "getRelatosFamilia");
        } else if (list == -2) {
            params.put("action", "getRelatosPropios");
        } else if (list == -3) {
            params.put("action", "getRelatosNuevos");
        } else if (list == -4) {
            params.put("action", "getRelatosMasValorados");
        } else if (list == -5) {
            params.put("action", "getRelatosMasLeidos");
        } else if (list == -6) {
            params.put("action", "getRelatosFavoritos");
        } else if (list == -7) {
            params.put("action", "getRelatosSinValidar");
        } else if (list == -8) {
            params.put("action", "getRelatosEnEdicion");
        } else if (list == -9) {
            params.put("action", "getAudioRelatos");
        } else if (list == -10) {
            params.put("action", "getGrandesSeries");
        } else if (list == -12) {
            params.put("action", "getRelatosEliminados");
        } else if (list == -13) {
            params.put("action", "getRelatosDenunciados");
        }
        params.put("idFamilia", idFamilia);
        params.put("json", "true");
        api(params);
    }

    public void getUsuaris(int list, int idFamilia) {
        Map<String, Object> params = new HashMap<String, Object>();
        // User list codes run from -50 to -59. As with getRelats, an unmapped code sends the
        // request with no "action" entry.
        if (list == -52) {
            params.put("action", "getAutoresMasValorados");
        } else if (list == -50) {
            params.put("action", "getAutoresNuevos");
        } else if (list == -59) {
            params.put("action", "getUsuariosNuevos");
        } else if (list == -54) {
            params.put("action", "getAllUsuarios");
        } else if (list == -51) {
            params.put("action", "getLoggedUsuarios");
        } else if (list == -55) {
            params.put("action", "getAllAutores");
        } else if (list == -56) {
            params.put("action", "getAutoresEliminados");
        } else if (list == -53) {
            params.put("action", "getAutoresMasSeguidos");
        } else if (list == -58) {
            params.put("action", "getAutoresFavoritos");
        } else if (list == -56) {
            params.put("action", "getAutoresEliminados");
        } else if (list == -57) {
            params.put("action", "getAutoresSinValidar");
        }
        params.put("idFamilia", idFamilia);
        params.put("json", "true");
        api(params);
    }

    /**
     * Argument order is (idFamilia, list), the reverse of getRelats and getUsuaris. The list code
     * goes to the server unchanged, so it must be one of the codes those methods use.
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

    public void getUsuari(Usuari usuari) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "getAutor");
        params.put("nick", usuari.getNick());
        params.put("json", "true");
        // loadRelats asks for the author's stories in the same reply.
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

    public void votarRelat(Relat relat) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "votarRelato");
        params.put("idRelato", relat.getId());
        // The vote sent is the relat's personal rating, so set it before calling.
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
        // The flags are sent as booleans. poca_calidad goes out as "calidad" and
        // contenido_inadecuado as "contenido".
        params.put("plagio", plagio);
        params.put("calidad", poca_calidad);
        params.put("contenido", contenido_inadecuado);
        params.put("otras", otras);
        params.put("comentarios", comentaris);
        params.put("json", "true");
        api(params);
    }

    public void eliminarMensajes(String ids, int list) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "eliminarMensajes");
        // "list" carries the ids string and "status" carries the list code. The nick comes from
        // the logged-in user field, so usuari must already be set.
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

    public void changeAutorProfile(Usuari admin) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "changeAutorProfile");
        params.put("nick", admin.getNick());
        // Unlike changeMyProfile, this also sends the user type, for the user whose nick is given.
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
        params.put("action", "logout");
        api(params);
    }

    public void ping() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "ping");
        // Each ping carries the current language so replies come back in it.
        params.put("lang", idioma);
        api(params);
    }

    public void connect() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "connect");
        params.put("lang", idioma);
        api(params);
    }

    private boolean appFocused;
    private String serverUrl;

    @Override
    public boolean isInFront() {
        return appFocused;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume and cleared before super.onPause, so isInFront is true only
        // while the activity is in the foreground.
        appFocused = true;
    }

    @Override
    public void onPause() {
        appFocused = false;
        super.onPause();
    }

    private boolean writeStorageGranted;
    private boolean askForPermisions;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1: image source chooser, 2: camera, 3: gallery picker
        if (requestCode == 1) {
            if (resultCode == 0) {
                openCamera();
            } else if (resultCode == 1) {
                openGallery();
            }
        } else if (requestCode == 2) {
            if (resultCode == 0) {
                sendFotoUsuari();
            }
        } else if (requestCode == 3) {
            if (data != null) {
                sendGalleryImage(data);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The ads and params helper is torn down before the base class destroys the activity.
        appParams.destroy();
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String action = "REFRESH";
            boolean needRefresh = false;
            // On page 7 the reading position is kept through addSeguirLeyendo only when the story
            // was scrolled past the top. The story body is then cleared from currentRelat either
            // way.
            if (page == 7 && currentRelat != null) {
                if (currentRelat.getScrollY() > 0) {
                    addSeguirLeyendo(currentRelat);
                }
                currentRelat.setRelat(null);
            }
            if (page == 2 || page == 3 || page == 11 || page == 1) {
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
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public void finish() {
        // The config is written on every call to finish, before the base class ends the activity.
        saveConfig();
        super.finish();
    }

    /**
     * [GUI controller]
     */

    private AppParams appParams;
    private String sessionId;
    private int page;
    private Gson json;
    private AppHandler handler;
    private Usuari usuari;
    private ErrorEx apiError;
    private MainActivity activity;
    private String idioma;
    private Relat currentRelat;

    @Override
    public void onHandle(final AppParams sender, final String action, final String data) {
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
    public boolean newPackage(String p1) {
        return false;
    }

    @Override
    public boolean promoteApp(String p1) {
        return false;
    }

    /**
     * Request codes match the checkPermision calls: 0 is storage, 1 is the camera path and 2 the
     * gallery path. On a grant, 1 and 2 call openCamera or openGallery again, so an action blocked
     * by a prompt resumes by itself. Only the first entry of result is read, and 0 means granted.
     * An empty result counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int request, final String permisions[], final int[] result) {
        askForPermisions = false;
        if (result.length > 0 && result[0] == 0) {
            if (request == 0) {
                writeStorageGranted = true;
            } else if (request == 1) {
                openCamera();
            } else if (request == 2) {
                openGallery();
            }
        } else {
            if (request == 0) {
                writeStorageGranted = false;
                // Refuses only the storage permission; refresh(14) redraws with
                // writeStorageGranted false. The base class is called only on this refusal branch.
                refresh(14);
            }
            super.onRequestPermissionsResult(request, permisions, result);
        }
    }

    /**
     * Returns true without asking below API 23, where permissions are granted at install. From 23
     * on, a result of 0 from checkSelfPermission means granted. When ask is set it starts the
     * system request and returns false, so the caller must wait for onRequestPermissionsResult to
     * run it again under the same request code.
     */
    private boolean checkPermision(final String name, final int request, final boolean ask) {
        boolean res = true;
        if (Build.VERSION.SDK_INT >= 23) {
            int searchStorage = checkSelfPermission(name);
            if (searchStorage == 0) {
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

    private boolean checkPermision(final String s, final int n) {
        return checkPermision(s, n, true);
    }

    private void openCamera() {
        // Both checks use request code 1, and && stops at the first missing permission. So the
        // camera prompt comes first, and the rerun after that grant goes on to ask for storage.
        // The camera activity starts only once both are held.
        if (checkPermision("android.permission.CAMERA", 1) &&
                checkPermision("android.permission.WRITE_EXTERNAL_STORAGE", 1)) {
            String photoPath = FileUtils.concatFolder("sdcard/Android/data/com.sybenex.catalog/cache/temp/", "temp.jpg");
            // The old temp.jpg is removed so a leftover file is never taken for the new shot. The
            // error holder is not read afterwards, so failing to delete, for example when no file
            // exists yet, does not stop the camera.
            ErrorEx ex = new ErrorEx();
            FileUtils.deleteFile(photoPath, ex);
            Intent intent = new Intent(activity, CameraActivity.class);
            startActivityForResult(intent, 2);
        }
    }

    private void openGallery() {
        // Request code 2 makes a storage grant lead straight back into openGallery.
        if (checkPermision("android.permission.WRITE_EXTERNAL_STORAGE", 2)) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            startActivityForResult(intent, 3);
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
        if (appParams.isDebug()) {
            // Only in debug builds. status must be a valid index into REWARDED_STATUS, or the
            // lookup throws.
            Toast.makeText(this, "Reward video status: " + PubliInterface.REWARDED_STATUS[status] + " " + appParams.getRewardedId(), Toast.LENGTH_LONG).show();
        }
    }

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
                // A null response skips parsing and leaves transport null, so nothing is
                // refreshed. Each parse failure and a null parse result record the same JSON_ERROR
                // in apiError, differing only in the EXCEPTION text.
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
                    // This local usuari is the one sent back by the server and hides the field.
                    // Only its image is copied onto the logged-in user, owner.usuari, and the
                    // message is posted only when the server returned a user.
                    final Usuari usuari = transport.getUsuari();
                    if (usuari != null) {
                        owner.usuari.setImage(usuari.getImage());
                        needRefresh = true;
                    }
                }
                if (needRefresh) {
                    final Message message = MainActivity.this.handler.obtainMessage();
                    final Bundle bundle = new Bundle();
                    // changed=false with the current page asks the handler to redraw just the
                    // profile photo on the page in view.
                    bundle.putString("action", "REFRESH_PROFILE_PHOTO");
                    bundle.putBoolean("changed", false);
                    bundle.putInt("page", MainActivity.this.page);
                    message.setData(bundle);
                    MainActivity.this.handler.sendMessage(message);
                }
            }
        })).start();
    }

}
