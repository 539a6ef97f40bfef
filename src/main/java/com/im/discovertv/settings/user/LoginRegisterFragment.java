/*
 * Shows the entry screen offering registration, sign-in, or continuing without an account.
 * Register and sign-in swap in RegisterFragment or LoginFragment on the activity's container and
 * back stack, and hide this layout. A back stack listener shows it again once the stack is empty.
 * Continuing without an account registers anonymously through the service client taken from the
 * application, with the host activity's progress overlay up during the request, and closes the
 * activity on success.
 */
package com.im.discovertv.settings.user;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.model.RTServiceClientException;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.RTServiceClient;

public class LoginRegisterFragment extends Fragment {
   
	private LinearLayout _layout;
	
	private TextView _registerTitleLbl;
	private TextView _registerDescLbl;
	private Button _registerBtn;
	private Button _notnowBtn;
	private TextView _orLbl;
	private TextView _signinTitleLbl;
	private TextView _signinDescLbl;
	private Button _signinBtn;
	 
	private RTServiceClient _serviceClient;

	@Override 
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
    
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {            
		// Inflate the layout for this fragment
		_layout = (LinearLayout) inflater.inflate(
			    R.layout.fragment_login_register, container, false);
		
		_registerTitleLbl = (TextView) _layout.findViewById(R.id.loginregister_register_title);
		_registerDescLbl = (TextView) _layout.findViewById(R.id.loginregister_register_desc);
		_registerBtn = (Button) _layout.findViewById(R.id.loginregister_register_btn);
		_notnowBtn = (Button) _layout.findViewById(R.id.loginregister_notnow_btn);
		_orLbl = (TextView) _layout.findViewById(R.id.loginregister_or_lbl);
		_signinTitleLbl = (TextView) _layout.findViewById(R.id.loginregister_sigin_title);
		_signinDescLbl = (TextView) _layout.findViewById(R.id.loginregister_sigin_desc);
		_signinBtn = (Button) _layout.findViewById(R.id.loginregister_signin_btn);
		
		// Each font is read from the app's assets per call, and a missing file makes
		// createFromAsset throw.
		_registerTitleLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Montserrat-Bold.ttf"));
		_registerDescLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/OpenSans-Regular.ttf"));
		_registerBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Montserrat-Bold.ttf"));
		_notnowBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Montserrat-Bold.ttf"));
		_orLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Montserrat-Bold.ttf"));
		_signinTitleLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Montserrat-Bold.ttf"));
		_signinDescLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/OpenSans-Regular.ttf"));
		_signinBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Montserrat-Bold.ttf"));
		
		_notnowBtn.setOnClickListener(new OnClickNotNow());
		_registerBtn.setOnClickListener(new OnClickRegister());
		_signinBtn.setOnClickListener(new OnClickSignin());
		
		final FragmentManager fm = getFragmentManager();
		// Reshows this layout only when every entry has been popped: with Login then ResetPassword
		// on the stack, one back press leaves one entry and the layout stays hidden; a second
		// leaves none and it appears.
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				int backstackcount = fm.getBackStackEntryCount();
				if (backstackcount == 0)
				{
					_layout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		MyApplication app = ((MyApplication) getActivity().getApplication());
		_serviceClient = app.GetServiceClient();
		
		if (DeviceMetrics.IsTablet(getActivity()))
		{
			GoogleTagManager.TrackScreen(getString(R.string.GA_LoginRegister_Screen));
		}
		
		return _layout;
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Crashlytics.setString("Current_Fragment", "LoginRegister");
	}
	
	public class OnClickSignin implements View.OnClickListener
	{
		public void onClick(View view)
		{
			Crashlytics.setString("Last_UI_Action", "Click_SignIn");
			
			// Recorded under "Login" so back returns here; the layout hidden below is reshown by
			// the back stack listener once the stack empties.
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			LoginFragment fragment = new LoginFragment();
			ft.replace(R.id.login_register_activity, fragment).addToBackStack("Login");
			ft.commit();
			
			_layout.setVisibility(View.INVISIBLE);
		}
	}

	public class OnClickRegister implements View.OnClickListener
	{
		public void onClick(View view)
		{
			Crashlytics.setString("Last_UI_Action", "Click_Register");
			
			// Same swap as sign-in, recorded under "Register".
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			RegisterFragment fragment = new RegisterFragment();
			ft.replace(R.id.login_register_activity, fragment).addToBackStack("Register");
			ft.commit();
			
			_layout.setVisibility(View.INVISIBLE);
		}
	}
	
	public class OnClickNotNow implements View.OnClickListener
	{
		public void onClick(View view)
		{
			Crashlytics.setString("Last_UI_Action", "Click_NotNow");
			
			// Without a connection the handler does nothing more; this code sends no request and
			// shows no message.
			if (DeviceMetrics.IsNetworkConnected(getActivity()))
			{
				((LoginRegisterActivity) getActivity()).ToggleProgress(true);
				_serviceClient.RegisterAnonymous(new RTServiceClient.OnResult()
				{
					public void Success()
					{
						// The reply may arrive after the fragment is detached, and then no UI or
						// analytics work happens. Strings here are read from the activity rather
						// than the fragment.
						Activity activity = getActivity();
						if (activity != null)
						{
							// Success closes the whole login/register screen rather than moving on
							// to another form.
							activity.finish();
							((LoginRegisterActivity) activity).ToggleProgress(false);
							
							// Analytics
							GoogleTagManager.TrackEvent(activity.getString(R.string.GA_Event_User), activity.getString(R.string.GA_Event_User_Anonymous), activity.getString(R.string.GA_Event_Label_Success));
						}
					}
					
					public void Failed(RTServiceClientException ex)
					{
						// Same detachment guard as Success; when detached, the failure is neither
						// shown nor recorded.
						Activity activity = getActivity();
						if (activity != null)
						{
							MyApplication.DisplayErrorDialog(ex, activity);
							((LoginRegisterActivity) activity).ToggleProgress(false);
							
							// Analytics
							GoogleTagManager.TrackEvent(activity.getString(R.string.GA_Event_User), activity.getString(R.string.GA_Event_User_Anonymous), activity.getString(R.string.GA_Event_Label_Failed));
						}
					}
				});
			}
		}
	}
	
}
