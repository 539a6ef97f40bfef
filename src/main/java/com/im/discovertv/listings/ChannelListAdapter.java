/*
 * Binds a list of Channel objects to channel-cell rows that show the channel number and logo, and
 * puts the names into content descriptions. Logos are loaded asynchronously through the shared
 * ImageLoader and cached in imageMap, keyed by the resized logo URL. When a download completes,
 * the listener stores the bitmap and calls notifyDataSetChanged, so the next getView finds the
 * bitmap in the map. ClearData drops the cache and the inflater, leaving the adapter unfit for
 * further binding. After that, late download callbacks see the null map and do nothing.
 */
package com.im.discovertv.listings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.im.discovertv.core.R;
import com.im.model.Channel;
import com.im.serviceclient.RTServiceClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelListAdapter extends BaseAdapter {

    /**
     * Untyped list whose elements getView and getChannelAtPosition cast to Channel.
     */
    private ArrayList listData;
    private LayoutInflater layoutInflater;
    private Typeface EpgTypeface;
    private float _scale;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Logo cache keyed by resized URL; an entry whose Image is null means a download is still
     * pending.
     */
    private HashMap<String,ImageData> imageMap = new HashMap<String,ImageData>();

    public ChannelListAdapter(Context context, ArrayList listData, float scale) {
        this.listData = listData;
        _scale = scale;
        layoutInflater = LayoutInflater.from(context);
        EpgTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Bold.ttf");
    }

    public Channel getChannelAtPosition(int position ) {
        // Returns null for a position past the end instead of throwing.
        return (listData != null && listData.size() > position ) ? (Channel)listData.get(position) : null;
    }

    public void ClearData() {
        imageMap.clear();
        imageMap = null;
        layoutInflater = null;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        ViewHolder holder;
        // The holder carries no fields, so each bind looks up its child views again.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.channelcell, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Channel channel = (Channel) listData.get(position);

        ImageView img = (ImageView) convertView.findViewById(R.id.ChanngelLogoImg);
        TextView chanNum = (TextView) convertView.findViewById(R.id.ChannelNumberLbl);
        LinearLayout chanInfoLayout = (LinearLayout) convertView.findViewById(R.id.ChannelInfo);

        chanNum.setTypeface(EpgTypeface);

        // Joins the regional names with ", ", for example ["North", "South"] becomes "North,
        // South"; a null or empty list leaves the text empty.
        String regionalNames = "";

        if( channel.RegionalName != null && channel.RegionalName.size() > 0 ) {

            for( String n : channel.RegionalName ) {
                if( regionalNames.length() > 0 ) regionalNames =  regionalNames.concat( ", ");
                regionalNames = regionalNames.concat(n);
            }

        }

        convertView.setContentDescription(channel.Name);
        chanInfoLayout.setContentDescription(regionalNames);

        if( channel.EpgChannel != null )
            chanNum.setText(channel.EpgChannel);
        else
            chanNum.setText("");


        if( channel.Image != null && channel.Image.length() > 0 ) {
            img.setContentDescription(channel.Image);
            // Requests the logo at 60 × 50 scaled pixels, for example 90 × 75 when _scale is 1.5.
            // The size is part of the URL, so the cache key also changes with scale.
            String imgUrl = RTServiceClient.ResizeImageUrl(channel.Image, (int) (60.0F * _scale), (int) (50.0F * _scale), "max");

            // An entry is added on the first request, before the bitmap exists. The row shows
            // blank until onLoadingComplete fills it and rebinds, and each URL is requested only
            // once while the map lives, unless its download fails.
            if (imageMap.containsKey(imgUrl)) {
                img.setImageBitmap(imageMap.get(imgUrl).Image);
            } else {
                img.setImageBitmap(null);
                ImageData imageData = new ImageData();
                imageData.Requested = true;
                imageMap.put(imgUrl, imageData);

                DisplayImageOptions options = DisplayImageOptions.createSimple();
                // The same scaled box is passed to the loader so the decoded bitmap fits it.
                ImageSize targetSize = new ImageSize((int) (60.0F * _scale), (int) (_scale * 50.0F)); // result Bitmap will be fit to this size
                ImageListener lis = new ImageListener();
                // The listener keeps the map key itself, because its callbacks look up the cache
                // by this Url, not by the imageUri they are given.
                lis.Url = imgUrl;
                imageLoader.loadImage(imgUrl, targetSize, options, lis);
            }
        } else {
            img.setImageBitmap(null);
            img.setContentDescription(null);
        }

        return convertView;
    }

    static class ViewHolder {
    }

    public class ImageData {
        /**
         * Null until the download completes, so a row bound before then shows no logo.
         */
        public Bitmap Image;
        public boolean Requested = false;
    }

    public class ImageListener implements ImageLoadingListener {

        /**
         * Cache key this listener fills or removes; set by getView before loading starts.
         */
        public String Url = "";

        public void onLoadingStarted(String imageUri, View view) {
            Log.d("DTV", "Started");
        }

        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            Log.d("DTV", "Failed");
            // Forgets the request, so the row asks for the logo again when next bound.
            if( Url != null && imageMap != null ) imageMap.remove(Url);
        }

        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            Log.d("DTV", "Complete");
            if( Url != null && imageMap != null ) {
                // Stores the bitmap in the entry getView created, then rebinds all rows so visible
                // ones pick it up.
                imageMap.get(Url).Image = loadedImage;
                notifyDataSetChanged();
            }
        }

        public void  onLoadingCancelled(String imageUri, View view)  {
            Log.d("DTV", "Cancelled");
        }

    }

}
