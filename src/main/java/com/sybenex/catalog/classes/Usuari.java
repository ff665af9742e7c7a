/*
 * Holds one user's profile, and most fields carry @Expose so that Gson, when set to honour that
 * annotation, reads and writes them, while password, codiValidacio, checked, vibrate, playSound,
 * itemType, errorDescription, loaded and familia stay local. String setters pass values through
 * StringUtils.copy with a per-field length, and validaUsuari pushes an instance's values back
 * through those setters. The same object serves as a FamiliaItemInterface list item and lazily
 * owns a Familia that addRelats fills with Relat items. Setting a birth date recomputes edat
 * through calculaAnys, which isAdult then reads.
 */
package com.sybenex.catalog.classes;

import cat.lib.utils.NumberToString;
import cat.lib.utils.StringUtils;

import com.google.gson.annotations.Expose;
import com.sybenex.catalog.MainActivity;
import com.sybenex.catalog.interfaces.FamiliaItemInterface;

import java.util.Calendar;
import java.util.Date;

/**
 * Class amb les dades d'un usuari.
 */

public class Usuari implements FamiliaItemInterface {

/**
 * User-type codes stored in tipusUsuari. The field defaults to 0, so a fresh instance counts as
 * USUARI_NORMAL rather than guest.
 */
public static final int USUARI_GUEST  = -1;
public static final int USUARI_NORMAL = 0;
public static final int USUARI_VIP    = 1;
public static final int USUARI_ADMIN  = 2;

/**
 * Codes stored in sexe. The field defaults to 0, so isHome is true until setSexe is called.
 */
public static final int USUARI_HOME    = 0;
public static final int USUARI_DONA    = 1;
public static final int USUARI_TRANS   = 2;
public static final int USUARI_PARELLA = 3;

@Expose  private String  nick               = null;
@Expose  private String  email              = null;
@Expose  private int     tipusUsuari        = 0;
@Expose  private Date    dataAlta           = null;
@Expose  private String  ultimRelat         = null;
@Expose  private Date    dataUltimRelat     = null;
@Expose  private Date    dataUltimLogin     = null;
@Expose  private int     numRelats          = 0;
@Expose  private int     followers          = 0;
@Expose  private double  valoracio          = 0;
@Expose  private int     numVots            = 0;
@Expose  private boolean eliminat           = false;
@Expose  private boolean showCookies        = false;
@Expose  private boolean showEmail          = false;
@Expose  private boolean logged             = false;
@Expose  private boolean missatgeRebut      = false;
@Expose  private String  web                = null;
@Expose  private String  comentari          = null;
@Expose  private String  image              = null;
@Expose  private int     sexe               = 0;
@Expose  private boolean favorit            = false;
         /**
          * Not exposed, so a list selection made with invChecked or setChecked is never serialized
          * and is not carried over by copy.
          */
         private boolean checked            = false;
@Expose  private int     unreadMessages     = 0;
@Expose  private Date    dataNaixement      = null;
/**
 * -1 marks an unknown age, so isAdult stays false until setEdat or a non-null birth date sets it.
 */
@Expose  private int     edat               = -1;
@Expose  private boolean statusImage        = false;

         /**
          * Kept out of serialization. clear resets password but not codiValidacio.
          */
         private String password   = null;
         private String codiValidacio = null;

         private boolean vibrate  = true;
         private boolean playSound  = true;

         /**
          * State required by FamiliaItemInterface. The two-argument constructor uses it to build a
          * placeholder item that carries an error text instead of user data.
          */
         private int     itemType         = 0;
         private String  errorDescription = null;
         private boolean loaded           = false;

