package com.sybenex.catalog;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import cat.lib.timers.Timezable;
import cat.lib.utils.StringUtils;
import com.sybenex.catalog.adapters.OnTouchImageAdapter;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Missatge;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.qcervol.mypubli.jdk.PubliInterface;
import java.util.Calendar;
import java.util.Date;

/**
 * Single activity whose private refresh methods each redraw one screen from the current* and edit*
 * fields below; click listeners read those fields when clicked, not when bound.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface
{
    /**
     * Vertical scroll offset that refreshUsuari restores on the profile scroll view.
     */
    private int desplY;
    /**
     * On non-tablets the profile photo is drawn as a square of this side, e.g. 1080 gives 1080 x
     * 1080.
     */
    private int screenWidth;
    private Usuari usuari;
    /**
     * Shared by profile save and message send; null means no error, otherwise refreshUsuari or
     * refreshSendMissatge shows it.
     */
    private String errorMessage;
    private Usuari currentUsuari;
    private Familia currentFamilia;
    private int page;
    private Missatge currentMissatge;
    private Missatge editMissatge;


    /**
     * Replying is offered only when usuari does not equal the sender nick; resending is always
     * offered. Needs usuari and currentMissatge non-null.
     */
    private void refreshMissatgeTools()
    {
        ImageView btn_response = findViewById(R.id.btn_response);
        if(!usuari.equals(currentMissatge.getNickSender())) {
            btn_response.setOnTouchListener(new OnTouchImageAdapter(this, 27, R.drawable.icona_mis_relatos_on, R.drawable.icona_mis_relatos_off));
        }
        else {
            btn_response.setImageResource(R.drawable.icona_mis_relatos_disabled_off);
            btn_response.setOnTouchListener(null);
        }


        ImageView btn_resend = findViewById(R.id.btn_resend);
        btn_resend.setOnTouchListener(new OnTouchImageAdapter(this, 28, R.drawable.icona_resend_on, R.drawable.icona_resend_off));
    }

    /**
     * Draws nothing when currentMissatge is null. Unlike the profile code, it calls usuari.equals
     * without a null check, so it needs a signed-in usuari.
     */
    private void refreshMissatge()
    {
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
            // The listener reads currentMissatge on click, so it opens whichever message is
            // current then.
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

            // The first matching state wins in the order sent, received, read; if none matches,
            // the icon keeps its previous image.
            ImageView statusMissatge = findViewById(R.id.statusMissatge);
            if(currentMissatge.isSended()) statusMissatge.setImageResource(R.drawable.icona_check_disabled);
            else if(currentMissatge.isReceived()) statusMissatge.setImageResource(R.drawable.icona_check_double);
            else if(currentMissatge.isReaded()) statusMissatge.setImageResource(R.drawable.icona_check);

            TextView missatgeText = findViewById(R.id.missatgeText);
            Spanned result;
            // FROM_HTML_MODE_LEGACY exists only from API 24 (N); older devices need the
            // single-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { result = Html.fromHtml(currentMissatge.getMissatge(), Html.FROM_HTML_MODE_LEGACY); }
            else { result = Html.fromHtml(currentMissatge.getMissatge()); }
            missatgeText.setText(result);

            // Same sender test as refreshMissatgeTools, so the icon button and the row button
            // enable and disable together.
            if(!usuari.equals(currentMissatge.getNickSender())) {
                btn_response2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The second argument is false for a reply and true for a resend; both
                        // build editMissatge and then switch screens.
                        editMissatge = responseMessage(currentMissatge, false);
                        refresh(21);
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
                    refresh(21);
                }
            });
        }
    }

    /**
     * Hides the photo when there is no image, or when the image status is false and the viewer is
     * not an admin. A null usuari counts as not an admin.
     */
    private void refreshFotoUsuari()
    {
        LinearLayout fotoSurface = findViewById(R.id.fotoSurface);
        if(!currentUsuari.hasImage() || (!currentUsuari.getStatusImage() && (usuari==null || !usuari.isAdmin()))) {
            fotoSurface.setVisibility(View.GONE);
        }
        else {

            RelativeLayout foto1Layout = findViewById(R.id.foto1Layout);
            LinearLayout downloadingFoto = findViewById(R.id.downloadingFoto);
            ImageView foto1 = findViewById(R.id.foto1);
            ImageView ombrafoto1 =findViewById(R.id.ombrafoto1);

            // On phones every layer of the photo stack gets the same screen-width square, so the
            // shadow and the progress overlay cover the image exactly.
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

    /**
     * Everyone sees the read-only profile card; the editing block and its OK button are set up
     * only for admins.
     */
    private void refreshFitxa()
    {
        final LinearLayout fitxaAdmin = findViewById(R.id.fitxaAdmin);
        final EditText eAboutMe = findViewById(R.id.eAboutMe);
        eAboutMe.setText(Html.fromHtml(currentUsuari.getComentari()));
        final EditText eEmail = findViewById(R.id.eEmail);
        LinearLayout emailSurface = findViewById(R.id.emailSurface);
        // Email is shown when the user opted in or the viewer is an admin.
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
        // && binds tighter than ||, so this reads: a non-empty web address, or a signed-in admin.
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
            // Four labels, so spinner positions 0..3 stand for user types -1..2.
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

            // Each icon writes its code to currentUsuari at once, before OK is pressed. The codes
            // are not in icon order: home 0, woman 1, trans 2, couple 3.
            socHome.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentUsuari.setSexe(0);
                    refreshPerfilSexe(currentUsuari);
                }
            });
            socDona.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentUsuari.setSexe(1);
                    refreshPerfilSexe(currentUsuari);
                }
            });
            socParella.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentUsuari.setSexe(3);
                    refreshPerfilSexe(currentUsuari);
                }
            });
            socTrans.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentUsuari.setSexe(2);
                    refreshPerfilSexe(currentUsuari);
                }
            });

            final DatePicker datePicker = findViewById(R.id.datePicker);
            if(currentUsuari.getDataNaixement()!=null) {
                int any = currentUsuari.getAnyNaixement();
                int mes = currentUsuari.getMesNaixement();
                int dia = currentUsuari.getDiaNaixement();
                // DatePicker months are 0-based, so getMesNaixement must return 0..11 for this
                // call to be correct.
                datePicker.updateDate(any, mes, dia);
            }

            final Button btnOk = findViewById(R.id.btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int dia = datePicker.getDayOfMonth();
                    int mes = datePicker.getMonth();
                    int any = datePicker.getYear();
                    // Only year, month and day are set, so the result keeps the current time of
                    // day.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, any);
                    calendar.set(Calendar.MONTH, mes);
                    calendar.set(Calendar.DAY_OF_MONTH, dia);
                    Date dataNaixement = calendar.getTime();
                    errorMessage = null;
                    // a birth date equal to today means no date was picked
                    Date d = new Date();
                    // Date.getYear is the year minus 1900 and getMonth is 0-based, matching the
                    // picker values. A real birthday of today therefore cannot be saved and is
                    // stored as null.
                    if (dia == d.getDate() && mes == d.getMonth() && any == d.getYear()+1900)
                        dataNaixement = null;
                    // A null date skips the age check; validaEdat returns null when the age is
                    // accepted.
                    if (dataNaixement != null)
                        errorMessage = validaEdat(Usuari.calculaAnys(dataNaixement));

                    // Inputs are disabled and the progress shown before changeAutorProfile, so the
                    // form cannot be edited or submitted again while the save runs.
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
                        currentUsuari.setTipusUsuari(spinner.getSelectedItemPosition()-1);
                        changeAutorProfile(currentUsuari);
                    }
                    else {
                        // The redraw is what shows errorMessage, through the error surface in
                        // refreshUsuari.
                        refresh();
                    }
                }
            });
        }
        else {
            fitxaAdmin.setVisibility(View.GONE);
        }
    }

    /**
     * Draws nothing while currentUsuari is null. The photo, the card and the story buttons wait
     * until the profile has loaded; until then the downloading surface is shown.
     */
    private void refreshUsuari()
    {
        if(currentUsuari != null) {
            refreshAutorTools();
            refreshAutorDetails();
            refreshWarningsUsuari();

            final ScrollView scrollView = findViewById(R.id.scrollView);
            // Posted so the scroll runs after layout. Scrolling before the content has a height
            // would have no effect.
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
            // An age of -1 means unknown and hides the age text.
            if(currentUsuari.getEdat() != -1) {
                eEdat.setText(", " + currentUsuari.getEdat());
                eEdat.setVisibility(View.VISIBLE);
            }
            else {
                eEdat.setVisibility(View.GONE);
            }
            // If none of the four sexes matches, the icon keeps its previous image.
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
            // VIP is tested before admin; for any other type the label text is not changed.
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
                    // For an expelled user the row offers deleting their stories instead of
                    // browsing them.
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
                                    // If the user has no familia, the click does nothing.
                                    if(currentFamilia != null) {
                                        // The family title is overwritten with the author heading
                                        // before the list page opens.
                                        currentFamilia.setFamilia(getResources().getString(R.string.relatos_autor_title1)+" @"+currentUsuari.getNick());
                                        page = 4;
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

    /**
     * Draws nothing while editMissatge is null. The recipient field stays editable unless the
     * message disables it, as for a reply.
     */
    private void refreshSendMissatge()
    {
        if(editMissatge != null) {

            refreshHead2();

            final TextView eNickReceiver = findViewById(R.id.eNickReceiver);
            final TextView eAsunto = findViewById(R.id.eAsunto);
            final TextView eResponse = findViewById(R.id.eResponse);
            final TextView btnSend = findViewById(R.id.btnSend);
            final LinearLayout btnSendProgress = findViewById(R.id.btnSendProgress);
            final LinearLayout errorSurface = findViewById(R.id.errorSurface);
            final TextView errorMsg = findViewById(R.id.errorMsg);

            // The nick is shown with a leading "@", which the send handler strips again.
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
                    // Only one leading "@" is removed, so both "@nick" and "nick" are accepted.
                    if(StringUtils.isNotEmpty(toNick) && toNick.startsWith("@")) toNick = StringUtils.copy(toNick, 1, -1);
                    errorMessage = null;
                    // The first failing check wins: no recipient, yourself as recipient, empty
                    // body, then an unvalidated sender writing to anyone but "admin". The subject
                    // may be empty.
                    if(StringUtils.isEmpty(toNick)) errorMessage = getResources().getString(R.string.missatge_no_nick);
                    else if(usuari.equals(toNick)) errorMessage = getResources().getString(R.string.missatge_no_self);
                    else if(StringUtils.isEmpty(text)) errorMessage = getResources().getString(R.string.missatge_no_missatge);
                    else if(!usuari.isValidat() && !StringUtils.equals(toNick, "admin", false)) {
                        errorMessage = getResources().getString(R.string.missatge_no_validat);
                        // An unvalidated sender is sent to another screen, and the error is still
                        // set below.
                        refresh(13);
                    }
                    // The form is locked and editMissatge filled from the fields only after all
                    // checks pass; enviarMissatge sends that same object.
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

}
