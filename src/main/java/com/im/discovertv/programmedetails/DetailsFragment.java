/*
 * Shows the full details of one programme listing and the actions a viewer can take on it.
 * onCreateView binds the views, fonts, ad banner, sharing SDKs and event-bus registration.
 * Populate then runs, from onCreateView or setListing, whichever comes last. It fetches the
 * episode through the service client and fills the labels, image, review stars, broadcast time and
 * the Sky record/download panel on the UI thread. The click handlers and dialogs all read the
 * shared _listing, _episode and _broadcast fields that Populate's success callback sets. Sky
 * requests that need a sign-in are retried from changeEvent when the event bus delivers the
 * client-id message.
 */
package com.im.discovertv.programmedetails;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.im.discovertv.MyApplication;
import com.im.discovertv.VideoPlayerActivity;
import com.im.discovertv.WebViewActivity;
import com.im.discovertv.core.R;
import com.im.discovertv.discovery.DiscoveryActivity;
import com.im.discovertv.listings.ListingsActivity;
import com.im.discovertv.settings.user.LoginRegisterActivity;
import com.im.model.Broadcast;
import com.im.model.Episode;
import com.im.model.Listing;
import com.im.model.RTServiceClientException;
import com.im.model.SkyRecordResult;
import com.im.model.UserContext;
import com.im.model.ValidationFailure;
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
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import de.greenrobot.event.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for one listing. It keeps references to every bound view, the listing it was given and
 * the episode fetched for it, and it owns the app-indexing client, the ad view and the one-time
 * layout flags for the Sky buttons.
 */
public class DetailsFragment extends Fragment {
    private ImageView _imageView;
    private TextView _titleLbl;
    private TextView _episodeLbl;
    private TextView _lengthLbl;
    private TextView _timeLbl;
    private TextView _reviewHeaderLbl;
    private TextView _authorLbl;
    private TextView _reviewLbl;
    private TextView _plotHeaderLbl;
    private TextView _plotLbl;
    private TextView _socialHeaderLbl;
    private Button _catchUpBtn;
    private Button _webBtn;

    private LinearLayout _reviewHeader;

    private RelativeLayout _rootView;
    private ScrollView _scrollView;
    /**
     * Multiplier read from MyApplication.Scale() in onCreateView and applied to the 320-unit panel
     * width or the screen width in dp.
     */
    private float _scale;
    /**
     * Public hook for the host. It is read only once, when onCreateView attaches it to the scroll
     * view, so a host must assign it before the view is created for it to take effect.
     */
    public View.OnTouchListener swipeListener;
    private Button _watchlistBtn;
    private Button _watchlistIcon;
    private RTServiceClient _serviceClient;
    private Button _facebookBtn;
    private Button _twitterBtn;

    private ImageLoader _imageLoader = ImageLoader.getInstance();

    private ImageView _star1;
    private ImageView _star2;
    private ImageView _star3;
    private ImageView _star4;
    private ImageView _star5;

    /**
     * Host activity captured at the start of onCreateView. Async callbacks, the ad listener and
     * the share dialogs use it instead of calling getActivity() again.
     */
    private Activity ParentActivity;

    /**
     * Broadcast chosen in Populate: the episode's own, else the listing's, else the episode's
     * first listed broadcast. CanRecord, Record and the time label read it, and it stays null if
     * none of those exist.
     */
    private Broadcast _broadcast;

    private ImageView _clockView;

    private RelativeLayout _skyLayout;
    private RelativeLayout _skyRecordLayout;
    private RelativeLayout _skyDownloadLayout;
    private TextView _skyRecordText;
    private TextView _skyDownloadText;

    public interface CloseFragmentListener {
        void Close();
    }

    public CloseFragmentListener closeListener;
    private Button _playBtn;
    /**
     * Pixel width of the fragment, worked out in onCreateView, that Populate uses to size the
     * image request.
     */
    private int _width;

    /**
     * Remembers whether the last Sky action was Record (true) or Download (false), so changeEvent
     * can repeat the same action once sign-in completes.
     */
    private boolean _didClickRecord;

    private ProgressBar _progressBar;

    /**
     * Set by setListing. Populate, the alert and calendar actions, and UpdateWatchlist all
     * dereference it.
     */
    private Listing _listing;
    /**
     * Filled only by Populate's success callback. Every click handler reads it, so each handler
     * assumes an episode has already been fetched.
     */
    private Episode _episode;

    /**
     * Static cache keyed by PA id and shared by every instance of this fragment for the life of
     * the process. A value of "false" means unknown or pending, and "true" means the download
     * check succeeded.
     */
    private static HashMap<String, String> CAN_DOWNLOAD = new HashMap<>();

    /**
     * Request code passed to requestPermissions in ClickCalendar and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_CALENDAR = 1;

    /**
     * Passed with TWITTER_SECRET into TwitterAuthConfig when onCreateView starts Fabric.
     */
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    /**
     * One-shot guards for the three layout-change listeners, so each Sky button or gradient is
     * resized only on its first layout pass. CanDownload sets them back to true before it re-runs
     * Populate.
     */
    private boolean IsFirstLayoutSky = true, IsFirstLayoutSkyRecord = true, IsFirstLayoutSkyDownload = true;

    private AdView mAdView;

    /**
     * App-indexing client built in onCreateView. It connects at the end of a successful Populate,
     * and onStop ends the indexing action and disconnects it.
     */
    private GoogleApiClient mClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the whole view tree. The order matters: the SDKs are started, views are bound and
     * listeners attached, then the service client and bus are taken from MyApplication. Only after
     * that can Populate run, because Populate calls _serviceClient.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ParentActivity = getActivity();

        // The client is only built here. connect() is called later in Populate, so onStop does
        // nothing with it if no episode ever loaded.
        mClient = new GoogleApiClient.Builder(ParentActivity).addApi(AppIndex.API).build();

        FacebookSdk.sdkInitialize(ParentActivity.getApplicationContext());

        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        // Fabric has to be started with the Twitter kit before OnClickTwitterShare builds a
        // TweetComposer.
        Fabric.with(ParentActivity, new Twitter(authConfig));

