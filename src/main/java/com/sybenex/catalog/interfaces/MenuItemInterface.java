/*
 * Declares get/set pairs for a menu entry's name, visibility, and integer id, icon and color
 * values.
 */
package com.sybenex.catalog.interfaces;

public interface MenuItemInterface {

    void setVisible(boolean isVisible);

    void setNom(String nomMenu);

    void setIcon(int iconMenu);

    void setId(int idMenu);

    void setColor(int colorIcona);

    String getNom();

    int getIcon();

    int getColor();

    int getId();

    boolean getVisible();

}
