package com.sybenex.catalog;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import cat.lib.timers.Timezable;
import cat.lib.utils.NumberToString;
import cat.lib.utils.StringUtils;
import com.sybenex.catalog.adapters.OnTouchImageAdapter;
import com.sybenex.catalog.adapters.OnTouchLabelAdapter;
import com.sybenex.catalog.classes.Params;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.sybenex.catalog.utils.AppUtils;
import com.qcervol.mypubli.jdk.PubliInterface;

/**
 * Screen that shows one story (relat) and one author profile (currentUsuari), including the admin
 * moderation panel. The signed-in user is held in usuari and is null for anonymous visitors.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface {

    // Declaracio de Controladors
    private Params        parameters;
    private Usuari        usuari;
    private Relat         currentRelat;
    private Usuari        currentUsuari;

    // Declaracio de Variables
    private int           relatTextSize;
    private int           screenWidth;
    private int           relatTexture;

    // Each row: background drawable, title colour, text colour, button bar colour, author colour
    private final int[][] TEXTURES;

    /**
     * Only row 0 is read. Columns 0 and 1 are the resting and pressed icons used when favourites
     * are unavailable. Columns 2 and 3 are the two enabled states, and each touch previews the
     * other one.
     */
    private final int[][] ICONS_FAVORITOS;

    private String        idioma;
    private String        errorMessage;

    /**
     * Does nothing while currentRelat is null. Everything below reads currentRelat without further
     * checks, so the guard must stay first.
     */
    private void refreshRelat() {
        if (currentRelat!=null) {

            refreshRelatTools();
            refreshRelatStars();
            refreshRelatDetails();
            refreshWarnings();

            // Wraps an out-of-range texture index back to the first row, so the TEXTURES lookups
            // below never run past the last row.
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
            if (currentRelat.hasYoutube()) {
                youtubeSurface.setVisibility(View.VISIBLE);
                btnYoutube.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        openUrl("https://www.youtube.com/watch?v="+currentRelat.getYoutube());
                    }
                });
            } else {
                youtubeSurface.setVisibility(View.GONE);
            }

            LinearLayout packageNameSurface = (LinearLayout) findViewById(R.id.packageNameSurface);
            final Button btnPackageName = (Button) findViewById(R.id.btnPackageName);
            if (currentRelat.hasPackageName()) {
                packageNameSurface.setVisibility(View.VISIBLE);
                // Installation state is sampled once per refresh. The label and the click action
                // both use this captured value until the next refresh, even if the package is
                // installed or removed meanwhile.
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
                            openUrl("https://play.google.com/store/apps/details?id="+currentRelat.getPackageName());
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

            // Neighbour links appear only when an id exists (-1 means none) and the story text has
            // already arrived. The touch adapter receives the author colour and the title colour
            // of the current texture.
            if (currentRelat.getPrevId() != -1 && StringUtils.isNotEmpty(currentRelat.getRelat())) {
                previousRelatSurface.setVisibility(View.VISIBLE);
                previousRelatText.setOnTouchListener(new OnTouchLabelAdapter( this, 12, TEXTURES[relatTexture][4], TEXTURES[relatTexture][1]));
            } else {
                previousRelatSurface.setVisibility(View.GONE);
            }
            if (currentRelat.getNextId() != -1 && StringUtils.isNotEmpty(currentRelat.getRelat())) {
                nextRelatSurface.setVisibility(View.VISIBLE);
                nextRelatText.setOnTouchListener(new OnTouchLabelAdapter( this, 13, TEXTURES[relatTexture][4], TEXTURES[relatTexture][1]));
            } else {
                nextRelatSurface.setVisibility(View.GONE);
            }

            relatTitol.setText(currentRelat.getTitol(idioma));
            // Deleted stories show a placeholder to everyone except admins, who still see the full
            // text.
            if (currentRelat.isEliminat() && (usuari==null||!usuari.isAdmin())) {
                relatText.setText(getResources().getString(R.string.relat_esborrat3));
                downloadingSurface.setVisibility(View.GONE);
            } else {
                // Empty text means the content has not been downloaded yet, so the loading surface
                // is shown instead. Newlines become <br> because Html.fromHtml treats raw newlines
                // as whitespace.
                if (StringUtils.isNotEmpty(currentRelat.getRelat())) {
                    relatText.setText(Html.fromHtml(StringUtils.substString(currentRelat.getRelat(idioma),"\n","<br>")));
                    downloadingSurface.setVisibility(View.GONE);
                } else {
                    relatText.setText("");
                    downloadingSurface.setVisibility(View.VISIBLE);
                }
            }

            LinearLayout iconSurface = (LinearLayout) findViewById(R.id.iconSurface);
            if (currentRelat.hasImage()) {
                iconSurface.setVisibility(View.VISIBLE);

                ImageView iconRelat = (ImageView) findViewById(R.id.iconRelat);

                // Landscape or square images stretch to the screen width, while portrait images
                // keep the layout's width. Height keeps the aspect ratio: an 800x600 image on a
                // 1080 screen gets 600*1080/800 = 810. Multiplying before dividing avoids integer
                // truncation. getImageWidth() must not be 0, or the division throws
                // ArithmeticException.
                int newWidth = iconRelat.getLayoutParams().width;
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
                        // The click can arrive after the story has been cleared, so currentRelat
                        // is checked again here.
                        if (currentRelat != null) {
                            openUsuari(currentRelat.getNick());
                        }
                    }
                });
            } else {
                autorSurface.setVisibility(View.GONE);
            }

            // -1 marks a size that has not been chosen yet. The default of 18 is converted through
            // getPixels once and then reused. It must be set before setSize runs.
            if (relatTextSize == -1) {
                relatTextSize = this.getPixels(18);
            }
            this.setSize(relatTitol, relatText, relatAutor, relatAutorBy);

            LinearLayout optionsSurface = (LinearLayout) findViewById(R.id.optionsSurface);
            // The report button is shown to anonymous visitors and to signed-in non-admins whose
            // equals check against the story's nick fails. Admins never get it.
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
                            refresh(23);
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
            // A saved position of 0 is already the top, so nothing is scheduled. The scroll is
            // posted so it runs after layout, when the content height is known. The story may have
            // changed by then, hence the null check.
            if (this.currentRelat.getScrollY() != 0) {
                scrollView.post(new Runnable() {
                    public void run() {
                        if (currentRelat != null) {
                            scrollView.scrollTo(0, currentRelat.getScrollY());
                        }
                    }
                });
            }
            // Stores every scroll change in the story object, which is where the restore above
            // reads it from.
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

    /**
     * Requires currentUsuari to be non-null. The header is shown only for authors who have stories
     * of their own.
     */
    private void refreshAutorDetails() {
        LinearLayout headSurface = (LinearLayout) findViewById(R.id.headSurface);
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
            // Long last-story titles are cut to 20 characters plus "...". For example, a
            // 30-character title becomes 23 characters. getUltimRelat() must not return null.
            if (titolUltimRelat.length()>20) {
                titolUltimRelat = StringUtils.copy(titolUltimRelat, 20)+"...";
            }
            usuariNick.setText("@"+this.currentUsuari.getNick());
            // Uses the plural string above one story and the singular string for exactly one. For
            // zero or fewer, the count label is hidden.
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
                starSurface.setVisibility(View.VISIBLE);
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

    /**
     * Requires currentUsuari to be non-null. Until the profile is loaded, the favourites and
     * stories buttons get resting icons with no touch listener, so they do nothing.
     */
    private void refreshAutorTools() {
        ImageView btn_missatge = (ImageView) findViewById(R.id.btn_missatge);
        ImageView btn_favoritos = (ImageView) findViewById(R.id.btn_favoritos);
        ImageView btn_relatos_usuari = (ImageView) findViewById(R.id.btn_relatos_usuari);

        if (this.currentUsuari.isLoaded()) {
            // Favourites can be toggled only by a validated signed-in user. Everyone else gets the
            // column 0/1 icons, but the touch code 16 is still attached.
            if (this.usuari!=null && this.usuari.isValidat()) {
                if (this.currentUsuari.isFavorit()) {
                    btn_favoritos.setImageResource(ICONS_FAVORITOS[0][3]);
                    btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, 16, ICONS_FAVORITOS[0][2], ICONS_FAVORITOS[0][3]));
                } else {
                    btn_favoritos.setImageResource(ICONS_FAVORITOS[0][2]);
                    btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, 16, ICONS_FAVORITOS[0][3], ICONS_FAVORITOS[0][2]));
                }
            } else {
                btn_favoritos.setImageResource(ICONS_FAVORITOS[0][0]);
                btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, 16, ICONS_FAVORITOS[0][1], ICONS_FAVORITOS[0][0]));
            }
        } else {
            btn_favoritos.setImageResource(ICONS_FAVORITOS[0][0]);
            btn_favoritos.setOnTouchListener(null);
        }
        // Unvalidated or anonymous users get the disabled message icons, but touches are still
        // reported with code 30.
        if (this.usuari!=null && this.usuari.isValidat()) {
            btn_missatge.setImageResource(R.drawable.icona_mensajes_off);
            btn_missatge.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, 30, R.drawable.icona_mensajes_on, R.drawable.icona_mensajes_off));
        } else {
            btn_missatge.setImageResource(R.drawable.icona_mensajes_disabled_off);
            btn_missatge.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, 30, R.drawable.icona_mensajes_disabled_on, R.drawable.icona_mensajes_disabled_off));
        }
        if (this.currentUsuari.isLoaded()) {
            // Authors without their own stories get the disabled icons, but touches are still
            // reported with code 23.
            if (this.currentUsuari.hasRelatsPropis()) {
                btn_relatos_usuari.setImageResource(R.drawable.icona_relats_usuari_off);
                btn_relatos_usuari.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, 23, R.drawable.icona_relats_usuari_on, R.drawable.icona_relats_usuari_off));
            } else {
                btn_relatos_usuari.setImageResource(R.drawable.icona_relats_usuari_disabled_off);
                btn_relatos_usuari.setOnTouchListener(new OnTouchImageAdapter(MainActivity.this, 23, R.drawable.icona_relats_usuari_disabled_on, R.drawable.icona_relats_usuari_disabled_off));
            }
        } else {
            btn_relatos_usuari.setImageResource(R.drawable.icona_relats_usuari_disabled_off);
            btn_relatos_usuari.setOnTouchListener(null);
        }

    }

    /**
     * Admin-only moderation panel. States are checked in priority order: expelled, guest, photo
     * pending review, validated. Every action disables both buttons, clears errorMessage and shows
     * the processing message before the request starts, so one panel cannot send a second request.
     */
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

        if (this.usuari!=null && this.usuari.isAdmin()) {
            avisSurface.setVisibility(View.VISIBLE);
            if (this.currentUsuari.isExpulsat()) {
                avisTitle.setText(this.getResources().getString(R.string.usuari_expulsat1));
                avisMessage.setText(this.getResources().getString(R.string.usuari_expulsat2));
                avisSurface.setVisibility(View.VISIBLE);
                processingSurface.setVisibility(View.GONE);
                // A non-null errorMessage from the previous action is shown until the next action
                // clears it.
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
}
