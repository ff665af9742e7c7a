/*
 * Models one story entry with its texts, vote statistics, dates, status flags and a list of
 * comments. Fields marked @Expose travel through Gson, while language caches, item type, error
 * text, comments and the checked flag stay local. String getters wrap values in
 * StringUtils.notNull, and most setters pass input through StringUtils.copy with a per-field
 * length (16, 40, 80 or 255). The language getters fill their caches lazily through
 * AppUtils.evaluateMultiLang, and copy empties those caches. The comments array may hold a single
 * placeholder typed TYPE_DOWNLOADING or TYPE_EMPTY_LIST instead of real comments;
 * hasValidComentaris and addComentari tell the two apart.
 */
package com.sybenex.catalog.classes;

import cat.lib.utils.NumberToString;
import cat.lib.utils.StringUtils;

import com.google.gson.annotations.Expose;
import com.sybenex.catalog.interfaces.FamiliaItemInterface;
import com.sybenex.catalog.utils.AppUtils;

import java.util.Date;

public class Relat
							implements FamiliaItemInterface {

	//----------------------------------------
	// ATRIBUTS
	//----------------------------------------

	// Les dades enviades en format gSon (@Expose)
	@Expose
	private int id = -1;
	@Expose
	private int idFamilia = -1;
	@Expose
	private String nick = null;
	@Expose
	private String titol = null;
	@Expose
	private String descripcio = null;
	@Expose
	private String relat = null;
	@Expose
	private String image = null;
	@Expose
	private String icon = null;
	@Expose
	private double valoracio = 0.0;
	@Expose
	private int numVots = 0;
	@Expose
	private int numDenuncies = 0;
	@Expose
	private int numComentaris = 0;
	@Expose
	private int downloads = 0;
	@Expose
	private Date dataCreacio = null;
	@Expose
	private Date dataPublicacio = null;
	@Expose
	private Date dataModificacio = null;
	@Expose
	private boolean validat = false;
	@Expose
	private boolean anonim = false;
	@Expose
	private boolean visible = false;
	@Expose
	private boolean publicat = false;
	@Expose
	private boolean eliminat = false;
	@Expose
	private String nickValidacio = null;
	@Expose
	private String youtube = null;
	@Expose
	private String packageName = null;
	@Expose
	private boolean gransSeries = false;
	@Expose
	private int nextId = -1;
	@Expose
	private int prevId = -1;
	@Expose
	private int scrollY = 0;
	@Expose
	private boolean favorit = false;
	@Expose
	private int valoracioPersonal = 0;

	//  Variables complementaries (no enviades en format gSon)
	private String titolLang = null;
	/**
	 * The language caches are filled together by evaluateMultiLang on the first language getter
	 * call; after that, a non-null cache is returned for whatever language is passed, until copy
	 * sets them back to null.
	 */
	private String descripcioLang = null;
	private String relatLang = null;
	/**
	 * Set to 1 by the first two constructors; only the error constructor and setItemType change
	 * it.
	 */
	private int itemType = 1;
	private String errorDescription = null;
	private Comentari[] comentaris = null;
	private boolean checked = false;


	//----------------------------------------
	// CONSTRUCTORS
	//----------------------------------------
	public Relat() {
		super();
		itemType = 1;
	}


	public Relat(int id) {
		super();
		this.id = id;
		itemType = 1;
	}


	/**
	 * Builds an entry that carries only an item type and an error description, so it can sit in
	 * the same list as real stories through FamiliaItemInterface; every other field keeps its
	 * default.
	 */
	public Relat(int itemType, String errorDescription) {
		super();
		this.itemType = itemType;
		this.errorDescription = errorDescription;
	}


	//----------------------------------------
	// MÈTODES PÚBLICS
	//----------------------------------------
	@Override
	public String toString() {
		return "RELAT." + id;
	}


	/**
	 * Both equals overloads compare only the id and do not override Object.equals, so collections
	 * and hash lookups still use identity.
	 */
	public boolean equals(Relat relat) {
		boolean res = false;
		if ((relat != null) && (relat.getId() == this.getId()))
			res = true;
		return res;
	}


	public boolean equals(int id) {
		boolean res = false;
		if (this.getId() == id)
			res = true;
		return res;
	}


	/**
	 * Returns false whenever the first argument is null, including when both are null.
	 */
	public static boolean equal(Relat relat1, Relat relat2) {
		boolean res = false;
		if ((relat1 != null) && relat1.equals(relat2))
			res = true;
		return res;
	}


	//----------------------------------------
	// getters i setters
	//----------------------------------------
	public int getId() {
		return id;
	}


	public int getIdFamilia() {
		return idFamilia;
	}


	public String getNick() {
		return StringUtils.notNull(nick);
	}


	public String getNickValidacio() {
		return StringUtils.notNull(nickValidacio);
	}


	public String getTitol() {
		return StringUtils.notNull(titol);
	}


	public String getDescripcio() {
		return StringUtils.notNull(descripcio);
	}


	public String getRelat() {
		return StringUtils.notNull(relat);
	}


	public String getTitol(String lang) {
		if (titolLang == null)
			evaluateMultiLang(lang);
		return StringUtils.notNull(titolLang);
	}


	public String getDescripcio(String lang) {
		if (descripcioLang == null)
			evaluateMultiLang(lang);
		return StringUtils.notNull(descripcioLang);
	}


	public String getRelat(String idioma) {
		// When relat is null, relatLang stays null, so each call reruns evaluateMultiLang for all
		// three texts.
		if (relatLang == null)
			evaluateMultiLang(idioma);
		return StringUtils.notNull(relatLang);
	}
	

	public String getRelatAsHtml() {
		// Works on the raw relat field rather than the notNull value, replacing each "\n" with
		// "<br>".
		return StringUtils.substString(relat, "\n", "<br>", (byte) 1);
	}

	
	public String getYoutube() {
		return StringUtils.notNull(youtube);
	}


	public String getPackageName() {
		return StringUtils.notNull(packageName);
	}


	public String getImage() {
		return StringUtils.notNull(image);
	}


	public String getIcon() {
		return StringUtils.notNull(icon);
	}


	public boolean getGransSeries() {
		return gransSeries;
	}


	public int getValoracioPersonal() {
		return valoracioPersonal;
	}


	public double getValoracio() {
		return valoracio;
	}


	public String getValoracioAsString() {
		return NumberToString.toNumber(valoracio, 2);
	}


	public int getNumVots() {
		return numVots;
	}


	/**
	 * Changes only the count; valoracio is not recomputed, and nothing stops the count from going
	 * below zero.
	 */
	public int decNumVots() {
		numVots--;
		return numVots;
	}


	public int incNumVots() {
		numVots++;
		return numVots;
	}


	public int getNumDenuncies() {
		return numDenuncies;
	}


	public int getNumComentaris() {
		return numComentaris;
	}


	public int getDownloads() {
		return downloads;
	}


	public Date getDataCreacio() {
		return dataCreacio;
	}


	public Date getDataPublicacio() {
		return dataPublicacio;
	}


	public Date getDataModificacio() {
		return dataModificacio;
	}


	public boolean getValidat() {
		return validat;
	}


	public boolean getAnonim() {
		return anonim;
	}


	public boolean getVisible() {
		return visible;
	}


	public boolean getPublicat() {
		return publicat;
	}


	public boolean getEliminat() {
		return eliminat;
	}


	public int getNextId() {
		return nextId;
	}


	public int getPrevId() {
		return prevId;
	}


	public boolean getFavorit() {
		return favorit;
	}


	public boolean isFavorit() {
		return favorit;
	}


	public int getScrollY() {
		return scrollY;
	}


	public int getEstrellesWidth() {
		// Scales the 0..5 rating to a width of 0..80: 3.5 gives 3.5*80/5 = 56; a rating of 6 would
		// give 96, which is capped to 80. Negative ratings are not clamped.
		int width = (int) ((getValoracio() * 80) / 5);
		if (width > 80)
			width = 80;
		return width;
	}


	public String getDataCreacioAsString() {
		return NumberToString.toDateString(dataCreacio);
	}


	public String getDataPublicacioAsString() {
		return NumberToString.toDateString(dataPublicacio);
	}


	public String getDataModificacioAsString() {
		return NumberToString.toDateString(dataModificacio);
	}


	public boolean hasDescripcio() {
		return StringUtils.isNotEmpty(descripcio);
	}


	public boolean hasVots() {
		return (numVots > 0);
	}


	public boolean isAnonim() {
		return anonim;
	}


	public boolean isVisible() {
		return visible;
	}


	public boolean isPublicat() {
		return publicat;
	}


	public boolean isValidat() {
		return validat;
	}


	public boolean isEliminat() {
		return eliminat;
	}


	/**
	 * Same test as getLoaded: the body text counts as loaded once it is non-empty.
	 */
	public boolean isLoaded() {
		return StringUtils.isNotEmpty(relat);
	}


	@Override
	public boolean isChecked() {
		return checked;
	}


	public boolean hasDenuncies() {
		return (numDenuncies > 0);
	}


	public boolean hasImage() {
		return StringUtils.isNotEmpty(image);
	}


	public boolean hasIcon() {
		return StringUtils.isNotEmpty(icon);
	}


	public boolean hasComentaris() {
		return (numComentaris > 0);
	}


	public boolean hasPackageName() {
		return StringUtils.isNotEmpty(packageName);
	}


	public boolean hasYoutube() {
		return StringUtils.isNotEmpty(youtube);
	}


	/**
	 * Uses the same test as hasYoutube; a YouTube reference is what marks a story as audio.
	 */
	public boolean isAudioRelat() {
		return StringUtils.isNotEmpty(youtube);
	}


	@Override
	public int getItemType() {
		return itemType;
	}


	@Override
	public String getErrorDescription() {
		return StringUtils.notNull(errorDescription);
	}


	public Comentari[] getComentaris() {
		// The first read before any setComentaris stores a one-element TYPE_DOWNLOADING
		// placeholder, so the method never returns null and later getComentari(0) returns that
		// placeholder.
		if (comentaris == null) {
			comentaris = new Comentari[1];
			comentaris[0] = new Comentari();
			comentaris[0].setType(Comentari.TYPE_DOWNLOADING);
		}
		return comentaris;
	}


	public Comentari getComentari(int index) {
		Comentari res = null;
		// Returns null for a missing array or an index past the end; a negative index is not
		// checked and throws.
		if ((comentaris != null) && (index < comentaris.length))
			res = comentaris[index];
		return res;
	}


	public boolean hasValidComentaris() {
		boolean res = false;
		if (comentaris != null) {
			// A single element counts as real only when it is TYPE_COMENTARI, which separates it
			// from the placeholders; any array of two or more counts as real without checking
			// types.
			if (comentaris.length == 1) {
				Comentari comentari = comentaris[0];
				if (comentari != null) {
					if (comentari.getType() == Comentari.TYPE_COMENTARI)
						res = true;
				}
			}
			else if ((comentaris.length > 1))
				res = true;
		}
		return res;
	}


	public boolean canEdit(Usuari usuari) {
		boolean res = false;
		// Editing is allowed only while the story is neither published nor deleted, and then only
		// for an administrator or a user whose equals accepts this story's nick.
		if (!isPublicat() && !isEliminat())
			if ((usuari != null) && (usuari.isAdmin() || usuari.equals(nick)))
				res = true;
		return res;
	}


	public void setId(int id) {
		this.id = id;
	}


	public void setIdFamilia(int idFamilia) {
		this.idFamilia = idFamilia;
	}


	public void setNick(String nick) {
		this.nick = StringUtils.copy(nick, 16);
	}


	public void setNickValidacio(String nickValidacio) {
		this.nickValidacio = StringUtils.copy(nickValidacio, 16);
	}


	public void setTitol(String titol) {
		// The title is cut to 80 by copy, then lowercased, then given an uppercase first
		// character, in that order.
		this.titol = StringUtils.firstCharToUpperCase(StringUtils.toLowerCase(StringUtils.copy(titol, 80)));
	}


	public void setDescripcio(String descripcio) {
		this.descripcio = StringUtils.copy(descripcio, 255);
	}


	public void setRelat(String relat) {
		// Unlike the other text setters, the body is stored with no length limit.
		this.relat = relat;
	}


	public void setYoutube(String youtube) {
		this.youtube = StringUtils.copy(youtube, 40);
	}


	public void setPackageName(String packageName) {
		this.packageName = StringUtils.copy(packageName, 40);
	}


	public void setImage(String image) {
		this.image = StringUtils.copy(image, 80);
	}


	public void setIcon(String icon) {
		this.icon = StringUtils.copy(icon, 80);
	}


	public void setGransSeries(boolean gransSeries) {
		this.gransSeries = gransSeries;
	}


	public void setNextId(int nextId) {
		this.nextId = nextId;
	}


	public void setPrevId(int prevId) {
		this.prevId = prevId;
	}


	public void setValidat(boolean validat) {
		this.validat = validat;
	}


	public void setAnonim(boolean anonim) {
		this.anonim = anonim;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
	}


	public void setPublicat(boolean publicat) {
		this.publicat = publicat;
	}


	public void setEliminat(boolean eliminat) {
		this.eliminat = eliminat;
	}


	public void setFavorit(boolean favorit) {
		this.favorit = favorit;
	}


	public void setValoracioPersonal(int valoracioPersonal) {
		this.valoracioPersonal = valoracioPersonal;
	}


	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
	}


	public void changeValoracioPersonal(int valoracioPersonal) {
		double total;
		// Clamps the vote to 0..5 first. Any earlier personal vote is removed from the average
		// before the new one is added; a new 0 withdraws the vote.
		if (valoracioPersonal < 0)
			valoracioPersonal = 0;
		if (valoracioPersonal > 5)
			valoracioPersonal = 5;
		// Choosing the same value again changes nothing, so a repeated vote is not counted twice.
		if (valoracioPersonal != this.valoracioPersonal) {
			if (this.valoracioPersonal > 0) {				// Si l'opció escollida ja havia estat valorada per l'usuari
				// Worked case: valoracio 4.0 with 3 votes, old vote 2, new vote 5. Undoing gives
				// total 12 - 2 = 10 over 2 votes, average 5.0; redoing gives 10 + 5 = 15 over 3
				// votes, average 5.0.
				total = valoracio * numVots;					// Reculem a la situació de vots anterior
				total -= this.valoracioPersonal;
				numVots--;
				// Guards the division when the withdrawn vote was the only one, leaving the
				// average at 0.0.
				valoracio = (numVots > 0) ? total / numVots : 0.0;
			}
			this.valoracioPersonal = valoracioPersonal;
			if (valoracioPersonal > 0) {
				total = valoracio * numVots;					// Avancem a la nova situació
				total += this.valoracioPersonal;
				numVots++;
				valoracio = total / numVots;
			}
		}
	}


	public void invFavorit() {
		favorit = !favorit;
	}


	public void setDataCreacio(Date dataCreacio) {
		this.dataCreacio = dataCreacio;
	}


	public void setDataPublicacio(Date dataPublicacio) {
		this.dataPublicacio = dataPublicacio;
	}


	public void setDataModificacio(Date dataModificacio) {
		this.dataModificacio = dataModificacio;
	}


	public void setValoracio(double valoracio) {
		this.valoracio = valoracio;
	}


	public void setNumVots(int numVots) {
		this.numVots = numVots;
	}


	public void setNumDenuncies(int numDenuncies) {
		this.numDenuncies = numDenuncies;
	}


	public void setNumComentaris(int numComentaris) {
		this.numComentaris = numComentaris;
	}


	public void setDownloads(int downloads) {
		this.downloads = downloads;
	}


	public void incDownloads() {
		this.downloads++;
	}


	public void incNumComentaris() {
		this.numComentaris++;
	}


	public void incNumDenuncies() {
		this.numDenuncies++;
	}


	public void clearNumDenuncies() {
		this.numDenuncies = 0;
	}


	public boolean notifyDownloads() {
		// True only when the count equals one of these milestones exactly, so it must be checked
		// right after each incDownloads; a setDownloads that jumps past a milestone never reports
		// it.
		return ((downloads == 100) 				||
						(downloads == 1000) 			||
						(downloads == 10000) 			||
						(downloads == 100000) 		||
						(downloads == 1000000) 		||
						(downloads == 10000000) 	||
						(downloads == 500) 				||
						(downloads == 5000) 			||
						(downloads == 50000) 			||
						(downloads == 500000) 		||
						(downloads == 5000000) 		||
						(downloads == 50000000)
					);
	}


	public void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}


	@Override
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}


	@Override
	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}


	public void setComentaris(Comentari[] comentaris) {
		this.comentaris = comentaris;
		// A null or empty list is replaced by one TYPE_EMPTY_LIST placeholder, so the stored array
		// always has at least one element.
		if ((comentaris == null) || (comentaris.length == 0)) {
			this.comentaris = new Comentari[1];
			this.comentaris[0] = new Comentari();
			this.comentaris[0].setType(Comentari.TYPE_EMPTY_LIST);
		}
	}


	public void addComentari(Comentari comentari) {
		// Any placeholder is dropped before the append, so the first real comment replaces the
		// downloading or empty marker instead of joining it. Each append copies the whole array
		// into one that is one element longer.
		if (!hasValidComentaris())
			comentaris = new Comentari[0];
		Comentari[] buff = new Comentari[comentaris.length + 1];
		System.arraycopy(comentaris, 0, buff, 0, comentaris.length);
		buff[comentaris.length] = comentari;
		comentaris = buff;
	}


	@Override
	public void invChecked() {
		checked = !checked;
	}


	public boolean getLoaded() {
		return !StringUtils.isEmpty(relat);
	}


	//----------------------------------------
	// MÈTODES PRIVATS
	//----------------------------------------
	private void evaluateMultiLang(String lang) {
		titolLang = AppUtils.evaluateMultiLang(titol, lang);
		descripcioLang = AppUtils.evaluateMultiLang(descripcio, lang);
		if (relat != null)
			relatLang = AppUtils.evaluateMultiLang(relat, lang);
	}


	private String eliminaHtml(String text) {
		int pos, finalPos;

		// Each pass removes the first '<' up to the next '>' and then searches again from the
		// start, so "a<b>c<d>e" becomes "ace" after two passes. A '<' with no later '>' ends the
		// loop and leaves the rest of the text as it is.
		pos = StringUtils.charPos(text, '<', 0);
		while (pos != -1) {
			finalPos = StringUtils.charPos(text, '>', pos);
			if (finalPos == -1) break;
			// Treu el tros des de '<' fins a '>'
			text = StringUtils.copy(text, pos) + StringUtils.copy(text, finalPos+1, -1);
			pos = StringUtils.charPos(text, '<', 0);
		}
		return text;
	}


	//----------------------------------------
	// MÈTODES PÚBLICS
	//----------------------------------------
	public void addSaltsDeLinia() {
		// The body must not be null. A '\r' followed by exactly one more non-'\n' character makes
		// that character get a '\n' in front: "a\rb" becomes "a\r\nb", and "a\r\nb" becomes
		// "a\r\n\nb" because the '\n' leaves the counter at 1. Two '\r' in a row push the counter
		// to 2, so nothing is inserted.
		int cont1;
		char caract;

		StringBuilder res = new StringBuilder(relat.length());
		int spaces = 0;
		for (cont1 = 0; cont1 < relat.length(); cont1++) {
			caract = relat.charAt(cont1);	
			if (caract == '\n')
				;
			else if (caract == '\r')
				spaces++;
			else if (spaces == 1) {
				res.append('\n');
				spaces = 0;
			}
			else
				spaces = 0;
			res.append(caract);
		}
		relat = res.toString();
	}


	/**
	 * Strips tags from the body, title and description but leaves the language caches as they
	 * were.
	 */
	public void eliminaHtml() {
		relat = eliminaHtml(relat);
		titol = eliminaHtml(titol);
		descripcio = eliminaHtml(descripcio);
	}


	/**
	 * Copies the Gson fields except icon and packageName. Local fields keep their current values,
	 * and the language caches are emptied so the new texts show.
	 */
	public void copy(Relat relat) {
		// The source must not be null; fields are assigned directly, so the setters' length limits
		// and title formatting are not applied here.
		id = relat.id;
		idFamilia = relat.idFamilia;
		nick = relat.nick;
		titol = relat.titol;
		descripcio = relat.descripcio;
		this.relat = relat.relat;
		image = relat.image;
		valoracio = relat.valoracio;
		numVots = relat.numVots;
		numDenuncies = relat.numDenuncies;
		numComentaris = relat.numComentaris;
		downloads = relat.downloads;
		dataCreacio = relat.dataCreacio;
		dataPublicacio = relat.dataPublicacio;
		dataModificacio = relat.dataModificacio;
		validat = relat.validat;
		anonim = relat.anonim;
		visible = relat.visible;
		publicat = relat.publicat;
		eliminat = relat.eliminat;
		nickValidacio = relat.nickValidacio;
		youtube = relat.youtube;
		gransSeries = relat.gransSeries;
		nextId = relat.nextId;
		prevId = relat.prevId;
		scrollY = relat.scrollY;
		favorit = relat.favorit;
		valoracioPersonal = relat.valoracioPersonal;
		titolLang = null;
		descripcioLang = null;
		relatLang = null;
	}


	/**
	 * Clears texts, dates and image only; icon, youtube, packageName, counters, flags, comments
	 * and the language caches are kept, so the language getters still return the old cached texts.
	 */
	public void clear() {
		nick = null;
		nickValidacio = null;
		titol = null;
		descripcio = null;
		relat = null;
		dataCreacio = null;
		dataPublicacio = null;
		dataModificacio = null;
		image = null;
	}
}
