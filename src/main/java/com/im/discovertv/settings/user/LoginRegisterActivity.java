/*
 * Hosts the login and registration screens and owns the progress overlay that their fragments
 * toggle while a request runs. On phones it switches to a plain theme and a white background, and
 * the action bar is hidden whenever one is present.
 */
package com.im.discovertv.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.core.R;
import com.im.serviceclient.DeviceMetrics;

public class LoginRegisterActivity extends Activity
{
	private RelativeLayout _progressView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set Theme based on Device
		if (!DeviceMetrics.IsTablet(this))
		{
			// Set after super.onCreate but before setContentView, so the layout inflated next is
			// built with this theme.
			super.setTheme(R.style.AppTheme_Plain);
		}
		
		setContentView(R.layout.activity_login_register);
		
		_progressView = (RelativeLayout) this.findViewById(R.id.loginregister_progressview);
		
		if (!DeviceMetrics.IsTablet(this))
		{
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.login_register_activity);
			layout.setBackgroundColor(getResources().getColor(R.color.white));
		}
				
		// Hide ActionBar
		ActionBar ab = getActionBar();
		if (ab != null)
		{
			ab.hide();
		}
	}
	
	@Override 
	protected void onResume()
	{
		super.onResume();
		
		Crashlytics.setString("Current_Activity", "LoginRegister");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login_register, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	
	public void ToggleProgress(boolean display)
	{
		// Raising the overlay above its siblings first keeps views added later, which would
		// otherwise draw over it, from covering it.
		_progressView.bringToFront();
		if (display)
		{
			_progressView.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the overlay's space in the layout, unlike GONE.
			_progressView.setVisibility(View.INVISIBLE);
		}
	}
	
}
