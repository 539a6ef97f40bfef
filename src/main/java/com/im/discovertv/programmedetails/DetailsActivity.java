/*
 * Shows the details screen for one Listing. In onCreate it takes the sticky Listing off the
 * EventBus, keeps it in a static field, and passes it to the DetailsFragment if that fragment has
 * already attached. onAttachFragment records the fragment so the listing can reach it.
 * SetupActionBar then replaces the action bar title with a centred custom layout.
 */
package com.im.discovertv.programmedetails;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.core.R;
import com.im.model.Listing;

import de.greenrobot.event.EventBus;

public class DetailsActivity extends Activity
{
	private String _listingsID;
	private static Listing _listing;
	private DetailsFragment _detailsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		this.getIntent();

		// removeStickyEvent both reads and clears the last posted Listing. A later onCreate on a
		// re-created activity therefore gets null and keeps the static _listing it already had.
		Listing listing = EventBus.getDefault().removeStickyEvent(Listing.class);
		if (listing != null)
		{
			_listing = listing;
			if (_detailsFragment != null)
				_detailsFragment.setListing(_listing);
		}

		SetupActionBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Crashlytics.
		Crashlytics.setString("Current_Activity", "Details");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);

		// The exact class is compared, so a subclass of DetailsFragment would not be stored.
		if (fragment.getClass() == DetailsFragment.class)
			_detailsFragment = (DetailsFragment) fragment;
	}

	private void SetupActionBar()
	{
		ActionBar ab = getActionBar();
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);

		// Inflate your custom layout
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.actionbar_default, null);

		// Set up your ActionBar
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		ab.setCustomView(view, lp);
		ab.setHomeButtonEnabled(false);
	}
}
