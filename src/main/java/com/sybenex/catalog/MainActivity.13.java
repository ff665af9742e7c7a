package com.sybenex.catalog;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cat.lib.errors.ErrorEx;
import cat.lib.timers.Timezable;
import cat.lib.utils.SetUtils;
import cat.lib.utils.StringUtils;
import cat.lib.utils.ValidaUtils;
import com.sybenex.catalog.adapters.ComentarisListAdapter;
import com.sybenex.catalog.adapters.OnTouchImageAdapter;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Params;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.qcervol.mypubli.jdk.AppParams;
import com.qcervol.mypubli.jdk.PubliInterface;

public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface
{
    /**
     * Contexts the library screen accepts when the user types a new one.
     */
    public  static final String[] AVAILABLE_CONTEXT  = { "apps", "relatos", "recetas", "books", "karaoke" };

    private final int[][] TEXTURES;

    public String[][] SERVERS;

    public String context;
    /**
     * Set only when a context change is requested while a user is logged in; it is cleared once
     * the change is applied directly.
     */
    public String newContext;

    private int serverIndex;

    private Usuari usuari;
    private Usuari registerUsuari;
    private String errorMessage;

    private MainActivity activity;
    private Relat currentRelat;
    private Relat editRelat;					 // Relat que s'està editant.

    private int searchStyle; // 0= relat; 1= @usuari
    private String searchRelat;
    private String searchAutor;

    private Bitmap backgroundBitmap;
    private Params parameters;
    private AppParams appParams;


    /**
     * Rebuilds the registration form from registerUsuari, creating it on first use, and shows
     * errorMessage if one is pending.
     */
    private void refreshRegister()
    {
        if (registerUsuari == null)
        {
            registerUsuari = new Usuari();
        }

        // The background is reloaded when it is missing or its bitmap has been recycled.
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

        ePassword.setInputType(InputType.TYPE_CLASS_TEXT);
        eVerifyPassword.setInputType(InputType.TYPE_CLASS_TEXT);

        initEditText(eNick, registerUsuari.getNick(), defaultUsername);
        initEditText(eEmail, registerUsuari.getEmail(), defaultEmail);
        // Password fields are always reset to their default labels on refresh, so a failed attempt
        // requires typing them again.
        initEditText(ePassword, null, defaultPassword, true);
        initEditText(eVerifyPassword, null, defaultVerifyPassword, true);

        final ImageView socHome = (ImageView) findViewById(R.id.socHome);
        final ImageView socDona = (ImageView) findViewById(R.id.socDona);
        final ImageView socParella = (ImageView) findViewById(R.id.socParella);
        final ImageView socTrans = (ImageView) findViewById(R.id.socTrans);

        // Sexe codes: home 0, dona 1, trans 2, parella 3. The numbering does not follow the order
        // of the buttons.
        socHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registerUsuari.setSexe(0);
                refreshRegisterSexe();
            }
        });

        socDona.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registerUsuari.setSexe(1);
                refreshRegisterSexe();
            }
        });

        socParella.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registerUsuari.setSexe(3);
                refreshRegisterSexe();
            }
        });

        socTrans.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registerUsuari.setSexe(2);
                refreshRegisterSexe();
            }
        });

        final DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
        // DatePicker months are 0-based. The stored month is passed straight through, in the order
        // year, month, day.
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

                // A field still holding its default label counts as empty and becomes null.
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
                // The argument order here is day, month, year, unlike updateDate above.
                registerUsuari.setDataNaixement(dia, mes, any);

                // Cleared before validating so a stale message from an earlier attempt is not
                // shown again.
                errorMessage = null;

                // Checks run in order and only the first failure is reported. Nick and password
                // need at least 6 characters, and the age check runs only after every field check
                // passes.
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
                    // The form is locked while register() runs so it cannot be edited or submitted
                    // again. Only the nick and email are stored on registerUsuari; the passwords
                    // go straight to register().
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


        // Every refresh re-enables the form, undoing the lock set when the form was submitted.
        eNick.setEnabled(true);
        eEmail.setEnabled(true);
        ePassword.setEnabled(true);
        eVerifyPassword.setEnabled(true);
        btnOk.setEnabled(true);
    }

    private void refreshSearchStyle()
    {
        final LinearLayout searchRelatSurface = (LinearLayout) findViewById(R.id.searchRelatSurface);
        final LinearLayout searchUsuariSurface = (LinearLayout) findViewById(R.id.searchUsuariSurface);
        final ImageView btnSearchRelat = (ImageView) findViewById(R.id.btnSearchRelat);
        final ImageView btnSearchUsuari = (ImageView) findViewById(R.id.btnSearchUsuari);

        // Both icons start disabled, then the active mode's icon is lit. A searchStyle other than
        // 0 or 1 leaves both disabled and the surfaces untouched.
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
                    // Before switching to the other mode, the text of the field being switched to
                    // is saved into its search variable.
                    searchAutor = eSearchUsuari.getText().toString();
                    searchStyle = 1;
                    refreshSearchStyle();
                }

            });

            eSearchRelat.requestFocus();
            // The button of the active mode loses its listener, so tapping it again does nothing.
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

    /**
     * Refreshes the header, tabs and tools before the search fields, then fills the fields from
     * the last saved search texts.
     */
    private void refreshSearch()
    {
        refreshHead();
        refreshTabs();
        refreshTools();
        // The search style is set up before the fields are filled from searchRelat and
        // searchAutor.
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

                // Only the active mode's text is searched. Empty text starts no search, and an
                // author search gets an "@" prefix, so "joan" becomes "@joan".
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

        final LinearLayout comentarisSurface = (LinearLayout) findViewById(R.id.comentarisSurface);
        comentarisSurface.setBackgroundResource(TEXTURES[0][0]);

        final ListView listView = (ListView) findViewById(R.id.listView);
        final ComentarisListAdapter comentarisAdapter = new ComentarisListAdapter(MainActivity.this, currentRelat);
        listView.setAdapter(comentarisAdapter);

        final ImageView btnSend = (ImageView) findViewById(R.id.btnSend);
        final EditText eMissatge = (EditText) findViewById(R.id.eMissatge);

        // Only a validated user can write and send comments. Otherwise the field is disabled and
        // the send button uses the disabled icons.
        if (usuari == null || !usuari.isValidat())
        {
            eMissatge.setEnabled(false);
            btnSend.setImageResource(R.drawable.icona_send_disabled_off);
            btnSend.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, 22, R.drawable.icona_send_disabled_on, R.drawable.icona_send_disabled_off));
        }
        else
        {
            eMissatge.setEnabled(true);
            btnSend.setImageResource(R.drawable.icona_send_off);
            btnSend.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, 22, R.drawable.icona_send_on, R.drawable.icona_send_off));
        }
    }

    private void refreshAboutUs()
    {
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
                openUrl("https://play.google.com/store/apps/details?id=com.sybenex.catalog");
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
                openUrl("https://www.facebook.com/example-page");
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
        // If the package lookup fails, the label shows null as the name and -1 as the code instead
        // of failing.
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

        // serverIndex must be a valid row of SERVERS here; column 0 is used both as the label and
        // as the host in the link.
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
                // Reads serverIndex and context at click time, so the link follows any later
                // change to them.
                openUrl("http://" + SERVERS[serverIndex][0] + "/" + context);
            }
        });
    }

    private void refreshBiblioteca()
    {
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
                // A new context is accepted only if it differs from the current one and appears in
                // AVAILABLE_CONTEXT. Any other input leaves all state unchanged.
                if (!StringUtils.equals(text, context, false) && SetUtils.stringInArray(text, true, AVAILABLE_CONTEXT))
                {
                    // With a logged-in user, the requested context is kept in newContext and
                    // logout() runs. context itself is not changed on this path.
                    newContext = text;
                    if (usuari != null)
                    {
                        logout();
                    }
                    else
                    {
                        // Without a user, the switch takes effect at once. The server index resets
                        // to -1, context takes the new value, and newContext is cleared before
                        // saving and refreshing.
                        serverIndex = -1;
                        context = newContext;
                        newContext = null;

                        saveContext();
                        refresh(1);
                    }
                }
            }
        });
    }

    /**
     * Returns the index of a non-null entry whose id equals idFamilia, or 0 when none matches.
     * Null entries are skipped, and an empty list returns 0.
     */
    private int searchFamiliaInList(int idFamilia, Familia[] list)
    {
        int trobat = 0;
        // The scan stops at the first match found at an index above 0. A match at index 0 leaves
        // trobat at 0, so scanning continues.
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

        // The photo section is shown only when the edited relat's id is not -1; otherwise the
        // whole section is hidden.
        if (editRelat.getId() != -1)
        {
            foto1Surface.setVisibility(View.VISIBLE);

            final LinearLayout downloadingFoto = (LinearLayout) findViewById(R.id.downloadingFoto);

            final LinearLayout foto1Layout = (LinearLayout) findViewById(R.id.downloadingFoto);
            final ImageView foto1 = (ImageView) findViewById(R.id.foto1);
            final ImageView foto1_delete = (ImageView) findViewById(R.id.foto1_delete);

            // Keeps the image aspect ratio in integer math. For example, a width of 300 with image
            // params 600 wide by 400 high gives 300 * 400 / 600 = 200. getImageWidth() must not be
            // 0.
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
                    openComboActivity(1, getResources().getString(R.string.sourceCaption), options);
                }
            });

            foto1_delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clears the image on the model first, then through clearRelatImage. The
                    // redraw then falls into the no-image branch, showing the empty placeholder
                    // and hiding the delete button.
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
}
