/*
 * Draws one programme cell in a listings grid. It is a RelativeLayout whose child views show the
 * title, either the start time or how long ago an airing show began, a film icon and a choice
 * icon, and its background marks watchlisted, ended and other shows. Populate must run first,
 * because it stores the listing, times, service client and scale that UpdateTextOffset,
 * UpdateAiringCell and UpdateFavourite all read. Populate ends by calling UpdateAiringCell, which
 * then calls UpdateFavourite, so the watchlist colour is applied last and wins. Clean drops the
 * children and references when the cell is discarded.
 */
package com.im.discovertv.listings;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.im.discovertv.core.R;
import com.im.model.Listing;
import com.im.model.WatchlistId;
import com.im.serviceclient.RTServiceClient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ListingCell extends RelativeLayout {

    private TextView _titleView;
    private TextView _timeView;
    private ImageView _movieImg;
    private Listing _listing;
    private Date _startDate = null;
    private long _startMilli = 0;
    private long _endMilli = 0;
    private RTServiceClient _serviceClient;
    /**
     * Width in pixels left for the title and time text: the maxWidth given to Populate less 16
     * scaled units, and less 36 more when the film icon shows.
     */
    private int _maxWidth;

    /**
     * Formats start times as the hour without a leading zero, then minutes and the AM/PM marker,
     * e.g. 7:05PM. One static instance is shared by every cell.
     */
    static private SimpleDateFormat CELL_TIME_FORMAT = new SimpleDateFormat("h:mma");


    /**
     * Cached across all cells so each font asset is read once per process. Only the constructor
     * that takes an AttributeSet sets them.
     */
    static private Typeface titleFont = null;
    static private Typeface timeFont = null;

    private float _scale;


    public ListingCell(Context context) {
        super(context,null);

    }

    public ListingCell(Context context, AttributeSet set)  {
        super(context, set);

        if (titleFont == null) {
            titleFont = Typeface.createFromAsset(context.getAssets(),
                    "fonts/OpenSans-Semibold.ttf");
        }

        if (timeFont == null) {
            timeFont = Typeface.createFromAsset(context.getAssets(),
                    "fonts/OpenSans-Semibold.ttf");
        }
    }

    public void Populate(Listing listing, Date startTime, long now, long startMilli,
                         long endMilli, RTServiceClient serviceClient, float scale, float maxWidth) {

        _scale = scale;
        _serviceClient = serviceClient;
        _listing = listing;
        _startDate = startTime;
        _startMilli = startMilli;
        _endMilli = endMilli;
        // For example, maxWidth 300 at scale 2 leaves 300 - 32 = 268, and a film listing then
        // drops to 268 - 72 = 196.
        _maxWidth = (int) (maxWidth - (16 * _scale));


        _movieImg = (ImageView)findViewById(R.id.listingscell_movie);
        // Only a listing whose SPZ is "film", in any letter case, shows the icon; a null SPZ hides
        // it.
        if (listing.SPZ != null && listing.SPZ.equalsIgnoreCase("film")) {
            _movieImg.setVisibility(VISIBLE);
            _maxWidth -= (int)(36 * _scale);
        } else {
            _movieImg.setVisibility(GONE);

        }

        // The lookup, font and widths run only while _titleView is null, so a reused cell keeps
        // the width from its first Populate.
        if (_titleView == null ) {
            _titleView = (TextView)findViewById(R.id.listingcell_title);
            _titleView.setTypeface(titleFont);
            _titleView.setWidth(_maxWidth);
            _titleView.setMaxWidth(_maxWidth);
        }
        // Prefers BrandTitle and falls back to T when it is null.
        _titleView.setText(listing.BrandTitle != null ? listing.BrandTitle : listing.T);

        if (_timeView == null) {
            _timeView = (TextView)findViewById(R.id.listingcell_time);
            _timeView.setTypeface(timeFont);
            _timeView.setWidth(_maxWidth);
            _timeView.setMaxWidth(_maxWidth);
        }

        ImageView choiceImg = (ImageView)findViewById(R.id.Grid_ChoiceImg);
        // Broadcast must be non-null here, or this call throws.
        if (listing.Broadcast.IsChoice()) {
            choiceImg.setVisibility(VISIBLE);
        } else {
            choiceImg.setVisibility(GONE);
        }

        // Fills the time text and background for the given clock value.
        UpdateAiringCell(now);
    }

    // sets the left and right x position for the title and time, leaving room for the movie icon.
    public void UpdateTextOffset(int left) {
        // For example, left 100 at scale 2 gives offset 116. With the film icon shown, the icon
        // sits at x 116 and the text runs from 188 to 188 plus _maxWidth.
        int offset = left + (int)(8 * _scale);
        if (_movieImg.getVisibility() == VISIBLE) {
            _movieImg.setX(offset);
            offset += (int)(36 * _scale);
        }
        _titleView.setLeft(offset);
        _timeView.setLeft(offset);

        offset += _maxWidth;
        _titleView.setRight(offset);
        _timeView.setRight(offset);

    }

    /**
     * Returns true only while now lies strictly between the stored start and end milliseconds.
     * Only in that case does the time view show elapsed time instead of the start time.
     */
    public boolean UpdateAiringCell(long now) {
        boolean isplaying = false;
        if (now > _startMilli) {
            if (now < _endMilli) {
                // Whole minutes since the start. The start is earlier than now here, so abs only
                // makes the negative difference positive.
                long diff = Math.abs((_startMilli - now) / 1000 / 60);

                String txt;
                if (diff < 2) {
                    txt = "Just Started";
                } else if (diff > 60) {
                    this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                    int hours = (int) diff / 60;
                    int mins = (int) diff - (hours * 60);
                    switch (mins / 15) {
                        case 0:
                            txt = Integer.toString(hours) + " hours ago";
                            break;
                        case 1:
                        case 3:
                            txt = Integer.toString(hours) + " " + Integer.toString(mins / 15) + "/4 hours ago";
                            break;

                        case 2:
                            txt = Integer.toString(hours) + " 1/2 hours ago";
                            break;

                        default:
                            txt = Integer.toString(hours) + " hours ago";
                    }
                } else {
                    // Covers 2 to 60 minutes, e.g. "45 mins ago".
                    txt = Long.toString(diff) + " mins ago";
                }
                _timeView.setText(txt);
                this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                isplaying = true;

                // Airing cells return here and skip the start time text below.
                UpdateFavourite();
                return isplaying;
            }
            else {
                this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Grid_Past_Show_Background));
            }
        } else {
            this.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.white));
        }

        // Future and ended shows show their start time, e.g. 9:00PM.
        _timeView.setText(CELL_TIME_FORMAT.format(_startDate));

        // This runs after every background choice above, so its background is the one that shows:
        // blue when watchlisted, else the past colour once the show has ended, else white. It
        // needs _listing and _serviceClient set by Populate.
        UpdateFavourite();
        return isplaying;
    }

    /**
     * Decides whether a non-watchlisted show has ended from the wall clock, not from the now
     * passed to UpdateAiringCell.
     */
    public void UpdateFavourite() {
        // Looks up the watchlist by the listing's Id and PID together.
        if (_serviceClient.IsFavourite(new WatchlistId(_listing.Id, _listing.PID))) {
            this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.RT_Light_Blue));
            _titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            _timeView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else  {
            this.setBackgroundColor(ContextCompat.getColor(getContext(), System.currentTimeMillis() >= _endMilli ? R.color.Grid_Past_Show_Background : R.color.white));
            _titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            _timeView.setTextColor(ContextCompat.getColor(getContext(), R.color.Grid_Time_Text));
        }

    }

    /**
     * After this the cell holds no listing or client, so Populate must run again before any Update
     * method.
     */
    public void Clean() {
        this.setOnTouchListener(null);
        removeAllViews();

        _titleView = null;
        _serviceClient = null;
        _listing = null;
        _startDate = null;
    }

}
