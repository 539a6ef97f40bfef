/*
 * Draws a TV or radio schedule as absolutely placed ListingCell views, loaded in sections that are
 * one period wide and one channel group tall, keyed by Point.toString. When a scroll completes,
 * LoadVisibleRect loads the 3x3 sections around the scroll position, from a cache file or from the
 * service client, into _periods. Once _pendingRequests reaches zero, Layout queues CreateCell
 * runnables for newly loaded sections and RemovePeriod recycles cells of sections that left the
 * 3x3 block. A timer moves the now bar and refreshes airing cells every minute. Clean must be
 * called when the grid is discarded.
 */
package com.im.discovertv.listings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.model.Channel;
import com.im.model.ChannelListings;
import com.im.model.Listing;
import com.im.model.ListingsPeriod;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.ListingsMetrics;
import com.im.serviceclient.RTServiceClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GridLayout extends FrameLayout{
	// View Objects
	private FrameLayout _nowBar;
    private HScrollView _hScrollView;
    private VScrollView _vScrollView;

	// Helpers
    public static int CELL_HEIGHT = 80;

	// Context
    private Context ctx;
    private Activity _parentActivity;
    private MyApplication _application;
    private float _scale;

	// Containers
    private RTServiceClient _serviceClient;
    private Channel[] _channels;
    /**
     * Cells built for each rendered section, so RemovePeriod can release exactly that section's
     * cells.
     */
    private HashMap<String, ArrayList<ListingCell>> _pViews;
    /**
     * Section data by key. An empty ListingsPeriod is stored while a request is in flight, so the
     * same section is not requested twice.
     */
    private HashMap<String, ListingsPeriod> _periods;
    /**
     * Detached cells kept for reuse, at most 200 of them; they stay children of this layout.
     */
    private ArrayList<ListingCell> _spareViews;
    /**
     * Cells currently populated and placed; the timer, the scroll handler and UpdateVisibleCells
     * walk this list.
     */
    private ArrayList<ListingCell> _viewsInView;
    /**
     * Keys of the sections Layout has already built cells for.
     */
    private ArrayList<String> _periodsInView;
    private Timer _timer;
    private Date _startDate;

	// Progress Bar
	private ProgressBar _progressBar;
    /**
     * Sections from the current load pass that are still unresolved; each of the three resolution
     * paths decrements it, and Layout runs when it hits zero.
     */
    private int _pendingRequests;

	// JSON Serializer
    private Gson gson;
	private Listing _selectedListing;
    /**
     * Cells whose broadcast spanned the current time when they were created; the timer checks
     * these first.
     */
    private ArrayList<ListingCell> _airing;

    /**
     * CreateCell runnables that are posted but have not run yet; the progress bar only hides at
     * zero.
     */
    private int _pendingTasks;

    /**
     * Callback for one section request, holding the cache file name to save into and the section
     * key to store under.
     */
    public class OnReceiveListings implements RTServiceClient.OnListingPeriodReceived{
        private String filename;
        private String period;

        public OnReceiveListings(String file, String p){
            filename = file;
            period = p;
        }

        @Override
        public void Success(final ListingsPeriod listingsPeriod){
            Log.d("DTV", "Schedule Success");
            _pendingRequests--;

            // Replaces the in-flight placeholder and writes the JSON to disk, so a later load of
            // the same start time and channel group reads the file instead.
            _periods.put(period, listingsPeriod);
            _application.SaveFile(filename, gson.toJson(listingsPeriod));

            // Layout waits for the last outstanding section of the batch, so cells are built once
            // per batch.
            if (_pendingRequests == 0){
                Layout();
                HideProgressBar();
            }
        }

        @Override
        public void Failure(String url){
            // A failure still counts down, or the progress bar would never hide. The placeholder
            // leaves _periods, so LoadVisibleRect requests this section again.
            _pendingRequests--;
            _periods.remove(period);
            Log.d("DTV", "Scheduled Failed");
            Log.d("DTV", url);

            if (_pendingRequests == 0) {
                Layout();
                HideProgressBar();
            }
        }
    }

    public class TouchCellListener implements OnTouchListener{
        private Listing _listing;

        public TouchCellListener(Listing listing) {
            _listing = listing;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev){
            Crashlytics.setString("Last_UI_Action","Select_Listing_Cell");
            _selectedListing = _listing;
            // Returning false leaves the touch unconsumed, so the cell and its parents still
            // handle it.
            return false;
        }
    }

	/**
	 * The parentActivity must be non-null, because its application is read here; scale converts dp
	 * to pixels.
	 */
	public GridLayout(final Context context, Channel[] channels, final HScrollView horizontalScrollView, final VScrollView verticalScrollView, Date startDate, RTServiceClient serviceClient, Activity parentActivity, ProgressBar progressBar, float scale) {	
		super(context);

        ctx = context;
        _periods = new HashMap<String, ListingsPeriod>();
        _pViews = new HashMap<String, ArrayList<ListingCell>>();
        _spareViews = new ArrayList<ListingCell>();
        _viewsInView = new ArrayList<ListingCell>();
        _periodsInView = new ArrayList<String>();
        _pendingRequests = 0;
        _airing = new ArrayList<ListingCell>();
        _pendingTasks = 0;
        _scale = scale;
        gson = new Gson();
        _parentActivity = parentActivity;
        _application = (MyApplication)_parentActivity.getApplication();

        // passed from listings
        _hScrollView = horizontalScrollView;
        _vScrollView = verticalScrollView;
        _startDate = startDate;
        _channels = channels;
        _serviceClient = serviceClient;
        _progressBar = progressBar;

        _nowBar = new FrameLayout(context);
        _nowBar.setLayoutParams(new LayoutParams((int) (2 * _scale), LayoutParams.MATCH_PARENT));
        _nowBar.setBackgroundColor(getResources().getColor(R.color.RT_Light_Blue));
        addView(_nowBar);

        // Whole minutes since startDate times pixels per minute and scale. The integer division
        // drops seconds, so 90.5 minutes places the bar at 90.
        float nowOffset =  ((new Date().getTime() - startDate.getTime()) / 1000 / 60) * ListingsMetrics.PIXELS_PER_MINUTE * _scale;
        _nowBar.setX(nowOffset);

        // Sets this grid as the horizontal view's scroll listener, replacing any listener already
        // there.
        _hScrollView.ScrollEvents = new ScrollEvents();

        _timer = new Timer();
        TimerTask task = new TimerTask(){
            @Override public void run() {
                // Timer tasks run on a background thread, so view updates are posted to the UI
                // thread.
                _parentActivity.runOnUiThread(new Runnable(){
                    @Override public void run(){
                        Log.d("DTV", "GridLayout - Update Airing Cells");

                        Date nowD = new Date();
                        long nowMilli = nowD.getTime();

                        float nowOffset =  ((nowD.getTime() - _startDate.getTime()) / 1000 / 60) * ListingsMetrics.PIXELS_PER_MINUTE * _scale;
                        _nowBar.setX(nowOffset);

                        // Stops at the first airing cell that returns false and then refreshes
                        // every placed cell, so newly airing cells are also picked up.
                        boolean activeExists = true;
                        for (ListingCell cell : _airing){
                            activeExists = cell.UpdateAiringCell(nowMilli);
                            if (!activeExists) break;
                        }

                        if (!activeExists){
                            for (ListingCell c : _viewsInView){
                                c.UpdateAiringCell(nowMilli);
                            }
                        }
                    }
                });
            }
        };

        // first run at the start of the next minute, then every minute
        Date startTimer = new Date();
        long timeMilliseconds = startTimer.getTime();
        // Rounds up to the next whole minute: at 125,300 ms this gives 120,000 + 60,000 = 180,000.
        timeMilliseconds = (timeMilliseconds - (timeMilliseconds % DateUtils.MINUTE_IN_MILLIS)) + DateUtils.MINUTE_IN_MILLIS;
        startTimer.setTime(timeMilliseconds);
        _timer.schedule(task, startTimer, DateUtils.MINUTE_IN_MILLIS);

        HideProgressBar();
	}

	/** The last touched cell's listing, handed out once so a later tap off the cells opens nothing. */
	public Listing SelectedListing(){
		Listing selected = _selectedListing;
		_selectedListing = null;
		return selected;
	}

	/**
	 * Posts to the UI thread so it can be called from service callbacks.
	 */
	private void ShowProgressBar(){
		if (_parentActivity != null) {
			_parentActivity.runOnUiThread(new Runnable(){
				@Override public void run(){
					if (_progressBar != null) {
						_progressBar.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	private void HideProgressBar(){
		if (_parentActivity != null) {
			_parentActivity.runOnUiThread(new Runnable(){
				@Override public void run(){
					// The count is checked when the runnable runs, not when it is posted, so cells
					// queued before it keep the bar visible.
					if (_pendingTasks == 0 && _progressBar != null) {
						_progressBar.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	private void LoadVisibleRect(Rect rect){
		Log.d("DTV", "GridLayout - LoadVisibleRect");
		boolean connected = DeviceMetrics.IsNetworkConnected(_parentActivity);

		if (connected) {
            ShowProgressBar();

            Point p = new Point();
            // Converts the left pixel edge to a period column by dividing by the pixel width of
            // one period: a left edge 2.5 periods in gives column 2.
            p.x = (int) (rect.left / ListingsMetrics.PIXELS_PER_MINUTE / (ListingsMetrics.PERIOD_LENGTH_HOURS * 60) / _scale);
            // Divides by the pixel height of one channel group to get the section row.
            p.y = (int) (rect.top / (CELL_HEIGHT * _scale * ListingsMetrics.CHANNELS_PER_SECTION));

            // Visits the 3x3 block centred on the section; negative indices are skipped at the
            // next check.
            for (int i = -1; i < 2; i++)
                for (int j = -1; j < 2; j++) {
                    Point p1 = new Point(p.x + i, p.y + j);

                    if (p1.x >= 0 && p1.y >= 0 && !_periods.containsKey(p1.toString())) {
                        _pendingRequests++;
                        // The placeholder is stored before the request goes out, so overlapping
                        // calls see the section as taken.
                        _periods.put(p1.toString(), new ListingsPeriod());

                        Date startTime = new Date();
                        Date endTime = new Date();

                        // The cast keeps the offset in long arithmetic; column x starts x periods
                        // after _startDate.
                        startTime.setTime(_startDate.getTime() + ((long) p1.x * ListingsMetrics.GetPeriodInMilliseconds()));
                        endTime.setTime(startTime.getTime() + ListingsMetrics.GetPeriodInMilliseconds());

                        // filter channels to the ones in this section
                        ArrayList<Channel> filteredChannels = new ArrayList<Channel>();
                        // Row y covers channels y*N up to y*N+N-1, clipped to the channel count;
                        // with N = 10, row 2 is channels 20 to 29.
                        for (int z = p1.y * ListingsMetrics.CHANNELS_PER_SECTION; z < (p1.y * ListingsMetrics.CHANNELS_PER_SECTION) + ListingsMetrics.CHANNELS_PER_SECTION && z < _channels.length; z++) {
                            filteredChannels.add(_channels[z]);
                        }

                        if (filteredChannels.size() > 0) {
                            Channel[] channels = filteredChannels.toArray(new Channel[filteredChannels.size()]);
                            // The start time identifies the column and p1.y the row, so each
                            // section has its own file for TV and for radio.
                            String pFilename = "ListingsPeriod-" + (ListingsActivity.IsTvSelected() ? "TV" : "Radio") + "-" + startTime.toString() + "-" + p1.y;
                            String file = _application.LoadFile(pFilename);
                            if (file.isEmpty()) {
                                _serviceClient.GetSchedule(startTime, endTime, channels, new OnReceiveListings(pFilename, p1.toString()));
                            } else {
                                // Disk data resolves at once, with no callback, so the count is
                                // undone here.
                                _pendingRequests--;

                                try {
                                    ListingsPeriod listingsPeriod = gson.fromJson(file, ListingsPeriod.class);
                                    if (listingsPeriod != null) _periods.put(p1.toString(), listingsPeriod);
                                } catch (Exception e) {
                                    // The unreadable file is deleted, leaving the empty
                                    // placeholder in _periods.
                                    _application.DeleteFile(pFilename);
                                }

                                if (_pendingRequests == 0) {
                                    Layout();
                                    HideProgressBar();
                                }
                            }
                        } else {
                            Log.d("DTV", "Schedule Request Canceled - No Channels");

                            // A row past the last channel holds nothing: the counter, the
                            // placeholder and any rendered mark are all undone.
                            _pendingRequests--;
                            _periods.remove(p1.toString());
                            _periodsInView.remove(p1.toString());
                        }
                    } else {
                        Log.d("DTV", "Schedule Request - Already has data");

                        // The section is already held or in flight. If the batch is idle and the
                        // data is real, Layout runs again, so scrolling back over loaded sections
                        // still renders them.
                        if (_pendingRequests == 0 && _periods.containsKey(p1.toString())) {
                            ListingsPeriod period = _periods.get(p1.toString());
                            if (period.Channels != null) Layout();
                            HideProgressBar();
                        }
                    }
                }
        } else {
            HideProgressBar();
        }
	}

	private void Layout(){
        if (_parentActivity != null) {
            ShowProgressBar();

            int xPosition = _hScrollView.getScrollX();
            int yPosition = _vScrollView.getScrollY();

            Rect rect = new Rect(xPosition, yPosition, (int) ListingsActivity.DPWIDTH, (int) ListingsActivity.DPHEIGHT);

            Point p = new Point();
            // The column comes from scroll x plus DPWIDTH, not from scroll x alone as in
            // LoadVisibleRect.
            p.x = (int) ((rect.left + rect.right) / ListingsMetrics.PIXELS_PER_MINUTE / (ListingsMetrics.PERIOD_LENGTH_HOURS * 60) / _scale);
            p.y = (int) (rect.top / (CELL_HEIGHT * _scale * ListingsMetrics.CHANNELS_PER_SECTION));

            // Starts as every rendered section; each one still inside the 3x3 block is struck off,
            // and what is left gets released.
            ArrayList<String> periodsToRemove = new ArrayList<String>(_periodsInView);

            long todayMilli = _startDate.getTime();
            long nowMilli = new Date().getTime();

            for (int i = -1; i < 2; i++)
                for (int j = -1; j < 2; j++) {
                    Point p1 = new Point(p.x + i, p.y + j);
                    int channelIndex = p1.y * ListingsMetrics.CHANNELS_PER_SECTION;

                    if (periodsToRemove.contains(p1.toString())) {
                        periodsToRemove.remove(p1.toString());
                    } else {
                        ListingsPeriod period = _periods.get(p1.toString());
                        // Sections whose data has not arrived, or that are only placeholders, have
                        // null Channels and are skipped.
                        if (period != null && period.Channels != null) {
                            if (period != null && !_periodsInView.contains(p1.toString())) {
                                ArrayList<ListingCell> views = new ArrayList<ListingCell>();

                                _periodsInView.add(p1.toString()); // add to rendered items

                                // create views
                                for (int c = 0; c < period.Channels.length; c++) {
                                    ChannelListings channelListings = period.Channels[c];
                                    for (Listing listing : channelListings.Listings) {
                                        Date startDate = ListingsMetrics.AdjustDateForDaylightSavings(listing.Broadcast.GetStartTime().getTime());
                                        Date endDate = ListingsMetrics.AdjustDateForDaylightSavings(listing.Broadcast.GetEndTime().getTime());

                                        long startMilli = startDate.getTime();
                                        // Minutes after _startDate times scale, converted to
                                        // pixels at the Frame below: a start 90 minutes in with
                                        // scale 2 gives 180 before PIXELS_PER_MINUTE is applied.
                                        long startOffset = (int) ((startMilli - todayMilli) / 1000 / 60 * _scale);
                                        long endMilli = endDate.getTime();
                                        // Duration in whole minutes times pixels per minute times
                                        // scale; for example, 30 minutes at 2 px per minute and
                                        // scale 2 gives 120 px.
                                        int width = (int) (((endMilli - startMilli) / 1000 / 60) * ListingsMetrics.PIXELS_PER_MINUTE * _scale);
                                        int height = (int) (CELL_HEIGHT * _scale);

                                        LayoutParams cellParams = new LayoutParams(width, height);
                                        // Frame holds left and top, with width and height in the
                                        // right and bottom slots; all four become the cell's
                                        // margins.
                                        listing.Frame = new Rect((int) (startOffset * ListingsMetrics.PIXELS_PER_MINUTE), channelIndex * height, width, height);
                                        cellParams.setMargins(listing.Frame.left, listing.Frame.top, listing.Frame.right, listing.Frame.bottom);

                                        // Counted before posting, so a HideProgressBar running in
                                        // between keeps the bar shown.
                                        _pendingTasks++;

                                        Log.d("DTV", "Create Listings Cell");
                                        _parentActivity.runOnUiThread(new CreateCell(this, listing, cellParams, startDate, nowMilli, startMilli, endMilli, views));
                                    }
                                    // Each channel of the section takes the next row down.
                                    channelIndex++;
                                }

                                // The list is stored now and filled later, as the posted
                                // CreateCell runnables run.
                                _pViews.put(p1.toString(), views);
                            }
                        }
                    }
                }

            for (String period : periodsToRemove) {
                RemovePeriod(period);
            }

            HideProgressBar();
        }
	}

    private void RemovePeriod(String p){
        Log.d("DTV", "Remove Period");
        // clean up existing views that haven't been reused
        if (_periodsInView.contains(p)){
            _periodsInView.remove(p);
        }

        if (_pViews.containsKey(p)) {
            // Works on a copy, because the stored list is removed from the map before its cells
            // are queued.
            ArrayList<ListingCell> views = new ArrayList<ListingCell>(_pViews.get(p));
            _pViews.remove(p.toString());

            for (ListingCell v : views) {
                _parentActivity.runOnUiThread(new RemoveCell(v));
            }

            views.clear();
        }


        // Dropping the data means a return to this section loads it again, from the cache file or
        // the service.
        _periods.remove(p);
    }

    public void UpdateVisibleCells(){
        for (ListingCell cell : _viewsInView){
            cell.UpdateFavourite();
        }
    }

    /**
     * After this, _parentActivity is null, so Layout, ShowProgressBar and HideProgressBar do
     * nothing.
     */
    public void Clean(){
        ctx = null;
        _timer.cancel();
        _timer = null;
        _parentActivity = null;
        removeAllViews();

        _periods.clear();
        _periodsInView.clear();
        _pViews.clear();
        _airing.clear();
        _viewsInView.clear();
        _spareViews.clear();
    }

    public class RemoveCell implements Runnable{
        private ListingCell _view;

        public RemoveCell(ListingCell view){
            _view = view;
            // Runs on the calling thread, so the timer stops treating the cell as airing before
            // the UI-thread part runs.
            if (_airing.contains(view)) _airing.remove(view);
        }

        @Override
        public void run(){
            _viewsInView.remove(_view);

            // A cell is never removed from the layout: up to 200 are kept for reuse, and cells
            // beyond that are cleaned.
            if (_spareViews.size() < 200) {
                _spareViews.add(_view);
            } else {
                _view.Clean();
            }

            _view = null;
        }
    }

    public class CreateCell implements Runnable{
        private FrameLayout _layout;
        private Listing _listing;
        private ViewGroup.LayoutParams _cellParams;
        private ArrayList<ListingCell> _views;
        private Date _startDate;
        private long _startMilli;
        private long _endMilli;
        private long _nowMilli;

        public CreateCell(FrameLayout layout, Listing listing, ViewGroup.LayoutParams cellParams, Date startDate, long nowMilli, long startMilli, long endMilli, ArrayList<ListingCell> views){
            _layout = layout;
            _listing = listing;
            _cellParams = cellParams;
            _views = views;
            _startDate = startDate;
            _startMilli = startMilli;
            _endMilli = endMilli;
            _nowMilli = nowMilli;
        }

        @Override
        public void run() {
            ListingCell cell;

            if (_spareViews != null) Log.d("DTV", "Spare Views: " + _spareViews.size());

            // A fresh cell is inflated and added; a reused cell is already a child, so it only
            // gets new params.
            if (_spareViews.size() == 0) {
                cell = (ListingCell) LayoutInflater.from(ctx).inflate(R.layout.listingscell, null);

                cell.Populate(_listing, _startDate, _nowMilli, _startMilli, _endMilli, _serviceClient, _scale, _hScrollView.getWidth());
                _viewsInView.add(cell);
                _layout.addView(cell, _cellParams);
            } else {
                cell = _spareViews.get(0);
                _spareViews.remove(0);
                _viewsInView.add(cell);

                cell.Populate(_listing, _startDate, _nowMilli, _startMilli, _endMilli, _serviceClient, _scale, _hScrollView.getWidth());

                cell.setLayoutParams(_cellParams);
            }

            // Keeps the now bar drawn above the cell just added or moved.
            _layout.bringChildToFront(_nowBar);

            cell.setOnTouchListener(new TouchCellListener(_listing));

            Log.d("DTV", "View Size: " + _views.size());

            _views.add(cell);
            // A cell is airing only if the Layout time fell strictly between its start and end.
            if (_nowMilli > _startMilli && _nowMilli < _endMilli) _airing.add(cell);

            _pendingTasks--;

            if (_pendingTasks <= 0) {
                HideProgressBar();
            }

            // Drops references so the queued runnable holds nothing once it has run.
            CleanUp();
        }

        private void CleanUp(){
            _layout = null;
            _listing = null;
            _cellParams = null;
            _views = null;
            _startDate = null;
        }
    }

    public class ScrollEvents implements HScrollView.OnScrollEvent {
        @Override
        public void DidScroll(float x, float y){
            float xVal = _hScrollView.getScrollX();
            float yVal = _vScrollView.getScrollY();
            // A one-pixel-wide strip at the scroll x spanning the visible height; only cells
            // crossing the left edge meet it.
            final Rect vRect = new Rect((int) xVal, (int) yVal, (int) xVal + 1, (int) yVal + _vScrollView.getHeight());

            for (ListingCell cell : _viewsInView){
                Rect rect = new Rect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());

                if (rect.intersect(vRect)){
                    // A cell starting at 1000 with scroll x 1150 gets offset 150, so its text
                    // stays on screen.
                    cell.UpdateTextOffset((int)xVal - cell.getLeft());
                }else{
                    cell.UpdateTextOffset(0);
                }
            }
        }

        @Override
        public void Completed(){
            // Loads the sections around where the scroll came to rest.
            LoadVisibleRect(new Rect(_hScrollView.getScrollX(), _vScrollView.getScrollY(), (int) ListingsActivity.DPWIDTH, (int) ListingsActivity.DPHEIGHT));
        }
    }
}
