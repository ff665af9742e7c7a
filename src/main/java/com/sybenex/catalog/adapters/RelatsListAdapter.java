/*
 * Builds one list row per item of a Familia whose items are Relat objects. The layout is chosen
 * from each item's type: loading, end of list, download error, or a full story row. Rendering the
 * ITEM_START_DOWNLOADING placeholder flags the family as downloading and asks MainActivity for the
 * next page, so reaching the end of the list drives paging. Story rows get their family name,
 * image size parameters, storage permission and image loading from the host, so the Context must
 * be a MainActivity. Taps on the family or author label hand navigation back to that activity.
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
import cat.lib.utils.StringUtils;

import com.sybenex.catalog.MainActivity;
import com.sybenex.catalog.R;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.interfaces.FamiliaItemInterface;

public class RelatsListAdapter extends ArrayAdapter<FamiliaItemInterface> {
    private final Context context;
    /**
     * Source of the rows: getView reads items through familia.getItem(position), and the adapter's
     * list comes from familia.getItems().
     */
    private Familia familia = null;
    /**
     * Language code passed to getTitol, getDescripcio and getFamilia to pick the localized text.
     */
    private String idioma = null;

    /**
     * familia must be non-null, because getItems() is called on it before the field is set. The
     * resource id is -1 because getView inflates its own layouts.
     */
    public RelatsListAdapter(Context context, Familia familia, String idioma) {
        super(context, -1, familia.getItems());
        this.context = context;
        this.familia = familia;
        this.idioma = idioma;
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

        int newHeight;
        View rowView = null;

        if (familia != null) {

            // Every item is cast to Relat, including placeholder items that only carry an item
            // type. Any other item type throws ClassCastException here.
            final Relat relat = (Relat) familia.getItem(position);
            if (relat != null) {
                if (relat.getItemType() == Familia.ITEM_START_DOWNLOADING) { // és l'ultim i s'està carregant
                    rowView = inflater.inflate(R.layout.row_relat_loading, parent, false);
                    // The family is flagged as downloading before the page request is made.
                    familia.startDownloading();

                    // The author's story list passes 1 as the last argument of nextPage and other
                    // lists pass 0. The user adapter passes 2.
                    if (familia.getId() == MainActivity.LIST_RELATOS_AUTOR) {
                        ((MainActivity) context).nextPage(familia.getId(), 1);
                    } else {
                        ((MainActivity) context).nextPage(familia.getId(), 0);
                    }
                } else if (relat.getItemType() == Familia.ITEM_DOWNLOADING) { // final de pàgina
                    // While a page is already being fetched, the same loading row is shown and no
                    // new request is made.
                    rowView = inflater.inflate(R.layout.row_relat_loading, parent, false);

                } else if (relat.getItemType() == Familia.ITEM_LLISTAT_COMPLET) { // final de llista
                    // A size of 1 means the completion marker is the only item, so the "no
                    // stories" layout is used. Otherwise the marker becomes a blank row after the
                    // real stories.
                    if (familia.getItems().size() == 1) { // només està el relat buit
                        rowView = inflater.inflate(R.layout.row_relat_buit, parent, false);
                    } else { // està el relat buit al final dels relats normals
                        rowView = inflater.inflate(R.layout.row_empty, parent, false);
                    }
                } else if (relat.getItemType() == Familia.ITEM_DOWNLOAD_ERROR) { // error durant la descarrega
                    rowView = inflater.inflate(R.layout.row_relat_error, parent, false);
                    TextView error_msg =  (TextView) rowView.findViewById(R.id.error_msg);
                    // The description is wrapped in parentheses, so a description X shows as
                    // "(X)".
                    error_msg.setText("(" + relat.getErrorDescription() + ")");
                } else if (!relatVisible(relat)) {
                    rowView = inflater.inflate(R.layout.row_empty, parent, false);
                } else {

                    // Looks up the story's family by id. It may be null, and then the family label
                    // keeps its layout text and gets no click listener.
                    final Familia familiaRelat = ((MainActivity) context).searchFamiliaRelats(relat.getIdFamilia());

                    rowView = inflater.inflate(R.layout.row_relat, parent, false);
                    TextView relatName = (TextView) rowView.findViewById(R.id.relatName);
                    TextView relatDescripcio = (TextView) rowView.findViewById(R.id.relatDescripcio);
                    TextView relatAutor = (TextView) rowView.findViewById(R.id.relatAutor);
                    TextView relatFamilia = (TextView) rowView.findViewById(R.id.relatFamilia);
                    TextView relatDownloads = (TextView) rowView.findViewById(R.id.relatDownloads);
                    TextView relatEstrelles = (TextView) rowView.findViewById(R.id.relatEstrelles);
                    TextView relatComentaris = (TextView) rowView.findViewById(R.id.relatComentaris);
                    TextView relatData = (TextView) rowView.findViewById(R.id.relatData);

                    LinearLayout iconSurface = (LinearLayout) rowView.findViewById(R.id.iconSurface);
                    ImageView iconRelat = (ImageView) rowView.findViewById(R.id.iconRelat);
                    LinearLayout downloadingIconRelat = (LinearLayout) rowView.findViewById(R.id.downloadingIconRelat);

                    LinearLayout comentarisSurface = (LinearLayout) rowView.findViewById(R.id.comentarisSurface);
                    LinearLayout starSurface = (LinearLayout) rowView.findViewById(R.id.starSurface);

                    // Removed stories are grey with strikethrough, published ones red, and all
                    // others grey. The colours are ARGB literals.
                    if (relat.isEliminat()) {
                        relatName.setTextColor(0xffaaaaaa);
                        relatName.setPaintFlags(relatName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else if (relat.isPublicat()) {
                        relatName.setTextColor(0xffbf0000);
                    } else {
                        relatName.setTextColor(0xffaaaaaa);
                    }
                    relatName.setText(StringUtils.firstCharToUpperCase(relat.getTitol(idioma)));

                    relatDescripcio.setText(StringUtils.firstCharToUpperCase(relat.getDescripcio(idioma)));
                    relatAutor.setText("@" + StringUtils.firstCharToUpperCase(relat.getNick()));
                    if (familiaRelat != null) {
                        relatFamilia.setText(StringUtils.firstCharToUpperCase(familiaRelat.getFamilia(idioma)));
                    }
                    relatDownloads.setText(NumberToString.toNumber(relat.getDownloads()));

                    // A rating of 0 or less hides the star block. Otherwise the text is the rating
                    // formatted by NumberToString with 2 as its second argument, a slash, then the
                    // vote count.
                    if (relat.getValoracio() > 0) {
                        starSurface.setVisibility(View.VISIBLE);
                        relatEstrelles.setText(NumberToString.toNumber(relat.getValoracio(), 2) + "/" + relat.getNumVots());
                    } else {
                        starSurface.setVisibility(View.GONE);
                    }
                    if (relat.getNumComentaris() > 0) {
                        comentarisSurface.setVisibility(View.VISIBLE);
                        relatComentaris.setText(NumberToString.toNumber(relat.getNumComentaris()));
                    } else {
                        comentarisSurface.setVisibility(View.GONE);
                    }

                    relatData.setText(NumberToString.toDateString(relat.getDataPublicacio()));

                    // The image block appears only when write storage permission is granted and
                    // the story has an image name.
                    if (((MainActivity) context).isWriteStorageGranted() && StringUtils.isNotEmpty(relat.getImage())) {

                        // Scales the image view's layout width by the configured image aspect
                        // ratio. For example, height 300, width 400 and a view width of 200 give
                        // 300*200/400 = 150. Multiplying before dividing keeps integer precision.
                        newHeight = ((MainActivity) context).getParameters().getImageHeight() * iconRelat.getLayoutParams().width / ((MainActivity) context).getParameters().getImageWidth();
                        String imageName = relat.getImage();
                        // An icon takes precedence over the image and uses the icon dimensions for
                        // the height.
                        if (relat.hasIcon()) {
                            imageName = relat.getIcon();
                            newHeight = ((MainActivity) context).getParameters().getIconHeight() * iconRelat.getLayoutParams().width /((MainActivity) context).getParameters().getIconWidth();
                        }

                        // The same height goes to the image, its download placeholder and the
                        // description, so the three line up.
                        iconRelat.getLayoutParams().height = newHeight;
                        downloadingIconRelat.getLayoutParams().height = newHeight;
                        relatDescripcio.getLayoutParams().height = newHeight;

                        // The placeholder starts visible and the image hidden. Both views are
                        // passed to downloadImage.
                        iconSurface.setVisibility(View.VISIBLE);
                        iconRelat.setVisibility(View.GONE);
                        downloadingIconRelat.setVisibility(View.VISIBLE);

                        ((MainActivity) context).downloadImage(imageName, iconRelat, downloadingIconRelat);
                    }
                    else
                    {
                        iconSurface.setVisibility(View.GONE);
                    }


                    if (familiaRelat != null) {
                        relatFamilia.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The family array is fetched at click time rather than when the
                                // row is built.
                                Familia[] families = ((MainActivity) context).getFamiliesRelats();
                                ((MainActivity) context).openFamilia(families, relat.getIdFamilia());
                            }
                        });
                    }
                    relatAutor.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Inside the author's own story list, tapping the author calls
                            // refreshBack instead of opening that user again.
                            if (familia.getId() == MainActivity.LIST_RELATOS_AUTOR) {
                                ((MainActivity) context).refreshBack();
                            } else {
                                ((MainActivity) context).openUsuari(relat.getNick());
                            }
                        }
                    });
                }
            } else {
                // A null item gets a blank row.
                rowView = inflater.inflate(R.layout.row_empty, parent, false);
            }
        }
        return rowView;
    }

    /**
     * Returns true for any non-null Relat.
     */
    private boolean relatVisible(Relat relat) {
        boolean res = false;
        if (relat != null) {
            res = true;
        }
        return res;
    }

}
