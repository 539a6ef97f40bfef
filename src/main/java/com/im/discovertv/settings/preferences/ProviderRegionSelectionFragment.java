/*
 * Shows a list for a single choice (platform, BBC region or ITV region, picked by TYPE) and
 * returns the adapter's selections to the host activity. The list is a RecyclerView built in code,
 * placed in a frame container, and fed by a ProviderRegionAdapter that receives TYPE and the
 * service client. Apply writes all three selections into the ProviderRegionActivity fields and
 * pops the back stack. This returns to ProviderRegionFragment, which redraws its buttons from
 * those fields.
 */
package com.im.discovertv.settings.preferences;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.discovertv.helpers.DividerItemDecoration;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.RTServiceClient;

public class ProviderRegionSelectionFragment extends Fragment 
{
	/**
	 * Has to be set before onCreateView, where it is read once to configure the adapter and choose
	 * the tracked screen.
	 */
	public int TYPE;	// 0 - platform, 1 - bbc, 2 - itv
	
	private TextView _title;
	private Button _applyBtn;
	private RecyclerView _recyclerView;
	private ProviderRegionAdapter _adapter;
	private RelativeLayout _layout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
              Bundle savedInstanceState) 
	{
		_layout = (RelativeLayout) inflater.inflate(R.layout.fragment_provider_region_selection, container, false);
		
		_title = (TextView) _layout.findViewById(R.id.providerregionSelection_title);
		_applyBtn = (Button) _layout.findViewById(R.id.providerregionselection_saveBtn);
		
		FrameLayout recyclerContainer = (FrameLayout) _layout.findViewById(R.id.providerregionselection_recyclerview_frame);

		MyApplication app = (MyApplication)this.getActivity().getApplication();
		RTServiceClient serviceClient = app.GetServiceClient();
		
		// The list is created in code and added to the frame rather than inflated from the layout.
		_recyclerView = new RecyclerView(this.getActivity());
		_recyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(), R.drawable.divider));
		_recyclerView.setItemAnimator(new DefaultItemAnimator());
		_recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false));
		
		// The adapter receives TYPE, the service client and the RecyclerView itself.
		_adapter = new ProviderRegionAdapter(getActivity(), TYPE, serviceClient, _recyclerView);
		_recyclerView.setAdapter(_adapter);

		recyclerContainer.addView(_recyclerView);
		
		_title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));
		_applyBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf"));
		
		_applyBtn.setOnClickListener(new OnClickApply());
		
		// A TYPE outside 0 to 2 tracks no screen.
		switch(TYPE)
		{
		case 0:
        	GoogleTagManager.TrackScreen(getString(R.string.GA_Provider_Screen));
			break;
		case 1:
        	GoogleTagManager.TrackScreen(getString(R.string.GA_BBCRegion_Screen));
			break;
		case 2:
        	GoogleTagManager.TrackScreen(getString(R.string.GA_ITVRegion_Screen));
			break;
		}
		
		return _layout;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
        Crashlytics.setString("Current_Fragment", "ProviderRegionSelection");
	}
	
	public class OnClickApply implements View.OnClickListener
	{
		
		@Override
		public void onClick(View v) 
		{
	    	Crashlytics.setString("Last_UI_Action", "Click_Apply");
			
			((ProviderRegionActivity)getActivity()).CurrentPlatform = _adapter.GetSelectedPlatform();
			((ProviderRegionActivity)getActivity()).CurrentBBCRegion = _adapter.GetSelectedBbcRegion();
			((ProviderRegionActivity)getActivity()).CurrentITVRegion = _adapter.GetSelectedItvRegion();
			
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// popBackStack is asynchronous. When it completes, the back stack count reaches 0 and
			// ProviderRegionFragment's listener shows and repopulates its layout.
			fm.popBackStack();
			
			ft.commit();
		}
		
	};

}
