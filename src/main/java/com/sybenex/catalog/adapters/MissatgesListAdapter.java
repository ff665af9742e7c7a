/*
 * Renders the rows of a Familia list of messages, with the adapter backed by the Familia's item
 * list. Marker items drive paging: a start-downloading marker shows a loading row and asks
 * MainActivity for four more messages, and other markers show loading, empty-list, end or error
 * rows. Ordinary messages show delivery status, a checkbox, subject, sender and a time or day
 * date. Messages deleted on this list's side are hidden, or struck through when familia.showAll is
 * set.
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

import cat.lib.utils.NumberToString;

import com.sybenex.catalog.MainActivity;
import com.sybenex.catalog.R;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Missatge;
import com.sybenex.catalog.interfaces.FamiliaItemInterface;

import java.util.Date;

//----------------------------------------------------------------------------------------------------------------
public class MissatgesListAdapter extends ArrayAdapter<FamiliaItemInterface> {
//----------------------------------------------------------------------------------------------------------------

	//------------------------------------------------------------------------------------------------------------
	// INITS
	//------------------------------------------------------------------------------------------------------------
	private Familia familia = null;
	/**
	 * Expected to be a MainActivity, which getView casts to request pages and open user profiles.
	 */
	private final Context context;
	
	
	//------------------------------------------------------------------------------------------------------------
	public MissatgesListAdapter(Context context, Familia familia) {
	//------------------------------------------------------------------------------------------------------------
		super(context, -1, familia.getItems());
		this.context = context;
		this.familia = familia;
		}
	
	
	//------------------------------------------------------------------------------------------------------------
	public int getFamiliaId() {
	//------------------------------------------------------------------------------------------------------------
		int response = MainActivity.LIST_NONE;
		
		if (this.familia!=null)
			response = this.familia.getId();
		
		return response;
		}
	
	//	-----------------------------------------------------------------------------------------------------
	public View getView(int position, View convertView, ViewGroup parent) {
	//-----------------------------------------------------------------------------------------------------	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = null;

	    if (familia!=null) {
	    
	    	// Every item is cast to Missatge, including the marker items, whose kind is then read
	    	// from getItemType.
	    	final Missatge missatge = (Missatge) familia.getItem(position);
	    	
	    	if (missatge!=null) {
	    		if (missatge.getItemType()==Familia.ITEM_START_DOWNLOADING) {
	    			// demanem la pàgina següent (4 missatges)
	    		    rowView = inflater.inflate(R.layout.row_missatge_loading, parent, false);
	    		    // Drawing this row is what triggers the fetch, so the request fires on each
	    		    // getView call that meets this marker. The Familia is told through
	    		    // startDownloading before MainActivity is asked.
	    		    familia.startDownloading();
	    		    ((MainActivity)context).nextPage(familia.getId(), 4);
	    			}
	    		else if (missatge.getItemType()==Familia.ITEM_DOWNLOADING) {
	    		    rowView = inflater.inflate(R.layout.row_missatge_loading, parent, false);
	    			}
	    		else if (missatge.getItemType()==Familia.ITEM_LLISTAT_COMPLET) {
	    			// si és l'únic element la llista és buida
	    			if (familia.getItems().size()==1)
	    				rowView = inflater.inflate(R.layout.row_missatge_buit, parent, false);
	    			else
	    			    rowView = inflater.inflate(R.layout.row_empty, parent, false);
	    			}
	    		else if (missatge.getItemType()==Familia.ITEM_DOWNLOAD_ERROR) {
	    		    rowView = inflater.inflate(R.layout.row_missatge_error, parent, false);
					TextView error_msg = (TextView) rowView.findViewById(R.id.error_msg);
					error_msg.setText("("+missatge.getErrorDescription()+")");
	    			}
	    		else if (!missatgeVisible(missatge)) {
	    		    // This test comes after the marker checks, so markers are shown whatever
	    		    // showAll says.
	    		    rowView = inflater.inflate(R.layout.row_empty, parent, false);
	    			}
	    		else {
				    rowView = inflater.inflate(R.layout.row_missatge, parent, false);
					            
					ImageView statusMissatge = (ImageView) rowView.findViewById(R.id.statusMissatge);
					ImageView checkMissatge = (ImageView) rowView.findViewById(R.id.checkMissatge);
					TextView titleMissatge = (TextView) rowView.findViewById(R.id.titleMissatge);
					TextView fromMissatge = (TextView) rowView.findViewById(R.id.fromMissatge);
					TextView dataMissatge = (TextView) rowView.findViewById(R.id.dataMissatge);
	
					// omplim els camps
					if (missatge.isSended()) {
						statusMissatge.setImageResource(R.drawable.icona_check_disabled);
						}
					else if (missatge.isReceived()) {
						statusMissatge.setImageResource(R.drawable.icona_check_double);
						}
					else if (missatge.isReaded()) {
						statusMissatge.setImageResource(R.drawable.icona_check);
						}

					if (missatge.isChecked())
						checkMissatge.setImageResource(R.drawable.mini_checkbox_on);
					else
						checkMissatge.setImageResource(R.drawable.mini_checkbox_off);

					checkMissatge.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The flag is flipped on the Missatge itself. notifyDataSetChanged
							// then redraws the list, which inflates the row again with the new
							// checkbox image.
							missatge.invChecked();
							notifyDataSetChanged();
					    	}		
					    }		
					);

					titleMissatge.setText(missatge.getSubject());
	
					// With showAll set, messages deleted on this list's side are still listed but
					// greyed and struck through; without it, missatgeVisible has already replaced
					// them with a blank row.
					if (missatgeDeleted(familia, missatge)) {
						titleMissatge.setTextColor(0xFFAAAAAA);
						titleMissatge.setPaintFlags(titleMissatge.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
						}
					else {
						titleMissatge.setTextColor(0xFFBF0000);
						}
					fromMissatge.setText("@"+missatge.getNickSender());
	
					
					Date today = new Date();
					Date dataSended = missatge.getDataSended();
	
					// Compares local-time year, month and day. A message sent earlier today shows
					// only hours and minutes; one from any other day shows the day and short month
					// name. getDataSended must not return null here.
					if ((today.getYear()==dataSended.getYear()) && (today.getMonth()==dataSended.getMonth()) && (today.getDate()==dataSended.getDate()))
						dataMissatge.setText(NumberToString.toString(dataSended, "H:mm"));
					else
						dataMissatge.setText(NumberToString.toString(dataSended, "dd-MMM"));

					fromMissatge.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							((MainActivity) context).openUsuari(missatge.getNickSender());
					    	}		
					    }		
					);

	    			}
	    	}
	    	else {
			    rowView = inflater.inflate(R.layout.row_empty, parent, false);
	    	}
	    	

			
			
	    }
		
	    
	    // Return the view
		return rowView;
		}


	
	//------------------------------------------------------------------------------------------------------------
	private boolean missatgeVisible(Missatge missatge) {
	//------------------------------------------------------------------------------------------------------------
		boolean response = false;
		
		if (missatge!=null) {
			// The last else below pairs with this if, so with showAll set every non-null message
			// is visible.
			if (!familia.showAll)
				if ((familia.getId()==MainActivity.LIST_MENSAJES_RECIBIDOS) && missatge.isReceiverEliminat())
					response = false;
				else if ((familia.getId()==MainActivity.LIST_MENSAJES_ENVIADOS) && missatge.isSenderEliminat())
					response = false;
				else
					response = true;
			else
				response = true;		
			}

		return response;
		}

	
	//------------------------------------------------------------------------------------------------------------
	private boolean missatgeDeleted(Familia familia, Missatge missatge) {
	//------------------------------------------------------------------------------------------------------------
		boolean response = false;
			
		// Uses the same side-specific deletion test as missatgeVisible but ignores showAll. Lists
		// other than received and sent never count a message as deleted.
		if (familia.getId()==MainActivity.LIST_MENSAJES_RECIBIDOS && missatge.isReceiverEliminat())
			response = true;
		else if (familia.getId()==MainActivity.LIST_MENSAJES_ENVIADOS && missatge.isSenderEliminat())
			response = true;
		
		return response;
		}
	
	//------------------------------------------------------------------------------------------------------------
	}
