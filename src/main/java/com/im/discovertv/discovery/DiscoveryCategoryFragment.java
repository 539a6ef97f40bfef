package com.im.discovertv.discovery;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.model.TileDTO;
import com.im.serviceclient.DeviceMetrics;
import com.im.serviceclient.RTServiceClient;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.List;

public class DiscoveryCategoryFragment extends Fragment
{

    private RTServiceClient _serviceClient;

    private EventBus _eventBus;
    private List<TileDTO> _tileData;

    private RecyclerView _contentView;

    private DiscoveryContentAdapter _contentAdapter;

    private GridLayoutManager _contentLayoutManager;

    private FrameLayout _layout;

    private float _scale;
    private float _width;

    /**
     * Must be called before the first layout pass, because Initiate hands _tileData to the
     * adapter.
     */
    public void SetData(List<TileDTO> data)
    {
        _tileData = data;
    }

    /**
     * Fragment Lifecycle Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered once per attach, like the unregister in onDetach, so a view rebuilt without
        // detaching does not register again.
        _eventBus = ((MyApplication)getActivity().getApplication()).GetEventBus();
        _eventBus.register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        MyApplication app = (MyApplication)getActivity().getApplication();

        _scale = app.Scale();

        _serviceClient = app.GetServiceClient();


        _layout = (FrameLayout)inflater.inflate(R.layout.fragment_discovery_category, container, false);
        // A rebuilt view starts empty, so its first layout pass must fill it even at the old width.
        _width = 0;


        // Global layout fires on every layout pass, including the one caused by Initiate adding
        // views. Comparing widths rebuilds only when the size actually changes and prevents an
        // endless rebuild loop.
        _layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (_layout != null && _width != _layout.getWidth())
                {
                    _width = _layout.getWidth();
                    Initiate();
                }
            }
        });

        return _layout;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Work around for a bug in Android 4.0.4
        outState.putString("Dummy", "Crash work around for Android 4.0.4");
        super.onSaveInstanceState(outState);
    }


    @Subscribe
    public void changeEvent(String e)
    {
        if ((e.equalsIgnoreCase("WATCHLIST_UPDATED") ||
                e.equalsIgnoreCase("LOGGED_IN")) &&
                _contentAdapter != null)
        {
            _contentAdapter.notifyDataSetChanged();
        }
    }

    // This method is important of Rotation to update the UI to new screen size
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Initiate();
    }

    /**
     * Private Methods
     */

    private void Initiate()
    {
        // Every call discards the previous RecyclerView and adapter and builds new ones for the
        // current _width.
        _layout.removeAllViews();

        _contentView = new RecyclerView(getActivity());

        // Note: using a GridLayoutManager (>1) with a custom SpanSize for the first item of the
        // the recycle view to have detail view as a full size of the view in the dual panel mode in
        // tablet
        _contentLayoutManager = new GridLayoutManager(getActivity(),
                                                      (DeviceMetrics.IsTablet(getActivity()) && _width >= 800)? 2 : 1,
                                                      GridLayoutManager.VERTICAL, false);

        _contentLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // In two-column mode the first tile spans both columns. For example, a 1024-wide
                // tablet gets item 0 at full width and then pairs of tiles. Below 800, or on
                // phones, every item takes the single column.
                return (position == 0 && DeviceMetrics.IsTablet(getActivity()) && _width >= 800) ? 2 : 1;
            }
        });

        _contentView.setLayoutManager(_contentLayoutManager);

        _contentView.setItemAnimator(new DefaultItemAnimator());
        _contentAdapter = new DiscoveryContentAdapter(_tileData, getActivity(), _scale, _contentView, _width, _serviceClient);
        _contentView.setAdapter(_contentAdapter);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        _layout.addView(_contentView, params);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Registered in onCreate. Unregistering here stops bus events from reaching a detached
        // fragment.
        _eventBus.unregister(this);
        _eventBus = null;

        if (_contentLayoutManager != null)
            _contentLayoutManager.removeAllViews();

        if (_contentView != null)
            _contentView.removeAllViews();

        // Views and the adapter's data are cleared before the fields are nulled, so nothing keeps
        // the old tiles reachable through this fragment.
        if (_contentAdapter != null)
            _contentAdapter.ClearData();

        if (_layout != null)
            _layout.removeAllViews();

        _layout = null;

        _contentLayoutManager = null;
        _tileData = null;
        _contentView = null;

    }

}