        _rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_details, container, false);

        _imageView = _rootView.findViewById(R.id.details_imgView);
        _titleLbl = _rootView.findViewById(R.id.details_titleLbl);
        _episodeLbl = _rootView.findViewById(R.id.details_episodetitleLbl);
        _lengthLbl = _rootView.findViewById(R.id.details_length);
        _clockView = _rootView.findViewById(R.id.details_clock);
        _timeLbl = _rootView.findViewById(R.id.details_timeLbl);

        _reviewHeader = _rootView.findViewById(R.id.details_review_header);
        _reviewHeaderLbl = _rootView.findViewById(R.id.details_review_HeaderLbl);
        _authorLbl = _rootView.findViewById(R.id.details_autherLbl);
        _reviewLbl = _rootView.findViewById(R.id.details_reviewLbl);

        _plotHeaderLbl = _rootView.findViewById(R.id.details_plotHeaderLbl);
        _plotLbl = _rootView.findViewById(R.id.details_platLbl);

        _socialHeaderLbl = _rootView.findViewById(R.id.details_social_headerLbl);
        _facebookBtn = _rootView.findViewById(R.id.details_FacebookBtn);
        _twitterBtn = _rootView.findViewById(R.id.details_TwitterBtn);

        _catchUpBtn = _rootView.findViewById(R.id.details_CatchUpBtn);
        _watchlistBtn = _rootView.findViewById(R.id.details_watchlistBtn);
        _watchlistIcon = _rootView.findViewById(R.id.details_watchlist_icon);
        _webBtn = _rootView.findViewById(R.id.details_webBtn);

        _playBtn = _rootView.findViewById(R.id.details_playBtn);

        _progressBar = _rootView.findViewById(R.id.details_progressbar);

        _scrollView = _rootView.findViewById(R.id.details_scroller);

        _star1 = _rootView.findViewById(R.id.details_star1);
        _star2 = _rootView.findViewById(R.id.details_star2);
        _star3 = _rootView.findViewById(R.id.details_star3);
        _star4 = _rootView.findViewById(R.id.details_star4);
        _star5 = _rootView.findViewById(R.id.details_star5);

        // Attaches whatever swipeListener holds right now; a null value leaves the scroll view
        // without a touch listener.
        _scrollView.setOnTouchListener(swipeListener);

        _skyLayout = _rootView.findViewById(R.id.details_sky_layout);
        _skyRecordLayout = _rootView.findViewById(R.id.details_sky_record_layout);
        _skyDownloadLayout = _rootView.findViewById(R.id.details_sky_download_layout);

        _playBtn.setOnClickListener(new OnClickPlay());

        // The layout's real size is known only after a layout pass, so on the first pass the
        // record button is given exactly the layout's width and height to cover it. Later passes
        // are skipped through IsFirstLayoutSkyRecord.
        _skyRecordLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(IsFirstLayoutSkyRecord) {
                    final Button _skyButton = _skyRecordLayout.findViewById(R.id.details_sky_button);
                    _skyButton.setLayoutParams(new RelativeLayout.LayoutParams(v.getWidth(), v.getHeight()));

                    IsFirstLayoutSkyRecord = false;
                }
            }
        });

        // Same one-time sizing as the record layout, applied to the download button so it covers
        // the download layout.
        _skyDownloadLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(IsFirstLayoutSkyDownload) {
                    final Button _skyButton = _skyDownloadLayout.findViewById(R.id.details_sky_download_button);
                    _skyButton.setLayoutParams(new RelativeLayout.LayoutParams(v.getWidth(), v.getHeight()));

                    IsFirstLayoutSkyDownload = false;
                }
            }
        });

        // On the first layout the gradient is stretched to the panel's width, keeps its own height
        // and is pinned to the panel's bottom edge.
        _skyLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(IsFirstLayoutSky) {
                    View _skyGradient = _skyLayout.findViewById(R.id.details_sky_gradient);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getWidth(), _skyGradient.getHeight());
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    _skyGradient.setLayoutParams(layoutParams);

                    IsFirstLayoutSky = false;
                }
            }

        });

        _skyRecordText = _skyLayout.findViewById(R.id.details_sky_text);
        _skyRecordText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/sky_regular.ttf"));
        _skyDownloadText = _skyLayout.findViewById(R.id.details_sky_download_text);
        _skyDownloadText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/sky_regular.ttf"));

        Button _skyRecordButton = _skyLayout.findViewById(R.id.details_sky_button);
        _skyRecordButton.setOnClickListener(new OnClickRecord());

        Button _skyDownLoadButton = _skyLayout.findViewById(R.id.details_sky_download_button);
        _skyDownLoadButton.setOnClickListener(new OnClickDownload());

        // The Sky panel stays hidden until Populate has decided whether recording or downloading
        // applies.
        _skyLayout.setVisibility(View.GONE);

        _titleLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/LeituraNews-Roman.otf"));
        _episodeLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Semibold.ttf"));
        _lengthLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));
        _timeLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));

        _reviewHeaderLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Semibold.ttf"));
        _authorLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));
        _reviewLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));

        _plotHeaderLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Semibold.ttf"));

        _watchlistBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Semibold.ttf"));

        _plotLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));

        _catchUpBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Semibold.ttf"));
        _webBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Semibold.ttf"));

        _socialHeaderLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));

        MyApplication application = (MyApplication) (getActivity().getApplication());

        // Every service call in this class goes through this client, and setListing uses a
        // non-null value to tell that the view has been created.
        _serviceClient = application.GetServiceClient();

        MyApplication app = (MyApplication) (getActivity().getApplication());
        // Registers this fragment so changeEvent receives String events. onDestroyView unregisters
        // it, so retries only reach a fragment whose view exists.
        app.GetEventBus().register(this);

        _scale = app.Scale();
        ViewGroup.LayoutParams layoutParams;

        // The exact-class check means a subclass of either host takes the else branch. For these
        // two hosts the panel is 320 times _scale wide, e.g. scale 1.5 gives 480 px, and the
        // screen is tracked here.
        if (ParentActivity.getClass() == ListingsActivity.class || ParentActivity.getClass() == DiscoveryActivity.class) {
            _width = (int) (320 * _scale);
            layoutParams = new ViewGroup.LayoutParams(_width, ViewGroup.LayoutParams.MATCH_PARENT);
            GoogleTagManager.TrackScreen(getString(R.string.GA_Details_Screen));
        } else {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            DisplayMetrics displayMetrics = ParentActivity.getResources().getDisplayMetrics();

            // The screen width is converted to dp and then scaled. For example, 1080 px at density
            // 3 gives 360 dp, and with scale 1.5 that becomes 540.
            _width = (int) ((displayMetrics.widthPixels / displayMetrics.density) * _scale);
        }
        _rootView.setLayoutParams(layoutParams);

        // Covers the case where setListing ran before the view existed. When the listing arrives
        // later, setListing calls Populate itself.
        if (_listing != null)
            Populate();

        _facebookBtn.setOnClickListener(new OnClickFacebookShare());
        _twitterBtn.setOnClickListener(new OnClickTwitterShare());
        _catchUpBtn.setOnClickListener(new OnClickCatchup());
        _watchlistIcon.setOnClickListener(new OnClickActions());
        _watchlistBtn.setOnClickListener(new OnClickWatchlist());
        _webBtn.setOnClickListener(new OnClickWebsite());

        mAdView = _rootView.findViewById(R.id.adView);
        Bundle extras = new Bundle();
        // Adds one key/value pair, both taken from string resources, to the ad request's network
        // extras.
        extras.putString(getActivity().getResources().getString(R.string.ad_environment_key), getActivity().getResources().getString(R.string.ad_environment));

        AdMobExtras adMobExtras = new AdMobExtras(extras);
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtras(adMobExtras).build();

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(errorCode);
                Log.d("DTV", "Ad failed to load");
                // Hides the banner when no ad can be loaded.
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                super.onAdLoaded();
                Log.d("DTV", "Advert loaded");
            }

            @Override
            public void onAdOpened() {
                // Track the advert being opened.
                if (ParentActivity != null) {
                    // Only an opened ad is tracked. The null check protects the case where the
                    // listener fires with no host captured.
                    GoogleTagManager.TrackEvent(ParentActivity.getString(R.string.GA_Event_Programme_Details), ParentActivity.getString(R.string.GA_Event_Advert_Clicked), null);
                }
            }
        });

        mAdView.loadAd(adRequest);

        return _rootView;
    }

    /**
     * Shows the actions menu. The menu always has the watchlist entry first, followed by an alert
     * entry and a calendar entry only when the broadcast is still in the future. The dialog's item
     * index is mapped back to an action by position in the switch below.
     */
    public class OnClickActions implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {

            List<CharSequence> actionsList = new ArrayList<>();

            // Item 0 reads as remove when IsFavourite reports the episode's id pair as saved, and
            // as add otherwise. ClickWatchlist makes the same check again when it runs.
            if (_serviceClient.IsFavourite(new WatchlistId(_episode.Id, _episode.PID)))
                actionsList.add(getString(R.string.text_Remove_Watchlist));
            else
                actionsList.add(getString(R.string.text_Add_Watchlist));

            // Whole minutes until the daylight-saving-adjusted start; integer division truncates.
            // Example: a start at 20:00 viewed at 19:48:30 gives 11, while a start 40 seconds away
            // gives 0, so no alert or calendar items appear.
            long minutesToShow = (ListingsMetrics.AdjustDateForDaylightSavings(_listing.Broadcast.GetStartTime().getTime()).getTime() - new Date().getTime()) / DateUtils.MINUTE_IN_MILLIS;

            //Alert and calendar actions are only offered before the show starts
            if (minutesToShow > 0) {
                if (_serviceClient.getRTNotificationManager().IsNotificationSet(_listing.Id)) {
                    RTNotificationManager.RTNotificationData nData = _serviceClient.getRTNotificationManager().GetNotification(_listing.Id);
                    // Shows the saved offset in the cancel entry, e.g. the cancel text, then 10,
                    // then the minute text.
                    actionsList.add(String.format("%s %d %s", getString(R.string.text_Cancel_Alert), nData.getOffset(), getString(R.string.text_Minute_Alert)));
                }
                else
                    actionsList.add(getString(R.string.text_Set_Alert));

                // A non-negative id from Utility means a calendar event already exists for this
                // listing, so the entry offers to edit it.
                if (Utility.GetCalendarEventID(_listing, getActivity()) >= 0)
                    actionsList.add(getString(R.string.text_Edit_Calendar));
                else
                    actionsList.add(getString(R.string.text_Add_Calendar));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog title is the brand title, or the episode title T when no brand title
            // exists, in upper case.
            builder.setTitle((_episode.BrandTitle != null ? _episode.BrandTitle : _episode.T).toUpperCase()).setItems(actionsList.toArray(new CharSequence[actionsList.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The indices depend on the order items were added: 0 is watchlist, 1 is alert
                    // and 2 is calendar. Once the show has started only item 0 exists, so cases 1
                    // and 2 cannot be chosen.
                    switch (which) {
                        case 0:
                            ClickWatchlist();
                            break;
                        case 1: {
                            // Notification state is checked again at click time instead of reusing
                            // the label text, so a tap cancels an existing alert and otherwise
                            // opens the picker.
                            if (_serviceClient.getRTNotificationManager().IsNotificationSet(_listing.Id)) {
                                _serviceClient.getRTNotificationManager().CancelNotification(getActivity(), _listing);

                                UpdateWatchlist();

                                GoogleTagManager.TrackEvent("Notification", "Cancel", "");

                            } else {
                                // custom dialog
                                final Dialog d = new Dialog(getActivity());
                                d.setTitle("Set Reminder (Minutes)");
                                d.setContentView(R.layout.dialog_number_picker);

                                final NumberPicker picker = d.findViewById(R.id.dialog_numberpicker);
                                // The picker runs from 0 up to the minutes left, capped at 30, and
                                // starts at the smaller of 5 and the minutes left. With 12 minutes
                                // left the range is 0-12 and starts at 5; with 3 minutes left it
                                // is 0-3 and starts at 3.
                                picker.setMaxValue((int) (minutesToShow < 30 ? minutesToShow : 30));
                                picker.setMinValue(0);
                                picker.setValue((int) (minutesToShow < 5 ? minutesToShow : 5));
                                picker.setWrapSelectorWheel(true);

                                Button b = d.findViewById(R.id.dialog_numberpicker_setBtn);
                                b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The chosen value is the offset in minutes handed to the
                                        // notification manager. The manager is then asked again by
                                        // UpdateWatchlist so the icon shows the alert.
                                        _serviceClient.getRTNotificationManager().SetNotification(getActivity(), picker.getValue(), _listing);

                                        GoogleTagManager.TrackEvent("Notification", "Set", Integer.toString(picker.getValue()));

                                        d.dismiss();

                                        UpdateWatchlist();
                                    }
                                });

                                d.show();
                            }
                        }
                        break;
                        case 2:
                            // ClickCalendar checks the calendar permission before it opens or
                            // creates the event.
                            ClickCalendar();
                            break;
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Event-bus subscriber. The name comparison ignores case, and any other message is only
     * logged. On the client-id message it repeats whichever Sky action _didClickRecord records,
     * which picks up a request that earlier got a 401 sign-in redirect.
     */
    @Subscribe
    public void changeEvent(String e) {
        Log.d("DTV", "Received " + e);
        if (e.equalsIgnoreCase("SKY_CLIENT_ID")) {
            if (_didClickRecord)
                Record();
            else
                Download();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.setString("Current_Fragment", "Details");
    }

    /**
     * Builds the app-indexing view action for the current episode, naming it the same way the
     * title label does and linking to the episode's web page. Populate starts this action and
     * onStop ends it.
     */
    public Action getAction() {
        Thing object = new Thing.Builder()
                .setName(_episode.BrandTitle != null ? _episode.BrandTitle : _episode.T)
                .setDescription(_episode.D)
                .setUrl(Uri.parse(RTServiceClient.BASE_WEB_URL + _episode.WebUrl))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Only open screens retry a Sky request when the sign-in's client id arrives.
        ((MyApplication) getActivity().getApplication()).GetEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // Indexing is ended only if Populate got far enough to connect the client.
        if (mClient.isConnected()) {
            AppIndex.AppIndexApi.end(mClient, getAction());
            mClient.disconnect();
        }

        super.onStop();
    }

    /**
     * Stores the listing and loads it at once if onCreateView has already run. Otherwise
     * onCreateView's own check loads it, so either call order works.
     */
    public void setListing(Listing listing) {
        _listing = listing;

        if (_serviceClient != null)
            Populate();
    }

    /**
     * Fetches the episode for _listing and redraws every section from it. It is safe to call
     * again; CanDownload does this after its async check. With no attached activity or no network
     * it returns without a request, leaving the view as it was.
     */
    private void Populate() {
        final Context ctx = getActivity();

        if (ctx != null && DeviceMetrics.IsNetworkConnected(getActivity())) {
            _serviceClient.GetEpisode(_listing.Id, new RTServiceClient.OnEpisodeReceived() {
                @Override
                public void Success(final Episode episode) {
                    Log.i("DTV", episode.BrandTitle != null ? episode.BrandTitle : episode.T);
                    // Each programme is tracked as its own screen, named with the prefix plus the
                    // displayed title.
                    GoogleTagManager.TrackScreen("Prog_" + (episode.BrandTitle != null ? episode.BrandTitle : episode.T));

                    _episode = episode;

                    if (episode.Image != null && episode.Image.length() > 0) {
                        DisplayImageOptions options = DisplayImageOptions.createSimple();
                        // The image request is _width by two-thirds of it, computed as (_width /
                        // 3) * 2 in integers. Width 540 gives 360, and width 320 gives 106 * 2 =
                        // 212.
                        ImageSize targetSize = new ImageSize(_width, (_width / 3) * 2);
                        ImageListener listener = new ImageListener();
                        String imgUrl = RTServiceClient.ResizeImageUrl(episode.Image, _width, (_width / 3) * 2, "crop");
                        listener.Url = imgUrl;
                        // The image loads independently of the UI update below. ImageListener
                        // posts the bitmap to the UI thread when it arrives.
                        _imageLoader.loadImage(imgUrl, targetSize, options, listener);
                    }

                    // The service callback is not assumed to be on the main thread, so all view
                    // changes are posted to the UI thread.
                    ParentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _broadcast = episode.Broadcast != null ? episode.Broadcast : _listing.Broadcast;
                            if (_broadcast == null && episode.Broadcasts != null && episode.Broadcasts.size() > 0)
                                _broadcast = episode.Broadcasts.get(0);

                            // Only fields that are still null on the listing are filled from the
                            // episode, so values the listing already had are kept.
                            if (_listing.Broadcast == null)
                                _listing.Broadcast = _broadcast;
                            if (_listing.BrandTitle == null)
                                _listing.BrandTitle = _episode.BrandTitle;
                            if (_listing.T == null)
                                _listing.T = _episode.T;

                            _titleLbl.setText(episode.BrandTitle != null ? episode.BrandTitle : episode.T);

                            _episodeLbl.setVisibility(View.VISIBLE);

                            // Example: series 3 with episode 4 gives SERIES 3 - EPISODE 4. Only a
                            // series gives SERIES 3, and with neither number the label is hidden.
                            if (_episode.SN != null && _episode.EN != null)
                                _episodeLbl.setText("SERIES " + _episode.SN + " - EPISODE " + _episode.EN);
                            else if (_episode.SN != null)
                                _episodeLbl.setText("SERIES " + _episode.SN);
                            else if (_episode.EN != null)
                                _episodeLbl.setText("EPISODE " + _episode.EN);
                            else
                                _episodeLbl.setVisibility(View.GONE);

                            // Time pattern such as 7:30PM, formatted in the device's default
                            // locale.
                            SimpleDateFormat cellTimeFormat = new SimpleDateFormat("h:mma");

                            if (_broadcast != null) {

                                Date startTime = ListingsMetrics.AdjustDateForDaylightSavings(_broadcast.GetStartTime().getTime());
                                Date endTime = ListingsMetrics.AdjustDateForDaylightSavings(_broadcast.GetEndTime().getTime());
                                // Duration in whole minutes. For example, 19:00 to 20:30 is
                                // 5,400,000 ms, and dividing by 1000 and then 60 gives 90.
                                long length = (endTime.getTime() - startTime.getTime()) / 1000 / 60;

                                //Fall back to the first listed broadcast when the length comes out as zero
                                if(length == 0 && _episode.Broadcasts != null && _episode.Broadcasts.size() > 0) {
                                    startTime = ListingsMetrics.AdjustDateForDaylightSavings(_episode.Broadcasts.get(0).GetStartTime().getTime());
                                    endTime = ListingsMetrics.AdjustDateForDaylightSavings(_episode.Broadcasts.get(0).GetEndTime().getTime());
                                    length = (endTime.getTime() - startTime.getTime()) / 1000 / 60;
                                }

                                // A zero or negative length hides both the label and the clock
                                // icon. A film running time further down can show them again.
                                if (length > 0) {
                                    _lengthLbl.setText(String.format(Locale.ENGLISH, "%d MINS", length));
                                    _lengthLbl.setVisibility(View.VISIBLE);
                                    _clockView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    _lengthLbl.setVisibility(View.GONE);
                                    _clockView.setVisibility(View.GONE);
                                }

                                long startDate = startTime.getTime();
                                long oneDay = 24 * 60 * 60 * 1000;
                                Date date = new Date();
                                long nowDate = date.getTime();
                                // Subtracting the remainder rounds now down to the start of the
                                // current day counted from the epoch, that is midnight UTC, which
                                // is the base for the day-name checks.
                                nowDate = nowDate - (nowDate % oneDay);

                                String label;
                                //FIXME - These are hardcoded strings
                                if (startDate > nowDate && startDate < nowDate + oneDay)
                                    label = "TODAY";
                                else if (startDate > nowDate - oneDay && startDate < nowDate)
                                    label = "YESTERDAY";
                                else if (startDate > nowDate && startDate < nowDate + oneDay * 2)
                                    label = "TOMORROW";
                                else {
                                    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
                                    label = dayFormat.format(startTime);
                                }

                                // The time, and the channel when one is known, are appended after
                                // the day word, e.g. TODAY 7:30PM followed by the channel name.
                                label += " " + cellTimeFormat.format(startTime);

                                if (_broadcast.Channel != null)
                                    label += " " + _broadcast.Channel;

                                // Only the channel name is coloured.
                                Spannable wordtoSpan = new SpannableString(label);

                                if (_broadcast.Channel != null) {
                                    int tStartIndex = label.indexOf(_broadcast.Channel);
                                    int tEndIndex = tStartIndex + _broadcast.Channel.length();
                                    // The span covers the characters from where the channel name
                                    // is found to the end of that name, exclusive at both ends so
                                    // text typed next to it is not coloured.
                                    wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.RT_Dark_Blue)), tStartIndex, tEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }

                                _timeLbl.setText(wordtoSpan);
                            }

                            // CanDownload can return false on its first call for a PA id while it
                            // starts an async check. A positive result later re-runs Populate,
                            // which then shows the download option.
                            boolean canRecord = CanRecord(_broadcast);
                            boolean canDownload = CanDownload();

                            // All three layouts are hidden first so a repeated Populate does not
                            // leave an option visible from an earlier pass. The outer panel is
                            // then shown whenever at least one option applies.
                            _skyLayout.setVisibility(View.GONE);
                            _skyRecordLayout.setVisibility(View.GONE);
                            _skyDownloadLayout.setVisibility(View.GONE);

                            if (canRecord && canDownload) {
                                _skyLayout.setVisibility(View.VISIBLE);
                                _skyRecordLayout.setVisibility(View.VISIBLE);
                                _skyDownloadLayout.setVisibility(View.VISIBLE);
                            } else if (canRecord) {
                                _skyLayout.setVisibility(View.VISIBLE);
                                _skyRecordLayout.setVisibility(View.VISIBLE);
                            } else if (canDownload) {
                                _skyLayout.setVisibility(View.VISIBLE);
                                _skyDownloadLayout.setVisibility(View.VISIBLE);
                            }

                            // A broadcast already marked through SetRecorded in Record shows the
                            // requested text instead of the record prompt.
                            if (_skyRecordLayout.getVisibility() == View.VISIBLE && _broadcast != null && _serviceClient.IsRecorded(_episode.Id,_broadcast.GetStartTime().getTime())) {
                                _skyRecordText.setText(ctx.getResources().getString(R.string.text_requested));
                            }
                            // A PA id already marked through SetDownloaded shows the requested
                            // text on the download button.
                            if (_skyDownloadLayout.getVisibility()== View.VISIBLE && _broadcast != null && _serviceClient.IsDownloaded(_episode.PaId)) {
                                _skyDownloadText.setText(ctx.getResources().getString(R.string.text_requested));
                            }

                            // The review comes from Choice when it has non-empty text, otherwise
                            // from the film review. With neither, the whole review block is
                            // hidden.
                            if (_episode.Choice != null && _episode.Choice.Text != null && !_episode.Choice.Text.isEmpty()) {
                                String authorStr = "By " + _episode.Choice.Author;
                                _authorLbl.setText(authorStr);
                                _reviewLbl.setText(Html.fromHtml(_episode.Choice.Text));

                                _authorLbl.setVisibility(View.VISIBLE);
                                _reviewLbl.setVisibility(View.VISIBLE);
                                _reviewHeader.setVisibility(View.VISIBLE);

                                _star5.setVisibility(View.GONE);
                                _star4.setVisibility(View.GONE);
                                _star3.setVisibility(View.GONE);
                                _star2.setVisibility(View.GONE);
                                _star1.setVisibility(View.GONE);

                                // A rating out of 10 is halved and rounded, and the cases fall
                                // through on purpose so each star from that count down to 1 is
                                // shown. Rating 7 gives 3.5, which rounds to 4 and shows stars
                                // 4-1. Rating 1 gives 0.5, which rounds to 1. A rating above 10
                                // matches no case and shows no stars.
                                if (_episode.Choice.Rating > 0) {
                                    switch (Math.round(_episode.Choice.Rating / 2f)) {
                                        case 5:
                                            _star5.setVisibility(View.VISIBLE);
                                        case 4:
                                            _star4.setVisibility(View.VISIBLE);
                                        case 3:
                                            _star3.setVisibility(View.VISIBLE);
                                        case 2:
                                            _star2.setVisibility(View.VISIBLE);
                                        case 1:
                                            _star1.setVisibility(View.VISIBLE);
                                            break;
                                    }
                                }
                            } else if (_episode.FilmDetails != null && _episode.FilmDetails.Review != null && !_episode.FilmDetails.Review.isEmpty()) {
                                String authorStr = "By " + _episode.FilmDetails.ReviewAuthor;
                                _authorLbl.setText(authorStr);
                                _reviewLbl.setText(Html.fromHtml(_episode.FilmDetails.Review));

                                _authorLbl.setVisibility(View.VISIBLE);
                                _reviewLbl.setVisibility(View.VISIBLE);
                                _reviewHeader.setVisibility(View.VISIBLE);

                                // A positive film running time replaces whatever length the
                                // broadcast gave, in lower-case mins.
                                if (_episode.FilmDetails.RunningTime > 0) {
                                    String lenStr = Long.toString(_episode.FilmDetails.RunningTime) + " mins";
                                    _lengthLbl.setText(lenStr);
                                    _lengthLbl.setVisibility(View.VISIBLE);
                                    _clockView.setVisibility(View.VISIBLE);
                                }

                                _star5.setVisibility(View.GONE);
                                _star4.setVisibility(View.GONE);
                                _star3.setVisibility(View.GONE);
                                _star2.setVisibility(View.GONE);
                                _star1.setVisibility(View.GONE);

                                // The film rating is already a star count, so it is used directly
                                // with the same fall-through. Values outside 1-5 leave every star
                                // hidden.
                                if (_episode.FilmDetails.StarRating > 0) {
                                    switch (_episode.FilmDetails.StarRating) {
                                        case 5:
                                            _star5.setVisibility(View.VISIBLE);
                                        case 4:
                                            _star4.setVisibility(View.VISIBLE);
                                        case 3:
                                            _star3.setVisibility(View.VISIBLE);
                                        case 2:
                                            _star2.setVisibility(View.VISIBLE);
                                        case 1:
                                            _star1.setVisibility(View.VISIBLE);
                                            break;
                                    }
                                }
                            } else {
                                _reviewHeader.setVisibility(View.GONE);
                                _authorLbl.setVisibility(View.GONE);
                                _reviewLbl.setVisibility(View.GONE);
                            }

                            // The plot section appears whenever a description exists; an empty
                            // string still shows the header over empty text.
                            if (_episode.D != null) {
                                _plotHeaderLbl.setText("PLOT SUMMARY");
                                _plotLbl.setText(Html.fromHtml(_episode.D));

                                _plotHeaderLbl.setVisibility(View.VISIBLE);
                                _plotLbl.setVisibility(View.VISIBLE);
                            } else {
                                _plotHeaderLbl.setVisibility(View.GONE);
                                _plotLbl.setVisibility(View.GONE);
                            }

                            // The catch-up button appears only when catch-up data exists and its
                            // URL contains neither of the two scheme prefixes listed here. The
                            // label names the provider.
                            if(_episode.Catchup != null && !_episode.Catchup.Url.contains("c4-4od://") && !_episode.Catchup.Url.contains("demand5://")) {
                                String text = "AVAILABLE ON " + _episode.Catchup.Provider;
                                _catchUpBtn.setText(text);

                                _catchUpBtn.setVisibility(View.VISIBLE);
                            } else
                                _catchUpBtn.setVisibility(View.GONE);

                            // The play button follows the same trailer-then-clip order that
                            // OnClickPlay uses to choose the video.
                            if (_episode.Choice != null && _episode.Choice.TrailerUrl != null && _episode.Choice.TrailerUrl.length() > 0) {
                                _playBtn.setVisibility(View.VISIBLE);
                            }
                            else if (_episode.Clip != null && _episode.Clip.Uri != null && _episode.Clip.Uri.length() > 0) {
                                _playBtn.setVisibility(View.VISIBLE);
                            }
                            else
                                _playBtn.setVisibility(View.GONE);

                            UpdateWatchlist();

                            // The progress bar is hidden and the content shown only after every
                            // section has been filled, so the user never sees a half-populated
                            // screen.
                            _progressBar.setVisibility(View.INVISIBLE);
                            _scrollView.setVisibility(View.VISIBLE);

                            // Indexing starts only once an episode is loaded, because getAction
                            // reads _episode.
                            mClient.connect();
                            AppIndex.AppIndexApi.start(mClient, getAction());
                        }
                    });
                }

                @Override
                public void Failed(RTServiceClientException e) {
                    // Errors are shown only while the fragment is still attached to an activity.
                    Context ctx = getActivity();
                    if (ctx != null)
                        MyApplication.DisplayErrorDialog(e, ctx);
                }
            });
        }
    }

    /**
     * Sets the watchlist icon by priority: calendar event first, then alert, then watchlist
     * membership. The button text changes only in the last two cases, so while a calendar event or
     * alert exists it keeps its previous text. The null check on _watchlistBtn skips the work
     * before the view is built.
     */
    private void UpdateWatchlist() {
        Context ctx = getActivity();
        if (ctx != null && _watchlistBtn != null) {
            if (Utility.GetCalendarEventID(_listing, getActivity()) >= 0) {
                _watchlistIcon.setBackgroundResource(R.drawable.img_calendar);
            } else if (_serviceClient.getRTNotificationManager().IsNotificationSet(_listing.Id)) {
                _watchlistIcon.setBackgroundResource(R.drawable.img_alert);
            } else if (_serviceClient.IsFavourite(new WatchlistId(_episode.Id, _episode.PID))) {
                    _watchlistBtn.setText("REMOVE FROM WATCHLIST");
                    _watchlistIcon.setBackgroundResource(R.drawable.img_addwatchlist_btn_selected);
            } else {
                _watchlistBtn.setText("ADD TO WATCHLIST");
                _watchlistIcon.setBackgroundResource(R.drawable.img_addwatchlist_btn);
            }
        }
    }

    /**
     * True only when there is a broadcast and a user context, the user's platform qualifies, the
     * start is still in the future, the channel is not excluded, the episode has a PA id, and the
     * listing is not marked radio. It reads _episode, so it relies on Populate having set it.
     */
    private boolean CanRecord(Broadcast broadcast) {
        UserContext userContext = _serviceClient.GetUserContext();

        if (broadcast != null && userContext != null) {
            Date startTime = ListingsMetrics.AdjustDateForDaylightSavings(broadcast.GetStartTime().getTime());

            //Only for unregistered users or those on the Popular Channels or Sky platform
            if ((!userContext.IsRegistered() || (userContext.IsRegistered() && userContext.UserPreferences.Platform.Name.equalsIgnoreCase("Popular Channels"))
                || (userContext.IsRegistered() && userContext.UserPreferences.Platform.Name.equalsIgnoreCase("Sky")))

                    && startTime.getTime() > new Date().getTime()
                    && !_serviceClient.IsSkyExcluded(broadcast.Channel)
                    && _episode.PaId != null
                    && (_listing == null || _listing.SPZ == null || !_listing.SPZ.equalsIgnoreCase("radio")))
                return true;
        }

        return false;
    }

    /**
     * Returns true only when the static cache already holds "true" for this PA id. On the first
     * call for an id it stores "false", starts IsDownloadable and returns false.
     */
    private boolean CanDownload() {
        //Downloading needs a PA id
        if (_episode != null && _episode.PaId != null) {
            UserContext userContext = _serviceClient.GetUserContext();

            //Only for unregistered users or those on the Popular Channels or Sky platform
            if(!userContext.IsRegistered() || (userContext.IsRegistered() && userContext.UserPreferences.Platform.Name.equalsIgnoreCase("Popular Channels"))
                    || (userContext.IsRegistered() && userContext.UserPreferences.Platform.Name.equalsIgnoreCase("Sky"))) {

                // Any stored value containing true counts; the pending and failed states are both
                // "false".
                if (CAN_DOWNLOAD.containsKey(_episode.PaId)) {
                    if (CAN_DOWNLOAD.get(_episode.PaId).contains("true"))
                        return true;
                } else {
                    // The "false" entry is written before the request so repeated Populate calls
                    // do not start a second check for the same id. A failed check leaves it as
                    // "false", and the id is not checked again while the process lives.
                    CAN_DOWNLOAD.put(_episode.PaId, "false");

                    // The id is copied into a final local so the callback updates the entry it
                    // asked about, even if _episode changes in the meantime.
                    final String paId = _episode.PaId;
                    _serviceClient.IsDownloadable(paId, new RTServiceClient.OnResult() {
                        @Override
                        public void Success() {
                            CAN_DOWNLOAD.remove(paId);
                            CAN_DOWNLOAD.put(paId, "true");

                            //re-run the sky layout sizing on the next layout pass
                            IsFirstLayoutSky = IsFirstLayoutSkyRecord = IsFirstLayoutSkyDownload = true;

                            // The full redraw now finds "true" in the cache and shows the download
                            // option.
                            Populate();
                        }

                        @Override
                        public void Failed(RTServiceClientException e) {

                        }
                    });
                }
            }
        }
        return false;
    }

    public class OnClickRecord implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            Record();
        }
    }

    /**
     * Sends a remote-record request for the current broadcast. It sets _didClickRecord first so a
     * sign-in retry from changeEvent repeats a record, not a download. Without a broadcast or PA
     * id nothing is sent.
     */
    private void Record() {
        _didClickRecord = true;
        if (_broadcast != null && _episode.PaId != null) {
            _serviceClient.Record(_episode.PaId, _broadcast.GetStartTime().getTime(), new RTServiceClient.OnRecordResult() {
                @Override
                public void Success(SkyRecordResult result) {
                    Context ctx = getActivity();
                    if (ctx != null) {
                        // A 401 result carries a redirect link. The Sky sign-in page is opened in
                        // WebViewActivity, and changeEvent later runs Record again.
                        if (result.status == 401) {
                            Intent intent = new Intent(ctx, WebViewActivity.class);
                            intent.putExtra("LINK", result.redirect);
                            intent.putExtra("IsSky", true);
                            ctx.startActivity(intent);

                            GoogleTagManager.TrackEvent("Sky Record", "Login", "Programme Details");

                        } else {
                            Log.d("DTV", "Record Success");

                            MyApplication.DisplayDialog(ctx.getResources().getString(R.string.sky_remote_record), ctx.getResources().getString(R.string.sky_Success), ctx);

                            _skyRecordText.setText(getActivity().getResources().getString(R.string.text_requested));
                            // Remembers the episode and start time as recorded, so the next
                            // Populate shows the requested text straight away.
                            _serviceClient.SetRecorded(_episode.Id,_broadcast.GetStartTime().getTime());

                            GoogleTagManager.TrackEvent("Sky Record", "Success", "Programme Details");
                        }
                    }
                }

                @Override
                public void Failed(RTServiceClientException e) {
                    Context ctx = getActivity();
                    if (ctx != null){
                        MyApplication.DisplayErrorDialog(e, ctx);

                        // The analytics label starts as a generic message, is replaced by the
                        // first error message, and then has each validation message appended on
                        // its own line. For example, error A with failures B and C gives A, B and
                        // C on separate lines.
                        String label = "Oops, something went wrong";

                        if (e != null) {
                            if (e.ErrorMessages != null && e.ErrorMessages.size() > 0)
                                label = e.ErrorMessages.get(0);
                            if (e.ValidationFailures != null && e.ValidationFailures.size() > 0) {
                                for (ValidationFailure failure : e.ValidationFailures) {
                                    label += "\n" + failure.ErrorMessage;
                                }
                            }
                        }

                        GoogleTagManager.TrackEvent("Sky Record", "Failed", label);
                    }
                }
            });
        }
    }

    public class OnClickDownload implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            Download();
        }
    }

    /**
     * Download counterpart of Record. It clears _didClickRecord so a sign-in retry repeats the
     * download, and it needs only the episode's PA id.
     */
    private void Download() {
        _didClickRecord = false;

        if (_episode.PaId != null) {
            _serviceClient.Download(_episode.PaId, new RTServiceClient.OnRecordResult() {
                @Override
                public void Success(SkyRecordResult result) {
                    Context ctx = getActivity();
                    if (ctx != null) {
                        if (result.status == 401) {
                            Intent intent = new Intent(ctx, WebViewActivity.class);
                            intent.putExtra("LINK", result.redirect);
                            intent.putExtra("IsSky", true);
                            ctx.startActivity(intent);

                            GoogleTagManager.TrackEvent("Sky Record", "Login", "Programme Details");

                        } else {
                            Log.d("DTV", "Download Success");

                            MyApplication.DisplayDialog(ctx.getResources().getString(R.string.sky_remote_record), ctx.getResources().getString(R.string.sky_Success), ctx);

                            _skyDownloadText.setText(ctx.getResources().getString(R.string.text_requested));

                            // Stores the request time against the PA id, so IsDownloaded reports
                            // it on the next Populate.
                            _serviceClient.SetDownloaded(_episode.PaId,new Date());

                            GoogleTagManager.TrackEvent("Sky Download", "Success", "Programme Details");
                        }
                    }
                }

                @Override
                public void Failed(RTServiceClientException e) {
                    Context ctx = getActivity();
                    if (ctx != null) {
                        MyApplication.DisplayErrorDialog(e, ctx);

                        // The tracking label is built the same way as in Record's failure path.
                        String label = "Oops, something went wrong";

                        if (e != null) {
                            if (e.ErrorMessages != null && e.ErrorMessages.size() > 0)
                                label = e.ErrorMessages.get(0);
                            if (e.ValidationFailures != null && e.ValidationFailures.size() > 0) {
                                for (ValidationFailure failure : e.ValidationFailures) {
                                    label += "\n" + failure.ErrorMessage;
                                }
                            }
                        }

                        GoogleTagManager.TrackEvent("Sky Download", "Failed", label);
                    }
                }
            });
        }
    }

    /**
     * Plays the trailer when Choice has one, otherwise the clip. When neither exists an error
     * dialog is shown instead of starting the player.
     */
    public class OnClickPlay implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            String uri = null;

            if (_episode.Choice != null && _episode.Choice.TrailerUrl != null && _episode.Choice.TrailerUrl.length() > 0)
                uri = _episode.Choice.TrailerUrl;
            else if (_episode.Clip != null && _episode.Clip.Uri != null && _episode.Clip.Uri.length() > 0)
                uri = _episode.Clip.Uri;

            if (uri != null) {
                GoogleTagManager.TrackEvent("Video", "Play", uri);

                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.putExtra("URL", uri);
                startActivity(intent);
            } else
                MyApplication.DisplayDialog("Error", "Sorry, this video is currently unavailable", getActivity());
        }
    }

    public class OnClickWebsite implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The website address is the service's base web URL joined with the episode's relative
            // web path, the same link used for indexing and sharing.
            String url = RTServiceClient.BASE_WEB_URL + _episode.WebUrl;

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            startActivity(browserIntent);

            GoogleTagManager.TrackEvent(getString(R.string.GA_Event_Programme_Details), getString(R.string.GA_Event_Website), url);
        }
    }

    public class OnClickCatchup implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the catch-up URL as given, in whatever app handles it. Populate shows this
            // button only when Catchup is present.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_episode.Catchup.Url));
            startActivity(browserIntent);

            GoogleTagManager.TrackEvent(getString(R.string.GA_Event_CatchUp), _episode.BrandTitle, getString(R.string.GA_Event_Programme_Details));
        }
    }

    public class OnClickTwitterShare implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            GoogleTagManager.TrackEvent(getString(R.string.GA_Event_Share), _episode.BrandTitle != null ? _episode.BrandTitle : _episode.T, getString(R.string.GA_Event_Twitter));

            // Pattern such as Tue 7:30PM in the default locale. The tweet text becomes that time,
            // then the channel after a dash, a full stop and the title.
            SimpleDateFormat timeFormat = new SimpleDateFormat("E h:mma");
            Broadcast broadcast = null;

            // Only the episode's own broadcasts are used here, not _broadcast, so a time that came
            // from the listing is not included. With none, the tweet is just the title.
            if (_episode.Broadcast != null)
                broadcast = _episode.Broadcast;
            else if (_episode.Broadcasts != null && _episode.Broadcasts.size() > 0)
                broadcast = _episode.Broadcasts.get(0);

            String broadcastStr = "";

            if (broadcast != null) {
                broadcastStr += timeFormat.format(broadcast.GetStartTime().getTime());

                if (broadcast.Channel != null)
                    broadcastStr += " - " + broadcast.Channel;

                broadcastStr += ". ";
            }
            broadcastStr += _episode.BrandTitle != null ? _episode.BrandTitle : _episode.T;

            // The URL constructor can throw MalformedURLException. Any exception here is printed
            // and the composer is simply not shown.
            try {

                final TweetComposer.Builder builder = new TweetComposer.Builder(ParentActivity)
                        .text(broadcastStr)
                        .url(new URL(RTServiceClient.BASE_WEB_URL + _episode.WebUrl));

                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class OnClickFacebookShare implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            GoogleTagManager.TrackEvent(getString(R.string.GA_Event_Share), _episode.BrandTitle != null ? _episode.BrandTitle : _episode.T, getString(R.string.GA_Event_Facebook));

            // Facebook shares only the episode's web link. The title is sent to analytics but not
            // placed in the post.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(RTServiceClient.BASE_WEB_URL + _episode.WebUrl))
                    .build();

            ShareDialog.show(ParentActivity, content);
        }

    }

    public class OnClickWatchlist implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            ClickWatchlist();
        }

    }

    /**
     * Registered users toggle the episode's watchlist entry through the service, with the progress
     * bar shown until the callback returns. Unregistered users get a sign-in prompt instead.
     */
    private void ClickWatchlist() {
        if (_serviceClient.GetUserContext().IsRegistered()) {
            _progressBar.setVisibility(View.VISIBLE);

            // Add or remove is chosen from the state at tap time, keyed by the same id pair that
            // UpdateWatchlist checks.
            if (_serviceClient.IsFavourite(new WatchlistId(_episode.Id, _episode.PID))) {
                _serviceClient.RemoveWatchlistID(_episode.Id, _episode.PID, new RTServiceClient.OnResult() {

                    @Override
                    public void Success() {
                        // Refreshes the button and icon to the new state before the progress bar
                        // is hidden.
                        UpdateWatchlist();

                        _progressBar.setVisibility(View.INVISIBLE);

                        if (ParentActivity != null)
                            GoogleTagManager.TrackEvent(ParentActivity.getString(R.string.GA_Event_Programme_Details), ParentActivity.getString(R.string.GA_Event_Watchlist), ParentActivity.getString(R.string.GA_Event_Remove));
                    }

                    @Override
                    public void Failed(RTServiceClientException e) {
                        // On failure the watchlist state is left alone; only the spinner is
                        // cleared and the error tracked.
                        MyApplication.DisplayErrorDialog(e, getActivity());

                        _progressBar.setVisibility(View.INVISIBLE);

                        if (ParentActivity != null)
                            GoogleTagManager.TrackEvent(ParentActivity.getString(R.string.GA_Event_Programme_Details), ParentActivity.getString(R.string.GA_Event_Watchlist), ParentActivity.getString(R.string.GA_Event_Error));
                    }
                });
            } else {

                _serviceClient.AddWatchlistID(_episode.Id, _episode.PID, new RTServiceClient.OnResult() {

                    @Override
                    public void Success() {
                        UpdateWatchlist();

                        _progressBar.setVisibility(View.INVISIBLE);

                        if (ParentActivity != null)
                            GoogleTagManager.TrackEvent(ParentActivity.getString(R.string.GA_Event_Programme_Details), ParentActivity.getString(R.string.GA_Event_Watchlist), ParentActivity.getString(R.string.GA_Event_Add));
                    }

                    @Override
                    public void Failed(RTServiceClientException e) {
                        MyApplication.DisplayErrorDialog(e, getActivity());

                        _progressBar.setVisibility(View.INVISIBLE);

                        if (ParentActivity != null)
                            GoogleTagManager.TrackEvent(ParentActivity.getString(R.string.GA_Event_Programme_Details), ParentActivity.getString(R.string.GA_Event_Watchlist), ParentActivity.getString(R.string.GA_Event_Error));
                    }
                });

            }
        } else {
            // Sign-in prompt. "Later" just dismisses it, and the positive button opens
            // LoginRegisterActivity.
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());

            dlgAlert.setMessage(getActivity().getResources().getString(R.string.text_signin_required));
            dlgAlert.setTitle(getActivity().getResources().getString(R.string.text_signin));
            dlgAlert.setPositiveButton(getActivity().getResources().getString(R.string.text_signin), null);
            dlgAlert.setCancelable(true);
            dlgAlert.setNegativeButton(getActivity().getResources().getString(R.string.text_later), null);

            // This second call replaces the positive button set a few lines above, so the sign-in
            // label gets this listener.
            dlgAlert.setPositiveButton(getActivity().getResources().getString(R.string.text_signin),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {

                            Intent intent = new Intent(getActivity(), LoginRegisterActivity.class);
                            getActivity().startActivity(intent);

                            GoogleTagManager.TrackEvent(getString(R.string.GA_Event_Programme_Details), getString(R.string.GA_Event_Watchlist), getString(R.string.GA_Event_Login_Required));
                        }
                    });

            dlgAlert.create().show();
        }
    }

    /**
     * Opens the existing calendar event for the listing, or starts creating one, once calendar
     * read access is granted. Otherwise it asks for the permission, and onRequestPermissionsResult
     * calls this method again if the user agrees.
     */
    private void ClickCalendar() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            long eventID = Utility.GetCalendarEventID(_listing, getActivity());

            if (eventID >= 0)
                Utility.ViewCalendarEvent(eventID, getActivity());
            else
                Utility.CreateCalendarViaIntent(_listing, getActivity());
       } else
            requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, PERMISSIONS_REQUEST_READ_CALENDAR);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Calling super first keeps the base Fragment's own handling of the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_CALENDAR:
                // Runs ClickCalendar again once the permission is granted; a denial ends the action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    ClickCalendar();
                break;

            default:
                break;
        }

    }

    /**
     * Receives image-loader callbacks for the episode picture. Only a completed load changes the
     * UI; the other callbacks just log.
     */
    private class ImageListener implements ImageLoadingListener {
        public String Url = "";

        @Override
        public void onLoadingStarted(String s, View view) {
            Log.d("DTV", "Started");
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            Log.d("DTV", "Failed");
        }

        @Override
        public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
            Log.d("DTV", "Complete");

            Activity activity = getActivity();
            // The bitmap is applied only while the fragment still has an activity, and it is
            // posted to the UI thread because the loader's callback thread is not assumed.
            if (bitmap != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
            Log.d("DTV", "Cancelled");
        }
    }

}
