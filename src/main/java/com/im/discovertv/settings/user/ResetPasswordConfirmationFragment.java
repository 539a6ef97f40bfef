/*
 * Confirms a password reset. The description's EMAIL_ADDRESS placeholder is replaced with the
 * address stored in emailUsed, and that address is set in bold. The sign-in button pops the back
 * stack to return to the previous screen. emailUsed must be assigned before the view is created;
 * if it is null the description is shown unchanged.
 */
package com.im.discovertv.settings.user;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.core.R;
import com.im.discovertv.helpers.CustomTypefaceSpan;
import com.im.serviceclient.GoogleTagManager;

public class ResetPasswordConfirmationFragment extends Fragment {
	private LinearLayout _layout;
	private TextView _title;
	private TextView _desc;
	private Button _signinBtn;
	
	/**
	 * Set by the code that shows this fragment. It is not saved in a bundle, so a recreated
	 * fragment starts with null.
	 */
	public String emailUsed;
	
	private Fragment ThisFragment;
	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_layout = (LinearLayout)inflater.inflate(R.layout.fragment_reset_password_confirmation, container, false);
	    _title = (TextView)_layout.findViewById(R.id.reset_confirmation_title);
	    _desc = (TextView)_layout.findViewById(R.id.reset_confirmation_desc);
	    _signinBtn = (Button)_layout.findViewById(R.id.reset_confirmation_sigin_btn);
	    _signinBtn.setOnClickListener(new OnSignInClick());
	    
	    _title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf"));
	    _desc.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));
	    _signinBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf"));
	    
	    // Bold the email address in the description
	    if(emailUsed != null){
	    	String descText = _desc.getText().toString();
	    	// replace swaps every occurrence of the placeholder for the address.
	    	descText = descText.replace("EMAIL_ADDRESS", emailUsed);
	    	
	    	// Set font
		    SpannableString descSpannable = new SpannableString(descText);
		    Typeface openSansBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Bold.ttf");
		    
		    int indexStart = descText.indexOf(emailUsed);
		    int indexEnd = indexStart + emailUsed.length();
		    // EXCLUSIVE_INCLUSIVE means text inserted right after the address would also be bold.
		    descSpannable.setSpan(new CustomTypefaceSpan("", openSansBold), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		    _desc.setText(descSpannable);
	    }
	    
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		      RelativeLayout.LayoutParams.MATCH_PARENT,
		      RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		_layout.setLayoutParams(lp);
		
		// Track screen view
		GoogleTagManager.TrackScreen(getString(R.string.GA_PasswordReset_Screen));
	    
	    return _layout;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Crash reports name this screen whenever it returns to the foreground.
		Crashlytics.setString("Current_Fragment", "ResetPassword");
	}
	
	public class OnSignInClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Crashlytics.setString("Last_UI_Action", "Click_SignIn");
			FragmentManager fm = getFragmentManager();
    		FragmentTransaction ft = fm.beginTransaction();
    		// popBackStack is queued and runs asynchronously, returning to the fragment shown
    		// before this one; the transaction committed next holds no operations.
    		fm.popBackStack();
    		ft.commit();
		}
	}
}
