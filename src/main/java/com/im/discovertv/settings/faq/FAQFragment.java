/*
 * Builds the FAQ screen: it inflates a layout holding a title and a frame, creates a vertical
 * RecyclerView in code, attaches a FaqAdapter tied to that same RecyclerView, and places the list
 * inside the frame. On every resume it records the fragment name for crash reports. When the view
 * is created on a tablet, it also passes the FAQ screen name to GoogleTagManager.TrackScreen.
 */
package com.im.discovertv.settings.faq;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.core.R;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.GoogleTagManager;

public class FAQFragment extends Fragment
{
    private FaqAdapter _adapter;

    private RecyclerView _recyclerView;
    private TextView _title;

    public FAQFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This runs on every resume, so the crash-report key names this fragment again after the
        // user returns from another screen.
        Crashlytics.setString("Current_Fragment", "FAQ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create the layout
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_faq, container, false);

        // Get the handles for views
        _title = (TextView) linearLayout.findViewById(R.id.faq_title);

        // Initialise the view
        _recyclerView = new RecyclerView(getActivity());
        _recyclerView.setItemAnimator(new DefaultItemAnimator());
        _recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Create and set the adapter
        _adapter = new FaqAdapter(getActivity(), _recyclerView);
        // The adapter is given the same RecyclerView it is set on, because its click handler reads
        // that view's children and positions; the two must stay paired.
        _recyclerView.setAdapter(_adapter);

        // Add the recyclerview to the view
        FrameLayout recyclerContainer = (FrameLayout) linearLayout.findViewById(R.id.faq_recyclerview_frame);
        // The RecyclerView is created in code rather than in the layout, so it only appears once
        // it is added to this frame.
        recyclerContainer.addView(_recyclerView);

        // Update the fonts
        _title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));

        // Is device a tablet ?
        if (DeviceMetrics.IsTablet(getActivity()))
            GoogleTagManager.TrackScreen(getString(R.string.GA_FAQ_Screen));

        // The layout was inflated with attachToRoot false, so the framework attaches the returned
        // view to the container itself.
        return linearLayout;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
