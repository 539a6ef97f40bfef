/*
 * Hooks a view holder implements for when a row becomes selected and when it is cleared.
 */
package com.im.discovertv.helpers;

public interface ItemTouchHelperViewHolder {


    void onItemSelected();

    void onItemClear();
}
