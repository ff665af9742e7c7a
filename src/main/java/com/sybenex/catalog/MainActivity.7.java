package com.sybenex.catalog;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import cat.lib.timers.Timezable;
import cat.lib.utils.NumberToString;
import cat.lib.utils.StringUtils;
import com.sybenex.catalog.adapters.OnTouchLabelAdapter;
import com.sybenex.catalog.classes.Comentari;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Missatge;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.qcervol.mypubli.jdk.PubliInterface;
import java.util.Date;

/**
 * Dispatches every touch action code. Most branches end in refresh(n) with a page number;
 * refresh(13) is the fallback whenever the user check fails.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface {

	private int page;
	private Usuari usuari;

	private Familia [] familiesRelats;
	private Familia [] familiesAutors;
	private Familia [] familiesMissatges;

	private Familia currentFamilia;
	private Relat currentRelat;
	private Usuari currentUsuari;
	private Missatge currentMissatge;
	private Missatge editMissatge;
	private Relat editRelat;

	private int screenWidth;

	private int relatTextSize;
	private int relatTexture;
	private boolean relatShowTools;
	private int searchStyle;
	private String searchRelat;
	private String searchAutor;

	// Per textura: fons, color del titol, color del text, color dels botons, color de l'autor
	private final int [][] TEXTURES;

	/*
	 * Actions per totes les opcions de refresh
	 */
	@Override
	public void onTouchAction(int action) {			// intercepta totes les opcions

		// Zoom in. The size grows by 2 with no upper bound here, and the new size is persisted at
		// once.
		if(action==1) {

			relatTextSize+=2;
			ImageView btn_zoom_in = (ImageView)findViewById(R.id.btn_zoom_in);
			ImageView btn_zoom_out = (ImageView)findViewById(R.id.btn_zoom_out);
			TextView relatTitol = (TextView)findViewById(R.id.relatTitol);
			TextView relatText = (TextView)findViewById(R.id.relatText);
			TextView relatAutor = (TextView)findViewById(R.id.relatAutor);
			TextView relatAutorBy = (TextView)findViewById(R.id.relatAutorBy);
			setSize(relatTitol, relatText, relatAutor, relatAutorBy);
			setZoomIcon(getPixels(32), getPixels(12), btn_zoom_in, btn_zoom_out);
			// Guarda la configuració
			saveTextSize();

		}
		else if(action==2) {

			ImageView btn_zoom_in = (ImageView)findViewById(R.id.btn_zoom_in);
			ImageView btn_zoom_out = (ImageView)findViewById(R.id.btn_zoom_out);
			TextView relatTitol = (TextView)findViewById(R.id.relatTitol);
			TextView relatText = (TextView)findViewById(R.id.relatText);
			TextView relatAutor = (TextView)findViewById(R.id.relatAutor);
			TextView relatAutorBy = (TextView)findViewById(R.id.relatAutorBy);
			// Zoom out. The size shrinks by 2 with no lower bound here.
			relatTextSize-=2;
			setSize(relatTitol, relatText, relatAutor, relatAutorBy);
			setZoomIcon(getPixels(32), getPixels(12), btn_zoom_in, btn_zoom_out);
			// Guarda la configuració
			saveTextSize();

		}
		else if(action==3) {

			// Canvia la textura
			relatTexture++;
			// Cycles through the textures, wrapping back to the first row after the last.
			if(relatTexture>=TEXTURES.length) relatTexture=0;

			refreshRelatTools();
			refreshRelatStars();

			LinearLayout relat_surface = (LinearLayout)findViewById(R.id.relat_surface);
			LinearLayout buttonSurface = (LinearLayout)findViewById(R.id.buttonSurface);
			TextView relatTitol = (TextView)findViewById(R.id.relatTitol);
			TextView relatText = (TextView)findViewById(R.id.relatText);
			TextView previousRelatText = (TextView)findViewById(R.id.previousRelatText);
			TextView nextRelatText = (TextView)findViewById(R.id.nextRelatText);
			TextView relatAutor = (TextView)findViewById(R.id.relatAutor);
			TextView relatAutorBy = (TextView)findViewById(R.id.relatAutorBy);

			relat_surface.setBackgroundResource(TEXTURES[relatTexture][0]);
			relatTitol.setTextColor(TEXTURES[relatTexture][1]);
			relatText.setTextColor(TEXTURES[relatTexture][2]);
			previousRelatText.setTextColor(TEXTURES[relatTexture][1]);
			nextRelatText.setTextColor(TEXTURES[relatTexture][1]);
			relatAutor.setTextColor(TEXTURES[relatTexture][4]);
			relatAutorBy.setTextColor(TEXTURES[relatTexture][2]);
			buttonSurface.setBackgroundColor(TEXTURES[relatTexture][3]);

			// The label listeners receive the colors as int values when they are created. They are
			// rebuilt after each texture change so the touch colors follow the new texture.
			previousRelatText.setOnTouchListener(new OnTouchLabelAdapter(this, 12, TEXTURES[relatTexture][4], TEXTURES[relatTexture][1]));
			nextRelatText.setOnTouchListener(new OnTouchLabelAdapter(this, 13, TEXTURES[relatTexture][4], TEXTURES[relatTexture][1]));

			// Guarda la textura
			saveTexture();

		}
		else if(action==7) {

			EditText eUserId = (EditText)findViewById(R.id.eUserId);
			EditText ePassword = (EditText)findViewById(R.id.ePassword);
			hideKeyboard(eUserId);
			hideKeyboard(ePassword);
			refresh(2);
		}
		else if(action==6) {

			EditText eUserId = (EditText)findViewById(R.id.eUserId);
			EditText ePassword = (EditText)findViewById(R.id.ePassword);
			hideKeyboard(eUserId);
			hideKeyboard(ePassword);
			openUrl("http://www.relats-app.example/relatos/password.xml");
		}
		else if(action==5) {

			EditText eUserId = (EditText)findViewById(R.id.eUserId);
			EditText ePassword = (EditText)findViewById(R.id.ePassword);
			hideKeyboard(eUserId);
			hideKeyboard(ePassword);
			refresh(15);
		}
		else if(action==8) {

			// Null, guest or expelled users cannot open this list.
			if(usuari==null || usuari.isGuest() || usuari.isExpulsat()) {
				refresh(13);
			} else {
				// The family is loaded lazily: fetch it while empty, otherwise show it on page 4.
				currentFamilia = searchFamilia(familiesRelats, -2);
				if(currentFamilia!=null) {
					if(currentFamilia.isEmpty()) getRelats(-2, -2);
					else {
						page=4;
						refresh(page, true, true);
					}
				}
			}

		}
		else if(action==4) {

			// The family chosen depends on the page shown. On 2 or 16 it is relats family -6, and
			// on 3 it is authors family -58. Any other page does nothing.
			if(usuari!=null && !usuari.isExpulsat()) {
				if(page==2 || page==16) {
					currentFamilia = searchFamilia(familiesRelats, -6);
					if(currentFamilia!=null) {
						if(currentFamilia.isEmpty()) getRelats(-6, -6);
						else {
							page=4;
							refresh(page, true, true);
						}
					}
				} else if(page==3) {
					currentFamilia = searchFamilia(familiesAutors, -58);
					if(currentFamilia!=null) {
						if(currentFamilia.isEmpty()) getUsuaris(-58, -58);
						else {
							page=5;
							refresh(page, true, true);
						}
					}
				}
			} else {
				refresh(13);
			}

		}
		else if(action==25) {

			if(usuari!=null) {
				usuari.clearUnread();
				// Points at the received-messages family (-100) so a later delete or recover uses
				// the receiver flags.
				currentFamilia = searchFamilia(familiesMissatges, -100);
				getMissatgesRebuts();
				refresh(18);
			} else {
				refresh(13);
			}

		}
		else if(action==27) {

			editMissatge = responseMessage(currentMissatge, false);
			refresh(21);

		}
		else if(action==28) {

			editMissatge = responseMessage(currentMissatge, true);
			refresh(21);

		}
		else if(action==29) {

			editMissatge = responseMessage();
			refresh(21);

		}
		else if(action==30) {	// Missatge nou per a l'autor actual

			if(usuari!=null && usuari.isValidat()) {
				editMissatge = responseMessage(currentUsuari);
				refresh(21);
			} else {
				refresh(13);
			}

		}
		else if(action==31) {

			eliminarRecuperarMissatges();

		}
		else if(action==10) {

			if(page==2) {

				searchStyle = 0;
				searchRelat = null;
				searchAutor = null;
				refresh(16);

			} else if(page==3) {

				searchStyle = 1;
				searchRelat = null;
				searchAutor = null;
				refresh(16);

			} else if(page==16) {

			}

		} else if(action==12) {

			// -1 means there is no previous relat. currentFamilia must be non-null here. If the
			// relat is not in the current family, a bare Relat with only the id is built and its
			// text fetched.
			if(currentRelat!=null && currentRelat.getPrevId()!=-1) {
				Relat relat = currentFamilia.searchRelat(currentRelat.getPrevId());
				if(relat!=null) currentRelat=relat;
				else currentRelat = new Relat(currentRelat.getPrevId());
				if(StringUtils.isEmpty(currentRelat.getRelat()))
					getRelat(currentRelat);
				relatShowTools = true;
				refresh(7);
			}

		} else if(action==13) {

			// Same as action 12 for the next relat.
			if(currentRelat!=null && currentRelat.getNextId()!=-1) {
				Relat relat = currentFamilia.searchRelat(currentRelat.getNextId());
				if(relat!=null) currentRelat=relat;
				else currentRelat = new Relat(currentRelat.getNextId());
				if(StringUtils.isEmpty(currentRelat.getRelat()))
					getRelat(currentRelat);
				relatShowTools = true;
				refresh(7);
			}

		} else if(action==14) {

			// Els comentaris nomes s'obtenen quan es volen veure
			// i encara no son valids
			if(!currentRelat.hasValidComentaris())
				getComentaris(currentRelat);
			// currentRelat is dereferenced without a null check in this branch.
			refresh(17);

		} else if(action==15) {

			if(usuari!=null) {
				// Only published relats can be toggled as favourites.
				if(currentRelat.isPublicat()) {
					currentRelat.invFavorit();
					setFavorit(currentRelat);
					refreshRelatTools();
				}
			} else {
				refresh(13);		// El usuari no esta identificat
			}

		} else if(action==16) {

			if(usuari!=null) {
				currentUsuari.invFavorit();
				setAutorFavorit(currentUsuari);
				refreshAutorTools();
				expantFollowersToAllUsers(currentUsuari);
			} else {
				refresh(13);		// El usuari no esta identificat
			}

		} else if(action==17 || action==18 || action==19 || action==20 || action==21) {

			// Actions 17..21 map to a personal rating of 1..5.
			if(action==17) {
				currentRelat.changeValoracioPersonal(1);
			} else if(action==18) {
				currentRelat.changeValoracioPersonal(2);
			} else if(action==19) {
				currentRelat.changeValoracioPersonal(3);
			} else if(action==20) {
				currentRelat.changeValoracioPersonal(4);
			} else if(action==21) {
				currentRelat.changeValoracioPersonal(5);
			}
			votarRelat(currentRelat);
			// The same relat can sit in several families. The new rating and vote count are copied
			// to every copy so all lists agree.
			expantValoracioToAllRelats(currentRelat);
			refreshRelatStars();
			refreshRelatDetails();

		} else if(action==22) {

			if(currentRelat!=null) {
				if(usuari!=null && usuari.isValidat()) {
					EditText eMissatge = (EditText)findViewById(R.id.eMissatge);
					String text = eMissatge.getText().toString();
					if(StringUtils.isNotEmpty(text)) {
						Comentari comentari = new Comentari();
						comentari.setText(text);
						comentari.setNick(usuari.getNick());
						comentari.setIdRelat(currentRelat.getId());
						comentari.setData(new Date());
						// The comment is sent first, then added locally with the counter bumped
						// and spread to every copy of the relat.
						comentarRelat(currentRelat, comentari);
						currentRelat.addComentari(comentari);
						currentRelat.incNumComentaris();
						expantNumComentarisAllRelats(currentRelat);
						refresh();		// Refresca el que toque a cada moment
					}
					// The editor is cleared even when the text was empty and nothing was sent.
					eMissatge.setText("");
					hideKeyboard(eMissatge);
				} else {
					refresh(13);		// El usuari no esta identificat o no esta validat
				}
			}

		} else if(action==23) {

			currentFamilia = currentUsuari.getFamilia();
			if(currentFamilia!=null) {
				// Retitles the author's family as the title string followed by " @nick".
				currentFamilia.setFamilia(getResources().getString(R.string.relatos_autor_title1)+" @"+currentUsuari.getNick());
				page=4;
				refresh(page, true, true);
			}

		} else if(action==24) {

			// Obre el menu que permet compartir el relat amb altres apps
			shareToSocialApps();

		} else if(action==32) {

			if(usuari!=null && usuari.isValidat()) {
				editRelat = new Relat();
				refresh(22);
			} else {
				refresh(13);		// El usuari no esta identificat o no esta validat
			}

		} else if(action==33) {

			refresh(24);

		}

	}

	/**
	 * A null list means empty. For example, (null, 5) gives "5" and ("5", 9) gives "5,9".
	 */
	private String addItemToList(String list, int id) {
		return (list==null?NumberToString.toString(id):list+","+id);
	}

	/**
	 * Toggles the deleted state of every checked message in the current family. Each one is sent
	 * to the delete list or the recover list depending on its state before the toggle.
	 */
	public void eliminarRecuperarMissatges() {

		String deleteList = null;
		String recoverList = null;
		boolean needRefresh = false;
		int status;

		if(currentFamilia!=null) {

			for(int cont1=0; cont1<currentFamilia.size(); cont1++) {
				Missatge missatge = (Missatge)currentFamilia.getItem(cont1);
				if(missatge.isChecked()) {
					// The flag is read before it is inverted. Swapping these steps would put every
					// message in the wrong list. Family -100 uses the receiver flag and -101 the
					// sender flag.
					if(currentFamilia.getId()==-100) {
						if(missatge.isReceiverEliminat()) {
							recoverList = addItemToList(recoverList, missatge.getId());
						} else {
							deleteList = addItemToList(deleteList, missatge.getId());
						}
						missatge.invReceiverEliminat();
					} else if(currentFamilia.getId()==-101) {
						if(missatge.isSenderEliminat()) {
							recoverList = addItemToList(recoverList, missatge.getId());
						} else {
							deleteList = addItemToList(deleteList, missatge.getId());
						}
						missatge.invSenderEliminat();
					}
					// Checked messages in any other family are only unchecked and trigger a
					// refresh. They never reach either list.
					needRefresh = true;
					missatge.setChecked(false);
				}
			}

			// 1 per a la llista de rebuts, 0 per a la d'enviats
			status = 0;
			// Status is 1 only for family -100 and 0 for any other family.
			if(currentFamilia.getId()==-100)
				status = 1;

			// Elimina els missatges
			if(deleteList!=null)
				eliminarMensajes(deleteList, status);

			// Recupera els missatges
			if(recoverList!=null)
				recuperarMensajes(recoverList, status);

			// Refresca la pantalla
			if(needRefresh)
				refresh();

		}

	}

	/**
	 * Returns the first author across all author families where Usuari.equals(nick) holds, or
	 * null.
	 */
	public Usuari searchUsuari(String nick) {

		Usuari trobat = null;

		for(int cont1=0; cont1<familiesAutors.length && trobat==null; cont1++) {
			Familia familia = familiesAutors[cont1];
			if(familia!=null) {
				for(int cont2=0; cont2<familia.size() && trobat==null; cont2++) {
					Usuari item = (Usuari)familia.getItem(cont2);
					if(item!=null && item.equals(nick))
						trobat = item;
				}
			}
		}

		return trobat;

	}

	/**
	 * Matching uses Familia.equals with the boxed int id. The first match wins. A null array or
	 * null slots yield null.
	 */
	public Familia searchFamilia(Familia [] families, int idFamilia) {

		Familia trobat = null;

		int cont1=0;
		if(families!=null) {
			for(; trobat==null && cont1<families.length; cont1++) {
				if(families[cont1]!=null)
					if(families[cont1].equals(idFamilia))
						trobat = families[cont1];
			}
		}

		return trobat;

	}

	public Familia searchFamiliaRelats(int idFamilia) {
		return searchFamilia(familiesRelats, idFamilia);
	}

	public Familia searchFamiliaAutors(int idFamilia) {
		return searchFamilia(familiesAutors, idFamilia);
	}

	public Familia searchFamiliaMissatges(int idFamilia) {
		return searchFamilia(familiesMissatges, idFamilia);
	}

	/**
	 * -999 never matches anything. Other ids are searched in relats, then authors, then messages.
	 * If none match, the current author's own family is returned whatever the id.
	 */
	public Familia searchFamilia(int idFamilia) {
		Familia familia = null;
		if(idFamilia!=-999) {
			familia = searchFamilia(familiesRelats, idFamilia);
			if(familia==null) {
				familia = searchFamilia(familiesAutors, idFamilia);
			}
			if(familia==null) {
				familia = searchFamilia(familiesMissatges, idFamilia);
			}
			if(familia==null && currentUsuari!=null) {
				familia = currentUsuari.getFamilia();
			}
		}
		return familia;
	}

	public void expantValoracioToAllRelats(Relat currentRelat) {
		for(int cont1=0; cont1<familiesRelats.length; cont1++) {
			Familia familia = familiesRelats[cont1];
			if(familia!=null) {
				Relat relat = familia.searchRelat(currentRelat.getId());
				if(relat!=null) {
					relat.setValoracio(currentRelat.getValoracio());
					relat.setNumVots(currentRelat.getNumVots());
				}
			}
		}
	}

	public void expantNumComentarisAllRelats(Relat currentRelat) {
		for(int cont1=0; cont1<familiesRelats.length; cont1++) {
			Familia familia = familiesRelats[cont1];
			if(familia!=null) {
				Relat relat = familia.searchRelat(currentRelat.getId());
				if(relat!=null) {
					relat.setNumComentaris(currentRelat.getNumComentaris());
				}
			}
		}
	}

	public void expantFollowersToAllUsers(Usuari currentUsuari) {
		for(int cont1=0; cont1<familiesAutors.length; cont1++) {
			Familia familia = familiesAutors[cont1];
			if(familia!=null) {
				Usuari usuari = familia.searchUsuari(currentUsuari.getNick());
				if(usuari!=null) {
					usuari.setFollowers(currentUsuari.getFollowers());
				}
			}
		}
	}

	/**
	 * Returns the emptied family, or null if none was found.
	 */
	public Familia clearFamilia(int typeFamilia) {
		Familia familia = searchFamilia(typeFamilia);
		if(familia!=null) familia.clearItems();
		return familia;
	}


	/**
	 * Interpolates between two RGB colors for button pos of numButtons. Alpha is dropped and
	 * forced to 255. The step is integer-divided before the multiply, so it truncates. For
	 * example, red 0 to 255 with numButtons 4 and pos 2 gives 255/4 = 63, times 2 = 126.
	 * numButtons 0 throws ArithmeticException.
	 */
	private void setButtonParams(LinearLayout button, int width, int height, int firstColor, int lastColor, int numButtons, int pos) {
		int red1 = (firstColor&0x00FF0000)>>16;
		int green1 = (firstColor&0x0000FF00)>>8;
		int blue1 = (firstColor&0x000000FF);
		int red2 = (lastColor&0x00FF0000)>>16;
		int green2 = (lastColor&0x0000FF00)>>8;
		int blue2 = (lastColor&0x000000FF);
		float incRed = ((red2-red1)/numButtons)*pos;
		float incGreen = ((green2-green1)/numButtons)*pos;
		float incBlue = ((blue2-blue1)/numButtons)*pos;
		int red = red1+(int)incRed;
		int green = green1+(int)incGreen;
		int blue = blue1+(int)incBlue;
		int color = Color.argb(255, red, green, blue);
		button.getLayoutParams().width = width;
		button.getLayoutParams().height = height;
		button.setBackgroundColor(color);
	}

	private void setButtonParams(LinearLayout button, int width, int height, int color) {
		button.getLayoutParams().width = width;
		button.getLayoutParams().height = height;
		button.setBackgroundColor(color);
	}


	private void refreshHead() {

		/*
		 * Boto per veure les teves dades
		 */
		ImageView yo_button = (ImageView)findViewById(R.id.yo_button);
		// Expelled users go to 13, identified users to 9, and anyone else to 12.
		yo_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(usuari!=null && usuari.isExpulsat()) {
					refresh(13);
				} else if(usuari!=null) {
					refresh(9);
				} else {
					refresh(12);
				}
			}
		});


		/*
		 * Boto per veure la pagina de
		 * quant a ...
		 */
		ImageView about_button = (ImageView)findViewById(R.id.about_button);
		about_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh(10);
			}
		});

	}


	private void refreshHead2() {

		/*
		 * Boto per tornar
		 */
		LinearLayout back_button = (LinearLayout)findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshBack();
			}
		});

	}


	/*
	 * Pestanyes de relats i autors
	 */
	private void refreshTabs() {

		// Each tab takes half the screen width.
		int size = this.screenWidth/2;
		LinearLayout btnTab1 = (LinearLayout)findViewById(R.id.btnTab1);
		LinearLayout btnTab2 = (LinearLayout)findViewById(R.id.btnTab2);
		btnTab1.getLayoutParams().width = size;
		btnTab2.getLayoutParams().width = size;

		// On page 2 or 3 only the opposite tab gets a listener. On page 16 neither tab is
		// highlighted and both are clickable.
		if(page==2) {

			/*
			 * Tab 1 -> Tab 2
			 */
			btnTab1.setBackgroundResource(R.drawable.tab3);
			btnTab2.setBackgroundResource(R.drawable.tab2);

			btnTab2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refresh(3);
				}
			});

		}
			else if(page==3) {

			/*
			 * Tab 2 -> Tab 1
			 */
			btnTab1.setBackgroundResource(R.drawable.tab2);
			btnTab2.setBackgroundResource(R.drawable.tab3);

			btnTab1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refresh(2);
				}
			});

		} else if(page==16) {

			/*
			 * Tab 1 -> Tab 2
			 * Tab 2 -> Tab 1
			 */
			btnTab1.setBackgroundResource(R.drawable.tab2);
			btnTab2.setBackgroundResource(R.drawable.tab2);

			btnTab1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refresh(2);
				}
			});

			btnTab2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refresh(3);
				}
			});

		}


	}

	private void refreshMissatgesTabs() {

		int size = this.screenWidth/2;
		LinearLayout btnTab1 = (LinearLayout)findViewById(R.id.btnTab1);
		LinearLayout btnTab2 = (LinearLayout)findViewById(R.id.btnTab2);
		btnTab1.getLayoutParams().width = size;
		btnTab2.getLayoutParams().width = size;

		if(page==18) {

			/*
			 * Tab 1 -> Tab 2
			 */
			btnTab1.setBackgroundResource(R.drawable.tab3);
			btnTab2.setBackgroundResource(R.drawable.tab2);

			btnTab2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// currentFamilia is switched before the fetch so that delete or recover acts
					// on the sent list (-101).
					currentFamilia = searchFamilia(familiesMissatges, -101);
					getMissatgesEnviats();
					refresh(19);
				}
			});

		}
			else if(page==19) {

			/*
			 * Tab 2 -> Tab 1
			 */
			btnTab1.setBackgroundResource(R.drawable.tab2);
			btnTab2.setBackgroundResource(R.drawable.tab3);

			btnTab1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Switches back to the received list (-100) before fetching.
					currentFamilia = searchFamilia(familiesMissatges, -100);
					getMissatgesRebuts();
					refresh(18);
				}
			});

		}


	}

}
