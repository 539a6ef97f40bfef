/*
 * Callback through which a row asks its owner to start dragging its view holder.
 */
package com.im.discovertv.helpers;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

 void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
