/*
 * Builds the screen where the user picks and orders TV and radio channels. onCreateView registers
 * the fragment on the application's event bus, inflates the layout, and wires the TV/radio switch,
 * the search field, the save button and a code-built RecyclerView. The RecyclerView is driven by
 * SelectSortAdapter and an ItemTouchHelper for dragging. onActivityCreated and any "LOGGED_IN" bus
 * message call UpdateChannels, which fetches TV and then radio channels, drops the user's own
 * channels from each full list, and hands all four lists to the adapter. Saving copies the
 * adapter's user lists into the shared user context and persists them for registered users; other
 * users are offered a sign-in. Progress handling casts the host to SelectSortActivity, so the
 * fragment expects to live in that activity.
 */
package com.im.discovertv.settings.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.helpers.DividerItemDecoration;
import com.im.discovertv.helpers.OnStartDragListener;
import com.im.discovertv.helpers.SimpleItemTouchHelperCallback;
import com.im.discovertv.settings.user.LoginRegisterActivity;
import com.im.model.Channel;
import com.im.model.RTServiceClientException;
import com.im.model.UserPreferences;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.RTServiceClient;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class providing functionality needed for select and sort screen.
 */
public class SelectSortFragment extends Fragment implements OnStartDragListener {

    // filter sort
    private ItemTouchHelper mItemTouchHelper;

    // adapter
    private SelectSortAdapter _adapter;

    // event bus
    private EventBus _eventBus;

    // layout
    private RelativeLayout _layout;

    // UI elements
    private RecyclerView _recyclerView;
    /**
     * Its checked state reaches the adapter negated, both when the user toggles it and when the
     * channels are reloaded.
     */
    private Switch _tvRadioSwitch;
    private FrameLayout _recyclerContainer;
    private Button _saveBtn;
    /**
     * Cleared whenever the switch is toggled; its current text is reapplied as the filter after
     * each reload.
     */
    private EditText _searchfield;

    // channels
    private List<Channel> _allTvChannels;
    /**
     * Full lists from the last successful requests, replaced on every reload and read only inside
     * UpdateChannels.
     */
    private List<Channel> _allRadioChannels;

    // Service Client
    private RTServiceClient _serviceClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // get references to global objects
        final MyApplication application = (MyApplication) getActivity().
                getApplication();
         // Assigned here and again in UpdateChannels; the save listener reads this field to reach
         // the user context.
         _serviceClient = application.GetServiceClient();
        _eventBus = application.GetEventBus();
        // Paired with the unregister in onDetach; while the fragment is registered, a "LOGGED_IN"
        // message reloads the channels.
        _eventBus.register(this);

        _layout = (RelativeLayout)inflater.
                inflate(R.layout.fragment_selectsort, container, false);
        _layout.requestFocus();

