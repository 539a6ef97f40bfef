/*
 * Shows a scrollable TV or radio listings grid with a day strip, an hourly time bar and a channel
 * column, and reacts to drags, taps and app-wide events. onCreateView builds the views and the day
 * and time bars from StartDate, and onStart rebuilds the bars and the grid whenever the calendar
 * day has changed since channels were last loaded. UpdateChannels gets or creates a user context,
 * then rebuilds the grid and channel bar on the UI thread. Event-bus strings trigger a reload, a
 * TV/radio toggle or a watchlist refresh, and onDetach unregisters from the bus and drops every
 * view reference.
 */
package com.im.discovertv.listings;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.model.Channel;
import com.im.model.Listing;
import com.im.model.RTServiceClientException;
import com.im.model.UserContext;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.ListingsMetrics;
import com.im.serviceclient.RTServiceClient;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ListingsFragment extends Fragment
{
	/**
	 * Set back to true on every grid rebuild so the layout listener jumps to the current time
	 * exactly once per rebuild.
	 */
	private boolean FirstLayout = true;
	
	private RelativeLayout 	_layout;
	private float 		_scale;
	
	public OnClickListingListener onClickListingListener;
	
	// Service
	private RTServiceClient 		_serviceClient;
	private UserContext				_userContext = null;
	private EventBus				_eventBus;
	
	private FrameLayout 		dayViewContainer;
	private FrameLayout			timeViewContainer;
	
	private ProgressBar			_progressBar;
	
	private Channel[] AllChannels;
	/**
	 * Time at the left edge of the grid, day bar and time bar. Every pixel offset in ScrollToNow
	 * and ScrollToDay is measured from it.
	 */
	private Date StartDate = new Date();
	
	/**
	 * Last touch position used by the drag handler, in view coordinates.
	 */
	private float mx;
	private float my;
	
	// Views for customizing listings, summaries
	private VScrollView 	vScrollView;
	private HScrollView 	hScrollView;
	private ListView 		channelListView;
	
	private GridLayout			_gridLayout;
	
	private FrameLayout			_channelInfoView;
	private RelativeLayout		_channelInfoLayout;
	private Button				_channelInfoButton;
	private TextView			_channelInfoNameText;
	private TextView			_channelInfoNumberText;
	
	private Button 				_scrollToNowBtn;
	
	private DayAdapter 			dayAdapter;
	private TimeAdapter			timeAdapter;
	
	private DayRecyclerView 	dayView;
	private TimeRecyclerView	timeView;
	
	private LinearLayoutManager	dayLayoutManager;
	private LinearLayoutManager	timeLayoutManager;
	
	private FrameLayout 	listingsLayout;
	
	private Activity 		ParentActivity;
	private VelocityTracker tracker;
	
	/**
	 * Local midnight of the day the channels were last loaded. It stays null until UpdateChannels
	 * runs with a user context, and onStart compares it with today's midnight.
	 */
	private Date			 _todayDate;
	
	private boolean _displayTV = true;	// If False, we're displaying radio
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	}
	
	public static interface OnClickListingListener
	{
		public void onClick();
		public void SetListing(Listing listing);
	}
	
	public interface OnDayChanged
	{
		void Changed(int offset);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		MyApplication application = (MyApplication)getActivity().getApplication();
		// The fragment's root layout takes the drag and tap handling, so cell selection and
		// scrolling are both driven from OnTouchListener.
		_layout 			= (RelativeLayout) inflater.inflate(R.layout.fragment_listings, container, false);
		_layout.setOnTouchListener(new OnTouchListener());
		_scale 				= application.Scale();
		
		ParentActivity		= getActivity();
		
		_channelInfoView = (FrameLayout)_layout.findViewById(R.id.ChannelInfo_View);
		_channelInfoLayout = (RelativeLayout)_layout.findViewById(R.id.ChannelInfo_Contents);
		_channelInfoButton = (Button)_layout.findViewById(R.id.ChannelInfo_Button);
		_channelInfoNameText = (TextView)_layout.findViewById(R.id.ChannelInfo_NameText);
		_channelInfoNumberText = (TextView)_layout.findViewById(R.id.ChannelInfo_NumberText);
		
		_channelInfoButton.setOnClickListener(new OnClickChannelInfoBackground());
		
		_progressBar 		= (ProgressBar)_layout.findViewById(R.id.listings_progressbar);
		dayViewContainer 	= (FrameLayout) _layout.findViewById(R.id.DayViewContainer);
		timeViewContainer 	= (FrameLayout) _layout.findViewById(R.id.TimeViewContainer);
		vScrollView 		= (VScrollView) _layout.findViewById(R.id.VScrollView);
		hScrollView 		= (HScrollView) _layout.findViewById(R.id.HScrollView);
		channelListView     = (ListView) _layout.findViewById(R.id.ChannelTableLayout);
		_scrollToNowBtn 	= (Button) _layout.findViewById(R.id.ScrollToNowButton);
		
		vScrollView.LinkedListView = channelListView;
		
		_scrollToNowBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Semibold.ttf"));
		
		// Row height is CELL_HEIGHT scaled, the same per-channel height UpdateChannels uses to
		// size the grid, so rows and scroll steps stay aligned.
		vScrollView.rowHeight = (int) (GridLayout.CELL_HEIGHT * _scale);
		
		MyApplication app = (MyApplication)getActivity().getApplication();
		_serviceClient = app.GetServiceClient();
		_userContext = _serviceClient.GetUserContext();
		_eventBus = app.GetEventBus();
		// From here on changeEvent can be called, so the bus must be unregistered in onDetach.
		_eventBus.register(this);
		
		// Must run before InitiateDayView and InitiateTimeBar, because both copy StartDate as the
		// first entry of their bars.
		SetStartDate();
				
    	InitiateDayView();
    	InitiateTimeBar();
		
		// timeView only exists after InitiateTimeBar, so this link has to come after it.
		hScrollView.linkedScrollView = timeView;
		
		ViewTreeObserver vto = hScrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                // Waits until the listings content has been laid out at its full computed width
                // before jumping to now. An earlier scroll could act on content that is not yet
                // laid out.
                if(FirstLayout && listingsLayout != null && listingsLayout.getWidth()== (int)(ListingsMetrics.GetListingsWidth()*_scale)){
                		ScrollToNow();
                		FirstLayout = false;
                	}
                }
            });
		
		_scrollToNowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button)
			{
				ScrollToNow();
			}
		});
		
		return _layout;
	}
	
	private void SetStartDate()
	{
		// Formatting and re-parsing with a date-only pattern truncates the current time to local
		// midnight.
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date todayDate;
		try {
			todayDate = df.parse(df.format(new Date()));
			// Start is midnight minus PAST_DAYS whole days plus DAY_OFFSET_MILLISECONDS. With
			// PAST_DAYS of 2, the grid begins two days before today plus that offset.
			Date startDate = new Date(todayDate.getTime() - (ListingsMetrics.DAY_MILLISECONDS * ListingsMetrics.PAST_DAYS) + ListingsMetrics.DAY_OFFSET_MILLISECONDS) ;
			
			StartDate = ListingsMetrics.AdjustDateForDaylightSavings(startDate);
		} catch (Exception e) { }
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
		Date today = new Date();
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		try {
			today = df.parse(df.format(new Date()));
		} catch (Exception e) { }
	    
	    boolean HasDateChanged = false;
	    // Runs on the first start, when _todayDate is still null, and again when the app returns
	    // on a different calendar day, so the bars never show a stale range.
	    if(_todayDate == null || _todayDate.after(today) || _todayDate.before(today))
	    {
	    	HasDateChanged = true;
	    	SetStartDate();
	    	// Copies are passed because the builders advance the Date they receive, and StartDate
	    	// itself must stay at the grid's left edge.
	    	BuildDayAdapter(new Date(StartDate.getTime()));
	    	BuildTimeAdapter(new Date(StartDate.getTime()));
	    	dayView.setAdapter(dayAdapter);
	    	timeView.setAdapter(timeAdapter);
	    }
	    
	    // The grid is reloaded when it was never built or when the date range shifted, since the
	    // grid is created with StartDate.
	    if(_gridLayout == null || HasDateChanged)
	    {
			UpdateChannels();
	    }
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
		Crashlytics.setString("Current_Fragment", "Listings");
	}
	
    @Override
	public void onDetach()
	{
		Log.d("DTV", "ListingsFragment - onDetach");

        super.onDetach();
        if(_gridLayout != null)
        {
        	_gridLayout.Clean();
        }
        // Clears the detached views' contents and adapters, then nulls every reference so views
        // and the activity are not kept alive by this fragment.
        dayView.removeAllViews();
        timeView.removeAllViews();
        ChannelListAdapter cAdapter = (ChannelListAdapter)channelListView.getAdapter();
        if(cAdapter != null)
        {
        	cAdapter.ClearData();
        }
	    vScrollView.ClearData();
	    hScrollView.ClearData();
	    
	    _layout.removeAllViews();
        channelListView = null;
        ParentActivity = null;
        
        // Unregistered before _eventBus is nulled; after this no event can reach changeEvent.
        _eventBus.unregister(this);
        
        _serviceClient = null;
        _eventBus = null;
        onClickListingListener = null;
        listingsLayout = null;
        vScrollView = null;
    	hScrollView = null;
    	channelListView = null;
    	dayViewContainer = null;
    	dayView = null;
    	dayLayoutManager = null;
    	timeViewContainer = null;
    	timeView = null;
    	timeLayoutManager = null;
    	_gridLayout = null;
    	_progressBar = null;
    	_scrollToNowBtn = null;
    	AllChannels = null;
    	StartDate = null;
    	dayAdapter = null;
    	timeAdapter = null;
    }

    
    @Subscribe public void changeEvent(String e)
    {
    	Log.d("DTV", e);
    	
    	// A LOGGED_IN event without network drops into the else branch, matches neither case there
    	// and is ignored.
    	if(e.equals("LOGGED_IN") && DeviceMetrics.IsNetworkConnected(ParentActivity))
    	{
    		// The context is re-read because a login replaces it, and the channel lists come from
    		// its preferences.
    		_userContext = _serviceClient.GetUserContext();
    		UpdateChannels();
    	}
    	else
    	{
    		if(e.equals("WATCHLIST_UPDATED"))
    		{
    			if (_gridLayout != null) _gridLayout.UpdateVisibleCells();
    		}
    		else if(e.equals("LISTINGS_TVRADIO"))
    		{
    			// Flips between the TV and radio channel lists and reloads the grid with the other
    			// list.
    			_displayTV = !_displayTV;
    			UpdateChannels();
    		}

    	}
    }
    
    
    private void InitiateDayView()
    {
    	
    	Date initialDate = new Date();
    	initialDate.setTime(StartDate.getTime());
    	
        dayView = new DayRecyclerView(getActivity());
        dayLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false);
        dayView.setLayoutManager(dayLayoutManager);
        dayView.setItemAnimator(new DefaultItemAnimator());
        BuildDayAdapter(initialDate);
        dayView.setAdapter(dayAdapter);
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(50 * _scale));
		dayViewContainer.addView(dayView, params);
		
		hScrollView.dayScrollView = dayView;
    }
    
    /**
     * Builds one entry per day, PAST_DAYS + FUTURE_DAYS in total, each holding that day's start as
     * epoch milliseconds in a string. initialDate is advanced in place by DAY_MILLISECONDS per
     * entry.
     */
    private void BuildDayAdapter(Date initialDate)
    {
        ArrayList<String> days = new ArrayList<String>();
        Date newDate = initialDate;
        
        int totalDays = ListingsMetrics.PAST_DAYS + ListingsMetrics.FUTURE_DAYS;
        for (int i = 0; i < totalDays; i++)
        {
          days.add(Long.toString(newDate.getTime()));
		  newDate.setTime(newDate.getTime() + ListingsMetrics.DAY_MILLISECONDS);
        }
        // Picking a day in the strip calls ScrollToDay with that day's index.
        dayAdapter = new DayAdapter(days.toArray(new String[days.size()]), getActivity(), dayView, new OnDayChanged(){
			@Override
			public void Changed(int offset)
			{
				ScrollToDay(offset);
			}});
    }
    
    private void InitiateTimeBar()
    {
    	
    	Date initialDate = new Date();
    	initialDate.setTime(StartDate.getTime());
    	
    	timeView = new TimeRecyclerView(getActivity());
    	BuildTimeAdapter(initialDate);
    	timeLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false);   	
    	timeView.setLayoutManager(timeLayoutManager);
    	timeView.setItemAnimator(new DefaultItemAnimator());
    	timeView.setAdapter(timeAdapter);
    	
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(50 * _scale));
		timeViewContainer.addView(timeView, params);
    }
    
    private void BuildTimeAdapter(Date initialDate)
    {
    	// The pattern gives strings like "3:PM". TimeAdapter later splices ":00" and ":30" into
    	// the colon to make both half-hour labels.
    	final SimpleDateFormat df = new SimpleDateFormat("h:a");
        df.setTimeZone(TimeZone.getDefault());
		Date newDate = initialDate;
	        
        ArrayList<String> dayHours = new ArrayList<String>();
        int totalDays = ListingsMetrics.PAST_DAYS + ListingsMetrics.FUTURE_DAYS;
        long hoursMilli = DateUtils.HOUR_IN_MILLIS;
        // One label per hour across the whole range, totalDays × 24 entries. The Date is advanced
        // in place by one hour each time.
        for(int i=0;i < totalDays*24;i++)
        {
        	dayHours.add(df.format(newDate));
        	newDate.setTime(newDate.getTime() + hoursMilli);
        }  
        timeAdapter = new TimeAdapter(dayHours.toArray(new String[dayHours.size()]), getActivity());	
    }
    
    private void ScrollToNow()
    {
		// The day list starts PAST_DAYS days before today, so index PAST_DAYS is today.
		dayView.CurrentIndex = ListingsMetrics.PAST_DAYS;
    	
    	Date now = new Date();
    	long milliOffset = now.getTime() - StartDate.getTime();
    	
    	// Snap to the start of the current half hour
    	int pixelOffset = (int) (((milliOffset - (milliOffset % (30*60*1000)))/1000/60) * ListingsMetrics.PIXELS_PER_MINUTE * _scale);
    	hScrollView.Target = pixelOffset;
    	hScrollView.scrollTo(pixelOffset, 0);
    }
    
    private void ScrollToDay(final int offset)
    {
        // Runs on the UI thread because it moves views, whichever thread the day callback came
        // from.
        ParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
	        	// Pixels already scrolled past the start of the current day, so the same time of
	        	// day is kept on the new day.
	        	int hourOffset = hScrollView.getScrollX() - (int)(dayView.CurrentIndex * ListingsMetrics.PIXELS_PER_MINUTE * 60 * 24 * _scale);
	        	// Pixel start of the chosen day: the period in minutes times PIXELS_PER_MINUTE,
	        	// times the periods per day (24 / PERIOD_LENGTH_HOURS), times the day index and
	        	// scale.
	        	long xOffset = (int) ((ListingsMetrics.GetPeriodInMilliseconds()/1000/60) * ListingsMetrics.PIXELS_PER_MINUTE * (24/ListingsMetrics.PERIOD_LENGTH_HOURS) * offset * _scale);
	        	xOffset = xOffset + hourOffset;
	        	
	        	hScrollView.Target = (int)xOffset;
	        	hScrollView.scrollTo((int)xOffset, 0);
        	}});
    }
    
    /**
     * Does nothing without a service client or network. Without a user context it registers
     * anonymously and calls itself again on success, and with a context it loads the channel list
     * for the current TV/radio mode.
     */
    private void UpdateChannels()
	{
    	if(_serviceClient != null && DeviceMetrics.IsNetworkConnected(ParentActivity))
    	{
	    	if(_serviceClient.GetUserContext() == null)
	    	{
		    	//Anonymous Authentication
	    		
	    		_serviceClient.RegisterAnonymous(new RTServiceClient.OnResult()
		    	{
					@Override
					public void Success()
					{
						UpdateChannels();
					}

					@Override
					public void Failed(RTServiceClientException e)
					{
						MyApplication.DisplayErrorDialog(e, getActivity());
					}
		    	});
	    	}
	    	else
	    	{
		    	DateFormat df = new SimpleDateFormat("yyyyMMdd");
		    	try {
		    		// Records the day of this load, which onStart later uses to decide whether the
		    		// grid is out of date.
		    		_todayDate = df.parse(df.format(new Date()));
				} catch (Exception e2) {}
		
				List<Channel> channels = new ArrayList<Channel>();
				if(_displayTV)
					channels.addAll(_serviceClient.GetUserContext().UserPreferences.TvChannels);
				else
					channels.addAll(_serviceClient.GetUserContext().UserPreferences.RadioChannels);
				
	    		if(channels != null)
	    		{
					AllChannels = channels.toArray(new Channel[channels.size()]);
			        // View building is posted to the UI thread because this can run from the
			        // anonymous-registration callback.
			        ParentActivity.runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	FirstLayout = true;
			            	
			    	        hScrollView.removeAllViews();
							//Calculate space for all items
							listingsLayout = new FrameLayout(ParentActivity);
				        	// The content is sized to hold every channel row at the scaled cell
				        	// height and the whole listings width. With 40 channels it is 40 ×
				        	// CELL_HEIGHT × _scale pixels tall.
				        	int height = AllChannels.length * (int) (GridLayout.CELL_HEIGHT * _scale);
				        	int width = (int) (ListingsMetrics.GetListingsWidth() * _scale);
				        	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (width, height);
				        	listingsLayout.setBackgroundColor(Color.WHITE);
				        	hScrollView.addView(listingsLayout, params);
				        	
				        	// Each rebuild creates a new grid bound to the current channels and
				        	// StartDate. The old one went with hScrollView.removeAllViews above.
				        	_gridLayout = new GridLayout(ParentActivity, AllChannels, hScrollView, vScrollView, StartDate, _serviceClient, ParentActivity, _progressBar, _scale);
							FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams (width, height);
							listingsLayout.addView(_gridLayout, params2);
							
							PopulateChannelBar(AllChannels);
							
							// Removing before adding keeps the scroll views from being registered
							// twice when the grid is rebuilt.
							hScrollView.getViewTreeObserver().removeOnScrollChangedListener(hScrollView);
							hScrollView.getViewTreeObserver().addOnScrollChangedListener(hScrollView);
							vScrollView.getViewTreeObserver().removeOnScrollChangedListener(vScrollView);
							vScrollView.getViewTreeObserver().addOnScrollChangedListener(vScrollView);
			            }});
	    		}
	    	}
    	}
	}
    
    /**
     * Fills the channel column and makes each row open an info popup at that row's height, showing
     * the name, any regional names and the EPG number.
     */
    private void PopulateChannelBar(Channel[] channels)
    {
    	ArrayList<Channel> listData = new ArrayList<Channel>(Arrays.asList(channels));
		
		channelListView.setAdapter(new ChannelListAdapter(ParentActivity, listData, _scale));
		
		channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
	        public void onItemClick(AdapterView<?> parent, final View view,
	            int position, long id) {
				ChannelListAdapter adapter = (ChannelListAdapter)channelListView.getAdapter();
				Channel data = adapter.getChannelAtPosition(position);
				
				int[] coordList = new int[] { 0, 0 };
				int[] coordView = new int[] { 0, 0 };

				//Get the top of the listView
				channelListView.getLocationOnScreen(coordList);
				// Get the position of the clicked item
				view.getLocationOnScreen(coordView);

				
				// Vertical distance of the clicked row below the list's top. Both points are in
				// screen coordinates, so they can be subtracted directly.
				int pos = coordView[1] - coordList[1];
				//Line the popup up with the clicked item
				_channelInfoLayout.setY(pos);
				
				
				String channelName = data.Name;
				
				if(data.RegionalName != null && data.RegionalName.size() > 0)
				{
					for (String n: data.RegionalName) {
						// Regional names are appended after the main name, e.g. "Name, North,
						// South".
						channelName = channelName.concat(", ").concat(n);
					}
				}
				_channelInfoNameText.setText(channelName);
				// Without an EPG number the number text is hidden and takes no space.
				if(data.EpgChannel != null )
				{
					_channelInfoNumberText.setText(data.EpgChannel);
					_channelInfoNumberText.setVisibility(View.VISIBLE);
				}
				else
				{
					_channelInfoNumberText.setText("");
					_channelInfoNumberText.setVisibility(View.GONE);
				}
				
				// Fades in only when the popup is hidden. A click while it is shown just moves it
				// and updates its text.
				if(_channelInfoView.getVisibility() == View.GONE)
				{
					//Channel info is hidden
					_channelInfoView.setVisibility(View.VISIBLE);
					
					final Animation fadeInAnimation = new AlphaAnimation( 0, 1 ); // Fade in
					fadeInAnimation.setInterpolator(new DecelerateInterpolator());
					fadeInAnimation.setDuration(250);
					_channelInfoView.setAnimation(fadeInAnimation);			
				}
				
				GoogleTagManager.TrackEvent("Channel", "Info", channelName);
	        }
		});
    }
	
	/* Listener for dragging the grid and clicking on a grid cell
	 * 
	 */
    public class OnTouchListener implements View.OnTouchListener
    {
		public OnTouchListener()
		{

		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// A single tracker is created on first touch and reused for later gestures.
			if(tracker == null)
			{
				tracker  = VelocityTracker.obtain();
			}
			
			tracker.addMovement(event);
			
			float curX;
			float curY;
			
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					//when finger is touched
					mx = event.getX();
					my = event.getY();
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					//when swiping
					final float tempX = event.getX();
					final float tempY = event.getY();

					final float diffX = Math.abs(tempX - mx);
					final float diffY = Math.abs(tempY - my);

					// Until the finger moves more than 10 pixels from the last recorded point, the
					// touch is still treated as a possible tap.
					if (diffX > 10 || diffY > 10)
					{
						hScrollView.IsDragging = true;
						
						curX = event.getX();
						curY = event.getY();
						// The delta is last point minus current, so content follows the finger. mx
						// and my move only on an actual drag step.
						vScrollView.scrollBy((int)(mx-curX), (int)(my-curY));
						hScrollView.scrollBy((int)(mx-curX), (int)(my-curY));
						mx = curX;
						my = curY;
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					if(hScrollView.IsDragging)
					{
						hScrollView.IsDragging = false;
						// A drag lets go of the cell it began on, so only the release of a tap opens one.
						if (_gridLayout != null) _gridLayout.SelectedListing();
						curX = event.getX();
						curY = event.getY();
	
						vScrollView.scrollBy((int)(mx-curX), (int)(my-curY));
						hScrollView.scrollBy((int)(mx-curX), (int)(my-curY));
					}
					else
					{
						Log.i("DTV", "Clicked");
						//when finger is lifted whilst not swiping
						if(onClickListingListener != null && _gridLayout != null)
						{
							Listing l = _gridLayout.SelectedListing();
							// Padding broadcasts are not opened. The listing is handed over before
							// onClick so the listener already has it.
							if(l != null && !l.Broadcast.IsPadding())
							{
								onClickListingListener.SetListing(l);
								onClickListingListener.onClick();
							}
						}
					}

					// Velocity in pixels per second. It is negated for the fling because content
					// moves opposite to the finger.
					tracker.computeCurrentVelocity(1000);

					hScrollView.fling((int)-tracker.getXVelocity());
					vScrollView.fling((int)-tracker.getYVelocity());
					
					break;
				}
			}
			// Consuming every event keeps the MOVE and UP events of the gesture coming to this
			// listener.
			return true;
		}
    }
    
    /**
     * Tapping the popup background fades the channel info out over 250 ms.
     */
    public class OnClickChannelInfoBackground implements View.OnClickListener
    {
		@Override
		public void onClick(View v)
		{
			com.crashlytics.android.Crashlytics.setString("Last_UI_Action", "Click_ChannelInfo");
			// Hide Channel Info
			final Animation fadeOutAnimation = new AlphaAnimation( 1, 0 ); // Fade out
			fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
			fadeOutAnimation.setDuration(250);
			_channelInfoView.setAnimation(fadeOutAnimation);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The view stays visible until the fade ends so the animation can be seen, and
					// GONE here lets the next channel click fade it in again.
					_channelInfoView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
				});
		}
    	
    }
    
}
