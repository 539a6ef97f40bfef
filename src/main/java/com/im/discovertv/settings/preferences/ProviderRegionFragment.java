/*
 * Lets a signed-in user choose a TV platform, a BBC region and an ITV region, and save them as
 * user preferences. The current choices live in the Current* fields of the host
 * ProviderRegionActivity, which this fragment and ProviderRegionSelectionFragment both read and
 * write. Each option button pushes a selection fragment onto the back stack and hides this layout.
 * When the back stack empties again, the layout is shown and Populate redraws the buttons from
 * those fields. Stored preferences are fetched once, either after the activity is created or on a
 * LOGGED_IN event. Saving copies the choices into the preferences, fetches TV and then Radio
 * channels for them, saves, and finishes the activity.
 */
package com.im.discovertv.settings.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.settings.user.LoginRegisterActivity;
import com.im.model.Channel;
import com.im.model.Platform;
import com.im.model.RTServiceClientException;
import com.im.model.UserPreferences;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.RTServiceClient;

import de.greenrobot.event.Subscribe;

import java.util.Arrays;

public class ProviderRegionFragment extends Fragment 
{
	/**
	 * Taken from MyApplication in onCreateView and fetched again in UpdateUserPreferences.
	 */
	private RTServiceClient _serviceClient;
	/**
	 * Host activity that holds the shared CurrentPlatform, CurrentBBCRegion and CurrentITVRegion
	 * fields and the ToggleProgress overlay.
	 */
	private ProviderRegionActivity _activity;
	
	private TextView _platformLbl, _bbcregionLbl, _itvregionLbl, _title;
	private Button _platformBtn, _bbcregionBtn, _itvregionBtn, _saveBtn;
	
	private LinearLayout _layout;
	
