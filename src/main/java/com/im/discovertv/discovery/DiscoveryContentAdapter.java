/*
 * Feeds a RecyclerView of discovery tiles: the constructor hands the raw list to LoadData, which
 * may pair up type 0 tiles and then splice in advert tiles, and the RecyclerView callbacks bind
 * each result by its Type field. Views for Type below 4 show programme details and an image
 * fetched through ImageLoader and cached in imageMap; higher types host an AdView. The first
 * advert that fails to load turns adverts off and rebuilds the list from _rawData. Tile clicks
 * open a link or a details screen, while the cell's button opens an action dialog for watchlist,
 * alert and calendar. ClearData must be called when the adapter is discarded, and no other method
 * may run after it.
 */
package com.im.discovertv.discovery;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.programmedetails.DetailsActivity;
import com.im.discovertv.settings.user.LoginRegisterActivity;
import com.im.model.Listing;
import com.im.model.RTServiceClientException;
import com.im.model.TileDTO;
import com.im.model.WatchlistId;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.ListingsMetrics;
import com.im.serviceclient.RTNotificationManager;
import com.im.serviceclient.RTServiceClient;
import com.im.serviceclient.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/*
This is the Adapter for the Discovery contents. It has two types of views:
1. For Programme and Catchup TV tiles
2. For Admob Advertisements

 */

public class DiscoveryContentAdapter extends RecyclerView.Adapter<DiscoveryContentAdapter.ViewHolder> {

    /**
     * Request code passed to ActivityCompat.requestPermissions when READ_CALENDAR is not yet
     * granted.
     */
    private static final int PERMISSIONS_REQUEST_READ_CALENDAR = 1;
    /**
     * The list the RecyclerView actually shows, after combining and advert insertion; stays null
     * when LoadData gets a null or empty list, so getItemCount reports zero.
     */
    private List<TileDTO> _data;
    /**
     * Untouched input list, kept so LoadData can rebuild _data without adverts once an advert
     * fails to load.
     */
    private List<TileDTO> _rawData;

    /**
     * Cache entry for one resized image URL; an entry exists from the moment a request starts, and
     * Image stays null until the load completes.
     */
    public class ImageData {
        public Bitmap Image;
        public boolean Requested = false;
    }

    /**
     * Keyed by the resized URL from ResizeImageUrl, so each size of one source image gets its own
     * entry.
     */
    private HashMap<String, ImageData> imageMap = new HashMap<String, ImageData>();
    // View Holder to store the cell's views
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each field stays null when the inflated layout lacks its id, so advert cells carry only
         * mAdView and programme cells never touch it.
         */
        public TextView title;
        public TextView subtitle;
        public TextView number;
        public TextView genre;
        public ImageView imageView;
        public Button watchlistBtn;
        public AdView mAdView;

