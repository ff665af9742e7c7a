/*
 * Describes one menu entry with an id, name, visibility flag and color and icon values, either set
 * directly or copied from a Familia in a chosen language. It implements MenuItemInterface, and
 * setNom passes the name through StringUtils.copy with a limit of 80.
 */
package com.sybenex.catalog.classes;

import cat.lib.utils.StringUtils;

import com.sybenex.catalog.interfaces.MenuItemInterface;


public class MenuItem implements MenuItemInterface {

  private int id = 0;

  private String nom = null;

  private boolean visible = false;

  private int color = -1;

  private int icon = -1;

  public MenuItem() {

  }

  public MenuItem(int id) {
	this.id = id;
  }

  public MenuItem(int id, String nom, boolean visible, int color, int icon) {
	this.id = id;
	this.nom = nom;
	this.visible = visible;
	this.color = color;
	this.icon = icon;
  }

  /**
   * Takes the id, the name translated for lang and the visibility from the family; with a null
   * family those stay at their defaults, and color and icon are set to -1 either way.
   */
  public MenuItem(Familia familia, String lang) {
	if (familia != null) {
	  this.id = familia.getId();
	  nom = familia.getFamilia(lang);
	  visible = familia.getVisible();
	}
	this.color = -1;
	this.icon = -1;
  }

  @Override
  public String toString() {

	return "MENU_ITEM." + id;

  }

  public boolean equals(MenuItem menuItem) {

	boolean res = false;
	if (menuItem != null) {
	  if (menuItem.getId() == this.id)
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

  @Override
  public int getId() {

	return id;

  }

  @Override
  public String getNom() {

	return StringUtils.notNull(nom);

  }

  @Override
  public boolean getVisible() {

	return visible;

  }

  @Override
  public int getColor() {

	return color;

  }

  @Override
  public int getIcon() {

	return icon;

  }

  public boolean isVisible() {

	return visible;

  }

  /**
   * Hidden entries still count as visible for an admin user; a null user sees only visible ones.
   */
  public boolean isVisible(Usuari usuari) {

	return visible || (usuari != null && usuari.isAdmin());

  }

  @Override
  public void setId(int id) {

	this.id = id;

  }

  @Override
  public void setNom(String nom) {

	this.nom = StringUtils.copy(nom, 80);

  }

  @Override
  public void setVisible(boolean visible) {

	this.visible = visible;

  }

  @Override
  public void setColor(int color) {

	this.color = color;

  }

  @Override
  public void setIcon(int icon) {

	this.icon = icon;

  }

  public void setParams(int color, int icon) {

	this.color = color;
	this.icon = icon;

  }

  /**
   * Only the name is dropped; id, visibility, color and icon remain.
   */
  public void clear() {

	nom = null;

  }

}
