/*
 * Builds list rows for a Familia whose items are Usuari objects, using the same item-type scheme
 * as the story list: loading, end of list, error, or a full user row. Rendering the
 * ITEM_START_DOWNLOADING placeholder flags the family as downloading and asks MainActivity for the
 * next page, passing 2 as the last argument. Full rows show nick, age, sex icon, story count, user
 * type, followers, rating, join date and an optional comment and image block. The Usuari given to
 * the constructor is the one whose admin flag can reveal images not otherwise shown. The Context
 * must be a MainActivity, since image loading, permissions, pixel conversion and resources are
 * taken from it.
 */
package com.sybenex.catalog.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cat.lib.utils.NumberToString;

import com.sybenex.catalog.MainActivity;
import com.sybenex.catalog.R;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.FamiliaItemInterface;

public class UsuarisListAdapter extends ArrayAdapter<FamiliaItemInterface> {
    private final Context context;
    private Familia familia = null;
    /**
     * Only used in getView for its isAdmin check when deciding whether to show a user's image. It
     * may be null.
     */
    private Usuari usuari = null;

    /**
     * familia must be non-null, because getItems() is called on it before the fields are set.
     */
    public UsuarisListAdapter(Context context, Usuari usuari, Familia familia) {
        super(context, -1, familia.getItems());
        this.context = context;
        this.familia = familia;
        this.usuari = usuari;
    }

