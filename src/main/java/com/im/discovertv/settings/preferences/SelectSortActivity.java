/*
 * Hosts the sort selection screen from the activity_selectsort layout, with the action bar hidden.
 * On devices that DeviceMetrics does not count as tablets, it uses the plain theme and a black
 * background. ToggleProgress shows or hides a progress overlay and looks up its views on first
 * use.
 */
package com.im.discovertv.settings.preferences;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.core.R;
import com.im.serviceclient.DeviceMetrics;

public class SelectSortActivity extends Activity 
{
	private RelativeLayout _layout;
	private RelativeLayout _progressView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The theme is set before setContentView so that the layout is inflated with it.
		if (!DeviceMetrics.IsTablet(this))
			super.setTheme(R.style.AppTheme_Plain);
    	
    	setContentView(R.layout.activity_selectsort);
    	
		_layout = (RelativeLayout) findViewById(R.id.selectsort_activity);
		
		if (!DeviceMetrics.IsTablet(this))
			_layout.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
		
		ActionBar ab = getActionBar();
		if (ab != null)
		    ab.hide();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
        Crashlytics.setString("Current_Activity", "SelectSort");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_provider_region, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		item.getItemId();
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Looks up the views on the first call, so it must be called after setContentView. Passing
	 * false uses GONE, which also removes the overlay from the layout.
	 */
	public void ToggleProgress(boolean show)
	{
		if (_progressView == null)
		{
			_layout = (RelativeLayout) findViewById(R.id.selectsort_activity);
			_progressView = (RelativeLayout) _layout.findViewById(R.id.selectsort_progressview);
		}
		
		if (show)
			_progressView.setVisibility(View.VISIBLE);
		else
			_progressView.setVisibility(View.GONE);
	}

}
