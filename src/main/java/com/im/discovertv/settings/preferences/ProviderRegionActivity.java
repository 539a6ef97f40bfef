package com.im.discovertv.settings.preferences;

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

/**
 * Hosts the provider/region screens. Its public Current* fields give the adapter its starting
 * selection.
 */
public class ProviderRegionActivity extends Activity
{
    private RelativeLayout _progressView;

    /**
     * ProviderRegionAdapter's constructor reads these, so they must be set before an adapter is
     * created.
     */
    public String CurrentPlatform;
    public String CurrentBBCRegion;
    public String CurrentITVRegion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Call to the parent onCreate method
        super.onCreate(savedInstanceState);

        // If not tablet set theme
        if (!DeviceMetrics.IsTablet(this))
            super.setTheme(R.style.AppTheme_Plain);

        // Set the content to the provider/region layout
        setContentView(R.layout.activity_provider_region);

        // Looked up after setContentView because ToggleProgress depends on it.
        _progressView = (RelativeLayout) findViewById(R.id.providerregion_progressview);

        // If not tablet
        if (!DeviceMetrics.IsTablet(this))
        {
            // Setup the background
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.providerregion_activity);
            layout.setBackgroundColor(getResources().getColor(R.color.black));
        }

        // Hide the action-bar
        ActionBar ab = getActionBar();
        if (ab != null)
            ab.hide();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Crashlytics.setString("Current_Activity", "ProviderRegion");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_provider_region, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Get the status of the menu bar
        return super.onOptionsItemSelected(item);
    }

    public void ToggleProgress(boolean display)
    {
        if (display)
        {
            _progressView.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the progress view's space in the layout, unlike GONE.
            _progressView.setVisibility(View.INVISIBLE);
        }
    }
}
