/*
 * Shows the sign-in form, checks the email and password locally, and sends a login through the
 * service client taken from the application. The host LoginRegisterActivity's progress overlay is
 * shown while the request runs. Success closes that activity and failure shows an error dialog,
 * and each records an analytics event. A second button swaps this form for
 * ForgottenPasswordFragment on the activity's container and back stack, hiding this layout.
 */
package com.im.discovertv.settings.user;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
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

public class LoginFragment extends Fragment {
   
	private LinearLayout _layout;
	
	private TextView _loginTitleLbl;
	private TextView _login_descLbl;
	private EditText _emailInput;
	private EditText _passwordInput;
	private Button _signinBtn;
	private TextView _forgottenPasswordLbl;
	private Button _forgottenPasswordBtn;
	private TextView _noteLbl;
	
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
			    R.layout.fragment_login, container, false);
		// Centers the form vertically inside the activity's RelativeLayout container; these params
		// override those of the inflated root.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		_layout.setLayoutParams(lp);
		
		_loginTitleLbl = (TextView) _layout.findViewById(R.id.login_title);
		_login_descLbl = (TextView) _layout.findViewById(R.id.login_desc);
		_emailInput = (EditText) _layout.findViewById(R.id.login_email);
		_passwordInput = (EditText) _layout.findViewById(R.id.login_password);
		_signinBtn = (Button) _layout.findViewById(R.id.login_login_btn);
		_forgottenPasswordLbl = (TextView) _layout.findViewById(R.id.login_forgotten_password);
		_forgottenPasswordBtn = (Button) _layout.findViewById(R.id.login_forgotten_password_Btn);
		_noteLbl = (TextView) _layout.findViewById(R.id.login_note_lbl);
		
		// Fonts are loaded from assets on every call, and a path that is not bundled makes
		// createFromAsset throw.
		_loginTitleLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Montserrat-Bold.ttf"));
		_login_descLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/OpenSans-Regular.ttf"));
		_emailInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Montserrat-Regular.ttf"));
		_passwordInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Montserrat-Regular.ttf"));
		_signinBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Montserrat-Bold.ttf"));
		_forgottenPasswordLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/OpenSans-CondLight.ttf"));
		_forgottenPasswordBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/OpenSans-CondLight.ttf"));
		_noteLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/OpenSans-CondLight.ttf"));
		
		// Colors the note in two parts: characters 0 to 4 light blue and from 6 to the end black,
		// leaving character 5 in the default color. For a 20-character note that gives 0–4 blue, 5
		// unstyled and 6–19 black. The note text must have at least six characters or setSpan
		// throws.
		Spannable wordtoSpan = new SpannableString(_noteLbl.getText());
		wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.RT_Light_Blue)), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 6, _noteLbl.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);            
		_noteLbl.setText(wordtoSpan);  
		
		_signinBtn.setOnClickListener(new OnLoginClick());
		_forgottenPasswordBtn.setOnClickListener(new OnForgottenPasswordClick());
		
		MyApplication app = ((MyApplication) this.getActivity().getApplication());
		_serviceClient = app.GetServiceClient();
		
		GoogleTagManager.TrackScreen(getString(R.string.GA_Login_Screen));
		
		return _layout;
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Crashlytics.setString("Current_Fragment", "Login");
	}
	
	public class OnForgottenPasswordClick implements View.OnClickListener
	{
		public void onClick(View view)
		{
			Crashlytics.setString("Last_UI_Action", "Click_ForgottenPassword");
			
			// The form is replaced in the activity's container and recorded under "ResetPassword",
			// so back returns here; ForgottenPasswordFragment pops this same entry when a reset
			// succeeds.
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ForgottenPasswordFragment fragment = new ForgottenPasswordFragment();
			ft.replace(R.id.login_register_activity, fragment).addToBackStack("ResetPassword");
			ft.commit();
			
			_layout.setVisibility(View.INVISIBLE);
		}
	}
	
	public class OnLoginClick implements View.OnClickListener
	{
		public void onClick(View view)
		{
			Crashlytics.setString("Last_UI_Action", "Click_Login");			
			Log.d("DTV", "onClick -Login");
						
			// When no connection is reported, nothing else runs and no request is sent.
			if (DeviceMetrics.IsNetworkConnected(getActivity()))
			{
				final String email = _emailInput.getText().toString();
				String password = _passwordInput.getText().toString();
				
				// Checks run in order and only the first failure is reported: an invalid email and
				// an invalid password together show just the email error.
				if (!Validation.Email(email))
				{
					MyApplication.DisplayDialog(getString(R.string.text_error), getString(R.string.register_error_invalid_email), getActivity());
				}
				else if (!Validation.Password(password))
				{
					MyApplication.DisplayDialog(getString(R.string.text_error), getString(R.string.register_error_invalid_password), getActivity());
				}
				else
				{
					Log.d("DTV", "onClick -Toggle Progress");
					((LoginRegisterActivity) getActivity()).ToggleProgress(true);
					// The overlay shown above stays up until a callback below turns it off while
					// the activity is still attached.
					Log.d("DTV", "onClick -Login Request");
					_serviceClient.Login(email, password, new RTServiceClient.OnResult()
					{
						public void Success()
						{
							Log.d("DTV", "onClick -Login Success");
							// The fragment may be detached by the time the reply arrives; the null
							// and type checks then skip all UI and analytics work, and they make
							// the cast below valid.
							Activity activity = getActivity();
							if (activity != null && activity instanceof LoginRegisterActivity)
							{
								// Finishing closes the whole login/register screen, not just this
								// form.
								activity.finish();
								((LoginRegisterActivity) activity).ToggleProgress(false);
								
								// Analytics
								GoogleTagManager.TrackEvent(getString(R.string.GA_Event_User), getString(R.string.GA_Event_User_Login), getString(R.string.GA_Event_Label_Success));
							}
							Log.d("DTV", "onClick -Login Success Finish");
						}
						
						public void Failed(RTServiceClientException ex)
						{
							Log.d("DTV", "onClick -Login Failed");
							// Same attachment check as in Success; when detached, no error is
							// shown and no event is recorded.
							Activity activity = getActivity();
							if (activity != null && activity instanceof LoginRegisterActivity)
							{
								MyApplication.DisplayErrorDialog(ex, activity);
								((LoginRegisterActivity) activity).ToggleProgress(false);
								
								// Analytics
								GoogleTagManager.TrackEvent(getString(R.string.GA_Event_User), getString(R.string.GA_Event_User_Login), getString(R.string.GA_Event_Label_Failed));
							}
							Log.d("DTV", "onClick -Login Failed Finish");
						}
					});
				}
			}
		}
	}
	
}