    /**
     * Returns the family's id, or MainActivity.LIST_NONE when no family is set.
     */
    public int getFamiliaId() {
        int res = MainActivity.LIST_NONE;
        if (familia != null) res = familia.getId();
        return res;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = null;

        if (familia != null) {

            // Every item, placeholders included, is cast to Usuari. Any other item type throws
            // ClassCastException here.
            Usuari currentUsuari = (Usuari) familia.getItem(position);
            if (currentUsuari != null) {
                if (currentUsuari.getItemType() == Familia.ITEM_START_DOWNLOADING) { // és l'ultim i s'està carregant
                    rowView = inflater.inflate(R.layout.row_usuari_loading, parent, false);
                    // The family is flagged as downloading before the next page is requested.
                    familia.startDownloading();
                    ((MainActivity) context).nextPage(familia.getId(), 2);
                } else if (currentUsuari.getItemType() == Familia.ITEM_DOWNLOADING) { // final de pàgina
                    rowView = inflater.inflate(R.layout.row_usuari_loading, parent, false);
                } else if (currentUsuari.getItemType() == Familia.ITEM_LLISTAT_COMPLET) { // final de llista
                    // If the completion marker is the only item, the "no users" layout is shown.
                    // After real users it becomes a blank row.
                    if (familia.getItems().size() == 1) { // només està el usuari buit
                        rowView = inflater.inflate(R.layout.row_usuari_buit, parent, false);
                    } else { // està el usuari buit al final dels usuaris normals
                        rowView = inflater.inflate(R.layout.row_empty, parent, false);
                    }
                } else if (currentUsuari.getItemType() == Familia.ITEM_DOWNLOAD_ERROR) { // error durant la descarrega
                    rowView = inflater.inflate(R.layout.row_usuari_error, parent, false);
                    TextView error_msg = (TextView) rowView.findViewById(R.id.error_msg);
                    // The description is wrapped in parentheses, so X shows as "(X)".
                    error_msg.setText("(" + currentUsuari.getErrorDescription() + ")");
                } else if (!usuariVisible(currentUsuari)) {
                    rowView = inflater.inflate(R.layout.row_empty, parent, false);
                } else {

                    // Each row is inflated fresh, so any branch below that sets nothing leaves the
                    // layout's default text, image or visibility.
                    rowView = inflater.inflate(R.layout.row_usuari, parent, false);
                    TextView nick = (TextView) rowView.findViewById(R.id.nick);
                    TextView edat = (TextView) rowView.findViewById(R.id.edat);
                    TextView numRelatos = (TextView) rowView.findViewById(R.id.numRelatos);
                    TextView typeUsuari = (TextView) rowView.findViewById(R.id.typeUsuari);
                    TextView dataAlta = (TextView) rowView.findViewById(R.id.dataAlta);
                    TextView usuariFolowers = (TextView) rowView.findViewById(R.id.usuariFolowers);
                    TextView usuaritEstrelles = (TextView) rowView.findViewById(R.id.usuaritEstrelles);
                    TextView usuariComentaris = (TextView) rowView.findViewById(R.id.usuariComentaris);
                    LinearLayout followersSurface = (LinearLayout) rowView.findViewById(R.id.followersSurface);
                    LinearLayout starSurface = (LinearLayout) rowView.findViewById(R.id.starSurface);
                    LinearLayout detailsSurface = (LinearLayout) rowView.findViewById(R.id.detailsSurface);

                    LinearLayout iconSurface = (LinearLayout) rowView.findViewById(R.id.iconSurface);
                    ImageView iconUsuari = (ImageView) rowView.findViewById(R.id.iconUsuari);
                    LinearLayout downloadingIconUsuari = (LinearLayout) rowView.findViewById(R.id.downloadingIconUsuari);

                    ImageView iconSexe = (ImageView) rowView.findViewById(R.id.iconSexe);
                    // One of four sex icons is chosen. If none of the flags is set, the layout's
                    // default image stays.
                    if (currentUsuari.isHome()) {
                        iconSexe.setImageResource(R.drawable.icona_sexe_home);
                    } else if (currentUsuari.isDona()) {
                        iconSexe.setImageResource(R.drawable.icona_sexe_dona);
                    } else if (currentUsuari.isTrans()) {
                        iconSexe.setImageResource(R.drawable.icona_sexe_trans);
                    } else if (currentUsuari.isParella()) {
                        iconSexe.setImageResource(R.drawable.icona_sexe_parella);
                    }

                    // Expelled users get grey struck-through nick and age, validated users red,
                    // and all others grey.
                    if (currentUsuari.isExpulsat()) {
                        nick.setTextColor(0xffaaaaaa);
                        nick.setPaintFlags(nick.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        edat.setTextColor(0xffaaaaaa);
                        edat.setPaintFlags(edat.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else if (currentUsuari.isValidat()) {
                        nick.setTextColor(0xffbf0000);
                        edat.setTextColor(0xffbf0000);
                    } else {
                        nick.setTextColor(0xffaaaaaa);
                        edat.setTextColor(0xffaaaaaa);
                    }
                    nick.setText("@" + currentUsuari.getNick());
                    // An age of -1 hides the age view. Otherwise it follows the nick as ", 30" for
                    // an age of 30.
                    if (currentUsuari.getEdat() != -1) {
                        edat.setVisibility(View.VISIBLE);
                        edat.setText(", " + currentUsuari.getEdat());
                    } else {
                        edat.setVisibility(View.GONE);
                    }

                    // The detail block appears when the user has a comment or an image. Otherwise
                    // it is hidden entirely.
                    if (currentUsuari.hasComentari() || currentUsuari.hasImage()) {

                        // The image needs storage permission and an image. It also needs either a
                        // true image status or a viewing user who is an admin. When shown, the
                        // comment view's height is set to getPixels(128).
                        if (((MainActivity) context).isWriteStorageGranted() && currentUsuari.hasImage() && (currentUsuari.getStatusImage() || (usuari != null && usuari.isAdmin()))) {
                            usuariComentaris.getLayoutParams().height = ((MainActivity) context).getPixels(128);
                            iconSurface.setVisibility(View.VISIBLE);
                            iconUsuari.setVisibility(View.GONE);
                            downloadingIconUsuari.setVisibility(View.VISIBLE);

                            ((MainActivity) context).downloadImage(currentUsuari.getImage(), iconUsuari, downloadingIconUsuari);
                        } else {
                            iconSurface.setVisibility(View.GONE);
                        }

                        if (currentUsuari.hasComentari()) {
                            usuariComentaris.setText(currentUsuari.getComentari());
                        }
                        detailsSurface.setVisibility(View.VISIBLE);
                    } else {
                        detailsSurface.setVisibility(View.GONE);
                    }

                    String text = null;

                    // A count of 0 leaves the text unset. A count of 1 uses the singular string,
                    // and more than 1 the plural, so 3 becomes "3 " followed by the num_relatos
                    // string. A negative count also leaves it unset.
                    if (currentUsuari.getNumRelats() == 0) {
                        // no escrius res
                    } else if (currentUsuari.getNumRelats() == 1) {
                        text = NumberToString.toString(currentUsuari.getNumRelats()) + " " + ((MainActivity) context).getResources().getString(R.string.un_relato);
                    } else if (currentUsuari.getNumRelats() > 1) {
                        text = NumberToString.toString(currentUsuari.getNumRelats()) + " " + ((MainActivity) context).getResources().getString(R.string.num_relatos);
                    }

                    if (text != null) {
                        numRelatos.setText(text);
                    }

                    // Normal users get no type label. VIP and admin users get their resource
                    // strings.
                    if (currentUsuari.getTipusUsuari() == Usuari.USUARI_NORMAL) {

                    } else if (currentUsuari.getTipusUsuari() == Usuari.USUARI_VIP) {
                        typeUsuari.setText(R.string.perfil_usuari_VIP);
                    } else if (currentUsuari.getTipusUsuari() == Usuari.USUARI_ADMIN) {
                        typeUsuari.setText(R.string.perfil_usuari_admin);
                    }

                    // A follower count of 0 or less hides the followers block.
                    if (currentUsuari.getFollowers() > 0) {
                        followersSurface.setVisibility(View.VISIBLE);
                        usuariFolowers.setText(NumberToString.toString(currentUsuari.getFollowers()));
                    } else {
                        followersSurface.setVisibility(View.GONE);
                    }

                    // A rating of 0 or less hides the star block. Otherwise it shows the rating
                    // formatted with two as the second argument, a slash, and the vote count.
                    if (currentUsuari.getValoracio() > 0) {
                        starSurface.setVisibility(View.VISIBLE);
                        usuaritEstrelles.setText(NumberToString.toNumber(currentUsuari.getValoracio(), 2) + "/" + NumberToString.toString(currentUsuari.getNumVots()));
                    } else {
                        starSurface.setVisibility(View.GONE);
                    }

                    dataAlta.setText(NumberToString.toDateString(currentUsuari.getDataAlta()));
                }
            } else {
                // A null item gets a blank row.
                rowView = inflater.inflate(R.layout.row_empty, parent, false);
            }
        }
        return rowView;
    }

    /**
     * Returns true for any non-null user. The parameter shadows the usuari field.
     */
    private boolean usuariVisible(Usuari usuari) {
        boolean res = false;
        if (usuari != null) {
            res = true;
        }
        return res;
    }


}
