/*
 * Represents one family of catalogue items, extending FamiliaAbstract with an id, a name, a
 * visibility flag and a per-language name cached on first lookup. Every constructor ends with
 * initItems(ITEM_DOWNLOADING), so the item list starts with a single downloading status item. That
 * item's class follows the family type: Relat by default, since type starts at 0. The download
 * methods swap this trailing status item for another.
 */
package com.sybenex.catalog.classes;

import cat.lib.utils.StringUtils;

import com.google.gson.annotations.Expose;
import com.sybenex.catalog.utils.AppUtils;


public class Familia extends FamiliaAbstract {

  @Expose
  private int id = 0;

  @Expose
  private String familia = null;

  @Expose
  private boolean visible = false;

  private String familiaLang = null;

  private int firstRelatVisible = 0;

  public Familia() {
    initItems(ITEM_DOWNLOADING);
  }

  public Familia(int id) {
    this.id = id;
    initItems(ITEM_DOWNLOADING);
  }

  public Familia(int id, String familia, boolean visible, int type) {
    this.id = id;
    this.familia = familia;
    this.visible = visible;
    this.type = type;
    initItems(ITEM_DOWNLOADING);
  }

  @Override
  public String toString() {

    return StringUtils.isNotEmpty(familia) ? familia : "FAMILIA." + id;

  }

  public boolean equals(Familia relat) {

    boolean res = false;
    if (relat != null) {
      if (relat.getId() == this.id)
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

  public String getFamilia() {

    return StringUtils.notNull(familia);

  }

  /**
   * Translates familia through AppUtils.evaluateMultiLang only while familiaLang is null; later
   * calls return the cached text whatever language is passed, until setFamiliaLang replaces it.
   */
  public String getFamilia(String idioma) {
    if (familiaLang == null) {
      evaluateMultiLang(idioma);
    }
    return StringUtils.notNull(familiaLang);
  }

  public boolean getVisible() {

    return visible;

  }

  public boolean isVisible() {

    return visible;

  }

  public boolean isVisible(Usuari usuari) {

    return visible || (usuari != null && usuari.isAdmin());

  }

  public int getFirstRelatVisible() {

    return firstRelatVisible;

  }

  public void setId(int id) {

    this.id = id;

  }

  public void setFamilia(String familia) {

    this.familia = StringUtils.copy(familia, 80);

  }

  public void setFamiliaLang(String familiaLang) {

    this.familiaLang = StringUtils.copy(familiaLang, 80);

  }

  public void setVisible(boolean visible) {

    this.visible = visible;

  }

  public void setFirstRelatVisible(int firstRelatVisible) {

    this.firstRelatVisible = firstRelatVisible;

  }

  private void evaluateMultiLang(String lang) {

    familiaLang = AppUtils.evaluateMultiLang(familia, lang);

  }

  /**
   * Needs at least one item, since it removes the last one (the status item) before appending an
   * error item carrying errorMsg; startDownloading swaps it the same way for a downloading item.
   */
  public void downloadError(String errorMsg) {

    items.remove(items.size() - 1);
    items.add(newItem(ITEM_DOWNLOAD_ERROR, errorMsg));

  }

  public void startDownloading() {

    items.remove(items.size() - 1);
    items.add(newItem(ITEM_DOWNLOADING, null));

  }

  /**
   * Unlike clearItems, which starts over with a downloading item in a new list, this keeps the
   * existing list object and leaves exactly one status item of the given type.
   */
  public void clear(int itemType) {

    items.clear();
    items.add(newItem(itemType, null));

  }

  public void clearItems() {

    super.initItems(ITEM_DOWNLOADING);

  }

}