         /**
          * Created on the first addRelats call and only emptied, never dropped, by clearRelats.
          */
         private Familia familia = null;


public Usuari() {
	super();
	this.itemType = 0;
}


public Usuari(int itemType, String errorDescription) {
	this();
	this.itemType = itemType;
	this.errorDescription = errorDescription;
}


public Usuari(String nick) {
	this();

	this.nick = nick;
}


public String toString() {
	return "USUARI." + nick;
}


/**
 * This overloads rather than overrides Object.equals, so collections and Object-typed calls still
 * compare by identity. Here two users match on nick alone, and when this nick is null the match
 * depends on what getNick returns for u.
 */
public boolean equals(Usuari u) {
	boolean b = false;

	if (u != null) {
		if (u.getNick().equals(nick))
			b = true;
	}

	return b;
}


/**
 * Returns false whenever this nick is null, even if the argument is null too.
 */
public boolean equals(String nick) {
	boolean b = false;

	if (this.nick != null) {
		if (this.nick.equals(nick))
			b = true;
	}

	return b;
}


/**
 * A null first argument gives false, even when both arguments are null; otherwise it delegates to
 * equals(Usuari).
 */
public static boolean equal(Usuari a, Usuari b) {
	boolean bool = false;

	if (a != null) {
		if (a.equals(b)) {
			bool = true;
		}
	}

	return bool;
}


/**
 * Each setter is called with null so the value passes through the usual StringUtils.copy path. The
 * instance is marked not loaded so that callers know its full profile is still to be fetched.
 */
public static Usuari newUsuari(String nick) {
	Usuari usuari = new Usuari(nick);

	usuari.setEmail(null);
	usuari.setUltimRelat(null);
	usuari.setWeb(null);
	usuari.setComentari(null);
	usuari.setImage(null);
	usuari.setLoaded(false);

	return usuari;
}


// Getters...

	public String getNick() {
	    return StringUtils.notNull(nick);
	}


	public String getEmail() {
	    return StringUtils.notNull(email);
	}


	public int getTipusUsuari() {
	    return tipusUsuari;
	}


	public String getPassword() {
	    return StringUtils.notNull(password);
	}


	public Date getDataAlta() {
	    return dataAlta;
	}


	public String getUltimRelat()  {
	    return StringUtils.notNull(ultimRelat);
	}


	public Date getDataUltimRelat() {
	    return dataUltimRelat;
	}


	public Date getDataUltimLogin() {
	    return dataUltimLogin;
	}


	public int getNumRelats() {
	    return numRelats;
	}


	public int getFollowers() {
	    return followers;
	}


  public boolean getEliminat() {
      return eliminat;
  }


  public boolean getShowCookies() {
      return showCookies;
  }


  public boolean getShowEmail() {
      return showEmail;
  }


  public boolean getLogged() {
      return logged;
  }


  public boolean getMissatgeRebut() {
      return missatgeRebut;
  }


  public String getComentari() {
      return comentari;
  }


  public String getWeb() {
      return web;
  }


  public boolean getVibrate() {
      return vibrate;
  }


  public boolean getPlaySound() {
      return playSound;
  }


  public boolean getLoaded() {
      return loaded;
  }


	public String getImage() {
	    return image;
	}


  public int getSexe() {
      return sexe;
  }


  public boolean getFavorit() {
      return favorit;
  }


  public Familia getFamilia() {
      return familia;
  }


  public Date getDataNaixement() {
      return dataNaixement;
  }


  public int getEdat() {
      return edat;
  }


  public int getAnyNaixement() {
      // Date.getYear counts from 1900 and getMonth is 0-based, matching the 0-based mes taken by
      // setDataNaixement(int, int, int). With no date the getters fall back to 1900, month 0 and
      // day 1.
      return dataNaixement != null ? dataNaixement.getYear() + 1900 : 1900;
  }


  public int getMesNaixement() {
      return dataNaixement != null ? dataNaixement.getMonth() : 0;
  }


  public int getDiaNaixement() {
      return dataNaixement != null ? dataNaixement.getDate() : 1;
  }


  public String getCompletWeb() {
      if (web != null) {
          if (!web.startsWith("http://") && !web.startsWith("https://"))
              web = "http://" + web;
      }

      return web;
  }


