/*
 * Routes app start to one of two screens: a saved HOMEPAGE_SELECTION of 1 opens the listings
 * screen and anything else opens discovery. Any incoming URI data and action are forwarded, and
 * the launcher closes itself once it leaves the foreground.
 */
package com.im.discovertv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.im.discovertv.discovery.DiscoveryActivity;
import com.im.discovertv.listings.ListingsActivity;

public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(com.im.discovertv.core.R.layout.activity_launch);

        Intent intent;
      String selection = ((MyApplication)getApplication()).LoadFile("HOMEPAGE_SELECTION");

        // LoadFile returns an empty string when the file is missing or unreadable, so a first
        // launch falls through to discovery.
        if(selection!=null && selection.length()>0)
        {
            if(Integer.parseInt(selection)==1)
            {
                intent = new Intent(this,ListingsActivity.class);
            }
            else
            {
                intent = new Intent(this,DiscoveryActivity.class);
            }

        }
        else {
            intent = new Intent(this,DiscoveryActivity.class);
        }

        Intent myIntent = getIntent();

        if (myIntent.getData()!=null)
        {
            intent.setData(myIntent.getData());
            intent.setAction(myIntent.getAction());
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);

	}

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing here keeps the launcher out of the back stack.
        finish();
    }

}