	/**
	 * Lets the preferences fetch start at most once per fragment instance. It is cleared only when
	 * a fetch actually starts, so a call that returns early because the device is offline or the
	 * user is unregistered leaves it true, and a later LOGGED_IN event can still fetch.
	 */
	private boolean _firstLoad = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
              Bundle savedInstanceState) 
	{
		_layout = (LinearLayout) inflater.inflate(R.layout.fragment_provider_region, container, false);
		
		_title = (TextView) _layout.findViewById(R.id.providerregion_title);
		
    	_platformLbl = (TextView) _layout.findViewById(R.id.providerregion_platform);
    	_platformBtn = (Button) _layout.findViewById(R.id.providerregion_platformBtn);
    	
    	_bbcregionLbl = (TextView) _layout.findViewById(R.id.providerregion_bbcregion);
    	_bbcregionBtn = (Button) _layout.findViewById(R.id.providerregion_bbcregionBtn);
    	
    	_itvregionLbl = (TextView) _layout.findViewById(R.id.providerregion_itvregion);
    	_itvregionBtn = (Button) _layout.findViewById(R.id.providerregion_itvregionBtn);
    
    	_saveBtn = (Button) _layout.findViewById(R.id.providerregion_saveBtn);
    	
    	// Each createFromAsset call builds a new Typeface from the app assets.
    	_title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));
    	
    	_platformBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));
    	_bbcregionBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));
    	_itvregionBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));  
    	_saveBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf"));
    	
		_platformLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));
    	_bbcregionLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));
    	_itvregionLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));
    	
    	// The cast throws ClassCastException unless the host is a ProviderRegionActivity.
    	_activity = (ProviderRegionActivity) this.getActivity();
    	MyApplication app = (MyApplication)_activity.getApplication();
    	_serviceClient = app.GetServiceClient();

    	// These option numbers become ProviderRegionSelectionFragment.TYPE: 0 for platform, 1 for
    	// BBC region, 2 for ITV region.
    	_platformBtn.setOnClickListener(new OnClickOption(0));
    	_bbcregionBtn.setOnClickListener(new OnClickOption(1));
    	_itvregionBtn.setOnClickListener(new OnClickOption(2));
    	
    	_saveBtn.setOnClickListener(new OnClickSave());
    	
		// show and refresh this fragment again when returning from a selection
    	final FragmentManager fm = this.getFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() 
        {
            public void onBackStackChanged() 
            {
                // A count of 0 means the selection fragment pushed by OnClickOption has been
                // popped, either by Apply or by Back.
                int backstackcount = fm.getBackStackEntryCount();

                if(backstackcount == 0)
                {
    		    	_layout.setVisibility(View.VISIBLE);
    		    	Populate();
                }
            }
        });
    	
    	// Registered until onDestroyView so that changeEvent receives string events such as
    	// LOGGED_IN.
    	app.GetEventBus().register(this);
    	
    	// The screen is tracked here only on tablets.
    	if (DeviceMetrics.IsTablet(this.getActivity()))
        	GoogleTagManager.TrackScreen(getString(R.string.GA_ProviderRegion_Screen));
    	
		return _layout;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
	{
    	super.onActivityCreated(savedInstanceState);
    	
    	// Runs once the host activity exists. UpdateUserPreferences still returns early if
    	// getActivity is null.
    	UpdateUserPreferences();
	}
	
	private void Populate()
	{
    	// A null field leaves the button's existing text unchanged. A value of "abc" is shown as
    	// "ABC".
    	if (_activity.CurrentPlatform != null)
    		_platformBtn.setText(_activity.CurrentPlatform.toUpperCase());
    	
    	if (_activity.CurrentBBCRegion != null)
    		_bbcregionBtn.setText(_activity.CurrentBBCRegion.toUpperCase());
    	
    	if (_activity.CurrentITVRegion != null)
    		_itvregionBtn.setText(_activity.CurrentITVRegion.toUpperCase());
	}
	
    @Subscribe
    public void changeEvent(String e) 
    {
        // Every string event is logged under the tag DTV, but only LOGGED_IN triggers a fetch.
        Log.d("DTV", e);
        
        if (e.equals("LOGGED_IN"))
    		UpdateUserPreferences();
    }
	
	/**
	 * The guards run in this order: detached, offline, unregistered, already fetched. Only a call
	 * that passes all four clears _firstLoad and contacts the server.
	 */
	private void UpdateUserPreferences()
	{
		final Activity activity = getActivity();
		
		if (activity == null)
    		return;
		
		if (!DeviceMetrics.IsNetworkConnected(activity))
			return;
		
	    MyApplication app = (MyApplication)activity.getApplication();
	    _serviceClient = app.GetServiceClient();
	    
	    if (!_serviceClient.GetUserContext().IsRegistered())
    		return;
	    
    	if (!_firstLoad)
    		return;
    	
		_firstLoad = false;
    	
		// The progress overlay is shown before the asynchronous call and hidden in both callbacks.
		_activity.ToggleProgress(true);
    	
		_serviceClient.GetUserPreferences(new RTServiceClient.OnResult() 
		{
			@Override
			public void Success() 
			{
				// Reads the preferences the client keeps in its user context. Only non-null stored
				// values overwrite the activity fields, so for a null one the choice already held
				// by the activity remains.
				UserPreferences userPrefs = _serviceClient.GetUserContext().UserPreferences;
				 
		    	if (userPrefs.Platform != null)
		    		_activity.CurrentPlatform = userPrefs.Platform.Name;
		    	
		    	if (userPrefs.BbcRegion != null)
		    		_activity.CurrentBBCRegion = userPrefs.BbcRegion;
		    	
		    	if (userPrefs.ItvRegion != null)
		    		_activity.CurrentITVRegion = userPrefs.ItvRegion;
		    	
		    	Populate();
		    	_activity.ToggleProgress(false);
			}
			@Override
			public void Failed(RTServiceClientException exception) 
			{
                MyApplication.DisplayErrorDialog(exception, getActivity());
                _activity.ToggleProgress(false);
			}
		});
	}
	
	/**
	 * Opens the selection list for one option. The number passed to the constructor picks which
	 * list is shown.
	 */
	public class OnClickOption implements View.OnClickListener
	{
		private int _option;
		
		public OnClickOption (int value)
		{
			_option = value;
		}
		
		@Override
		public void onClick(View v) 
		{
	    	Crashlytics.setString("Last_UI_Action", "Click_ProviderRegion_Option");
			
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
			ProviderRegionSelectionFragment fragment = new ProviderRegionSelectionFragment();
			// TYPE is assigned directly before the commit, and the new fragment reads it in its
			// onCreateView.
			fragment.TYPE = _option;
			// The back stack entry means that popping returns to this fragment and fires the back
			// stack listener above.
			ft.replace(R.id.providerregion_activity, fragment).addToBackStack(null);
			ft.commit();
			
	    	// The layout is hidden rather than removed, and the back stack listener makes it
	    	// visible again.
	    	_layout.setVisibility(View.INVISIBLE);
		}
		
	};
	
	public class OnClickSave implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
	    	Crashlytics.setString("Last_UI_Action", "Click_Save_ProviderRegion");
			
			// When offline the click returns with no message.
			if (!DeviceMetrics.IsNetworkConnected(getActivity()))
	    		return;

			// Unregistered users get a dialog whose Sign in button opens LoginRegisterActivity.
			// Later does nothing beyond closing the dialog.
			if (!_serviceClient.GetUserContext().IsRegistered())
			{
		    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
		    	dlgAlert.setMessage(getActivity().getResources().getString(R.string.text_signin_required));
		    	dlgAlert.setTitle(getActivity().getResources().getString(R.string.text_signin));
		    	dlgAlert.setPositiveButton(getActivity().getResources().getString(R.string.text_signin), null);
		    	dlgAlert.setCancelable(true);
		    	
				dlgAlert.setNegativeButton(getActivity().getResources().getString(R.string.text_later), null);
				
		    	dlgAlert.setPositiveButton(getActivity().getResources().getString(R.string.text_signin), 
		    	new DialogInterface.OnClickListener() 
		    	{
					public void onClick(DialogInterface dialog, int which) 
					{
						Intent intent = new Intent(getActivity(), LoginRegisterActivity.class);
						getActivity().startActivity(intent);
					}
				});
		    	
				dlgAlert.create().show();

				return;
			}

			// This is the object held by the user context, so its fields change even if the later
			// calls fail.
			final UserPreferences userPrefs = _serviceClient.GetUserContext().UserPreferences;
			// Platform is modified in place, so stored preferences without one are given one.
			if (userPrefs.Platform == null)
				userPrefs.Platform = new Platform();
			userPrefs.Platform.Name = _activity.CurrentPlatform;
			userPrefs.BbcRegion = _activity.CurrentBBCRegion;
			userPrefs.ItvRegion = _activity.CurrentITVRegion;
			
	    	_activity.ToggleProgress(true);
	    	
	    	// Three asynchronous calls run in sequence: TV channels, then Radio channels, then
	    	// SaveUserPreferences. Any failure shows an error dialog, hides the progress overlay
	    	// and ends the sequence.
	    	_serviceClient.GetChannels("TV", userPrefs.Platform.Name, userPrefs.BbcRegion, userPrefs.ItvRegion, false, new RTServiceClient.OnChannelReceived()
	    	{
				@Override
				public void Success(Channel[] channels) 
				{
					// Arrays.asList wraps the array in a fixed-size list.
					userPrefs.TvChannels = Arrays.asList(channels);
					
					_serviceClient.GetChannels("Radio", userPrefs.Platform.Name, userPrefs.BbcRegion, userPrefs.ItvRegion, false, new RTServiceClient.OnChannelReceived()
					{
						@Override
						public void Success(Channel[] channels) 
						{
							userPrefs.RadioChannels = Arrays.asList(channels);
							
					    	_serviceClient.SaveUserPreferences(new RTServiceClient.OnResult() 
					    	{
								@Override
								public void Success() 
								{
									// If the fragment has been detached by the time the save
									// returns, nothing more runs here.
									Activity activity = getActivity();
									if (activity == null)
										return;
									
									// A successful save ends the whole preferences screen.
									activity.finish();
					    			_activity.ToggleProgress(false);
								}
								@Override
								public void Failed(RTServiceClientException exception) 
								{
									MyApplication.DisplayErrorDialog(exception, getActivity());
					    			_activity.ToggleProgress(false);
								}
					    	});
						}
						@Override
						public void Failed(RTServiceClientException exception) 
						{
							MyApplication.DisplayErrorDialog(exception, getActivity());
			    			_activity.ToggleProgress(false);
						}
	    			});
				}
				@Override
				public void Failed(RTServiceClientException exception) 
				{
					MyApplication.DisplayErrorDialog(exception, getActivity());
	    			_activity.ToggleProgress(false);
				}
	    	});
		}
		
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		
    	// Labels crash reports with the fragment that was last resumed.
    	Crashlytics.setString("Current_Fragment", "ProviderRegion");
	}

	@Override
	public void onDestroyView()
	{
		// Unregisters from the event bus registered in onCreateView, so that changeEvent stops
		// receiving events once the view is gone.
		super.onDestroyView();
		
		((MyApplication) getActivity().getApplication()).GetEventBus().unregister(this);
	}

}
