/*
 * Hosts the discovery screen: a navigation drawer backed by a menu adapter, a listings button, and
 * a details panel that either slides in on tablets or opens as a separate activity on other
 * devices. Details can be triggered three ways: a JSON listing in the launch intent's "LISTING"
 * extra (read in onResume), a view intent whose data path carries an episode id (onNewIntent, also
 * replayed from onCreate), or a direct call to ShowDetailsFragment. The activity registers with
 * the application's event bus in onCreate and unregisters in onDestroy, reacting to string events
 * such as "LOGGED_IN". On tablets, touch events are also fed to the details container, and a swipe
 * listener handed to the details fragment drags the panel horizontally and snaps it open or off
 * screen.
 */
package com.im.discovertv.discovery;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.helpers.VerticalSeperatorFragment;
import com.im.discovertv.listings.ListingsActivity;
import com.im.discovertv.programmedetails.DetailsActivity;
import com.im.discovertv.programmedetails.DetailsFragment;
import com.im.discovertv.settings.MenuListAdapter;
import com.im.model.Listing;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.RateMe;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class DiscoveryActivity extends Activity
{
    // region Member Variables

    private DrawerLayout _drawerlayout;

    /**
     * Drawer list whose items are handled by OnDrawerItemClick, which forwards taps to the
     * MenuListAdapter.
     */
    private ListView _drawList;
    private ActionBarDrawerToggle _drawerToggle;

    /**
     * Application-wide bus obtained from MyApplication; registered in onCreate and unregistered in
     * onDestroy, so changeEvent only receives events between those calls.
     */
    private EventBus _eventBus;

    /**
     * Reference to this activity used by the anonymous click listener to build the listings
     * intent; cleared in onDestroy.
     */
    private Activity ThisActivity;

    private Button _listingsBtn;
    // endregion

    private LinearLayout _detailsContainer;

    /**
     * Swipe tracking state in raw screen pixels, shared by the details fragment's swipe listener:
     * lastX/lastY hold the previous touch point, swipeX/swipeY the latest movement delta; all four
     * are reset to 0 on ACTION_UP.
     */
    private float lastX, lastY, swipeX, swipeY;
    /**
     * Request code matched in onRequestPermissionsResult to relay the calendar permission result
     * over the bus.
     */
    private static final int PERMISSIONS_REQUEST_READ_CALENDAR = 1;
    // region Lifecycle Events

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);

        ThisActivity = this;

        // Registration must happen before any bus traffic this activity is meant to see, and is
        // balanced by the unregister in onDestroy.
        _eventBus = ((MyApplication)getApplication()).GetEventBus();
        _eventBus.register(this);

        _drawerlayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        _drawList = (ListView)findViewById(R.id.left_drawer);

        _detailsContainer = (LinearLayout)findViewById(R.id.discovery_detailsContainer);

        MenuListAdapter adapter = new MenuListAdapter(this);
        _drawList.setAdapter(adapter);
        _drawList.setOnItemClickListener(new OnDrawerItemClick());

        // The listings button gets the Montserrat font from assets and opens ListingsActivity on
        // each tap.
        _listingsBtn = (Button)findViewById(R.id.discovery_listingsBtn);
        _listingsBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf"));
        _listingsBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ThisActivity, ListingsActivity.class);
                startActivity(intent);
            }
        });

        SetupActionBar();

        RateMe rateMe = new RateMe(this);
        rateMe.Show();

        // If the activity has started from an external link, show the corresponding program
        // Otherwise the activity will ignore the intent
        onNewIntent(getIntent());

    }

    /**
     * This function will initialize the actionbar and related variables.
     */
    private void SetupActionBar()
    {
        // getActionBar can return null (for example with a no-action-bar theme); in that case the
        // custom title view is skipped but the drawer toggle is still created.
        ActionBar ab = getActionBar();

        if (ab != null)
        {
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            LayoutInflater inflator = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.actionbar_default, null);

            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            ab.setCustomView(v, lp);
            ab.setTitle(""); // Clear the title so it doesn't show behind the custom view
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(false);
        }

        // The two string resources are the toggle's accessibility descriptions for the open and
        // close states; opening the drawer also reports the settings screen to Google Tag Manager.
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerlayout, R.string.abc_toolbar_collapse_description, R.string.title_activity_details)
        {

            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);

                GoogleTagManager.TrackScreen(getString(R.string.GA_Settings_Screen));
            }
        };

        // Without this listener the toggle would not learn about drawer slides, and its
        // onOptionsItemSelected handling in onOptionsItemSelected would have no drawer events to
        // track.
        _drawerlayout.addDrawerListener(_drawerToggle);
    }

    /**
     * This will be triggered from onResume of the activity.
     * It will decide to show the details activity if necessary
     */
    @Override
    protected void onResume() {
        super.onResume();
        Crashlytics.setString("Current_Activity", "Discovery");
        // Check if the user has clicked on a program to show the details
        Intent intent = getIntent();
        // The extra is a Gson-serialised Listing; when it is absent nothing happens, and when
        // parsing or ShowDetails throws, the exception is swallowed and the screen stays as is.
        String json = intent.getStringExtra("LISTING");

        if (json != null) {
            try {
                Gson gson = new Gson();
                Listing listing = gson.fromJson(json, Listing.class);

                // direct the user to the details screen
                ShowDetails(listing);
            } catch (Exception ex) {
            }
        }
        // Removing the extra from the activity's intent ensures a later onResume (for example
        // returning from DetailsActivity) does not reopen the same listing.
        intent.removeExtra("LISTING");
    }

    /**
     * Handles a view intent and shows the episode whose id is the second to last path segment of the data.
     * @param intent  intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // Takes the path segment before the last one: for data "a/b/42/x" the first substring
            // gives "a/b/42" and the second gives "42". The data must contain at least one "/",
            // otherwise substring(0, -1) throws.
            String epID = data.substring(0, data.lastIndexOf("/"));
            epID = epID.substring(epID.lastIndexOf("/")+1, epID.length());
            Log.d("DTV", epID);
            Listing lst = new Listing(epID);
            ShowDetails(lst);
        }
    }

    /**
     * Shows the details of a listing, in a fragment on tablets or in a separate activity otherwise.
     * @param listing listing
     */
    private void ShowDetails(Listing listing) {
        // Tablets show details in the sliding panel of this activity; other devices start
        // DetailsActivity.
        if (DeviceMetrics.IsTablet(this)) {
            ShowDetailsFragment(listing);
        } else {
            Intent intent = new Intent(this, DetailsActivity.class);
            // The listing is posted sticky on the default EventBus, not on the application bus, so
            // it stays available to a subscriber that registers after DetailsActivity starts.
            EventBus.getDefault().postSticky(listing);
            startActivity(intent);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_CALENDAR: {
                // Only the request code is relayed; the permission names and grant results are not
                // part of the event.
                _eventBus.post("PERMISSION_READ_CALENDAR");
                return;
            }
        }
    }


    @Override
    public void onRestart()
    {
        super.onRestart();

        MyApplication app = (MyApplication)getApplication();
        // Reloads the user context whenever the activity comes back from being stopped.
        app.LoadUserContext();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Balances the register call in onCreate so the bus stops delivering events to a destroyed
        // activity.
        _eventBus.unregister(this);

        ThisActivity = null;
    }
    // endregion

    // region ActionBarMethods

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_discovery, menu);
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle gets first chance at the home button; unhandled items fall through to
        // the platform default.
        if (_drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    public class OnDrawerItemClick implements ListView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Compares the exact class, so a subclass of MenuListAdapter would not have its Select
            // called.
            if (parent.getAdapter().getClass() == MenuListAdapter.class)
            {
                ((MenuListAdapter)parent.getAdapter()).Select(position);
            }
        }


    }


    @Subscribe
    public void changeEvent(String e)
    {
        Log.d("DTV", e);
        // Every String event on the application bus arrives here, including
        // "PERMISSION_READ_CALENDAR" posted by this activity; only "LOGGED_IN" has an effect,
        // closing any open drawer.
        if (e.equals("LOGGED_IN"))
        {
            _drawerlayout.closeDrawers();
        }
    }

    // endregion

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Normal dispatch runs first, then the same event is passed to the details container and
        // that call's result is returned instead of the dispatch result; the container's touch
        // listener is set again on every event.
        super.dispatchTouchEvent(event);

        _detailsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return _detailsContainer.onTouchEvent(event);
            }
        });

        return _detailsContainer.onTouchEvent(event);
    }

    public void ShowDetailsFragment(final Listing listing)
    {
        // The container is made visible and animated to translationX 0; the fragments are only
        // swapped once this slide finishes, in onAnimationEnd.
        _detailsContainer.setVisibility(View.VISIBLE);
        _detailsContainer.animate().translationX(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                android.app.FragmentManager fragmentManager = getFragmentManager();
                android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // Removing any existing "Details" and "Seperator" fragments in the same
                // transaction that adds the new ones keeps at most one of each in the container.
                android.app.Fragment f = fragmentManager.findFragmentByTag("Details");
                if (f != null)
                    fragmentTransaction.remove(f);

                f = fragmentManager.findFragmentByTag("Seperator");
                if (f != null)
                    fragmentTransaction.remove(f);

                VerticalSeperatorFragment seperatorFragment = new VerticalSeperatorFragment();
                fragmentTransaction.add(R.id.discovery_detailsContainer, seperatorFragment, "Seperator");

                DetailsFragment detailsFragment = new DetailsFragment();
                detailsFragment.swipeListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only touches coming from a ScrollView are handled; anything else returns
                        // false so the view processes it normally.
                        if (v instanceof ScrollView) {

                            switch (event.getAction()) {
                                // ACTION_DOWN only records the starting raw position; without it
                                // the first move delta would be measured from the previous
                                // gesture's reset values of 0.
                                case MotionEvent.ACTION_DOWN: {
                                    lastX = event.getRawX();
                                    lastY = event.getRawY();
                                    break;
                                }

                                case MotionEvent.ACTION_UP: {

                                    // Snap rule: with a drawer layout 1200 wide and a container
                                    // 800 wide the threshold is 1200 - 600 = 600, so a container
                                    // at x 650 slides fully off to translationX 1200, while one at
                                    // x 500 slides back to translationX 0.
                                    swipeX = swipeY = lastX = lastY = 0;

                                    if (_detailsContainer.getX() > (_drawerlayout.getWidth() - (_detailsContainer.getWidth() * 0.75f))){

                                        _detailsContainer.animate().translationX(_drawerlayout.getWidth()).setListener(null);

                                    } else {

                                        _detailsContainer.animate().translationX(0).setListener(null);

                                    }

                                    break;
                                }


                                case MotionEvent.ACTION_MOVE: {

                                    Log.d("DTV", "LastX: " + lastX + " X: " + event.getRawX());

                                    // Deltas are previous minus current, so swipeX is positive
                                    // when the finger moves left; last positions are updated on
                                    // every move so each delta is incremental.
                                    swipeX = lastX - event.getRawX();
                                    swipeY = lastY - event.getRawY();
                                    lastY = event.getRawY();
                                    lastX = event.getRawX();

                                    // Moves only when this step is mostly horizontal and shorter
                                    // than 500 pixels; other steps fall through and return false
                                    // so the ScrollView can scroll.
                                    if (Math.abs(swipeX) < 500.0f && Math.abs(swipeX) > Math.abs(swipeY)) {

                                        float newX = _detailsContainer.getX() - swipeX;

                                        // The container's left edge may not go past drawer width
                                        // minus container width, which keeps its right edge at the
                                        // drawer layout's right edge: with widths 1200 and 800, a
                                        // container at x 420 dragged 50 pixels left would land at
                                        // 370 and is clamped to 400.
                                        if (newX > _drawerlayout.getWidth() - _detailsContainer.getWidth()) {

                                            _detailsContainer.setX(newX);
                                            Log.d("DTV", "X: " + _detailsContainer.getX());

                                        } else {

                                            _detailsContainer.setX(_drawerlayout.getWidth() - _detailsContainer.getWidth());

                                        }


                                        // Returning true consumes the horizontal move so the
                                        // ScrollView does not also scroll.
                                        return true;
                                    }

                                    break;
                                }
                            }

                            return false;
                        }
                        else return false;
                    }
                };
                detailsFragment.closeListener = new DetailsFragment.CloseFragmentListener() {
                    @Override
                    public void Close() {

                        // The close path slides the container right by its own width, then removes
                        // both fragments and hides the container once that animation ends.
                        _detailsContainer.animate().translationX(_detailsContainer.getWidth()).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                android.app.FragmentManager fragmentManager = getFragmentManager();
                                android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                android.app.Fragment f =fragmentManager.findFragmentByTag("Details");
                                if(f!=null){
                                    fragmentTransaction.remove(f);
                                }

                                f =fragmentManager.findFragmentByTag("Seperator");
                                if(f!=null){
                                    fragmentTransaction.remove(f);
                                }
                                fragmentTransaction.commit();

                                // Hiding the container after removal leaves it GONE until
                                // ShowDetailsFragment makes it visible again.
                                _detailsContainer.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                    }
                };
                fragmentTransaction.add(R.id.discovery_detailsContainer, detailsFragment, "Details");
                fragmentTransaction.commit();

                // The listing is passed right after commit, which schedules the transaction rather
                // than running it at once.
                detailsFragment.setListing(listing);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}
