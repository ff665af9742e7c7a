/*
 * Single-method callback that receives a touch action identified only by an integer id.
 */
package com.sybenex.catalog.interfaces;

public interface OnTouchInterface {
    void onTouchAction(int actionId);
}