        /**
         * Looks up every view once per holder so binding does not repeat findViewById for recycled
         * cells.
         */
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            title = (TextView) itemLayoutView.findViewById(R.id.discovery_episode_title);
            subtitle = (TextView) itemLayoutView.findViewById(R.id.discovery_episode_subtitle);
            number = (TextView) itemLayoutView.findViewById(R.id.discovery_episode_number);
            genre = (TextView) itemLayoutView.findViewById(R.id.discovery_episode_genre);
            imageView = (ImageView) itemLayoutView.findViewById(R.id.discovery_episode_img);
            watchlistBtn = (Button) itemLayoutView.findViewById(R.id.discovery_episode_watchlistBtn);
            mAdView = (AdView) itemLayoutView.findViewById(R.id.adView);
        }
    }
    private RTServiceClient _serviceClient;
    private RecyclerView _recyclerView;
    private DiscoveryActivity _parentActivity;
    /**
     * Cell width in pixels, truncated from the float passed to the constructor; drives both the
     * image width and its height cap.
     */
    private int _width;
    /**
     * Display density factor; the image height cap is 300 times this value.
     */
    private float _scale;
    /**
     * Read by LoadData; set to false for good by the first advert load failure.
     */
    private boolean _shouldDisplayAds = true;
    private final OnClickListener mOnClickListener;
    private final OnClickActions mOnClickActions;
    private EventBus _eventBus;
    /**
     * Listing held across a calendar permission request so changeEvent can retry ClickCalendar
     * with it.
     */
    private Listing _selectedListing;

    // Constructor of the class
    public DiscoveryContentAdapter(List<TileDTO> data, Context ctx, float scale, RecyclerView recyclerView, float width, RTServiceClient serviceClient) {
        // The context must be a DiscoveryActivity whose application is a MyApplication, or the
        // casts below throw ClassCastException.
        _serviceClient = serviceClient;
        _recyclerView = recyclerView;
        _rawData = data;
        // Runs before mOnClickListener is assigned, which is why LoadData checks that field for
        // null; the listener is then built from the already prepared _data.
        LoadData(data);
        _scale = scale;
        _parentActivity = (DiscoveryActivity) ctx;
        _width = (int) width;
        // The click listener keeps its own reference to the tile list, so every later LoadData
        // call pushes the new list into it.
        mOnClickListener = new OnClickListener(_data, recyclerView);
        mOnClickActions = new OnClickActions();
        MyApplication application = (MyApplication) _parentActivity.getApplication();
        _eventBus = application.GetEventBus();
    }

    /**
     * Recycles every cached bitmap, so no ImageView may draw one of them afterwards; clearing
     * imageMap also makes late image callbacks find no entry and do nothing.
     */
    public void ClearData() {
        for (ImageData imgData : imageMap.values()) {
            if (imgData != null && imgData.Image != null) {
                imgData.Image.recycle();
            }
        }

        imageMap.clear();
        // Dropping the activity and data lets them be collected, but any later bind or click would
        // then fail.
        _parentActivity = null;
        _data = null;
        mOnClickListener.Clear();
    }

    /**
     * With a null or empty list nothing is rebuilt, and _data keeps whatever it held before.
     */
    private void LoadData( List<TileDTO> data ) {
        // Only the first tile's Type decides whether combining happens; a list starting with type
        // 0 is treated as all pairable.
        if (data !=null && data.size() > 0) {
            // Combine feature tiles where necessary
            if (data.get(0).Type == 0)
                _data = CombineFeatures(new ArrayList<>(data));
            else
                _data = data;

            // Add in advertisements
            if (_shouldDisplayAds)
                _data = InsertAdverts(_data);
        }
        // Null only while the constructor runs; afterwards it keeps the click listener's list in
        // step with _data.
        if (mOnClickListener !=null)
            mOnClickListener.UpdateData(_data);
    }

    // Keeps the first tile, then merges each following pair into one tile using the first one's image and number
    private List<TileDTO> CombineFeatures(List<TileDTO> tiles)
    {
        // Example with five tiles H, A, B, C, D: H is kept, B takes A's image and number, D takes
        // C's, giving H, B, D. With an odd count after H, the last tile has no partner and is not
        // added.
        List<TileDTO> newTiles = new ArrayList<TileDTO>();
        newTiles.add(tiles.get(0));

        // Removing the first tile lets the pairing start at index 0 of the rest.
        tiles.remove(0);

        for (int i=0;i<tiles.size();i+=2)
        {
            TileDTO t = tiles.get(i);

            if (tiles.size() > i+1)
            {
                TileDTO tData = tiles.get(i+1);
                // This writes into the shared TileDTO objects, which _rawData also holds; a second
                // run over _rawData copies the same values again, giving the same result.
                tData.ImageUrl = t.ImageUrl;
                tData.Number = t.Number;
                newTiles.add(tData);
            }
        }

        return newTiles;
    }

    private List<TileDTO> InsertAdverts(List<TileDTO> tiles)
    {
        // Adverts go into a new list, so the list passed in is left unchanged.
        List<TileDTO> newTiles = new ArrayList<TileDTO>();

        newTiles.addAll(tiles);

        //Add an advert at every sixth position, starting at index 1
        for (int i=1;i<newTiles.size();i++)
        {
            // The list grows as adverts go in and the loop bound follows its size, so adverts land
            // at indices 1, 7, 13 and so on, with five tiles between them. Example with seven
            // tiles t0 to t6: an advert goes in at 1, then at 7 before t6, and the end check below
            // appends one more, giving nine content and advert cells plus a closing advert.
            if ((i-1) % 6 == 0)
            {
                TileDTO advert = new TileDTO();
                advert.Type = 0x4;
                newTiles.add(i, advert);
            }
        }

        //Add an advert to the end of the list
        if (newTiles.get(newTiles.size()-1).Type != 4)
        {
            // Ensures the list ends with an advert; LoadData only calls this with a non-empty
            // list, so reading the last element is safe there.
            TileDTO advert = new TileDTO();
            advert.Type = 0x4;
            newTiles.add(advert);
        }

        return newTiles;
    }

    /**
     * Registered on the application event bus only while a calendar permission request is pending,
     * and ClickCalendar unregisters it again before its retry.
     */
    @Subscribe
    public void changeEvent(String e) {
        Log.d("DTV", "Received " + e);
        if (e.equalsIgnoreCase("PERMISSION_READ_CALENDAR")) {
            ClickCalendar(_selectedListing);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;

        View itemLayoutView = null;

        // Types 0 to 3 share the programme layout; any value of 4 or more gets the advert layout,
        // which has no click handlers.
        if (viewType < 4) {
            // inflate programme view
            itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_discoveryepisode, null);

            viewHolder = new ViewHolder(itemLayoutView);
            itemLayoutView.setOnClickListener(mOnClickListener);

            // The same OnClickActions instance serves every cell; it finds the tile from the
            // button's position in the view tree.
            viewHolder.watchlistBtn.setOnClickListener(mOnClickActions);
        } else {
            // inflate advertisement view
            itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_discovery_advert, null);
            viewHolder = new ViewHolder(itemLayoutView);
        }

        return viewHolder;
    }

    /**
     * The tile's Type doubles as the view type, which keeps programme and advert layouts from
     * being recycled into each other.
     */
    @Override
    public int getItemViewType(int position) {
        return _data.get(position).Type;
    }

    // This method is responsible for populating a row
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        // Same split as onCreateViewHolder, so a programme binding always finds the programme
        // views.
        if (_data.get(position).Type < 4) {
            // Get element from your dataset at this position
            // Replace the contents of the view with that element
            viewHolder.title.setTypeface(Typeface.createFromAsset(_parentActivity.getAssets(), "fonts/OpenSans-Regular.ttf"));
            // Typefaces are loaded from assets again on every bind.
            viewHolder.subtitle.setTypeface(Typeface.createFromAsset(_parentActivity.getAssets(), "fonts/LeituraNews-Roman.otf"));
            viewHolder.genre.setTypeface(Typeface.createFromAsset(_parentActivity.getAssets(), "fonts/OpenSans-Light.ttf"));
            viewHolder.number.setTypeface(Typeface.createFromAsset(_parentActivity.getAssets(), "fonts/OpenSans-Regular.ttf"));

            TileDTO tile = _data.get(position);

            // Type 0 shows Title in the subtitle view and Subtitle in the title view, and hides
            // the watchlist button.
            if (tile.Type == 0) {
                // An empty Title hides the subtitle view; a null Title would throw here.
                viewHolder.subtitle.setVisibility(tile.Title.isEmpty() ? View.GONE : View.VISIBLE);
                viewHolder.subtitle.setText(tile.Title);
                viewHolder.title.setText(tile.Subtitle);
                if (tile.Inline != null && tile.Inline.Label != null) {
                    viewHolder.genre.setText(tile.Inline.Label.toUpperCase());
                    viewHolder.genre.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.genre.setVisibility(View.GONE);
                }

                // A zero number is hidden, but the text is still set so a recycled view never
                // shows an old value.
                viewHolder.number.setVisibility(tile.Number == 0 ? View.GONE : View.VISIBLE);
                viewHolder.number.setText(String.format(Locale.ENGLISH, "%d", tile.Number));
                // The first cell has a black background, so its title is white there and black
                // elsewhere.
                viewHolder.title.setTextColor(position == 0 ? _parentActivity.getResources().getColor(R.color.white) : _parentActivity.getResources().getColor(R.color.black));
                viewHolder.watchlistBtn.setVisibility(View.GONE);
            } else if (tile.Type == 1) {

                viewHolder.title.setTextColor(position == 0 ? _parentActivity.getResources().getColor(R.color.RT_Light_Gray) : _parentActivity.getResources().getColor(R.color.RT_Dark_Gray));

                // Builds a line from the title, the start time and the channel, with the channel
                // coloured.
                String titleText = tile.Title;

                if (tile.Time != null) {
                    // Uses the device default locale, so the AM/PM marker follows the system
                    // language.
                    SimpleDateFormat cellTimeFormat = new SimpleDateFormat("h:mma");

                    Date startTime = ListingsMetrics.AdjustDateForDaylightSavings(tile.GetStartTime().getTime());
                    titleText += " " + cellTimeFormat.format(startTime);
                }
                // Tiles with no channel get no coloured span.
                if (tile.Channel != null)
                    titleText += " " + tile.Channel;

                Spannable titleSpannable = new SpannableString(titleText);
                // lastIndexOf finds the appended channel even when the title contains the same
                // text. Title "News" at 7:30 on channel "One" gives "News 7:30PM One" and colours
                // characters 12 to 15.
                if (tile.Channel != null)
                    titleSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_parentActivity, R.color.RT_Light_Blue)), titleText.lastIndexOf(tile.Channel), titleText.lastIndexOf(tile.Channel) + tile.Channel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.title.setText(titleSpannable);

                viewHolder.subtitle.setText(tile.Subtitle);

                viewHolder.number.setText(String.format(Locale.ENGLISH, "%d", tile.Number));
                // Cleared to an empty string when there is no label so recycled cells do not keep
                // an old genre.
                if (tile.Label != null)
                    viewHolder.genre.setText(tile.Label.toUpperCase());
                else
                    viewHolder.genre.setText("");

                // Only type 1 refreshes the button icon here; type 2 leaves the button as it was.
                UpdateFavouriteView(viewHolder.itemView, tile);
            } else if (tile.Type == 2) {

                // Type 2 adds Provider to the title and colours it the same way type 1 colours the
                // channel.
                viewHolder.title.setTextColor(position == 0 ? _parentActivity.getResources().getColor(R.color.RT_Light_Gray) : _parentActivity.getResources().getColor(R.color.RT_Dark_Gray));

                viewHolder.subtitle.setText(tile.Subtitle);

                String titleText = tile.Title;

                if (tile.Provider != null)
                    titleText += " " + tile.Provider;

                Spannable titleSpannable = new SpannableString(titleText);
                if (tile.Provider != null)
                    titleSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_parentActivity, R.color.RT_Light_Blue)), titleText.lastIndexOf(tile.Provider), titleText.lastIndexOf(tile.Provider) + tile.Provider.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.title.setText(titleSpannable);


                viewHolder.number.setText(String.format(Locale.ENGLISH, "%d", tile.Number));
                if (tile.Label != null)
                    viewHolder.genre.setText(tile.Label.toUpperCase());
                else
                    viewHolder.genre.setText("");
            }

            // A null or empty URL clears the image so a recycled cell drops the previous picture.
            if (tile.ImageUrl != null && tile.ImageUrl.length() > 0) {

                ImageLoader imageLoader = ImageLoader.getInstance();

                DisplayImageOptions options = DisplayImageOptions.createSimple();
                ImageSize targetSize;
                String imgUrl = "";

                // Tablets give full width only to the first cell and half width to the rest;
                // phones use full width everywhere.
                int width = position == 0 || !DeviceMetrics.IsTablet(_parentActivity) ? _width : _width / 2;

                // The height is 16:9 of the full width, capped at 300 times the scale. With width
                // 1080 and scale 3: 1080 / 16 truncates to 67, times 9 is 603, below 900, so the
                // height is 603. The half-width tablet cells still use this height.
                int height = (_width / 16 * 9) < (int) (300 * _scale) ? (_width / 16 * 9) : (int) (300 * _scale);

                targetSize = new ImageSize(width, height);

                ImageListener listener = new ImageListener();

                // The resized URL is both the request and the cache key, so the key changes
                // whenever the width or height changes.
                imgUrl = RTServiceClient.ResizeImageUrl(tile.ImageUrl, width, height, "crop");

                // A hit may still hold a null bitmap while its request is running; the cell stays
                // blank until onLoadingComplete fills it and rebinds. An entry whose load failed
                // keeps a null bitmap, and this URL is not requested again.
                if (imageMap.containsKey(imgUrl)) {
                    viewHolder.imageView.setImageBitmap(imageMap.get(imgUrl).Image);
                    viewHolder.imageView.setMinimumHeight(height);
                    viewHolder.imageView.setMaxHeight(height);
                } else {
                    // Cleared first so a recycled view does not show another tile's picture while
                    // this one loads.
                    viewHolder.imageView.setImageBitmap(null);

                    // The entry is stored before the request starts so binds during the load do
                    // not send duplicate requests.
                    ImageData data = new ImageData();
                    data.Requested = true;
                    imageMap.put(imgUrl, data);

                    listener.Url = imgUrl;
                    listener.ImageView = viewHolder.imageView;

                    imageLoader.loadImage(imgUrl, targetSize, options, listener);
                }
            } else {
                viewHolder.imageView.setImageBitmap(null);
            }

            // Both branches set every colour and gravity explicitly, because a recycled first-cell
            // view may be reused lower down and the reverse.
            if (position == 0) {
                viewHolder.itemView.setBackgroundColor(_parentActivity.getResources().getColor(R.color.black));
                viewHolder.subtitle.setTextColor(_parentActivity.getResources().getColor(R.color.white));
                viewHolder.subtitle.setGravity(Gravity.CENTER);
                viewHolder.title.setGravity(Gravity.CENTER);
            } else {
                viewHolder.itemView.setBackgroundColor(_parentActivity.getResources().getColor(R.color.white));
                viewHolder.subtitle.setTextColor(_parentActivity.getResources().getColor(R.color.black));
                viewHolder.subtitle.setGravity(Gravity.LEFT);
                viewHolder.title.setGravity(Gravity.LEFT);
            }
        } else {
            // A fresh AdView has no listener, so the cast gets null; after a load attempt it is
            // the AdvertListener set below.
            AdvertListener listener = (AdvertListener) viewHolder.mAdView.getAdListener();

            // Loads only when no attempt has finished, so scrolling back to an advert does not
            // request it again.
            if (listener == null || listener.ShouldLoad()) {
                Bundle bundle = new Bundle();
                // Sends an environment key and value, both from string resources, to AdMob as
                // network extras.
                bundle.putString(_parentActivity.getResources().getString(R.string.ad_environment_key), _parentActivity.getResources().getString(R.string.ad_environment));

                AdMobExtras extras = new AdMobExtras(bundle);

                AdRequest adRequest = new AdRequest.Builder().addNetworkExtras(extras).build();

                // A new listener for each request, so its ShouldLoad flag describes only this
                // request.
                viewHolder.mAdView.setAdListener(new AdvertListener());

                viewHolder.mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * Tracks one advert request and reacts to its outcome for the whole adapter.
     */
    private class AdvertListener extends AdListener {
        private boolean ShouldLoad = true;
        private int Attempts = 0;

        public boolean ShouldLoad() {
            return ShouldLoad;
        }

        /**
         * One failure turns adverts off for the whole adapter, not just this cell.
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            Log.d("DTV", "Ad failed to load");

            ShouldLoad = false;
            // Together with the rebuild below, this removes every advert tile and refreshes the
            // list.
            _shouldDisplayAds = false;
            LoadData(_rawData);
            notifyDataSetChanged();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            Log.d("DTV", "Advert loaded");

            ShouldLoad = false;
        }

        @Override
        public void onAdOpened() {
            // Counts the advert being opened as an analytics event.
            GoogleTagManager.TrackEvent(_parentActivity.getString(R.string.GA_Event_Discovery), _parentActivity.getString(R.string.GA_Event_Advert_Clicked), null);
        }
    }

    /**
     * Completes one image request by storing the bitmap in imageMap.
     */
    private class ImageListener implements ImageLoadingListener {
        public ImageView ImageView;
        /**
         * The cache key this request fills; it is set before loadImage is called.
         */
        public String Url = "";

        @Override
        public void onLoadingStarted(String s, View view) {
            Log.d("DTV", "Started");
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            if (failReason != null && failReason.getCause() != null && failReason.getCause().getMessage() != null)
                Log.d("DTV", "Failed: " + failReason.getCause().getMessage());
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            Log.d("DTV", "Complete");

            // The entry is gone after ClearData, so a load finishing after cleanup is ignored.
            // Storing the bitmap and rebinding every cell is what shows it, since the bind reads
            // from imageMap.
            if (Url != null && imageMap != null && imageMap.get(Url) != null) {
                imageMap.get(Url).Image = bitmap;
                notifyDataSetChanged();
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
            Log.d("DTV", "Cancelled");
        }
    }

    // returns the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Reports zero before any data is loaded and after ClearData, when _data is null.
        return _data != null ? _data.size() : 0;
    }

    /**
     * Chooses one icon in priority order: calendar event, then alert, then watchlist state, then
     * the plain add icon. Works on any view containing the button, so both binding and click
     * callbacks use it.
     */
    private void UpdateFavouriteView(View v, TileDTO tile) {
        Button btn = (Button) v.findViewById(R.id.discovery_episode_watchlistBtn);

        if (btn != null) {
            // A negative id from GetCalendarEventID means no event was found for this listing.
            if (Utility.GetCalendarEventID(new Listing(tile), _parentActivity) >= 0) {
                btn.setBackgroundResource(R.drawable.img_calendar);
            } else if (_serviceClient.getRTNotificationManager().IsNotificationSet(tile.EpisodeId)) {
                btn.setBackgroundResource(R.drawable.img_alert);
            } else if (_serviceClient.IsFavourite(new WatchlistId(tile.EpisodeId, tile.ProgrammeId)))
                btn.setBackgroundResource(R.drawable.img_addwatchlist_btn_selected);
            else
                btn.setBackgroundResource(R.drawable.img_addwatchlist_btn);
        }
    };

    /**
     * Toggles the tile's watchlist entry for registered users and otherwise offers sign-in.
     */
    private void ClickWatchlist(final View view)
    {
        if (_serviceClient.GetUserContext().IsRegistered())
        {
            // The view passed in must be the cell itself for its adapter position to be found.
            int itemPosition = _recyclerView.getChildPosition(view);

            final TileDTO tile = _data.get(itemPosition);

            WatchlistId wID = new WatchlistId(tile.EpisodeId, tile.ProgrammeId);

            // Adds or removes according to the current state, and updates the icon only after the
            // service reports success.
            if (_serviceClient.IsFavourite(wID)) {

                _serviceClient.RemoveWatchlistID(tile.EpisodeId, tile.ProgrammeId, new RTServiceClient.OnResult() {
                    @Override
                    public void Success() {
                        UpdateFavouriteView(view, tile);

                        GoogleTagManager.TrackEvent(_parentActivity.getString(R.string.GA_Event_Discovery), _parentActivity.getString(R.string.GA_Event_Watchlist), _parentActivity.getString(R.string.GA_Event_Remove));
                    }

                    @Override
                    public void Failed(RTServiceClientException e) {
                        MyApplication.DisplayErrorDialog(e, _parentActivity);
                        GoogleTagManager.TrackEvent(_parentActivity.getString(R.string.GA_Event_Discovery), _parentActivity.getString(R.string.GA_Event_Watchlist), _parentActivity.getString(R.string.GA_Event_Error));

                    }
                });
            } else {

                _serviceClient.AddWatchlistID(tile.EpisodeId, tile.ProgrammeId, new RTServiceClient.OnResult() {
                    @Override
                    public void Success() {
                        UpdateFavouriteView(view, tile);

                        GoogleTagManager.TrackEvent(_parentActivity.getString(R.string.GA_Event_Discovery), _parentActivity.getString(R.string.GA_Event_Watchlist), _parentActivity.getString(R.string.GA_Event_Add));

                    }

                    @Override
                    public void Failed(RTServiceClientException e) {
                        MyApplication.DisplayErrorDialog(e, _parentActivity);
                        GoogleTagManager.TrackEvent(_parentActivity.getString(R.string.GA_Event_Discovery), _parentActivity.getString(R.string.GA_Event_Watchlist), _parentActivity.getString(R.string.GA_Event_Error));

                    }
                });
            }
        }
        else
        {

            // Users who are not registered get a sign-in dialog; "later" just closes it.
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(_parentActivity);

            dlgAlert.setMessage(_parentActivity.getResources().getString(R.string.text_signin_required));
            dlgAlert.setTitle(_parentActivity.getResources().getString(R.string.text_signin));
            dlgAlert.setPositiveButton(_parentActivity.getResources().getString(R.string.text_signin), null);
            dlgAlert.setCancelable(true);
            dlgAlert.setNegativeButton(_parentActivity.getResources().getString(R.string.text_later), null);
            // The later setPositiveButton call replaces the earlier one, so the button opens
            // LoginRegisterActivity.
            dlgAlert.setPositiveButton(_parentActivity.getResources().getString(R.string.text_signin), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(_parentActivity, LoginRegisterActivity.class);
                            _parentActivity.startActivity(intent);

                            GoogleTagManager.TrackEvent(_parentActivity.getString(R.string.GA_Event_Discovery), _parentActivity.getString(R.string.GA_Event_Watchlist), _parentActivity.getString(R.string.GA_Event_Login_Required));
                        }
                    });

            dlgAlert.create().show();
        }
    }

    /**
     * Builds the action list for a cell's button; the dialog's index order has to match the switch
     * below.
     */
    private class OnClickActions implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Relies on the button being two levels below the cell's root view; a change to the
            // cell layout nesting breaks this lookup.
            final View view = (View) v.getParent().getParent();

            int itemPosition = _recyclerView.getChildPosition(view);

            final TileDTO tile = _data.get(itemPosition);
            final Listing listing = new Listing(tile);

            List<CharSequence> actionsList = new ArrayList<>();

            if (_serviceClient.IsFavourite(new WatchlistId(listing.Id, listing.PID)))
                actionsList.add(_parentActivity.getString(R.string.text_Remove_Watchlist));
            else
                actionsList.add(_parentActivity.getString(R.string.text_Add_Watchlist));

            // Whole minutes until broadcast, truncated toward zero; 90 seconds ahead gives 1 and
            // any past start gives 0 or less.
            final long minutesToShow = (listing.Broadcast.GetStartTime().getTime().getTime() - new Date().getTime()) / DateUtils.MINUTE_IN_MILLIS;

            // Alert and calendar actions appear only for broadcasts still ahead, so the list has
            // either one entry or three.
            if (minutesToShow > 0) {

                if (_serviceClient.getRTNotificationManager().IsNotificationSet(listing.Id)) {
                    RTNotificationManager.RTNotificationData nData = _serviceClient.getRTNotificationManager().GetNotification(listing.Id);
                    actionsList.add(String.format(Locale.ENGLISH, "%s %d %s", _parentActivity.getString(R.string.text_Cancel_Alert), nData.getOffset(), _parentActivity.getString(R.string.text_Minute_Alert)));
                } else
                    actionsList.add("Set Alert");

                if (Utility.GetCalendarEventID(listing, _parentActivity) >= 0)
                    actionsList.add(_parentActivity.getString(R.string.text_Edit_Calendar));
                else
                    actionsList.add(_parentActivity.getString(R.string.text_Add_Calendar));
            }

            // Falls back to the listing's T field when there is no brand title; both null would
            // throw.
            AlertDialog.Builder builder = new AlertDialog.Builder(_parentActivity);
            builder.setTitle(listing.BrandTitle != null ? listing.BrandTitle.toUpperCase() : listing.T.toUpperCase())
                    .setItems(actionsList.toArray(new CharSequence[actionsList.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Upper limit in minutes for how early an alert can be set.
                            final long maxMinutes = 30;

                            // The 'which' argument contains the index position
                            // of the selected item
                            switch (which) {
                                // Index 0 is always the watchlist toggle.
                                case 0:
                                    ClickWatchlist(view);
                                    break;
                                // Index 1 exists only when the broadcast is ahead: it cancels an
                                // existing alert, or opens a minute picker to set one.
                                case 1:

                                    if (_serviceClient.getRTNotificationManager().IsNotificationSet(listing.Id)) {

                                        _serviceClient.getRTNotificationManager().CancelNotification(_parentActivity, listing);
                                        UpdateFavouriteView(view, tile);

                                        GoogleTagManager.TrackEvent("Notification", "Cancel", "");
                                    } else {
                                        final Dialog pickerDialog = new Dialog(_parentActivity);
                                        pickerDialog.setTitle("Set Reminder (Minutes)");
                                        pickerDialog.setContentView(R.layout.dialog_number_picker);

                                        final NumberPicker picker = (NumberPicker) pickerDialog.findViewById(R.id.dialog_numberpicker);
                                        // Range is 0 to the smaller of minutes remaining and 30,
                                        // with a default of 5 or fewer. Example: 12 minutes left
                                        // gives a range of 0 to 12 with 5 selected; 3 minutes left
                                        // gives 0 to 3 with 3 selected.
                                        picker.setMaxValue((int) (minutesToShow < maxMinutes ? minutesToShow : maxMinutes));
                                        picker.setMinValue(0);
                                        picker.setValue((int) (minutesToShow < 5 ? minutesToShow : 5));
                                        picker.setWrapSelectorWheel(true);

                                        Button b = (Button) pickerDialog.findViewById(R.id.dialog_numberpicker_setBtn);
                                        b.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // The picker value is the alert offset in minutes.
                                                _serviceClient.getRTNotificationManager().SetNotification(_parentActivity, picker.getValue(), listing);

                                                GoogleTagManager.TrackEvent("Notification", "Set", Integer.toString(picker.getValue()));

                                                pickerDialog.dismiss();
                                                UpdateFavouriteView(view, tile);
                                            }
                                        });

                                        pickerDialog.show();
                                    }
                                    break;
                                // Index 2 exists only when the broadcast is ahead.
                                case 2:
                                    ClickCalendar(listing);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Shows or creates the calendar entry when READ_CALENDAR is granted, and otherwise asks for it
     * and waits for the event on the bus.
     */
    private void ClickCalendar(Listing listing)
    {

        // Unregisters first so a repeated request or the retry from changeEvent never leaves a
        // second subscription behind.
        _eventBus.unregister(this);

        int permissionCheck = ContextCompat.checkSelfPermission(_parentActivity,
                Manifest.permission.READ_CALENDAR);

        // An existing event id is opened for viewing; otherwise a new event is created through an
        // intent.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            long eventID = Utility.GetCalendarEventID(listing, _parentActivity);

            if (eventID >= 0)
                Utility.ViewCalendarEvent(eventID, _parentActivity);
            else
                Utility.CreateCalendarViaIntent(listing, _parentActivity);
        } else {
            // The listing is stored and the subscription opened before the request, so the grant
            // event can find both.
            _selectedListing = listing;
            _eventBus.register(this);
            ActivityCompat.requestPermissions(_parentActivity,
                    new String[]{Manifest.permission.READ_CALENDAR},
                    PERMISSIONS_REQUEST_READ_CALENDAR);
        }
    }

    // Handles clicks on a tile
    private class OnClickListener implements View.OnClickListener {
        /**
         * Mirrors _data through UpdateData; without that it would index a stale list once adverts
         * are removed.
         */
        private List<TileDTO> _tiles;
        private RecyclerView _recyclerView;

        public OnClickListener(List<TileDTO> tiles, RecyclerView recyclerView) {
            _tiles = tiles;

            _recyclerView = recyclerView;
        }

        public void UpdateData(List<TileDTO> tiles) {
            _tiles = tiles;
        }

        public void Clear() {
            _tiles = null;
            _recyclerView = null;
        }

        @Override
        public void onClick(View view) {

            // Gives -1 when the view is no longer attached to an adapter position, which the range
            // check below rejects.
            int itemPosition = _recyclerView.getChildAdapterPosition(view);

            if (itemPosition >= 0 && itemPosition < _tiles.size()) {
                TileDTO tile = _tiles.get(itemPosition);

                // Type 0 tiles open their inline link in a browser; without a link the first tile
                // does nothing and any other shows an error dialog.
                if (tile.Type == 0) {
                    // Display a dialog instead if there is no inline link for Catch up TV
                    if (tile.Inline != null && tile.Inline.Link != null && !tile.Inline.Link.isEmpty()) {
                        GoogleTagManager.TrackEvent(_parentActivity.getString(R.string.GA_Event_CatchUp), tile.Title, "Discovery");

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tile.Inline.Link));
                        _parentActivity.startActivity(browserIntent);
                    } else if (itemPosition > 0)
                        MyApplication.DisplayDialog("On Demand Error", "Sorry, This link is not available.", _parentActivity);
                } else {
                    // All other tile types open the listing's details.
                    Listing listing = new Listing(tile);

                    if (DeviceMetrics.IsTablet(_parentActivity)) {
                        _parentActivity.ShowDetailsFragment(listing);
                    } else {
                        Intent intent = new Intent(_parentActivity, DetailsActivity.class);

                        // The listing goes out as a sticky event on the default bus before the
                        // activity starts, not on the application bus used for permission events.
                        EventBus.getDefault().postSticky(listing);

                        _parentActivity.startActivity(intent);
                    }
                }
            }
        }
    }
}