        // setup title
        TextView title = (TextView) _layout.findViewById(R.id.selectsortFragment_title);
        title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));

        // setup switch
        _tvRadioSwitch = (Switch)_layout.findViewById(R.id.selectsort_tvradioSwitch);
        // The listener reads _searchfield and _adapter, which are assigned further down; that
        // works because it only runs on later toggles, after onCreateView has finished.
        _tvRadioSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The search text is cleared before the adapter switches mode, so a filter typed
                // for one list does not carry over to the other. When the field held text, the
                // change also fires TextChangeListener.
                _searchfield.setText("");
                _adapter.ToggleSwitch(!isChecked);
            }});

        // setup search field
        _searchfield = (EditText)_layout.findViewById(R.id.selectsort_searchfield);
        // Each edit re-filters the adapter with the whole current text, not just the typed
        // characters.
        _searchfield.addTextChangedListener(new TextChangeListener());

        // setup save button
        _saveBtn = (Button)_layout.findViewById(R.id.selectsort_saveBtn);
        _saveBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf"));
        _saveBtn.setOnClickListener(new OnClickSave());

        _recyclerContainer = (FrameLayout)_layout.findViewById(R.id.selectsort_recyclerContainer);

        // Recycler View
        _recyclerView = new RecyclerView(this.getActivity());
        // The fragment is passed in as the OnStartDragListener, so a drag begun on a row calls
        // back into onStartDrag below.
        _adapter = new SelectSortAdapter(getActivity(), this, _recyclerView);
        _recyclerView.setAdapter(_adapter);
        _recyclerView.setItemAnimator(new DefaultItemAnimator());
        _recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        _recyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(), R.drawable.divider));

        // The callback reports moves to the adapter; the helper must be attached before
        // onStartDrag can call startDrag on it.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(_adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(_recyclerView);

        // The RecyclerView is built in code rather than in the layout, so it only appears once
        // added to the container.
        _recyclerContainer.addView(_recyclerView);

        // track screen only on tablet
        if (DeviceMetrics.IsTablet(getActivity())) {

            // analytics - tracking the screen
            GoogleTagManager.TrackScreen(
                    this.getString(R.string.GA_ProviderRegion_Screen));
        }

        return _layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // update crashlytics with screen name
        Crashlytics.setString("Current_Fragment", "SelectSort");
    }

    /**
     * Method handling event bus messages; reloads the channels once the user has logged in.
     */
    @Subscribe
    public void changeEvent(String message) {

        Log.d("DTV", message);

        // Only this exact string triggers a reload; any other message is just logged.
        if (message.equals("LOGGED_IN"))
            UpdateChannels();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The first load runs here rather than in onCreateView. UpdateChannels needs the adapter
        // and switch created there, and it casts getActivity() to SelectSortActivity.
        UpdateChannels();
    }

    /**
     * Method loading all TV and radio channels and passing them to the adapter
     * together with the user's own channel lists. For each type the remaining
     * list holds the channels which are not already among the user's channels.
     */
    private void UpdateChannels() {

        // get references to global objects
        final MyApplication application = (MyApplication) getActivity().
                getApplication();
        _serviceClient = application.GetServiceClient();
        // This snapshot of the preferences is used for the request parameters and the user's TV
        // list; the radio callback reads the context again.
        final UserPreferences userPref = (_serviceClient.GetUserContext()).UserPreferences;

        // Toggle progress
        final SelectSortActivity act = (SelectSortActivity)getActivity();
        // The host is cast to SelectSortActivity. Progress stays shown until the radio request
        // succeeds or either request fails.
        act.ToggleProgress(true);

        // get tv channels list (all)
        _serviceClient.GetChannels("TV", userPref.Platform.Name, userPref.BbcRegion, userPref.ItvRegion, true,
                new RTServiceClient.OnChannelReceived() {
            @Override
            public void Success(final Channel[] channels) {

                // Wrapped in an ArrayList so that removeDuplicateChannels gets a list it can copy
                // and edit.
                _allTvChannels = new ArrayList<>(Arrays.asList(channels));

                // list of current TV channels
                final List<Channel> userTvChannels = new ArrayList<>(userPref.TvChannels);
                // Full TV list minus the channels the user already has; these are the channels
                // still available to add.
                final List<Channel> cTvList = removeDuplicateChannels(_allTvChannels, userTvChannels);

                // now get radio channels list (all)
                _serviceClient.GetChannels("Radio", userPref.Platform.Name, userPref.BbcRegion, userPref.ItvRegion, true,
                        new RTServiceClient.OnChannelReceived() {
                            // The radio request is sent only after the TV request succeeds, so the
                            // adapter always receives both pairs together. A TV failure means no
                            // radio request is made.
                            @Override
                            public void Success(final Channel[] channels) {

                                _allRadioChannels = new ArrayList<>(Arrays.asList(channels));

                                // Shadows the outer userPref and reads the preferences at the time
                                // the radio response arrives.
                                final UserPreferences userPref = (_serviceClient.GetUserContext()).UserPreferences;

                                // current radio channels
                                final List<Channel> userRadioChannels = new ArrayList<>(userPref.RadioChannels);
                                final List<Channel> cRadioList = removeDuplicateChannels(_allRadioChannels, userRadioChannels);

                                // update channels after sorting, in the switch's mode and with the
                                // search text applied to the new lists
                                _adapter.UpdateChannels(userTvChannels, userRadioChannels, cTvList, cRadioList, !_tvRadioSwitch.isChecked());
                                // New lists replace the adapter's data, so the current search text
                                // is applied again to keep the shown rows filtered.
                                _adapter.FilterChannels(_searchfield.getText());

                                final Activity activity = getActivity();

                                // If the fragment has been detached while the requests were
                                // pending, getActivity() is null, and neither the adapter nor the
                                // progress indicator is updated further.
                                if (activity != null && (activity instanceof SelectSortActivity)) {

                                    ((SelectSortActivity)activity).ToggleProgress(false);
                                }
                            }

                            @Override
                            public void Failed(final RTServiceClientException error) {

                                final Context ctx = getActivity();

                                // The error dialog and the progress reset need a live context; the
                                // progress call goes through the activity captured before the
                                // request.
                                if (ctx != null) {
                                    MyApplication.DisplayErrorDialog(error, ctx);
                                    act.ToggleProgress(false);
                                }
                            }
                        });
            }

            // TV request failed: the error is shown and progress hidden only while the fragment is
            // still attached, and no radio request is made.
            @Override
            public void Failed(final RTServiceClientException error) {

                final Context ctx = getActivity();

                if (ctx != null) {
                    MyApplication.DisplayErrorDialog(error, ctx);
                    act.ToggleProgress(false);
                }
            }
        });
    }

    @Override
    public void onDetach() {

        // Unregistering here stops bus messages from reaching a fragment that no longer has an
        // activity.
        super.onDetach();

        // unregister from the event bus
        _eventBus.unregister(this);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Hands the pressed row to the ItemTouchHelper; the analytics event that follows carries
        // the row's name from the adapter's view holder.
        mItemTouchHelper.startDrag(viewHolder);

        // track analytics
        if ((viewHolder instanceof SelectSortAdapter.ViewHolder)){

            SelectSortAdapter.ViewHolder view = (SelectSortAdapter.ViewHolder)viewHolder;

            if (view != null)
                GoogleTagManager.TrackEvent("Select & Sort", "Move", view.getName());
        }
    }

    /**
     * Method returning a copy of the list of all channels without the channels
     * (matched by ID) which are present in the list of user channels.
     * @param allChannels List of all the channels
     * @param userChannels List of user channels
     * @return the channels of allChannels that are not among the user channels
     */
    private List<Channel> removeDuplicateChannels(
            final List<Channel> allChannels,
            final List<Channel> userChannels) {

        // Works on a copy, so the caller's list of all channels is left unchanged.
        List<Channel> channels = new ArrayList<>(allChannels);

        // loop through the user channels
        for (Channel userChannel : userChannels) {

            // Each user channel removes at most one entry with the same ID. For all = [1,2,3,2]
            // and user = [2] the result is [1,3,2].
            for (Channel c : channels) {

                if (userChannel.ID == c.ID) {

                    // The break right after remove ends the iteration, so the for-each loop never
                    // advances over the modified list (avoiding ConcurrentModificationException).
                    channels.remove(c);
                    break;
                }
            }
        }

        return channels;
    }

    /**
     * Text change listener class which will be used for search field.
     */
    public class TextChangeListener implements TextWatcher {


        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Do Nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // The whole current text is sent on every change, including an empty string when the
            // field is cleared.
            _adapter.FilterChannels(charSequence);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Do Nothing
        }
    }

    /**
     * OnClick Listener class for save button
     */
    public class OnClickSave implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // check for user registration status
            if (_serviceClient.GetUserContext().IsRegistered()) {

                if (_adapter != null) {

                    final List<Channel> tvChannels = _adapter.getUserTVChannels();
                    final List<Channel> radioChannels = _adapter.getUserRadioChannels();

                    // Both lists must hold at least one channel; if either is empty or null,
                    // nothing is saved and "No Channels Found" is shown.
                    if (tvChannels != null && tvChannels.size() != 0 &&
                            radioChannels != null && radioChannels.size() != 0) {

                        // update user context
                        _serviceClient.GetUserContext().
                                UserPreferences.TvChannels = tvChannels;

                        _serviceClient.GetUserContext().
                                UserPreferences.RadioChannels = radioChannels;

                        // Toggle progress
                        ((SelectSortActivity) getActivity()).ToggleProgress(true);

                        // analytics - track event
                        GoogleTagManager.TrackEvent("Select & Sort", "Save", "");

                        // Progress was shown just before; every callback path that still has an
                        // activity hides it again.
                        _serviceClient.SaveUserPreferences(new RTServiceClient.OnResult() {
                            @Override
                            public void Success() {

                                final Activity activity = getActivity();

                                if (activity != null) {

                                    android.app.AlertDialog.Builder dlgAlert =
                                            new android.app.AlertDialog.Builder(activity);
                                    dlgAlert.setMessage("Your channels have been updated");
                                    dlgAlert.setTitle("Success");
                                    dlgAlert.setPositiveButton("OK", null);
                                    dlgAlert.setCancelable(true);
                                    // This later call replaces the "OK" button set above. The
                                    // button shown dismisses the dialog and finishes the host
                                    // activity, closing the screen after a successful save.
                                    dlgAlert.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {

                                                    dialog.dismiss();

                                                    activity.finish();
                                                }
                                            });

                                    dlgAlert.create().show();

                                    ((SelectSortActivity) activity).ToggleProgress(false);
                                }
                            }

                            @Override
                            public void Failed(final RTServiceClientException error) {

                                final Activity activity = getActivity();

                                if (activity != null) {

                                    // A failed save leaves the screen open with the user's edits
                                    // in the adapter, so saving can be tried again.
                                    MyApplication.DisplayErrorDialog(error, activity);

                                    // Toggle progress
                                    ((SelectSortActivity)activity).ToggleProgress(false);
                                }
                            }
                        });
                    } else {

                        // Reached when either list is empty or null.
                        MyApplication.DisplayDialog("Error",
                                "Sorry, No Channels Found",
                                getActivity());
                    }

                } else {

                    // Reached only if the adapter does not exist, that is, before onCreateView has
                    // run.
                    MyApplication.DisplayDialog("Error",
                            "Sorry, Unable to save channels",
                            getActivity());
                }
            } else {

                // user is not registered
                android.app.AlertDialog.Builder dlgAlert =
                        new android.app.AlertDialog.Builder(getActivity());
                dlgAlert.setMessage(getActivity().getResources().
                        getString(R.string.text_signin_required));
                dlgAlert.setTitle(getActivity().getResources().
                        getString(R.string.text_signin));
                dlgAlert.setPositiveButton(getActivity().
                        getResources().getString(R.string.text_signin), null);
                dlgAlert.setCancelable(true);

                dlgAlert.setNegativeButton(getActivity().getResources().
                                getString(R.string.text_later),
                        null);

                // Replaces the positive button set with a null listener above. "Later" just closes
                // the dialog, and "Sign in" opens the login screen.
                dlgAlert.setPositiveButton(getActivity().getResources().
                                getString(R.string.text_signin),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // open the sign in screen
                                final Intent intent = new Intent(
                                        getActivity(),
                                        LoginRegisterActivity.class);
                                // The fragment stays registered on the bus, so a "LOGGED_IN"
                                // message received afterwards reloads the channels for the new
                                // user.
                                getActivity().startActivity(intent);

                            } });

                dlgAlert.create().show();
            }
        }
    }
}
