/*
 * Builds the list rows for a Relat's comments, with the ArrayAdapter backed by the Relat's comment
 * list. getView picks a layout for each comment: placeholders for a loading or empty list, and for
 * real comments one of three layouts, chosen by whether the signed-in user from MainActivity wrote
 * it, the Relat's author wrote it, or someone else did. Real rows show nick, text and date, and
 * offer delete or restore according to the comment's permissions. Those taps, and taps on the
 * nick, are routed back to MainActivity.
 */
package com.sybenex.catalog.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cat.lib.utils.StringUtils;

import com.sybenex.catalog.MainActivity;
import com.sybenex.catalog.R;
import com.sybenex.catalog.classes.Comentari;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;

//----------------------------------------------------------------------------------------------------------------
public class ComentarisListAdapter extends ArrayAdapter<Comentari> {
//----------------------------------------------------------------------------------------------------------------

	//------------------------------------------------------------------------------------------------------------
	// INITS
	//------------------------------------------------------------------------------------------------------------
	private Relat relat = null;
	/**
	 * Must be a MainActivity, because getView casts it to read the user and to forward taps.
	 */
	private final Context context;
	
	
	//------------------------------------------------------------------------------------------------------------
	public ComentarisListAdapter(Context context, Relat relat) {
	//------------------------------------------------------------------------------------------------------------
		super(context, -1, relat.getComentaris());
		this.context = context;
		this.relat = relat;
		}
	
	//	-----------------------------------------------------------------------------------------------------
	public View getView(int position, View convertView, ViewGroup parent) {
	//-----------------------------------------------------------------------------------------------------	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = null;
	    
		// A null comment at this position falls back to the blank row_empty layout in the outer
		// else.
		final Comentari comentari = relat.getComentari(position);
		
		if (comentari!=null) {
			if (!comentariVisible(comentari)) {
			    rowView = inflater.inflate(R.layout.row_empty, parent, false);
				}
			else if (comentari.getType()==Comentari.TYPE_DOWNLOADING) {
			    rowView = inflater.inflate(R.layout.row_comentari_loading, parent, false);
				}
			else if (comentari.getType()==Comentari.TYPE_EMPTY_LIST) {
			    rowView = inflater.inflate(R.layout.row_comentari_buit, parent, false);
				}
			else {
				final Usuari usuari = ((MainActivity)context).getUsuari();
				// The own-comment layout is tested first, so a user commenting on their own Relat
				// gets row_comentari_propi rather than the owner layout.
				if (usuari!=null && usuari.equals(comentari.getNick()))
					rowView = inflater.inflate(R.layout.row_comentari_propi, parent, false);
				else if (StringUtils.equals(comentari.getNick(), relat.getNick(), false))
					rowView = inflater.inflate(R.layout.row_comentari_owner, parent, false);
				else
					rowView = inflater.inflate(R.layout.row_comentari_user, parent, false);
			
				TextView tvNick = (TextView) rowView.findViewById(R.id.tvNick);
				TextView tvMissatge = (TextView) rowView.findViewById(R.id.tvMissatge);
				TextView tvMissatgeDate = (TextView) rowView.findViewById(R.id.tvMissatgeDate);
				ImageView imDelete = (ImageView) rowView.findViewById(R.id.imDelete);

				// omplim els camps
				tvNick.setText(comentari.getNick());
				tvMissatge.setText(comentari.getText());
				tvMissatgeDate.setText(comentari.getDataAsString());
				
				// Mirem si esta eliminat
				if (comentari.isEliminat()) {
					// ficam en gris i amb una linia per damunt del text
					tvMissatge.setTextColor(0xFFAAAAAA);
					// Deleted comments are greyed and struck through. The icon becomes a restore
					// button only if canRestore allows it for this user, and is hidden otherwise.
					tvMissatge.setPaintFlags(tvMissatge.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);

					if (comentari.canRestore(usuari)) {
						imDelete.setVisibility(View.VISIBLE);
						imDelete.setImageResource(R.drawable.icona_comentari_restore);
						imDelete.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								((MainActivity) context).restoreComentari(relat, comentari);
						    	}		
				    		});
						}
					else
						imDelete.setVisibility(View.GONE);

					}
				else {
					// Live comments show in black and get a delete button when canDelete allows it
					// for the current user, which is null when MainActivity has no user.
					tvMissatge.setTextColor(0xFF000000);

					if (comentari.canDelete(usuari)) {
						imDelete.setVisibility(View.VISIBLE);
						imDelete.setImageResource(R.drawable.icona_comentari_delete);
						imDelete.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								((MainActivity) context).deleteComentari(relat, comentari);
						    	}		
				    		});
						}
					else
						imDelete.setVisibility(View.GONE);

					}

				tvNick.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity) context).openUsuari(comentari.getNick());
				    	}		
		    		});
				}
			}
		else {
		    rowView = inflater.inflate(R.layout.row_empty, parent, false);
			}

	    
	    // Return the view
		return rowView;
		}


	
	//------------------------------------------------------------------------------------------------------------
	private boolean comentariVisible(Comentari comentari) {
	//------------------------------------------------------------------------------------------------------------
		boolean response = false;
		
		// Any non-null comment counts as visible.
		if (comentari!=null) {
			response = true;
			}

		return response;
		}
	
	//------------------------------------------------------------------------------------------------------------
	}
