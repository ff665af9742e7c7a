/*
 * Declares accessors for an item's integer type, its checked flag and an error description string.
 */
package com.sybenex.catalog.interfaces;

public interface FamiliaItemInterface {

    void setItemType(int itemType);

    int getItemType();

    boolean isChecked();

    void setChecked(boolean isChecked);

    void invChecked();

    void setErrorDescription(String error);

    String getErrorDescription();
}
