/*
 * Shows a password-reset form that takes an email address, checks it, and asks the service client
 * taken from the application to send a reset. onCreateView builds and styles the form. A click
 * validates the address and starts the request, with the host LoginRegisterActivity's progress
 * overlay shown meanwhile. On success the form is swapped for a ResetPasswordConfirmationFragment
 * carrying the email. If the reply comes while the fragment is not resumed, the callback is parked
 * in _pendingSuccess and replayed by onResume.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.model.RTServiceClientException;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.RTServiceClient;
import com.im.serviceclient.Validation;

public class ForgottenPasswordFragment extends Fragment {
   
	private LinearLayout _layout;
	
	private TextView _resetTitleLbl;
	private TextView _resetDescLbl;
	private EditText _resetEmail;
	private Button _submitBtn;  
	
	private RTServiceClient _serviceClient;
	
	/** A reset that succeeded while this form was not resumed, confirmed when it resumes. */
	private RTServiceClient.OnResult _pendingSuccess;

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
			    R.layout.fragment_forgotten_password, container, false);
		// The inflated root gets RelativeLayout params because fragments are placed in the
		// activity's RelativeLayout container; these replace the root's XML params and center the
		// form vertically.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		_layout.setLayoutParams(lp);
		
		_resetTitleLbl = (TextView) _layout.findViewById(R.id.resetpassword_title);
		_resetDescLbl = (TextView) _layout.findViewById(R.id.resetpassword_desc);
		_resetEmail = (EditText) _layout.findViewById(R.id.resetpassword_email);
		_submitBtn = (Button) _layout.findViewById(R.id.reset_submit_btn);
		
		// Each call loads the font file from the app's assets, and a path that is not bundled
		// makes createFromAsset throw, so these names must match the shipped fonts.
		_resetTitleLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Montserrat-Bold.ttf"));
		_resetDescLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/OpenSans-Regular.ttf"));
		_resetEmail.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Montserrat-Regular.ttf"));
		_submitBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Montserrat-Bold.ttf"));
		
		_submitBtn.setOnClickListener(new OnSubmitPasswordClick());
		
		MyApplication app = ((MyApplication) this.getActivity().getApplication());
		_serviceClient = app.GetServiceClient();
		
		GoogleTagManager.TrackScreen(getString(R.string.GA_ForgottenPassword_Screen));
		
		return _layout;
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Crashlytics.setString("Current_Fragment", "ForgottenPassword");
		
		if (_pendingSuccess != null)
		{
			// The field is cleared before the call, so if Success finds the fragment still not
			// resumed and parks itself again, that new value is kept rather than wiped.
			RTServiceClient.OnResult success = _pendingSuccess;
			_pendingSuccess = null;
			success.Success();
		}
	}
	
	public class OnSubmitPasswordClick implements View.OnClickListener
	{
		public void onClick(View view)
		{
			Crashlytics.setString("Last_UI_Action", "Submit_Forgotten_Password");
			
			// With no connection reported, nothing further happens in this handler and no request
			// is sent.
			if (DeviceMetrics.IsNetworkConnected(getActivity()))
			{
				// Held as final so the callback can hand the same address to the confirmation
				// screen.
				final String email = _resetEmail.getText().toString();
				if (!Validation.Email(email))
				{
					MyApplication.DisplayDialog(getString(R.string.text_error), getString(R.string.register_error_invalid_email), getActivity());
				}
				else
				{
					((LoginRegisterActivity) getActivity()).ToggleProgress(true);
					_serviceClient.ResetPassword(email, new RTServiceClient.OnResult()
					{
						public void Success()
						{
							// In the background the commit would throw, and once the form is left
							// there is no activity: the confirmation waits for onResume, or is
							// dropped if the form never resumes.
							if (!isResumed())
							{
								_pendingSuccess = this;
								return;
							}
							FragmentManager fm = getFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							// The pop is queued before the commit, so the reset form's entry goes
							// first: a stack of Login then ResetPassword becomes Login then
							// ResetConfirmation, and going back from the confirmation returns to
							// the login form rather than to this one.
							fm.popBackStack();
							
							ResetPasswordConfirmationFragment fragment = new ResetPasswordConfirmationFragment();
							fragment.emailUsed = email;
							
							ft.replace(R.id.login_register_activity, fragment).addToBackStack("ResetConfirmation");
							ft.commit();
							
							_layout.setVisibility(View.INVISIBLE);
							((LoginRegisterActivity) getActivity()).ToggleProgress(false);
						}
						
						public void Failed(RTServiceClientException ex)
						{
							Activity activity = getActivity();
							// Once the form is left there is no activity, and nothing is shown.
							if (activity != null)
							{
								MyApplication.DisplayErrorDialog(ex, activity);
								((LoginRegisterActivity) activity).ToggleProgress(false);
							}
						}
					});
				}
			}
		}
	}
	
}
