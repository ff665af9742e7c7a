package com.sybenex.catalog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import cat.lib.timers.Timezable;
import cat.lib.utils.NumberToString;
import com.sybenex.catalog.adapters.OnTouchImageAdapter;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.qcervol.mypubli.jdk.PubliInterface;

public class MainActivity
		extends Activity
		implements
			AppActivity,
    		PubliInterface,
    		Timezable,
			OnTouchInterface
{

	// Icones per textura: [textura][estat]
	private final int ICONS_ZOOM_IN[][];
	private final int ICONS_ZOOM_OUT[][];
	private final int ICONS_FAVORITOS[][];
	private final int ICONS_COMENTARIS[][];
	
	// Variables de classe
	
	private String idioma;
	private Usuari usuari;
	
	private Familia[] familiesRelats = null;	// Array de familias de relatos
	
	private Familia currentFamilia = null;		// Familia abierta
	private Relat currentRelat = null;			// Relato abierto
	private Relat editRelat;					// Relato en edición

    // Variables d'objectes
    
    private int relatTexture=0;
    /**
     * True while buttonSurface2 is visible. Both toolbar click handlers change it together with
     * the bar.
     */
    private boolean relatShowTools = false;
    /**
     * When non-null, the notice shows it in the error panel. Every action clears it before it
     * starts.
     */
    private String errorMessage = null;

	/**
	 * Sets the toolbar icons and handlers for currentRelat, which must be non-null. Each call
	 * replaces the earlier listeners, since a view holds only one click or touch listener.
	 */
	private void refreshRelatTools() {
		// Elements de la barra de eines
		final ImageView btn_zoom_in = (ImageView) this.findViewById(R.id.btn_zoom_in);
		final ImageView btn_zoom_out = (ImageView) this.findViewById(R.id.btn_zoom_out);
		ImageView btn_texture = (ImageView) this.findViewById(R.id.btn_texture);
		final ImageView btn_show_tools = (ImageView) this.findViewById(R.id.btn_show_tools);
		ImageView btn_favoritos = (ImageView) this.findViewById(R.id.btn_favoritos);
		ImageView btn_comentaris = (ImageView) this.findViewById(R.id.btn_comentaris);
		this.setZoomIcon(this.getPixels(32),this.getPixels(12),btn_zoom_in,btn_zoom_out);
		btn_texture.setVisibility(View.GONE);
		// Comportament dels botons si no estas loguejat o si el relat no
		// esta publicat (o encara que estas loguejat)
		relatTexture = 0;
		// The favourite state shows only for a loaded, published relat and a validated user: state
		// 3 when it is already a favourite, state 2 when not. Every other case shows state 0.
		if ((currentRelat.isLoaded()) && (currentRelat.isPublicat()) && (this.usuari != null) && this.usuari.isValidat()) {
			if (currentRelat.getFavorit()) {
				btn_favoritos.setImageResource(ICONS_FAVORITOS[relatTexture][3]);
			} else {
				btn_favoritos.setImageResource(ICONS_FAVORITOS[relatTexture][2]);
			}
		} else {
			btn_favoritos.setImageResource(ICONS_FAVORITOS[relatTexture][0]);			
		}
		// Touch handling here needs only a loaded, published relat; unlike the icon above, it does
		// not check whether the user is validated.
		if ((currentRelat.isLoaded()) && (currentRelat.isPublicat())) {
			if (this.usuari != null) {
				if (currentRelat.getFavorit()) {
					btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(this,15,ICONS_FAVORITOS[relatTexture][2],ICONS_FAVORITOS[relatTexture][3]));
				} else {
					btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(this,15,ICONS_FAVORITOS[relatTexture][3],ICONS_FAVORITOS[relatTexture][2]));
				}
			} else {
				// Without a user, the adapter switches between states 1 and 0 instead of the
				// favourite states 2 and 3.
				btn_favoritos.setOnTouchListener(new OnTouchImageAdapter(this,15,ICONS_FAVORITOS[relatTexture][1],ICONS_FAVORITOS[relatTexture][0]));		
			}
		}
		// Icona de comentaris
		if ((currentRelat.isLoaded()) && (currentRelat.isPublicat())) {
			btn_comentaris.setImageResource(ICONS_COMENTARIS[relatTexture][2]);
		} else {
			btn_comentaris.setImageResource(ICONS_COMENTARIS[relatTexture][0]);			
		}
		// Barra de opciones per al relat
		final LinearLayout relatSurface = (LinearLayout) this.findViewById(R.id.relatSurface); 
		final LinearLayout buttonSurface2 = (LinearLayout) this.findViewById(R.id.buttonSurface2);
		// Tocar el relat amaga la barra de eines
		relatSurface.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSurface2.setVisibility(View.GONE);
				btn_show_tools.setImageResource(R.drawable.icona_buttons_show);
				relatShowTools = false;
			}			
		});
		// Mostrar/ocultar barra de eines
		btn_show_tools.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (relatShowTools) {
					relatShowTools = false;
					buttonSurface2.setVisibility(View.GONE);
					btn_show_tools.setImageResource(R.drawable.icona_buttons_show);
				} else {
					relatShowTools = true;
					buttonSurface2.setVisibility(View.VISIBLE);
					btn_show_tools.setImageResource(R.drawable.icona_buttons_hide);
				}
			}			
		});
		btn_zoom_in.setOnTouchListener(new OnTouchImageAdapter(this,1,ICONS_ZOOM_IN[relatTexture][3],ICONS_ZOOM_IN[relatTexture][2]));		
		btn_zoom_out.setOnTouchListener(new OnTouchImageAdapter(this,2,ICONS_ZOOM_OUT[relatTexture][3],ICONS_ZOOM_OUT[relatTexture][2]));
		if ((currentRelat.isLoaded()) && (currentRelat.isPublicat())) {
			btn_comentaris.setOnTouchListener(new OnTouchImageAdapter(this,14,ICONS_COMENTARIS[relatTexture][3],ICONS_COMENTARIS[relatTexture][2]));
		}
	}
	
	/**
	 * Shows the personal rating as five stars. The bar is hidden when there is no user, no open
	 * relat, or the relat is unpublished.
	 */
	private void refreshRelatStars() {
		LinearLayout starsSurface = (LinearLayout) this.findViewById(R.id.starsSurface);
		if ((this.usuari == null) || (currentRelat == null) || (!currentRelat.isPublicat())) {
			starsSurface.setVisibility(View.GONE);			
		} else {
			starsSurface.setVisibility(View.VISIBLE);			
			// Elements de la barra de valoració
			ImageView btn_stars1 = (ImageView) this.findViewById(R.id.btn_stars1);
			ImageView btn_stars2 = (ImageView) this.findViewById(R.id.btn_stars2);
			ImageView btn_stars3 = (ImageView) this.findViewById(R.id.btn_stars3);
			ImageView btn_stars4 = (ImageView) this.findViewById(R.id.btn_stars4);
			ImageView btn_stars5 = (ImageView) this.findViewById(R.id.btn_stars5);
			// Placeholder values; the loop below overwrites every entry.
			int[] icones = new int[] {
					R.drawable.icona_star_disabled1,
					R.drawable.icona_star_disabled1,
					R.drawable.icona_star_disabled1,
					R.drawable.icona_star_disabled1,
					R.drawable.icona_star_disabled1
			};
			// Icona de les estrelles marcades segons la valoració personal
			int idIcona1 = R.drawable.icona_star1;
			if (currentRelat.getValoracioPersonal() == 2) idIcona1 = R.drawable.icona_star2;
			else if (currentRelat.getValoracioPersonal() == 3) idIcona1 = R.drawable.icona_star3;
			else if (currentRelat.getValoracioPersonal() == 4) idIcona1 = R.drawable.icona_star4;
			if (currentRelat.getValoracioPersonal() == 5) idIcona1 = R.drawable.icona_star5; 
			// Empty stars follow the texture: 1 and 2 pick their own icon, and anything else uses
			// icona_star_disabled1.
			int idIcona2 = R.drawable.icona_star_disabled1;
			if (relatTexture == 1) idIcona2 = R.drawable.icona_star_disabled2;
			if (relatTexture == 2) idIcona2 = R.drawable.icona_star_disabled3;
			// Stars below the rating are filled and the rest are empty. For example, rating 3 at
			// texture 0 gives three icona_star3 and two icona_star_disabled1. A rating of 0 or
			// less leaves all five empty, and a rating above 5 fills all five with icona_star1.
			for(int cont1=0;cont1<icones.length;cont1++) {
				if (cont1 < currentRelat.getValoracioPersonal()) {
					icones[cont1] = idIcona1;
				} else {
					icones[cont1] = idIcona2;
				}
			}
			btn_stars1.setImageResource(icones[0]);
			btn_stars2.setImageResource(icones[1]);
			btn_stars3.setImageResource(icones[2]);
			btn_stars4.setImageResource(icones[3]);
			btn_stars5.setImageResource(icones[4]);
			
			btn_stars1.setOnTouchListener(new OnTouchImageAdapter(this,17,R.drawable.icona_stars1,icones[0]));		
			btn_stars2.setOnTouchListener(new OnTouchImageAdapter(this,18,R.drawable.icona_stars1,icones[1]));		
			btn_stars3.setOnTouchListener(new OnTouchImageAdapter(this,19,R.drawable.icona_stars3,icones[2]));		
			btn_stars4.setOnTouchListener(new OnTouchImageAdapter(this,20,R.drawable.icona_stars3,icones[3]));		
			btn_stars5.setOnTouchListener(new OnTouchImageAdapter(this,21,R.drawable.icona_stars5,icones[4]));
		}
	}

	/**
	 * Fills in the id, counters, family and publication date of currentRelat, which must be
	 * non-null. A counter at zero, or a rating of 0.0 or less, hides its panel.
	 */
	private void refreshRelatDetails() {
		// Información sobre descargas, valoraciones y comentarios del relato
		final LinearLayout downloadSurface = (LinearLayout) this.findViewById(R.id.downloadSurface);
		final LinearLayout starSurface = (LinearLayout) this.findViewById(R.id.starSurface);
		final LinearLayout comentarisSurface = (LinearLayout) this.findViewById(R.id.comentarisSurface);
		// Información sobre el relato y sus descargas
		final TextView relatId = (TextView) this.findViewById(R.id.relatId);
		final TextView relatFamilia = (TextView) this.findViewById(R.id.relatFamilia);
		final TextView relatData = (TextView) this.findViewById(R.id.relatData);
		final TextView relatDownloads = (TextView) this.findViewById(R.id.relatDownloads);
		final TextView relatEstrelles = (TextView) this.findViewById(R.id.relatEstrelles);
		final TextView relatComentaris = (TextView) this.findViewById(R.id.relatComentaris);
		// Identificador
		relatId.setText("#"+currentRelat.getId());
		if (currentRelat.getDownloads() > 0) {
			downloadSurface.setVisibility(View.VISIBLE);			
			relatDownloads.setText(NumberToString.toString(currentRelat.getDownloads()));
		} else {
			downloadSurface.setVisibility(View.GONE);			
		}
		// Estrellas
		if (currentRelat.getValoracio() > 0.0) {
			starSurface.setVisibility(View.VISIBLE);
			relatEstrelles.setText(currentRelat.getValoracioAsString()+"/"+currentRelat.getNumVots());
		} else {
			starSurface.setVisibility(View.GONE);
		}
		// Comentarios
		if (currentRelat.getNumComentaris() > 0) {
			comentarisSurface.setVisibility(View.VISIBLE);
			relatComentaris.setText(NumberToString.toString(currentRelat.getNumComentaris()));
		} else {
			comentarisSurface.setVisibility(View.GONE);
		}
		// Familia
		Familia familia = null;
		// Reuses the open family when it matches the relat's family id, otherwise looks it up in
		// familiesRelats. With no match, the family label is left untouched.
		if ((currentFamilia != null) && (currentFamilia.equals(currentRelat.getIdFamilia()))) {
			familia = currentFamilia;
		} else {
			familia = this.searchFamilia(familiesRelats,currentRelat.getIdFamilia());
		}
		if (familia != null) {
			relatFamilia.setText(familia.getFamilia(idioma));
			relatFamilia.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// currentRelat is read when the label is tapped, so this opens the family of
					// whichever relat is open at that moment.
					Familia[] families = MainActivity.this.getFamiliesRelats();
					MainActivity.this.openFamilia(families,currentRelat.getIdFamilia());					
				}
			});
		}
		// Data de publicación
		relatData.setText(NumberToString.toDateString(currentRelat.getDataPublicacio()));

	}
	
	/**
	 * Shows the notice panel and its action buttons according to the state of currentRelat and the
	 * user's role. currentRelat must be non-null.
	 */
	private void refreshWarnings() {
		// Mensaje de error y botones
		final LinearLayout avisSurface = (LinearLayout) this.findViewById(R.id.avisSurface);
		final TextView avisTitle = (TextView) this.findViewById(R.id.avisTitle);
		final TextView avisMessage = (TextView) this.findViewById(R.id.avisMessage);
		final TextView errorMsg = (TextView) this.findViewById(R.id.errorMsg);
		final TextView processingMessage = (TextView) this.findViewById(R.id.processingMessage);
		final LinearLayout processingSurface  = (LinearLayout) this.findViewById(R.id.processingSurface);
		final LinearLayout errorSurface  = (LinearLayout) this.findViewById(R.id.errorSurface);
		final LinearLayout buttonsSurface  = (LinearLayout) this.findViewById(R.id.buttonsSurface);
		final Button btnLeft = (Button) this.findViewById(R.id.btnLeft);
		final Button btnRight = (Button) this.findViewById(R.id.btnRight);
		// Botones (Arriba)
		if (currentRelat.isEliminat()) {
			avisTitle.setText(this.getResources().getString(R.string.relat_esborrat1));
			avisMessage.setText(this.getResources().getString(R.string.relat_esborrat2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			errorSurface.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.GONE);
			btnLeft.setVisibility(View.GONE);
			// Only admins can restore a deleted relat; everyone else sees the notice without
			// buttons.
			if ((usuari != null) && (usuari.isAdmin())) {
				buttonsSurface.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(this.getResources().getString(R.string.relat_recuperar));
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both buttons are disabled before the request, so a second tap cannot
						// send it again.
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						// The old error is cleared and the progress panel shown before the call,
						// so a stale error never sits beside the progress message.
						MainActivity.this.errorMessage=null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.restoring_relato));
						// currentRelat is read when the button is tapped, not when the handler was
						// set, so the call acts on whichever relat is open then.
						MainActivity.this.recuperarRelat(currentRelat);
					}
				});											
			}
		} else if (currentRelat.canEdit(usuari)) {
			avisTitle.setText(this.getResources().getString(R.string.relat_no_publicat1));
			avisMessage.setText(this.getResources().getString(R.string.relat_no_publicat2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			// A pending errorMessage is shown only in the editable, unvalidated and complaint
			// branches; the other branches hide the error panel.
			if (errorMessage != null) {
				errorSurface.setVisibility(View.VISIBLE);
				errorMsg.setText(errorMessage);
			} else {
				errorSurface.setVisibility(View.GONE);
			}
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setText(this.getResources().getString(R.string.relat_editar));
			btnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnLeft.setEnabled(false);
					btnRight.setEnabled(false);
					// Set first so that refresh(22) already finds the relat to edit.
					editRelat = currentRelat;
					MainActivity.this.refresh(22);					
				}
			});
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(this.getResources().getString(R.string.relat_publicar));
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnLeft.setEnabled(false);
					btnRight.setEnabled(false);
					MainActivity.this.errorMessage=null;
					errorSurface.setVisibility(View.GONE);
					processingSurface.setVisibility(View.VISIBLE);
					processingMessage.setText(MainActivity.this.getResources().getString(R.string.publishing_relato));
					MainActivity.this.publicarRelat(currentRelat);
				}
			});											
		} else if (!currentRelat.isValidat()) {
			avisTitle.setText(this.getResources().getString(R.string.relat_no_validat1));
			avisMessage.setText(this.getResources().getString(R.string.relat_no_validat2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.GONE);
			if (errorMessage != null) {
				errorSurface.setVisibility(View.VISIBLE);
				errorMsg.setText(errorMessage);
			} else {
				errorSurface.setVisibility(View.GONE);
			}
			btnLeft.setVisibility(View.GONE);
			btnRight.setVisibility(View.GONE);
			// VIPs and admins may validate or delete a relat awaiting validation; its author may
			// only unpublish it.
			if ((usuari != null) && (usuari.isVIP() || usuari.isAdmin())) {
				buttonsSurface.setVisibility(View.VISIBLE);
				btnLeft.setVisibility(View.VISIBLE);
				btnLeft.setText(this.getResources().getString(R.string.relat_validar));
				btnLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage=null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.validating_relato));
						MainActivity.this.validarRelat(currentRelat);
					}
				});											
				buttonsSurface.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(this.getResources().getString(R.string.relat_eliminar));
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage = null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.deleting_relato));
						MainActivity.this.esborrarRelat(currentRelat);
					}
				});											
			} else if ((usuari != null) && (usuari.equals(currentRelat.getNick()))) {
				buttonsSurface.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(this.getResources().getString(R.string.relat_despublicar));
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage = null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.unpublishing_relato));
						MainActivity.this.despublicarRelat(currentRelat);
						}
				});											
			}
		} else if (currentRelat.hasDenuncies()) {
			avisTitle.setText(this.getResources().getString(R.string.relat_complaint1));
			avisMessage.setText(this.getResources().getString(R.string.relat_complaint2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.GONE);
			if (errorMessage != null) {
				errorSurface.setVisibility(View.VISIBLE);
				errorMsg.setText(errorMessage);
			} else {
				errorSurface.setVisibility(View.GONE);
			}
			btnLeft.setVisibility(View.GONE);
			btnRight.setVisibility(View.GONE);
			// Unlike the unvalidated case, only admins may validate or delete a relat with
			// complaints, and VIPs get no buttons. Its author may still unpublish it.
			if ((usuari != null) && (usuari.isAdmin())) {
				btnLeft.setVisibility(View.VISIBLE);
				btnLeft.setText(this.getResources().getString(R.string.relat_validar));
				btnLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage = null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.validating_relato));
						MainActivity.this.validarRelat(currentRelat);
					}
				});											
				buttonsSurface.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(this.getResources().getString(R.string.relat_eliminar));
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage = null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.deleting_relato));
						MainActivity.this.esborrarRelat(currentRelat);
					}
				});											
			} else if ((usuari != null) && (usuari.equals(currentRelat.getNick()))) {
				buttonsSurface.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(this.getResources().getString(R.string.relat_despublicar));
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnLeft.setEnabled(false);
						btnRight.setEnabled(false);
						MainActivity.this.errorMessage = null;
						errorSurface.setVisibility(View.GONE);
						processingSurface.setVisibility(View.VISIBLE);
						processingMessage.setText(MainActivity.this.getResources().getString(R.string.unpublishing_relato));
						MainActivity.this.despublicarRelat(currentRelat);
					}
				});											
			}
		} else if ((usuari != null) && (usuari.equals(currentRelat.getNick()))) {
			avisTitle.setText(this.getResources().getString(R.string.relat_autor1));
			avisMessage.setText(this.getResources().getString(R.string.relat_autor2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			errorSurface.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.GONE);
			btnLeft.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(this.getResources().getString(R.string.relat_despublicar));
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// btnLeft is hidden in this branch, so only the visible button is disabled.
					btnRight.setEnabled(false);
					MainActivity.this.errorMessage = null;
					errorSurface.setVisibility(View.GONE);
					processingSurface.setVisibility(View.VISIBLE);
					processingMessage.setText(MainActivity.this.getResources().getString(R.string.unpublishing_relato));
					MainActivity.this.despublicarRelat(currentRelat);
				}
			});											
		} else if ((usuari != null) && (usuari.isAdmin())) {
			avisTitle.setText(this.getResources().getString(R.string.relat_publicat1));
			avisMessage.setText(this.getResources().getString(R.string.relat_publicat2));
			avisSurface.setVisibility(View.VISIBLE);
			processingSurface.setVisibility(View.GONE);
			errorSurface.setVisibility(View.GONE);
			btnLeft.setVisibility(View.GONE);
			buttonsSurface.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(this.getResources().getString(R.string.relat_eliminar));
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnLeft.setEnabled(false);
					btnRight.setEnabled(false);
					MainActivity.this.errorMessage = null;
					errorSurface.setVisibility(View.GONE);
					processingSurface.setVisibility(View.VISIBLE);
					processingMessage.setText(MainActivity.this.getResources().getString(R.string.deleting_relato));
					MainActivity.this.esborrarRelat(currentRelat);
				}
			});											
		} else {
			avisSurface.setVisibility(View.GONE);
		}
	}

}
