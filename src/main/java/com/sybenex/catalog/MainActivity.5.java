package com.sybenex.catalog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.timers.Timezable;
import cat.lib.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sybenex.catalog.classes.ApiTransport;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.MenuItem;
import com.sybenex.catalog.classes.Params;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.sybenex.catalog.utils.AppUtils;
import com.qcervol.mypubli.jdk.AppParams;
import com.qcervol.mypubli.jdk.PubliInterface;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface
{
    private MainActivity activity;
    private AppHandler handler;
    private SharedPreferences settings;
    private Gson json;
    private AppParams appParams;

    /**
     * Height/width ratio used by cropImage. 1.0 gives square images.
     */
    public static double PROPORCIO_FOTOS = 1.0;
    private final int[][] MENU_COLOURS;
    
    private String sessionId;
    public String context;
    private String serverUrl;

    private int page;

    private String idioma;

    private boolean googlePlayVoted;
    private int execucions;

    private boolean writeStorageGranted;

    private Usuari usuari;
    private ErrorEx apiError; 
    private Params parameters;

    private Familia[] familiesRelats;
    private Familia[] familiesAutors;
    private Familia[] familiesMissatges;

    private MenuItem[] menuFamilies;
    private MenuItem[] menuAutors;

	private Relat editRelat;

    /**
     * Density factor used by getPixels to convert dp to pixels.
     */
    private float SCALE;

    /**
     * Fixed-length list with the newest entry first, persisted as JSON by saveConfig.
     */
    private Relat[] seguirLeyendo;

    /**
     * The upload runs on its own thread. The only thing handed back to the UI is a
     * REFRESH_RELAT_PHOTO message posted through handler.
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

                // A null response means the upload itself failed. transport then stays null and no
                // refresh is sent.
                if (data != null)
                {
                    try
                    {
                        transport = json.fromJson(data, ApiTransport.class);

                        // Every parse failure records the same JSON_ERROR on apiError and leaves
                        // transport null.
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
                        // Only the image of the relat being edited is replaced with the one the
                        // server returns.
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
     * Reads the temp file, scales its shorter side to the smaller profile dimension, crops it by
     * PROPORCIO_FOTOS, and writes it back to the same path before dispatching by page.
     */
    private void sendFotoUsuari()
    {
        int min = parameters.getProfileWidth();

        if (parameters.getProfileHeight() < min)
            min = parameters.getProfileHeight();

        String filename = FileUtils.concatFolder("sdcard/Android/data/com.sybenex.catalog/cache/temp/", "temp.jpg");

        Bitmap bitmap = BitmapFactory.decodeFile(filename);

        bitmap = resizeImage(bitmap, min);
        bitmap = cropImage(bitmap);

        AppUtils.saveImage(filename, bitmap, AppUtils.PROFILE_IMAGE_QUALITY, new ErrorEx());
        bitmap.recycle();

        if (page == 9)
            sendFotoUsuari(filename);
        else if (page == 22)
            sendFotoRelat(filename);
    }

    /**
     * Scales the image so its shorter side equals min and keeps the aspect ratio. For example,
     * 4000x3000 with min 600 gives 800x600. The input bitmap is recycled, so callers must only use
     * the returned one.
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
     * Crops the centre of the image to a height/width ratio of PROPORCIO_FOTOS, using the full
     * width when it fits. With 1.0, an 800x600 image gives 600x600 at x offset 100. The input
     * bitmap is recycled.
     */
    public Bitmap cropImage(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int newWidth = width;
        int newHeight = (int) (newWidth * PROPORCIO_FOTOS);

        // The full width would need more height than the image has, so the height is capped
        // instead and the width is derived from it.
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
     * Crops the centre of the image to the height/width ratio of the target size. For a 400x300
     * target, the ratio is 0.75, so an 800x600 image is kept whole and an 800x800 image becomes
     * 800x600 at y offset 100. The input bitmap is recycled.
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
                String filename = FileUtils.concatFolder("sdcard/Android/data/com.sybenex.catalog/cache/temp/", "temp.jpg");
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
                    int width = parameters.getProfileWidth();
                    int height = parameters.getProfileHeight();

                    // Page 22 uses the image dimensions, and every other page uses the profile
                    // dimensions.
                    if (page == 22)
                    {
                        width = parameters.getImageWidth();
                        height = parameters.getImageHeight();
                    }

                    int min = width;

                    if (height < min)
                        min = height;

                    Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));

                    bitmap = resizeImage(bitmap, min);

                    // A square target uses the PROPORCIO_FOTOS crop, and any other shape is cut to
                    // the target's own ratio.
                    if (width == height)
                        bitmap = cropImage(bitmap);
                    else
                        bitmap = cutImage(bitmap, width, height);

                    AppUtils.saveImage(filename, bitmap, AppUtils.PROFILE_IMAGE_QUALITY, error);
                    bitmap.recycle();
                }

                // The upload starts only when nothing was recorded on error. A missing stream or a
                // failed save stops it here.
                if (error.getError() == null)
                {
                    if (page == 9)
                        sendFotoUsuari(filename);
                    else if (page == 22)
                        sendFotoRelat(filename);
                }
            }
        }
    }

    /* Utilities */

    public boolean isTablet()
    {
        // Masks out the size bits of screenLayout. Large and extra-large screens count as tablets.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public String getServerUrl()
    {
        return serverUrl;
    }

    public int getPixels(int dp)
    {
        // Adding 0.5 before truncating rounds to the nearest pixel. With SCALE 1.5, 3 dp gives 4.5
        // + 0.5, so 5.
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

    /**
     * Keeps a fixed-length list with the newest entry at index 0. The array length never changes,
     * so shifting right drops the last entry.
     */
    private void addSeguirLeyendo(Relat relat)
    {
        if (relat != null)
        {
            int trobat = -1;

            for (int cont1 = 0; trobat == -1 && cont1 < seguirLeyendo.length; cont1++)
                if (seguirLeyendo[cont1] != null && seguirLeyendo[cont1].equals(relat.getId()))
                    trobat = cont1;

            if (trobat == -1)
            {
                // Each slot takes the value from the slot before it, starting at the end, so
                // nothing is overwritten before it is copied.
                for (int cont2 = seguirLeyendo.length - 1; cont2 > 0; cont2--)
                    seguirLeyendo[cont2] = seguirLeyendo[cont2 - 1];

                seguirLeyendo[0] = relat;
            }
        }
    }

    /**
     * The field keeps the lowercased value, while appParams and the Locale receive the argument as
     * passed. The choice is persisted at once through saveConfig.
     */
    private void setIdioma(String idioma)
    {
        this.idioma = StringUtils.toLowerCase(idioma);
        appParams.setAppLanguage(idioma);

        Locale locale = new Locale(idioma);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;

        // Updates the base context's resources so that strings loaded afterwards use the new
        // locale.
        getBaseContext().getResources().updateConfiguration(config, null);

        saveConfig();
    }

    private Familia[] initFamilies(Familia[] familiesList)
    {
        Familia[] families;

        // Fourteen fixed entries always come first, and any entries from familiesList follow from
        // index 14. A null list gives just the fourteen.
        if (familiesList != null)
            families = new Familia[14 + familiesList.length];
        else
            families = new Familia[14];

        boolean isAdmin = usuari != null && usuari.isAdmin();

        // Visibility is set here and recomputed by showHideFamilies. Any change to these ids or
        // flags must be made in both places.
        families[0] = new Familia(-3, "#es:Novedades#en:New#", true, 0);
	    families[1] = new Familia(-11, "#es:Seguir leyendo#en:Keep reading#", parameters.getEditable(), 0);

        families[2] = new Familia(-4, "#es:M\u00e1s valorados#en:Top rated#", true, 0);
        families[3] = new Familia(-5, "#es:M\u00e1s leidos#en:Most readed#", true, 0);

	    families[4] = new Familia(-2, "#es:Mis relatos#en:My stories#", isAdmin || parameters.getEditable(), 0);
        families[5] = new Familia(-6, "#es:Mis favoritos#en:Favorites#", true, 0);
        families[6] = new Familia(-8, "#es:En edici\u00f3n#en:In edition#", isAdmin, 0);
        families[7] = new Familia(-7, "#es:Sin validar#en:Unvalidated#", isAdmin, 0);
        families[8] = new Familia(-12, "#es:Eliminados#en:Deleted#", isAdmin, 0);
        families[9] = new Familia(-13, "#es:Denunciados#en:Complaints#", isAdmin, 0);
        families[10] = new Familia(-14, "#es:Buscar#en:Search#", false, 0);
        families[11] = new Familia(-16, "", true, 0);
        families[12] = new Familia(-9, "#es:Audio relatos#en:Audio stories#", true, 0);
        families[13] = new Familia(-10, "#es:Grandes series#en:Big stories#", true, 0);

        if (familiesList != null)
        {
            for (int cont1 = 0; cont1 < familiesList.length; cont1++)
                families[14 + cont1] = familiesList[cont1];
        }

        // Only entries from index 12 onward are sorted, so the twelve fixed entries keep their
        // order. The two fixed entries at 12 and 13 are sorted by name together with the entries
        // appended from familiesList.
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
     * Builds one menu item per family. Known ids get a colour from MENU_COLOURS and an icon, taken
     * in row pairs, and other ids keep whatever MenuItem sets by default.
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
                if (familia.getId() == -3)
                    menuFamilies[cont1].setParams(MENU_COLOURS[0][0], R.drawable.picto_novedades);
                else if (familia.getId() == -11)
                    menuFamilies[cont1].setParams(MENU_COLOURS[0][1], R.drawable.picto_seguir_leyendo);
                else if (familia.getId() == -4)
                    menuFamilies[cont1].setParams(MENU_COLOURS[1][0], R.drawable.picto_mas_valorados);
                else if (familia.getId() == -5)
                    menuFamilies[cont1].setParams(MENU_COLOURS[1][1], R.drawable.picto_mas_leidos);
                else if (familia.getId() == -2)
                    menuFamilies[cont1].setParams(MENU_COLOURS[2][0], R.drawable.picto_en_edicion);
                else if (familia.getId() == -6)
                    menuFamilies[cont1].setParams(MENU_COLOURS[2][1], R.drawable.picto_favoritos);
                else if (familia.getId() == -8)
                    menuFamilies[cont1].setParams(MENU_COLOURS[3][0], R.drawable.picto_en_edicion);
                else if (familia.getId() == -7)
                    menuFamilies[cont1].setParams(MENU_COLOURS[3][1], R.drawable.picto_sin_validar);
                else if (familia.getId() == -12)
                    menuFamilies[cont1].setParams(MENU_COLOURS[4][0], R.drawable.picto_en_edicion);
                else if (familia.getId() == -13)
                    menuFamilies[cont1].setParams(MENU_COLOURS[4][1], R.drawable.picto_sin_validar);
        }

        return menuFamilies;
    }

    /**
     * All author entries pass 1 as the last argument, where story entries pass 0 and message
     * entries pass 2. Admin-only entries follow isAdmin, and Buscar is created hidden.
     */
    private Familia[] initFamiliesAutors()
    {
        Familia[] familiesAutors = new Familia[11];
        boolean isAdmin = usuari != null && usuari.isAdmin();	

        familiesAutors[0] = new Familia(-50, "Autores nuevos", true, 1);
        familiesAutors[1] = new Familia(-51, "En l\u00ednea", true, 1);
        familiesAutors[2] = new Familia(-52, "M\u00e1s valorados", true, 1);
        familiesAutors[3] = new Familia(-53, "M\u00e1s seguidos", true, 1);
        familiesAutors[4] = new Familia(-55, "Todos", true, 1);
        familiesAutors[5] = new Familia(-58, "Autores favoritos", true, 1);
        familiesAutors[6] = new Familia(-59, "Usuarios nuevos", isAdmin, 1);
        familiesAutors[7] = new Familia(-54, "Usuarios", isAdmin, 1);
        familiesAutors[8] = new Familia(-56, "Eliminados", isAdmin, 1);
        familiesAutors[9] = new Familia(-57, "Sin validar", isAdmin, 1);
        familiesAutors[10] = new Familia(-60, "Buscar", false, 1);

        return familiesAutors;
    }

    private Familia[] initFamiliesMissatges()
    {
        Familia[] familiesMissatges = new Familia[2];

        familiesMissatges[0] = new Familia(-100, "Mensajes recibidos", true, 2);
        familiesMissatges[1] = new Familia(-101, "Mensajes enviados", true, 2);

        return familiesMissatges;
    }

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

            if (familia.getId() == -50)
                menuAutors[cont1].setParams(MENU_COLOURS[0][0], R.drawable.picto_novedades);
            else if (familia.getId() == -51)
                menuAutors[cont1].setParams(MENU_COLOURS[0][1], R.drawable.picto_en_linea);
            else if (familia.getId() == -52)
                menuAutors[cont1].setParams(MENU_COLOURS[1][0], R.drawable.picto_mas_valorados);
            else if (familia.getId() == -53)
                menuAutors[cont1].setParams(MENU_COLOURS[1][1], R.drawable.picto_mas_seguidos);
            else if (familia.getId() == -55)
                menuAutors[cont1].setParams(MENU_COLOURS[2][0], R.drawable.picto_todos);
            else if (familia.getId() == -58)
                menuAutors[cont1].setParams(MENU_COLOURS[2][1], R.drawable.picto_favoritos);
            else if (familia.getId() == -59)
                menuAutors[cont1].setParams(MENU_COLOURS[3][0], R.drawable.picto_en_linea);
            else if (familia.getId() == -54)
                menuAutors[cont1].setParams(MENU_COLOURS[3][1], R.drawable.picto_en_linea);
            else if (familia.getId() == -56)
                menuAutors[cont1].setParams(MENU_COLOURS[4][0], R.drawable.picto_autores_eliminados);
            else if (familia.getId() == -57)
                menuAutors[cont1].setParams(MENU_COLOURS[4][1], R.drawable.picto_autores_eliminados);
        }

        return menuAutors;
    }

    /**
     * Recomputes the admin-dependent visibility, for example after the user changes. The menus are
     * rebuilt afterwards because they are built from these families.
     */
    private void showHideFamilies()
    {
        boolean isAdmin = usuari != null && usuari.isAdmin();
	
	    for (int cont1 = 0; cont1 < familiesRelats.length; cont1++)
        {
            Familia familia = familiesRelats[cont1];

            if (familia.getId() == -8)
                familia.setVisible(isAdmin);
            else if (familia.getId() == -7)
                familia.setVisible(isAdmin);
            else if (familia.getId() == -12)
                familia.setVisible(isAdmin);
            else if (familia.getId() == -13)
                familia.setVisible(isAdmin);
            else if (familia.getId() == -2)
                familia.setVisible(isAdmin || parameters.getEditable());
        }

        for (int cont1 = 0; cont1 < familiesAutors.length; cont1++)
        {
            Familia familia = familiesAutors[cont1];

            if (familia.getId() == -56)
                familia.setVisible(isAdmin);
            else if (familia.getId() == -57)
                familia.setVisible(isAdmin);
            else if (familia.getId() == -54)
                familia.setVisible(isAdmin);
            else if (familia.getId() == -59)
                familia.setVisible(isAdmin);
        }

        menuFamilies = initMenuFamilies(familiesRelats);
        menuAutors = initMenuAutors(familiesAutors);

		// Clears the lists labelled favourites, my stories and favourite authors after the menus
		// are rebuilt.
		clearFamilia(-6);
		clearFamilia(-2);
		clearFamilia(-58);
    }

    /**
     * Index 0 is always the -1 default entry. The remaining slots hold visible families with
     * non-negative ids, so built-in negative-id entries are excluded.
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

        // This condition must match the counting loop above, or the array size and the number of
        // entries written will disagree.
        for (int cont1 = 0; cont1 < familiesRelats.length; cont1++)
            if (familiesRelats[cont1] != null && familiesRelats[cont1].getId() >= 0 && familiesRelats[cont1].getVisible())
            {
                res[index] = familiesRelats[cont1];
                index++;
            }

        return res;
    }

    /**
     * Persists language, vote flag, execution count, debug flag and the keep-reading list. commit
     * writes synchronously.
     */
    private void saveConfig()
    {
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("com.sybenex.catalog.language", idioma);
        editor.putBoolean("com.sybenex.catalog.votat", googlePlayVoted);
        editor.putInt("com.sybenex.catalog.execucios", execucions);
        editor.putBoolean("com.sybenex.catalog.debug", appParams.isDebug());

        String seguirLeyendoStr = null;

        // Sets the relat field of each entry to null before serializing, so that field is not
        // stored. This also changes the entries held in memory.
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

        // When serialization fails, the previously stored list is left as it was.
        if (seguirLeyendoStr != null)
            editor.putString("com.sybenex.catalog.seguirLeyendo", seguirLeyendoStr);

        editor.commit();
    }

    private void saveContext()
    {
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("com.sybenex.catalog.context", context);
        
        // Putting null for a key in SharedPreferences removes it, so the saved username and key
        // are cleared along with the context update.
        editor.putString("com.sybenex.catalog.username", null);
        editor.putString("com.sybenex.catalog.key", null);

        editor.commit();
    }
}
