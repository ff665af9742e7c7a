/*
 * Keeps the ordered item list behind a family view, where the last element is a status placeholder
 * (downloading, complete, error). newItem builds that placeholder to match the family type:
 * relats, users or messages. addItems splices loaded batches in before a fresh status item, and
 * lookups walk the list for a Relat by id or a Usuari by nick. The fields are public, so other
 * code can change type or items directly. Type must be set before items are created for
 * placeholders to get the right class.
 */
package com.sybenex.catalog.classes;

import com.sybenex.catalog.interfaces.FamiliaItemInterface;

import java.util.ArrayList;
import java.util.Arrays;

public class FamiliaAbstract {

  public int type = 0;

  public boolean showAll = false;

  public ArrayList<FamiliaItemInterface> items = null;

  public final static int ITEM_UNDEFINED = -99;

  public final static int ITEM_START_DOWNLOADING = -1;
  public final static int ITEM_DOWNLOADING = -2;
  public final static int ITEM_LLISTAT_COMPLET = -3;
  public final static int ITEM_DOWNLOAD_ERROR = -4;

  public final static int ITEM_USUARI = 0;
  public final static int ITEM_RELAT = 1;
  public final static int ITEM_MISSATGE = 2;

  public final static int FAMILIA_RELATS = 0;
  public final static int FAMILIA_USUARIS = 1;
  public final static int FAMILIA_MISSATGES = 2;

  public void initItems() {

    items = new ArrayList<FamiliaItemInterface>();

  }

  public void initItems(int newItemId) {

    items = new ArrayList<FamiliaItemInterface>();
    items.add(newItem(newItemId, null));

  }

  public ArrayList<FamiliaItemInterface> getItems() {

    return items;

  }

  public FamiliaItemInterface getItem(int index) {

    return items.get(index);

  }

  public int size() {

    int res = 0;
    if (items != null)
      res = items.size();
    return res;

  }

  /**
   * A list holding only its status item counts as empty, while a list of size 0 does not.
   */
  public boolean isEmpty() {

    return (items == null || items.size() == 1);

  }

  public int getType() {

    return type;

  }

  public boolean getShowAll() {

    return showAll;

  }

  public boolean isFamiliaRelats() {

    return type == FAMILIA_RELATS;

  }

  public boolean isFamiliaUsuaris() {

    return type == FAMILIA_USUARIS;

  }

  public boolean isFamiliaMissatges() {

    return type == FAMILIA_MISSATGES;

  }

  public void setType(int type) {

    this.type = type;

  }

  public void setShowAll(boolean showAll) {

    this.showAll = showAll;

  }

  /**
   * Returns null for any type other than the three FAMILIA_ constants, and callers add that null
   * to the list as is.
   */
  public FamiliaItemInterface newItem(int itemType, String errorDescription) {
    FamiliaItemInterface item = null;
    if (type == FAMILIA_RELATS) {
      item = new com.sybenex.catalog.classes.Relat(itemType, errorDescription);
    } else if (type == FAMILIA_USUARIS) {
      item = new com.sybenex.catalog.classes.Usuari(itemType, errorDescription);
    } else if (type == FAMILIA_MISSATGES) {
      item = new com.sybenex.catalog.classes.Missatge(itemType, errorDescription);
    }
    return item;
  }

  public com.sybenex.catalog.classes.Relat searchRelat(int id) {

    com.sybenex.catalog.classes.Relat trobat = null;

    // The loop condition stops at the first match, so with duplicate ids the earliest item wins;
    // the result is null if nothing matches.
    for (int cont1 = 0; trobat == null && cont1 < items.size(); cont1++) {
      FamiliaItemInterface item = items.get(cont1);
      if (item != null && item instanceof com.sybenex.catalog.classes.Relat) {
        com.sybenex.catalog.classes.Relat relat =
            (com.sybenex.catalog.classes.Relat) item;
        if (relat.getId() == id)
          trobat = relat;
      }
    }
    return trobat;
  }

  public com.sybenex.catalog.classes.Usuari searchUsuari(String nick) {

    com.sybenex.catalog.classes.Usuari trobat = null;

    for (int cont1 = 0; trobat == null && cont1 < items.size(); cont1++) {
      FamiliaItemInterface item = items.get(cont1);
      if (item != null && item instanceof com.sybenex.catalog.classes.Usuari) {
        com.sybenex.catalog.classes.Usuari usuari =
            (com.sybenex.catalog.classes.Usuari) item;
        if (usuari.equals(nick))
          trobat = usuari;
      }
    }
    return trobat;
  }

  // Replaces the trailing status item, appends the new items and adds a new status item
  public void addItems(FamiliaItemInterface[] addItems, int itemType) {

    // Removes the trailing status item first. For example, [R1, downloading] plus [R2, R3] with
    // ITEM_UNDEFINED becomes [R1, R2, R3, start-downloading]. An empty or null batch instead ends
    // the list with a complete-list item. An explicit itemType is used as given in both cases.
    if (items.size() > 0)
      items.remove(items.size() - 1);

    if (addItems != null && addItems.length > 0) {
      items.addAll(Arrays.asList(addItems));
      if (itemType == ITEM_UNDEFINED)
        itemType = ITEM_START_DOWNLOADING;
    } else {
      if (itemType == ITEM_UNDEFINED)
        itemType = ITEM_LLISTAT_COMPLET;
    }

    items.add(newItem(itemType, null));

  }

  public void addNoNull(FamiliaItemInterface[] items, int itemType) {

    // The parameter items hides the field here. A first pass counts non-null entries and a second
    // copies them, so [a, null, b] is passed on as [a, b]. A null array throws
    // NullPointerException.
    int cont1 = 0;
    int total = 0;
    for (cont1 = 0; cont1 < items.length; cont1++) {
      if (items[cont1] != null)
        total++;
    }

    FamiliaItemInterface[] addItems = new FamiliaItemInterface[total];
    total = 0;
    for (cont1 = 0; cont1 < items.length; cont1++) {
      if (items[cont1] != null) {
        addItems[total] = items[cont1];
        total++;
      }
    }

    addItems(addItems, itemType);
  }

  public void addItems(FamiliaItemInterface[] addItems) {

    addItems(addItems, ITEM_UNDEFINED);

  }

}
