/*
 * Shows the page from the LINK intent extra in a JavaScript-enabled WebView under a centered
 * custom action bar. When the IsSky extra is true, a nested client checks each finished page for a
 * URL carrying a clientId parameter. On finding one it stores the ID in the shared service client,
 * posts an event on the application bus and closes the screen.
 */
package com.im.discovertv;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;

public class WebViewActivity extends Activity {

    private WebView _webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.im.discovertv.core.R.layout.activity_web_view);

        SetupActionBar();

        String URL = getIntent().getStringExtra("LINK");
        // Defaults to false, so only callers that set the extra get client ID capture.
        boolean IsSky = getIntent().getBooleanExtra("IsSky", false);

        _webView = (WebView)findViewById(com.im.discovertv.core.R.id.webViewActivity);
        // The chrome client handles browser UI such as dialogs and progress, and setting a view
        // client makes link navigation load inside this WebView.
        _webView.setWebChromeClient(new WebChromeClient());
        if(IsSky){
            _webView.setWebViewClient(new SkyWebClient());
        }
        else
        {
            _webView.setWebViewClient(new WebViewClient());
        }
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.loadUrl(URL);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Crashlytics.setString("Current_Activity", "WebView");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.im.discovertv.core.R.menu.menu_web_view, menu);
        return true;
    }

    private void SetupActionBar()
    {
        //remove items from action bar
        ActionBar ab = getActionBar();

        // The title is hidden and replaced by the shared default action bar layout, centered and
        // wrapped to its content; home and up are disabled so the bar offers no up navigation.
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(com.im.discovertv.core.R.layout.actionbar_default, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        ab.setCustomView(v, lp);
        ab.setTitle("");

        ab.setHomeButtonEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    public class SkyWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(url.contains("https://discovertvapp/?clientId="))
            {
                // find clientId
                String clientId = url.substring(url.indexOf("clientId=")+9);

                MyApplication application = (MyApplication)getApplication();
                application.GetServiceClient().StoreSkyClientID(clientId);
                // The event is posted after the ID is stored, so subscribers reading the client
                // see the new value.
                application.GetEventBus().post("SKY_CLIENT_ID");
                finish();
            }
        }
    }
}
