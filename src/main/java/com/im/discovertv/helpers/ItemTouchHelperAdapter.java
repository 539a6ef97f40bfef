/*
 * Callbacks an adapter implements to react to an item being moved or dismissed.
 */
package com.im.discovertv.helpers;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

}
