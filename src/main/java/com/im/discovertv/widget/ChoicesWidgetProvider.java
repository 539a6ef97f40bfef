/*
 * Supplies the rows of ChoicesWidget's collection view. The tile list is rebuilt from
 * ChoicesWidget's static content on onCreate and on every onDataSetChanged. getCount and getViewAt
 * both read that one copy. Each row gets the tile's title and, once ChoicesWidget.images holds it,
 * the tile's bitmap.
 */
package com.im.discovertv.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.im.discovertv.core.R;
import com.im.model.DiscoveryContent;
import com.im.model.TileDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one row per WireTile of the first homepage entry held by ChoicesWidget, with the tile's
 * title and the image ChoicesWidget has downloaded for it. No content gives no rows.
 */
public class ChoicesWidgetProvider implements RemoteViewsService.RemoteViewsFactory {
    private Context _context;
    private List<TileDTO> _tiles = new ArrayList<TileDTO>();

    public ChoicesWidgetProvider(Context context, Intent intent) {
        _context = context;
    }

    /**
     * Copies the current tile list, so the count and the rows stay in step until the next
     * refresh.
     */
    private void loadTiles() {
        _tiles = new ArrayList<TileDTO>();

        DiscoveryContent content = ChoicesWidget.getDiscoveryContent();
        if (content != null && content.Homepage != null && content.Homepage.size() > 0
                && content.Homepage.get(0).WireTiles != null) {
            _tiles.addAll(content.Homepage.get(0).WireTiles);
        }
    }

    @Override
    public void onCreate() {
        loadTiles();
    }

    @Override
    public void onDataSetChanged() {
        loadTiles();
    }

    @Override
    public void onDestroy() {
        // Only this copy is emptied; ChoicesWidget's content is left as it is.
        _tiles.clear();
    }

    @Override
    public int getCount() {
        return _tiles.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(_context.getPackageName(), R.layout.choices_widget_row);

        // A position out of range still gets an empty row rather than throwing.
        if (position < 0 || position >= _tiles.size()) {
            return row;
        }

        TileDTO tile = _tiles.get(position);
        row.setTextViewText(R.id.choices_widget_row_title, tile.Title);

        // Images are keyed by the tile's original ImageUrl. Until it has arrived the image is
        // left empty.
        Bitmap image = (tile.ImageUrl != null) ? ChoicesWidget.images.get(tile.ImageUrl) : null;
        if (image != null) {
            row.setImageViewBitmap(R.id.choices_widget_row_img, image);
        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null makes the host use its default loading view while rows are built.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // With hasStableIds true and the position as the id, the host matches rows across
        // refreshes by position, not by tile.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
