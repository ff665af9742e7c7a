/*
 * Holds one comment linked to a relat id and maps it to JSON through Gson's @Expose fields. A
 * local type marks it as a real comment, a downloading placeholder or an empty-list placeholder.
 * Setters pass nick and text through StringUtils.copy with limits 16 and 500. Permission checks
 * compare the stored nick against a Usuari's nick.
 */
package com.sybenex.catalog.classes;

import cat.lib.utils.NumberToString;
import cat.lib.utils.StringUtils;

import com.google.gson.annotations.Expose;

import java.util.Date;


public class Comentari {

  public static final int TYPE_COMENTARI = 0;
  public static final int TYPE_DOWNLOADING = 1;
  public static final int TYPE_EMPTY_LIST = 2;

  @Expose
  private int id = 0;

  @Expose
  private int idRelat = -1;

  @Expose
  private String nick = null;

  @Expose
  private String text = null;

  @Expose
  private Date data = null;

  @Expose
  private boolean eliminat = false;

  private int type = TYPE_COMENTARI;

  public Comentari() {

  }

  public Comentari(int id) {
    this.id = id;
  }

  @Override
  public String toString() {

    return "COMENTARI." + id;

  }

  /**
   * Overloads rather than overrides Object.equals, so it is picked only when the argument's static
   * type is Comentari; ids alone decide, and a null argument gives false.
   */
  public boolean equals(Comentari comentari) {

    boolean res = false;
    if (comentari != null) {
      if (comentari.getId() == this.id)
        res = true;
    }
    return res;

  }

  public boolean equals(int otherId) {

    boolean res = false;
    if (this.id == otherId)
      res = true;
    return res;

  }

  public int getId() {

    return id;

  }

  public int getIdRelat() {

    return idRelat;

  }

  public String getNick() {

    return StringUtils.notNull(nick);

  }

  public String getText() {

    return StringUtils.notNull(text);

  }

  public boolean getEliminat() {

    return eliminat;

  }

  public Date getData() {

    return data;

  }

  public String getDataAsString() {

    return NumberToString.toDateString(data);

  }

  public int getType() {

    return type;

  }

  public boolean isEliminat() {

    return eliminat;

  }

  public void setId(int id) {

    this.id = id;

  }

  public void setIdRelat(int idRelat) {

    this.idRelat = idRelat;

  }

  public void setNick(String nick) {

    this.nick = StringUtils.copy(nick, 16);

  }

  public void setText(String text) {

    this.text = StringUtils.copy(text, 500);

  }

  public void setEliminat(boolean eliminat) {

    this.eliminat = eliminat;

  }

  public void setData(Date data) {

    this.data = data;

  }

  public void setType(int type) {

    this.type = type;

  }

  /**
   * True only for a comment not yet deleted, and only when the user's nick matches the stored nick
   * or the user is an admin; a null user gives false. canRestore applies the same test to deleted
   * comments.
   */
  public boolean canDelete(Usuari usuari) {

    boolean res = false;
    if (!eliminat && usuari != null) {
      if (StringUtils.equals(nick, usuari.getNick(), false)) {
        res = true;
      } else if (usuari.isAdmin()) {
        res = true;
      }
    }
    return res;

  }

  public boolean canRestore(Usuari usuari) {

    boolean res = false;
    if (eliminat && usuari != null) {
      if (StringUtils.equals(nick, usuari.getNick(), false)) {
        res = true;
      } else if (usuari.isAdmin()) {
        res = true;
      }
    }
    return res;

  }

  // Removes every "<...>" tag from the text
  private String eliminaHtml(String text) {

    // After each cut the search restarts at position 0; a '<' with no later '>' ends the loop and
    // stays in the text, so "a<b>c<d" becomes "ac<d".
    int finalPos;
    int pos = StringUtils.charPos(text, '<', 0);
    while (pos != -1) {
      finalPos = StringUtils.charPos(text, '>', pos);
      if (finalPos == -1) break;
      text =
          StringUtils.copy(text, pos)
              + StringUtils.copy(text, finalPos + 1, -1);
      pos = StringUtils.charPos(text, '<', 0);
    }
    return text;

  }

  public void eliminaHtml() {

    text = eliminaHtml(text);

  }

  /**
   * Drops nick, text and date only; id, idRelat, eliminat and type keep their values.
   */
  public void clear() {

    nick = null;
    text = null;
    data = null;

  }

}
