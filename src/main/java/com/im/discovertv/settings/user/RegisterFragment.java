/*
 * Shows a sign-up form, sets its labels in bundled fonts, and on sign-up checks the four fields
 * before sending them to the service client held by the application. The service answers through a
 * callback. On success it closes the host activity, and on failure it shows the error; both paths
 * hide the progress indicator and send an analytics event. A second button opens the privacy
 * policy in a web view activity. The host must be a LoginRegisterActivity, because the click
 * handler and the callbacks cast to it.
 */
package com.im.discovertv.settings.user;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.MyApplication;
import com.im.discovertv.WebViewActivity;
import com.im.discovertv.core.R;
import com.im.model.RTServiceClientException;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.RTServiceClient;
import com.im.serviceclient.Validation;

public class RegisterFragment extends Fragment {
	private LinearLayout _layout;
	private TextView _registerTitleLbl;
	private TextView _register_descLbl;
	private EditText _firstnameInput;
	private EditText _lastnameInput;
	private EditText _emailInput;
	private EditText _passwordInput;
	private Button _signupBtn;
	private TextView _privacyLbl;
	private Button _privacyBtn;
	
	/**
	 * Taken from MyApplication in onCreateView, so it is set before either button can be clicked.
	 */
	private RTServiceClient _serviceClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		// attachToRoot is false, so the view is returned here and the fragment manager adds it to
		// the container.
		_layout = (LinearLayout)inflater.inflate(R.layout.fragment_register, container, false);
		
		// Centre the layout vertically
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		      RelativeLayout.LayoutParams.MATCH_PARENT,
		      RelativeLayout.LayoutParams.WRAP_CONTENT);  
		// These params are RelativeLayout params, so the vertical centring is written for a
		// RelativeLayout parent.
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		_layout.setLayoutParams(lp);

	    _registerTitleLbl = (TextView)_layout.findViewById(R.id.register_title);
	    _register_descLbl = (TextView)_layout.findViewById(R.id.register_desc);
	    _firstnameInput = (EditText)_layout.findViewById(R.id.register_firstname);
	    _lastnameInput = (EditText)_layout.findViewById(R.id.register_lastname);
		_emailInput = (EditText)_layout.findViewById(R.id.register_email);
		_passwordInput = (EditText)_layout.findViewById(R.id.register_password);
	    _signupBtn = (Button)_layout.findViewById(R.id.register_register_btn);
	    _privacyLbl = (TextView)_layout.findViewById(R.id.register_privacy_lbl);
	    _privacyBtn = (Button)_layout.findViewById(R.id.register_privacy_btn);
	    
	    // Set fonts
	    _registerTitleLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf"));
	    _register_descLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));
	    _firstnameInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));
	    _lastnameInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));
	    _emailInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));
	    _passwordInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));
	    _signupBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf"));
	    _privacyLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-CondLight.ttf"));
	    _privacyBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-CondLight.ttf"));
	    
	    // The listeners are inner classes, so they read this fragment's fields and call
	    // getActivity directly.
	    _signupBtn.setOnClickListener(new OnSignUpClick());
	    _privacyBtn.setOnClickListener(new OnPrivacyPolicyClick());
	    
	    // Get api client
	    MyApplication app = (MyApplication)getActivity().getApplication();
	    _serviceClient = app.GetServiceClient();

		// Track screen view
		GoogleTagManager.TrackScreen(getString(R.string.GA_Register_Screen));

	    return _layout;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every return to the foreground, so crash reports always name the fragment
		// currently on screen.
		Crashlytics.setString("Current_Fragment", "Register");
	}
	
	public class OnSignUpClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Recorded before the network check, so a crash report shows the attempt even when the
			// device is offline.
			Crashlytics.setString("Last_UI_Action", "Click_Register");
			
			// Check we have a network connection
			if(DeviceMetrics.IsNetworkConnected(getActivity()) == true){
				// Reached only with a network connection; offline, the click ends here with no
				// message and no request.
				final String firstname = _firstnameInput.getText().toString();
				final String lastname = _lastnameInput.getText().toString();
				final String email = _emailInput.getText().toString();
				final String password = _passwordInput.getText().toString();
			
				// Check all the fields are valid
				if(Validation.Name(firstname) == false){
					// Fields are checked in form order and only the first failure is reported. For
					// example, an empty first name together with a bad email shows only the
					// first-name error.
					MyApplication.DisplayDialog(getString(R.string.text_error), getString(R.string.register_error_invalid_firstname), getActivity());
				}
				else if(Validation.Name(lastname) == false){
					MyApplication.DisplayDialog(getString(R.string.text_error), getString(R.string.register_error_invalid_lastname), getActivity());
				}
				else if(Validation.Email(email) == false){
					MyApplication.DisplayDialog(getString(R.string.text_error), getString(R.string.register_error_invalid_email), getActivity());
				}
				else if(Validation.Password(password) == false){
					MyApplication.DisplayDialog(getString(R.string.text_error), getString(R.string.register_error_invalid_password), getActivity());
				}
				else{
					((LoginRegisterActivity)getActivity()).ToggleProgress(true);
					// The request completes later. Each callback fetches the activity again
					// because the fragment may have been detached by then; getActivity then
					// returns null and the callback does nothing.
					_serviceClient.Register(firstname, lastname, email, password, new RTServiceClient.OnResult() {
						@Override
						public void Success() {
							Activity a = getActivity();
							if(a != null){
								// Closing the host activity ends the sign-in/register flow after a
								// successful registration.
								a.finish();
								((LoginRegisterActivity)a).ToggleProgress(false);
								GoogleTagManager.TrackEvent(a.getString(R.string.GA_Event_User), a.getString(R.string.GA_Event_User_Register), a.getString(R.string.GA_Event_Label_Success));
							}
						}
						@Override
						public void Failed(RTServiceClientException e) {
							Activity a = getActivity();
							if(a != null){
								// Shows the message carried by the service exception; the form
								// keeps its input so the user can retry.
								MyApplication.DisplayErrorDialog(e, a);
								((LoginRegisterActivity)a).ToggleProgress(false);
								GoogleTagManager.TrackEvent(a.getString(R.string.GA_Event_User), a.getString(R.string.GA_Event_User_Register), a.getString(R.string.GA_Event_Label_Failed));
							}
						}
					});
				}
			}
		}
	}
	
	public class OnPrivacyPolicyClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Crashlytics.setString("Last_UI_Action", "Click_PrivacyPolicy");
			Intent i = new Intent(getActivity(), WebViewActivity.class);
			// The privacy URL comes from string resources and is passed under the extra key LINK.
			i.putExtra("LINK", getActivity().getString(R.string.url_privacy_policy));
			getActivity().startActivity(i);
			// Sends the privacy event with null action and label.
			GoogleTagManager.TrackEvent(getString(R.string.GA_Event_Privacy_Policy), null, null);
		}
	}
}
