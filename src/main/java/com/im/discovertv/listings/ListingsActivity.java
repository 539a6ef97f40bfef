/*
 * Hosts the listings screen: a drawer menu, an action bar with a choices button and a TV/radio
 * toggle, and a details view for a chosen listing. It registers on the application's EventBus for
 * String events. It also records the screen size in dp and the app scale in static fields for
 * other classes, and keeps the TV/radio mode in a static flag read through IsTvSelected. A listing
 * can come from a clicked ListingsFragment cell or from a VIEW intent link. On tablets its details
 * open in a slide-in panel that can be swiped away; on phones they open as DetailsActivity.
 */
package com.im.discovertv.listings;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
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
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.discovery.DiscoveryActivity;
import com.im.discovertv.helpers.VerticalSeperatorFragment;
import com.im.discovertv.programmedetails.DetailsActivity;
import com.im.discovertv.programmedetails.DetailsFragment;
import com.im.discovertv.settings.MenuListAdapter;
import com.im.model.Listing;
import com.im.serviceclient.DeviceMetrics;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class ListingsActivity extends Activity {

    /**
     * Kept so inner listeners can pass the activity as a Context; cleared in onDestroy.
     */
    private Activity ThisActivity;

    private DrawerLayout _drawerlayout;
    private ActionBarDrawerToggle _drawerToggle;
    private ListView _drawList;

    private EventBus _eventBus;

    private Button _radioBtn;
    private Button _tvBtn;
    /**
     * Static, so the mode outlives this activity and other classes can read it. SetupActionBar
     * resets it each time the screen is built.
     */
    private static boolean IsTV = false;

    private Button _choicesBtn;

    private LinearLayout _detailsContainer;
    /**
     * The listing shown in the tablet panel. ShowDetailsFragment sets it and the panel's close
     * listener clears it.
     */
    private Listing _selectedListing;
    /**
     * Screen size in density-independent units, e.g. 1080 pixels wide at density 3 gives 360.
     */
    public  static float DPHEIGHT;
    public static float DPWIDTH;
    public static float scale;
    /**
     * Swipe state for the details panel: the last raw pointer position and the step since the
     * previous move event.
     */
    private float lastX, lastY;
    private float swipeX, swipeY;

    public static boolean IsTvSelected() { return IsTV; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listings);
        ThisActivity = this;

        MyApplication application = (MyApplication)getApplication();

        _eventBus = application.GetEventBus();
        // Registered before any view setup so String events from other components reach
        // changeEvent; onDestroy unregisters.
        _eventBus.register(this);

        // These lookups must come before SetupActionBar, which builds the drawer toggle on
        // _drawerlayout.
        _drawerlayout = (DrawerLayout) findViewById(R.id.drawer_layout);
         _drawList = (ListView) findViewById(R.id.left_drawer);
        _detailsContainer = (LinearLayout)findViewById(R.id.listings_detailsContainer);

        _drawList.setAdapter(new MenuListAdapter(this));
        _drawList.setOnItemClickListener(new OnDrawerItemClick());

        // Lets make sure that we have an action bar
        SetupActionBar();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        DPHEIGHT = metrics.heightPixels / metrics.density;
        DPWIDTH = metrics.widthPixels / metrics.density;
        scale = application.Scale();

        // handle a view link in the launching intent
        onNewIntent(getIntent());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Only VIEW intents that carry data are handled; other launches just show the listings.
        String action = intent.getAction();
        String data = intent.getDataString();

        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String str = data.substring(0, data.lastIndexOf("/"));
            str = str.substring(str.lastIndexOf("/") + 1, str.length());
            Log.d("DTV", str);
            if (DeviceMetrics.IsTablet(ThisActivity)) {
                Log.i("DTV", "Tablet");
                ShowDetailsFragment(new Listing(str));
            } else {
                ShowDetailsActivity(new Listing(str));
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        MyApplication application = (MyApplication)getApplication();

        // Reloads the user context each time the activity returns from the stopped state, e.g.
        // after DetailsActivity or DiscoveryActivity closes.
        application.LoadUserContext();
    }

     @Subscribe
     public void changeEvent(String s) {
         Log.d("DTV", s);
         if (s.equals("LOGGED_IN")) {
            _drawerlayout.closeDrawers();
         }
     }

    private void SetupActionBar() {

        // Lets make sure that we have an action bar
        ActionBar ab = getActionBar();
        if (ab != null) {

            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(true);

            //Setup TV Radio Buttons
            LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inflator.inflate(R.layout.actionbar_listings, null);
            _choicesBtn = (Button) v.findViewById(R.id.listings_choicesBtn);
            _choicesBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf"));
            _choicesBtn.setText(_choicesBtn.getText().toString().toUpperCase());
            _choicesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choices opens DiscoveryActivity on top of this one.
                    Intent intent = new Intent(ThisActivity, DiscoveryActivity.class);
                    startActivity(intent);
                }
            });

            LinearLayout switchLayout = (LinearLayout)v.findViewById(R.id.listings_switch_layout);
            _tvBtn = (Button) switchLayout.findViewById(R.id.listings_switch_tvBtn);
            _tvBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf"));
            // Both buttons get their own OnClickTVRadio instance with the same behaviour.
            _tvBtn.setOnClickListener(new OnClickTVRadio());

            _radioBtn = (Button)switchLayout.findViewById(R.id.listings_switch_radioBtn);
            _radioBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf"));
            _radioBtn.setOnClickListener(new OnClickTVRadio());
            // A new screen starts on TV, as its new ListingsFragment does: this first call flips
            // IsTV from false.
            IsTV = false;
            UpdateTVRadioBtn();
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            ab.setCustomView(v, lp);


            ab.setTitle("");
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(false);
        }

        // Menu Sliding panel
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerlayout, R.string.abc_toolbar_collapse_description, R.string.title_activity_details);
        // The toggle must be a drawer listener to follow the drawer's slide state.
        // onOptionsItemSelected also hands it each menu item first.
        _drawerlayout.addDrawerListener(_drawerToggle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Crashlytics.setString("Current_Activity", "Listings");

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Exact class match, so a subclass of ListingsFragment gets no listener.
        if (fragment.getClass() == ListingsFragment.class) {
            ((ListingsFragment)fragment).onClickListingListener = new ListingsFragment.OnClickListingListener(){
                private Listing _listing;

                @Override
                public void SetListing(Listing _listing) {
                    this._listing = _listing;
                }

                @Override
                public void onClick() {
                    Crashlytics.setString("Last_UI_Action", "Click_ShowDetails");
                    if (DeviceMetrics.IsTablet(ThisActivity)) {
                        Log.i("DTV", "Tablet");
                        ShowDetailsFragment(_listing);
                    } else {
                        ShowDetailsActivity(_listing);
                    }
                }

            };
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_listings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle takes the home tap first, to open or close the drawer.
        if (_drawerToggle.onOptionsItemSelected(item))
            return true;

        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Shows the panel's listing again: through ShowDetailsFragment, which rebuilds the details
        // fragments, or on a phone through a new DetailsActivity.
        if (_selectedListing != null) {

            if (DeviceMetrics.IsTablet(ThisActivity)) {
                Log.i("DTV", "Tablet");
                ShowDetailsFragment(_selectedListing);
            } else {
                ShowDetailsActivity(_selectedListing);
            }
        }
    }

    public class OnDrawerItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Forwards the row position to the menu adapter only when the adapter is exactly
            // MenuListAdapter.
            if (parent.getAdapter().getClass() == MenuListAdapter.class) {
                ((MenuListAdapter) parent.getAdapter()).Select(position);
            }
        }
    }

    public class OnClickTVRadio implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Crashlytics.setString("Last_UI_Action", "Click_TV/RADIO");
            // Posted before IsTV flips, so any subscriber that runs during post still reads the
            // previous mode through IsTvSelected.
            _eventBus.post("LISTINGS_TVRADIO");

            // Either button toggles the mode; the view that was clicked is not checked.
            UpdateTVRadioBtn();
        }
    }

    private void UpdateTVRadioBtn() {
        // Flips the mode, then paints the active button blue with white text and the other white
        // with black text.
        IsTV = !IsTV;

        if (IsTV) {
            _tvBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.RT_Light_Blue));
            _tvBtn.setTextColor(ContextCompat.getColor(this, R.color.white));

            _radioBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            _radioBtn.setTextColor(ContextCompat.getColor(this, R.color.black));

        } else  {
            _tvBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            _tvBtn.setTextColor(ContextCompat.getColor(this, R.color.black));

            _radioBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.RT_Light_Blue));
            _radioBtn.setTextColor(ContextCompat.getColor(this, R.color.white));

        }
    }


    public void ShowDetailsActivity(Listing listing) {
        Intent intent = new Intent(this, DetailsActivity.class);
        // Sent as a sticky event on the default EventBus, so DetailsActivity can still read the
        // listing after it starts and registers.
        EventBus.getDefault().postSticky(listing);
        startActivity(intent);
    }

    public void ShowDetailsFragment(final Listing listing) {
        _selectedListing = listing;
        // Shows the panel and slides it to translation 0 first; the fragments are swapped only
        // once that animation ends.
        _detailsContainer.setVisibility(View.VISIBLE);

        _detailsContainer.animate()
                .translationX(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Previous details and separator fragments are removed in the same
                        // transaction that adds the new ones, so the tags Details and Seperator
                        // stay unique in the container.
                        Fragment current = fragmentManager.findFragmentByTag("Details");
                        if (current != null) {
                            fragmentTransaction.remove(current);
                        }

                        current = fragmentManager.findFragmentByTag("Seperator");
                        if (current != null) {
                            fragmentTransaction.remove(current);
                        }

                        VerticalSeperatorFragment seperator = new VerticalSeperatorFragment();
                        fragmentTransaction.add(R.id.listings_detailsContainer, seperator, "Seperator");

                        DetailsFragment detailsFragment = new DetailsFragment();
                        detailsFragment.swipeListener = new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Only touches reported from a ScrollView inside the details
                                // fragment move the panel.
                                if (v instanceof ScrollView) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            lastX = event.getRawX(); lastY = event.getRawY();
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            // Resets the swipe state so the next drag starts
                                            // fresh.
                                            swipeX = swipeY = lastX = lastY = 0;

                                            // On release the panel either slides fully off to the
                                            // right or snaps back open. With a drawer 1000 wide
                                            // and a panel 400 wide the limit is 1000 - 300 = 700:
                                            // a left edge past 700 closes it, otherwise it returns
                                            // to translation 0.
                                            if (_detailsContainer.getX() > _drawerlayout.getWidth() - (_detailsContainer.getWidth() * 0.75f)) {
                                                _detailsContainer.animate()
                                                        .translationX(_drawerlayout.getWidth())
                                                        .setListener(null);

                                            } else {
                                                _detailsContainer.animate()
                                                        .translationX(0)
                                                        .setListener(null);
                                            }
                                            break;

                                        case MotionEvent.ACTION_MOVE:
                                            Log.d("DTV","LastX: " + lastX + " X: " + event.getRawX());
                                            // Positive when the finger moves left, so subtracting
                                            // it from the x position moves the panel with the
                                            // finger.
                                            swipeX = lastX - event.getRawX();
                                            swipeY = lastY - event.getRawY();
                                            lastY = event.getRawY();
                                            lastX = event.getRawX();

                                            // Only follow moderate swipes that are mostly horizontal
                                            if ((Math.abs(swipeX) < 500) && (Math.abs(swipeX)> Math.abs(swipeY))) {
                                                float _x = _detailsContainer.getX() - swipeX;
                                                // Clamps the panel so its right edge never goes left
                                                // of the drawer's right edge; with drawer 1000 and
                                                // panel 400 the smallest x is 600.
                                                if (_x > (_drawerlayout.getWidth() - _detailsContainer.getWidth())) {
                                                    _detailsContainer.setX(_x);
                                                    Log.d("DTV", "X: " + _detailsContainer.getX());
                                                } else {
                                                    _detailsContainer.setX(_drawerlayout.getWidth() - _detailsContainer.getWidth());
                                                }
                                                // Consuming the move stops the scroll view from
                                                // scrolling during a horizontal drag.
                                                return true;
                                            }
                                            break;
                                    }
                                }
                                // Vertical moves, very large moves and all other events fall
                                // through to the scroll view.
                                return false;
                            }
                        };
                        detailsFragment.closeListener = new DetailsFragment.CloseFragmentListener() {
                            @Override
                            public void Close() {
                                // Clearing the selection stops onConfigurationChanged from
                                // reopening the panel.
                                _selectedListing = null;
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                Fragment current = fragmentManager.findFragmentByTag("Details");
                                if (current != null) {
                                    fragmentTransaction.remove(current);
                                }

                                current = fragmentManager.findFragmentByTag("Seperator");
                                if (current != null) {
                                    fragmentTransaction.remove(current);
                                }

                                // Uses a plain commit, unlike the transaction that opens the
                                // panel.
                                fragmentTransaction.commit();
                            }
                        };
                        fragmentTransaction.add(R.id.listings_detailsContainer, detailsFragment, "Details");
                        // commitAllowingStateLoss avoids an exception if the animation ends after
                        // the activity has saved its state. The commit runs later, so setListing
                        // may reach the fragment before it is attached.
                        fragmentTransaction.commitAllowingStateLoss();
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

    @Override
    public void onDestroy() {
        Log.d("DTV", "ListingsActivity - onDestroy");
        super.onDestroy();
        // Unregisters after super, ending delivery of String events to this instance.
        _eventBus.unregister(this);
        ThisActivity = null;
        _selectedListing = null;
    }

}
