package com.im.discovertv.settings.faq;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.core.R;
import com.im.serviceclient.DeviceMetrics;

public class FAQActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Call to the parent onCreate method
        super.onCreate(savedInstanceState);

        // If not tablet set theme
        if (!DeviceMetrics.IsTablet(this))
            super.setTheme(R.style.AppTheme_Plain);

        // Set the content to the FAQ layout
        setContentView(R.layout.activity_faq);

        // If not tablet set black background
        if (!DeviceMetrics.IsTablet(this))
        {
            // Setup the background
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.faq_activity);
            layout.setBackgroundColor(getResources().getColor(R.color.black));
        }

        // Hide the action-bar
        ActionBar ab = getActionBar();
        // getActionBar returns null when the theme has no action bar, so it is hidden only if one
        // exists.
        if (ab != null)
            ab.hide();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Other screens write the same key, so crash reports show whichever activity resumed last.
        Crashlytics.setString("Current_Activity", "FAQ");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_faq, menu);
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
}
