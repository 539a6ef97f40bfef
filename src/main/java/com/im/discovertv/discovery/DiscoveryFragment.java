/*
 * Shows one day's discovery content as a horizontal strip of category tabs above a ViewPager that
 * has one page per category. onCreateView wires up the views and registers on the application's
 * event bus. It then either opens login or sets the admin date button. onResume and the admin date
 * picker both go through GetData, which trims the date to local midnight and fetches only when the
 * day changed or nothing is loaded yet. A successful fetch runs UpdateContent, which rebuilds the
 * strip and reattaches the pager adapter on the same page. Pager and strip listeners keep the two
 * selections in step.
 */
package com.im.discovertv.discovery;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.settings.user.LoginRegisterActivity;
import com.im.model.DiscoveryContent;
import com.im.model.RTServiceClientException;
import com.im.model.UserContext;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.RTServiceClient;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DiscoveryFragment extends Fragment {

    private RTServiceClient _serviceClient;
    /**
     * Latest fetched content, read by the pager adapter's getCount and getItem; null until the
     * first successful fetch.
     */
    private DiscoveryContent _discoveryContent;
    private LinearLayoutManager _categoryLayoutManager;
    private DiscoveryCategoryRecyclerView _categoryView;
    private FrameLayout _categoryViewContainer;
    private DiscoveryCategoryAdapter _categoryAdapter;
    private RelativeLayout _layout;
    /**
     * Density factor from the application, multiplied into the strip's pixel sizes.
     */
    private float _scale;
    private EventBus _eventBus;
    private ProgressBar _progressBar;
    private Button _adminCalendarBtn;
    /**
     * Local midnight of the day on which an admin last picked a date, not the date that was
     * picked; onResume compares it with today.
     */
    private Date _adminSetDate;
    /**
     * Self reference handed to the static DatePickerFragment so the picker can call back; cleared
     * in onDetach.
     */
    private DiscoveryFragment _discoveryFragment;
    private static final int PERMISSIONS_REQUEST_READ_CALENDAR = 1;
    private DiscoveryPagerAdapter mPageAdapter;
    private ViewPager mViewPager;
    /**
     * Local midnight of the day whose content is loaded; set only after a successful fetch, so a
     * failed fetch leaves the old value.
     */
    private Date todayDate;

    /**
     * Width of one category tab and height of the strip, in units that UpdateContent's strip
     * builder multiplies by _scale.
     */
    private static final int CATEGORY_WIDTH = 150;
    private static final int CATEGORY_HEIGHT = 50;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _layout = (RelativeLayout) inflater.inflate(R.layout.fragment_discovery, container, false);

        _discoveryFragment = this;
        _adminCalendarBtn = (Button) _layout.findViewById(R.id.discovery_admin_calendar);
        _adminCalendarBtn.setOnClickListener(new OnClickCalendar());

        // Reports zero pages until content with a Homepage list arrives.
        mPageAdapter = new DiscoveryPagerAdapter(getFragmentManager());

        mViewPager = (ViewPager) _layout.findViewById(R.id.discovery_pager);

        _progressBar = (ProgressBar)_layout.findViewById(R.id.discovery_progressbar);

        MyApplication app = (MyApplication)getActivity().getApplication();
        _serviceClient = app.GetServiceClient();
        _scale = app.Scale();

        _eventBus = app.GetEventBus();
        // Paired with the unregister in onDetach; changeEvent receives the String messages posted
        // on this bus.
        _eventBus.register(this);

        _categoryViewContainer = (FrameLayout)_layout.findViewById(R.id.discovery_categoryContainer);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("DTV", "PageScrolled");
            }
            @Override
            public void onPageSelected(int position) {
                Log.d("DTV", "PageSelected");
                // The strip exists only after content has loaded, so selecting a page earlier only
                // logs.
                if( _categoryView != null ) {
                    _categoryAdapter.SetSelected(position);
                    _categoryView.smoothScrollToPosition(position);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("DTV", "PageScrollStateChanged");

                // Any change of the pager's scroll state asks the category adapter to refresh its
                // highlighted tab.
                _categoryAdapter.UpdateSelected();

            }
        });

        // When offline, neither branch runs, and the admin button keeps the visibility it has in
        // the layout.
        if (DeviceMetrics.IsNetworkConnected(getActivity())) {
            if (_serviceClient.GetUserContext() == null) {
                // With no user context, login is opened; the LOGGED_IN event handled in
                // changeEvent later sets the admin button.
                Intent loginIntent = new Intent(getActivity(), LoginRegisterActivity.class);
                getActivity().startActivity(loginIntent);
            } else {
                DisplayAdminCalendar();
            }
        }

        return _layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        Crashlytics.setString("Current_Fragment", "Discovery");

        // Trims the current time to local midnight by formatting and reparsing with yyyyMMdd, so
        // it compares equal to the stored day values; if parsing failed, the untrimmed time would
        // stay.
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            now = sdf.parse(sdf.format(now));
        } catch (Exception e) {
        }

        // Reload today's guide unless an admin picked a date earlier today.
        if (_adminSetDate == null || ((_adminSetDate.getTime() != now.getTime()) && (todayDate == null ||
                todayDate.getTime() != now.getTime()))) {

            // Passes the raw current time; GetData does the trimming and skips the request if
            // today's content is already loaded.
            GetData( new Date());
        }
    }

    /**
     * Records today's midnight rather than the picked date, so onResume leaves the picked day's
     * content in place for the rest of today. Example: an admin picks a date and the screen
     * resumes the same day, so _adminSetDate equals now and nothing reloads; the next day they
     * differ, and today's content loads unless it is already loaded.
     */
    public void SetAdminDate(Date date) {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            now = sdf.parse(sdf.format(now));
        } catch (Exception e) {
        }
        _adminSetDate = now;

        GetData(date);

    }

    /**
     * Fetches only if no content exists or the trimmed date differs from todayDate. Because
     * todayDate changes only in Success, two calls for a new day made before the reply both send
     * requests, and a failed request is retried on the next call.
     */
    private void GetData(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        try {
            date = sdf.parse(sdf.format(date));
        } catch (Exception e) {
        }
        final Date newDate = date;

        if (todayDate == null || todayDate.getTime() != newDate.getTime() || _discoveryContent == null ) {
            _progressBar.setVisibility(ProgressBar.VISIBLE);

            _serviceClient.GetDiscovery(newDate, new RTServiceClient.OnDiscoveryReceived() {
                public void Success(DiscoveryContent discoveryContent) {
                    _discoveryContent = discoveryContent;
                    UpdateContent();
                    _progressBar.setVisibility(ProgressBar.INVISIBLE);
                    // Set after the content is applied, which marks this day as loaded for later
                    // GetData calls.
                    todayDate = newDate;
                }

                public void Failed(RTServiceClientException exception) {
                    _progressBar.setVisibility(ProgressBar.INVISIBLE);
                    MyApplication.DisplayErrorDialog(exception, getActivity());
                }

            });
        }

    }

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);
        // Rebuilds the strip so its width is recomputed for the new screen width. Before any
        // content has loaded there is no strip to rebuild.
        if (_discoveryContent != null)
            UpdateContent();
    }

    /**
     * Rebuilds the strip for the current content, then sets the pager adapter again so it queries
     * getCount and getItem afresh. The current page index is read before the reset and restored
     * afterwards, so a reload keeps the user on the same category position.
     */
    private void UpdateContent() {


        InitiateCategories(_discoveryContent);

        int item = mViewPager.getCurrentItem();

        // Drops the old page views before the adapter is attached again.
        mViewPager.removeAllViews();
        mViewPager.setAdapter(mPageAdapter);

        // The category adapter is null only if InitiateCategories has never built a strip;
        // otherwise the tab and the page are both set to the saved index.
        if( _categoryAdapter != null ) {
            _categoryAdapter.SetSelected(item);
            mViewPager.setCurrentItem(item);
            _categoryAdapter.notifyDataSetChanged();
            mPageAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Receives every String posted on the shared bus; only LOGGED_IN has an effect here.
     */
    @Subscribe public void changeEvent(String message) {
        Log.d("DTV", message);
        if( message.equals("LOGGED_IN")) {
            DisplayAdminCalendar();
        }
    }

    /**
     * Shows the button only for a registered user whose member record is an admin. Any other state
     * uses GONE, so the button takes no space.
     */
    private void DisplayAdminCalendar() {
        UserContext userContext = _serviceClient.GetUserContext();
        if( userContext != null && userContext.IsRegistered() && userContext.Member.Admin == true) {
            _adminCalendarBtn.setVisibility(Button.VISIBLE);
        } else {
            _adminCalendarBtn.setVisibility(Button.GONE);

        }
    }

    /**
     * Discards any previous strip and builds a new one sized to its content. Width is the smaller
     * of the screen width and CATEGORY_WIDTH × _scale × category count. Example: with _scale 2,
     * three categories give 150 × 2 × 3 = 900 px, which on a 1080 px screen is a centred 900 px
     * strip; ten categories give 3000 px, capped to 1080, and the strip scrolls. Height is 50 × 2
     * = 100 px.
     */
    private void InitiateCategories(DiscoveryContent discoveryData) {



        if( _categoryView != null )  {
            _categoryViewContainer.removeAllViews();
            _categoryView.removeAllViews();
            _categoryView = null;
        }

        Context context = getActivity();
        // Without an attached activity or a Homepage list, no strip is built and an error dialog
        // is shown instead.
        if( context != null && discoveryData != null && discoveryData.Homepage != null) {
            _categoryView = new DiscoveryCategoryRecyclerView(context);
            _categoryView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    Log.d("DTV", "CategoryScrolled");
                    super.onScrolled(recyclerView, dx, dy);
                    // Scrolling the strip also refreshes which tab is highlighted.
                    _categoryAdapter.UpdateSelected();
                }
            });
            _categoryLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            _categoryView.setLayoutManager(_categoryLayoutManager);
            _categoryView.setItemAnimator(new DefaultItemAnimator());
            // The adapter receives the pager and the strip itself along with the content.
            _categoryAdapter = new DiscoveryCategoryAdapter(discoveryData, context, mViewPager, _categoryView);
            _categoryView.setAdapter(_categoryAdapter);

            DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();


            int displayWidth = displaymetrics.widthPixels;
            // The float product is truncated to whole pixels.
            int adapterWidth = (int)(CATEGORY_WIDTH * _scale * discoveryData.Homepage.size());

            if( adapterWidth < displayWidth) {
                displayWidth = adapterWidth;
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(displayWidth,(int)(CATEGORY_HEIGHT * _scale));
            lp.gravity = Gravity.CENTER_HORIZONTAL;

            _categoryViewContainer.addView(_categoryView,lp);
        } else {
            MyApplication.DisplayDialog("Error","An error has occurred retrieving the data", context);
        }

    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Undoes onCreateView's registration and drops the self reference so the fragment is not
        // held after detaching.
        _eventBus.unregister(this);
        _discoveryFragment = null;
    }

    /**
     * Makes one DiscoveryCategoryFragment per Homepage entry, fed that entry's WireTiles. The
     * count stays 0 until content with a Homepage list arrives. Pages that go off screen are
     * destroyed and rebuilt through getItem.
     */
    public class DiscoveryPagerAdapter extends FragmentStatePagerAdapter {

        public DiscoveryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            DiscoveryCategoryFragment categoryList = new DiscoveryCategoryFragment();
            categoryList.SetData(_discoveryContent.Homepage.get(position).WireTiles);

            return categoryList;
        }

        @Override
        public int getCount() {
            return _discoveryContent != null && _discoveryContent.Homepage != null ? _discoveryContent.Homepage.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are positional: position 0 yields OBJECT 1.
            return "OBJECT " + (position + 1);
        }
    }


    /**
     * Gets its target through a static field, because the dialog fragment is built with no
     * arguments. OnClickCalendar sets that field just before showing the dialog, and onDateSet
     * clears it after the first date is chosen.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        public static DiscoveryFragment discoveryFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Starts from the current instant, so the chosen date carries the present time of day;
            // GetData trims it to midnight. DatePicker and Calendar both use 0-based months, so
            // the month passes through unchanged.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            Date date = cal.getTime();
            discoveryFragment.SetAdminDate(date);
            discoveryFragment = null;

        }
    }


    private class OnClickCalendar implements View.OnClickListener {

        public void onClick(View view) {

            DialogFragment newFragment = new DatePickerFragment();
            // Must be assigned before show, since onDateSet reads it when the user confirms.
            DatePickerFragment.discoveryFragment = _discoveryFragment;
            newFragment.show(getFragmentManager(), "datePicker");
        }
    }


}