	public String getComentariAsHtml() {
	    // Turns each newline in comentari into an HTML line break so the text can be shown as
	    // markup.
	    return StringUtils.substString(comentari, "\n", "<br>", (byte) 1);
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


	public String getDataAltaAsString() {
	    return NumberToString.toDateString(dataAlta);
	}


	public String getDataUltimRelatAsString() {
	    return NumberToString.toDateString(dataUltimRelat);
	}


	public String getDataUltimLoginAsString() {
	    return NumberToString.toDateString(dataUltimLogin);
	}


  public String getCodiValidacio() {
    return StringUtils.notNull(codiValidacio);
  }


  public boolean getStatusImage() {
    return statusImage;
  }


	/**
	 * Reads the same flag as getStatusImage.
	 */
	public boolean hasValidatedImage() {
	    return statusImage;
	}


  public boolean isAdmin() {
     return tipusUsuari == USUARI_ADMIN;
  }


  public boolean isExpulsat() {
      return eliminat;
  }


  public boolean isNormal() {
      return tipusUsuari == USUARI_NORMAL;
  }


	public boolean isVIP() {
	    return tipusUsuari == USUARI_VIP;
	}


	public boolean isGuest() {
	    return tipusUsuari == USUARI_GUEST;
	}


  public boolean isValidat() {
     // True for every non-guest type, admin included, as long as the account is not flagged
     // eliminat.
     return tipusUsuari != USUARI_GUEST && !eliminat;
  }


  public boolean isLoaded() {
      return loaded;
  }


  public boolean isFavorit() {
      return favorit;
  }


  public boolean isChecked() {
      return checked;
  }


  public boolean isAdult() {
      return edat >= 18;
  }


  public boolean isHome() {
      return sexe == USUARI_HOME;
  }


  public boolean isDona() {
      return sexe == USUARI_DONA;
  }


  public boolean isTrans() {
      return sexe == USUARI_TRANS;
  }


  public boolean isParella() {
      return sexe == USUARI_PARELLA;
  }


  public boolean hasWeb() {
      return StringUtils.isNotEmpty(web);
  }


  public boolean hasComentari() {
      return StringUtils.isNotEmpty(comentari);
  }


  public boolean hasRelatsPropis() {
      return numRelats > 0;
  }


  public boolean hasFollowers() {
      return followers > 0;
  }


  public boolean hasImage() {
      return StringUtils.isNotEmpty(image);
  }


  public int getEstrellesWidth() {
     // Scales a 0 to 5 rating onto a 0 to 80 width, truncating the fraction. For example, 3.5
     // gives 3.5 * 80 / 5 = 56, and 5.5 gives 88, which the cap cuts back to 80. Only the upper
     // end is capped.
     int width = (int)(getValoracio() * 80 / 5);

     if (width > 80)
         width = 80;

     return width;
  }


  public int getUnreadMessages() {
      return unreadMessages;
  }


  public boolean haveUnreadMessages() {
      return unreadMessages > 0;
  }


  public boolean onlyOneMessageUnread() {
      return unreadMessages == 1;
  }


  public boolean haveDataUltimLogin() {
      return dataUltimLogin != null;
  }

// Getters de FamiliaItemInterface ...


  public int getItemType() {
      return itemType;
  }

  public String getErrorDescription() {
      return StringUtils.notNull(errorDescription);
  }


// Setters...

	public void setNick(String nick) {
	    // Each string setter passes its value through StringUtils.copy with a field-specific
	    // length: 16 here, 40 for email and ultimRelat, 20 for password, 100 for web, 500 for
	    // comentari, 80 for image and 6 for codiValidacio.
	    this.nick = StringUtils.copy(nick, 16);
	}


	public void setEmail(String email) {
	    this.email = StringUtils.copy(email, 40);
	}


	public void setPassword(String password) {
	    this.password = StringUtils.copy(password, 20);
	}


	public void setDataAlta(Date dataAlta) {
	    this.dataAlta = dataAlta;
	}


	public void setUltimRelat(String ultimRelat)  {
	    this.ultimRelat = StringUtils.copy(ultimRelat, 40);
	}


	public void setDataUltimRelat(Date dataUltimRelat) {
	    this.dataUltimRelat = dataUltimRelat;
	}


	public void setDataUltimLogin(Date dataUltimLogin) {
	    this.dataUltimLogin = dataUltimLogin;
	}


	public void setNumRelats(int numRelats) {
	    this.numRelats = numRelats;
	}


  public void incNumRelats() {
     numRelats ++;
  }


  public void setFollowers(int followers) {
      this.followers = followers;
  }


  public void incFollowers() {
     followers ++;
  }


  public void decFollowers() {
      followers --;
  }


  public void setValoracio(double valoracio) {
     this.valoracio = valoracio;
  }


  public void setNumVots(int numVots) {
      this.numVots = numVots;
  }


  public void setEliminat(boolean eliminat) {
      this.eliminat = eliminat;
  }


  public void setShowCookies(boolean showCookies) {
      this.showCookies = showCookies;
  }


  public void setShowEmail(boolean showEmail) {
     this.showEmail = showEmail;
  }


  public void setLogged(boolean logged) {
      this.logged = logged;
  }


  public void setMissatgeRebut(boolean missatgeRebut) {
      this.missatgeRebut = missatgeRebut;
  }


  public void setComentari(String comentari) {
 	    this.comentari = StringUtils.copy(comentari, 500);
  }


  public void setWeb(String web) {
 	    this.web = StringUtils.copy(web, 100);
  }


  public void setVibrate(boolean vibrate) {
      this.vibrate = vibrate;
  }


  public void setPlaySound(boolean playSound) {
      this.playSound = playSound;
  }


  public void setLoaded(boolean loaded) {
      this.loaded = loaded;
  }


  public void setCodiValidacio(String codiValidacio) {
     this.codiValidacio = StringUtils.copy(codiValidacio, 6);
  }


  public void setTipusUsuari(int tipusUsuari) {
      this.tipusUsuari = tipusUsuari;
  }


	public void setImage(String image) {
	    this.image = StringUtils.copy(image, 80);
	}


  public void setSexe(int sexe) {
      this.sexe = sexe;
  }


  public void setFavorit(boolean favorit) {
      this.favorit = favorit;
  }


  public void setChecked(boolean checked) {
      this.checked = checked;
  }

  public void setStatusImage(boolean statusImage) {
      this.statusImage = statusImage;
  }

  public void setEdat(int edat) {
     this.edat = edat;
  }


  /**
   * A null date clears dataNaixement but leaves edat at its previous value.
   */
  public void setDataNaixement(Date dataNaixement) {
      this.dataNaixement = dataNaixement;

      if (dataNaixement != null)
          edat = calculaAnys(dataNaixement);
  }


  /**
   * mes is the 0-based Calendar month. The hour and minute of the moment of the call remain in the
   * Date. A lenient Calendar rolls overflowing days into the next month, so day 31 of a 30-day
   * month becomes day 1 of the next.
   */
  public void setDataNaixement(int dia, int mes, int any) {
      Calendar calendar = Calendar.getInstance();

      calendar.set(Calendar.YEAR, any);
      calendar.set(Calendar.MONTH, mes);
      calendar.set(Calendar.DATE, dia);

      setDataNaixement(calendar.getTime());
  }


  public void clearUnread() {
      unreadMessages = 0;
  }

// Setters de FamiliaItemInterface ...


  public void setItemType(int itemType) {
      this.itemType = itemType;
  }


  public void setErrorDescription(String errorDescription) {
      this.errorDescription = errorDescription;
  }

// Funcions...


  public void invFavorit() {
      // Moves the local followers count by one in step with the toggle, up when it becomes a
      // favourite and down when it stops being one, so the count shown matches without a reload.
      if (favorit)
          followers --;
      else
          followers ++;

      favorit = !favorit;
  }


  public void invChecked() {
      checked = !checked;
  }


  /**
   * Counts whole years as the year difference, minus one when today's month and day fall before
   * the birth month and day. For example, a year gap of 24 with birth month 5 day 20 and today
   * month 5 day 10 gives mesos 0 and dies -10, so the result is 23. A null date gives 0.
   */
  public static int calculaAnys(Date dataNaixement) {
      int anys = 0;

      if (dataNaixement != null) {
          Calendar calendarNaixement = Calendar.getInstance();
          Calendar calendarAvui = Calendar.getInstance();

          calendarNaixement.setTime(dataNaixement);

          anys = calendarAvui.get(Calendar.YEAR) - calendarNaixement.get(Calendar.YEAR);

          int mesos = calendarAvui.get(Calendar.MONTH) - calendarNaixement.get(Calendar.MONTH);
          int dies = calendarAvui.get(Calendar.DAY_OF_MONTH) - calendarNaixement.get(Calendar.DAY_OF_MONTH);

          if ((mesos < 0) || ((mesos == 0) && (dies < 0)))
              anys --;
      }

      return anys;
  }


  public static int calculaAnys(int dia, int mes, int any) {
      Calendar calendar = Calendar.getInstance();

      calendar.set(Calendar.YEAR, any);
      calendar.set(Calendar.MONTH, mes);
      calendar.set(Calendar.DATE, dia);

      return calculaAnys(calendar.getTime());
  }


 	/**
 	 * Writing each value back through its setter applies the StringUtils.copy lengths to values
 	 * that were set without the setters, as Gson does when it fills fields directly. A null
 	 * argument is returned unchanged.
 	 */
 	public static Usuari validaUsuari(Usuari usuari) {
	    if (usuari != null) {
	        usuari.setNick(usuari.getNick());
	        usuari.setEmail(usuari.getEmail());
	        usuari.setUltimRelat(usuari.getUltimRelat());
	        usuari.setWeb(usuari.getWeb());
	        usuari.setComentari(usuari.getComentari());
	        usuari.setImage(usuari.getImage());
	    }

	    return usuari;
	}


	/**
	 * Removes each span from '<' to the next '>', then rescans from the start. For example,
	 * "a<b>c" becomes "ac". At the first '<' with no closing '>', scanning stops and the rest of
	 * the string is kept.
	 */
	private String eliminaHtml(String s) {
	    int pos = 0;

	    pos = StringUtils.charPos(s, '<', 0);

	    while (pos != -1) {
	        int finalPos = StringUtils.charPos(s, '>', pos);
	        if (finalPos == -1) break;

	        s = StringUtils.copy(s, pos) + StringUtils.copy(s, finalPos + 1, -1);

	        pos = StringUtils.charPos(s, '<', 0);
	    }

	    return s;
	}


  public void addRelats(Relat[] relats) {
      // The Familia takes the nick current at creation, so a later setNick does not change the
      // list it belongs to.
      if (familia == null)
          familia = new Familia(MainActivity.LIST_RELATOS_AUTOR, nick, false, Familia.FAMILIA_RELATS);

      familia.addItems(relats);
  }


  public void clearRelats() {
      if (familia != null)
          familia.clearItems();
  }


	public void eliminaHtml() {
	    // Strips markup from the three free-text fields that the user controls. The results are
	    // not passed back through the setters.
	    comentari = this.eliminaHtml(comentari);
	    email = this.eliminaHtml(email);
	    web = this.eliminaHtml(web);
	}


  /**
   * password, codiValidacio, checked, familia and itemType are not copied.
   * The target is marked as loaded whatever the source's flag.
   */
  public void copy(Usuari usuari) {
      // Fields are assigned directly, so Date objects are shared with the source and the setter
      // length limits are not reapplied. A null argument throws NullPointerException at the first
      // field read.
      nick = usuari.nick;
      email = usuari.email;
      tipusUsuari = usuari.tipusUsuari;
      dataAlta = usuari.dataAlta;
      ultimRelat = usuari.ultimRelat;
      dataUltimRelat = usuari.dataUltimRelat;
      dataUltimLogin = usuari.dataUltimLogin;
      numRelats = usuari.numRelats;
      followers = usuari.followers;
      valoracio = usuari.valoracio;
      numVots = usuari.numVots;
      eliminat = usuari.eliminat;
      showCookies = usuari.showCookies;
      showEmail = usuari.showEmail;
      logged = usuari.logged;
      missatgeRebut = usuari.missatgeRebut;
      web = usuari.web;
      comentari = usuari.comentari;
      image = usuari.image;
      sexe = usuari.sexe;
      edat = usuari.edat;
      dataNaixement = usuari.dataNaixement;
      favorit = usuari.favorit;
      unreadMessages = usuari.unreadMessages;
      statusImage = usuari.statusImage;

      loaded = true;
  }


  /**
   * Resets only identity and credential fields. Counters, flags, loaded, familia and the rest of
   * the profile keep their values.
   */
  public void clear() {
      nick = null;
      email = null;
      password = null;
      dataAlta = null;
  }

}
