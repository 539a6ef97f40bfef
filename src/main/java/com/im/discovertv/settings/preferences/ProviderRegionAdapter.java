/*
 * Lists TV platforms, BBC regions or ITV regions as rows, choosing among them by a type code of 0,
 * 1 or 2, with a radio image marking the current choice. The constructor seeds all three
 * selections from the hosting ProviderRegionActivity's public fields, so that activity must set
 * them before the adapter is built. It then asks the service client for data, and the list stays
 * empty until a success callback stores the data and refreshes. Tapping a row replaces the
 * selection for the current type and rebinds every row; callers read the choices back through the
 * getters.
 */
package com.im.discovertv.settings.preferences;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.im.discovertv.MyApplication;
import com.im.discovertv.core.R;
import com.im.model.Platform;
import com.im.model.RTServiceClientException;
import com.im.model.Region;
import com.im.model.Regions;
import com.im.serviceclient.RTServiceClient;

public class ProviderRegionAdapter extends RecyclerView.Adapter<ProviderRegionAdapter.ViewHolder>
{
    private Activity _activity;
    private RecyclerView _recyclerView;
    /**
     * Filled only for type 0, and null until the platforms arrive.
     */
    private Platform[] _platforms;
    /**
     * Holds both the bbc and itv arrays; type 1 reads one and type 2 reads the other.
     */
    private Regions _regions;
    /**
     * 0 means platforms, 1 BBC regions and 2 ITV regions; any other value makes no request and
     * leaves the list empty, since none of the switches has a default.
     */
    private int _type;

    /**
     * Selections are kept as names, not positions, and each row's name is compared with them
     * ignoring case when it is bound.
     */
    private String _selectedPlatform;
    private String _selectedBbcRegion;
    private String _selectedItvRegion;

    /**
     * Each getter returns the name last tapped for its type, or the activity's value if no row of
     * that type was tapped.
     */
    public String GetSelectedPlatform()         { return _selectedPlatform; }
    public String GetSelectedBbcRegion()        { return _selectedBbcRegion; }
    public String GetSelectedItvRegion()        { return _selectedItvRegion; }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView txtViewTitle;
        private ImageView selectedBtn;

        public ViewHolder(View itemLayoutView, Context ctx)
        {
            super(itemLayoutView);
            txtViewTitle = (TextView) itemLayoutView.findViewById(R.id.cell_providerregion_name);
            txtViewTitle.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/Montserrat-Regular.ttf"));

            selectedBtn = (ImageView) itemLayoutView.findViewById(R.id.cell_providerregion_selector);
        }
    }

    // Constructor
    public ProviderRegionAdapter(Activity activity, int type, RTServiceClient serviceClient, RecyclerView recyclerView)
    {
        _recyclerView = recyclerView;
        _activity = activity;
        _type = type;
        // The cast throws ClassCastException if the activity passed in is any other class.
        _selectedPlatform = ((ProviderRegionActivity)_activity).CurrentPlatform;
        _selectedBbcRegion = ((ProviderRegionActivity)_activity).CurrentBBCRegion;
        _selectedItvRegion = ((ProviderRegionActivity)_activity).CurrentITVRegion;

        // Do we want providers or regions
        switch (type)
        {
            case 0: // Platforms
                serviceClient.GetPlatforms(new RTServiceClient.OnPlatformReceived()
                {
                    @Override
                    public void Success(Platform[] platforms)
                    {
                        _platforms = platforms;
                        // Refreshing here makes getItemCount report the new length and rebinds
                        // every row with the received names.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void Failed(RTServiceClientException e)
                    {
                        // On failure the data stays null, so the count stays zero and the list
                        // shows no rows.
                        if (_activity != null)
                            MyApplication.DisplayErrorDialog(e, _activity);

                    }
                });
                break;
            case 1:
            // Both region types make the same request and differ only in which array they read
            // afterwards.
            case 2: // Regions
                serviceClient.GetRegions(new RTServiceClient.OnRegionsReceived()
                {
                    @Override
                    public void Success(Regions regions)
                    {
                        _regions = regions;
                        notifyDataSetChanged();
                    }

                    @Override
                    public void Failed(RTServiceClientException e)
                    {
                        if (_activity != null)
                            MyApplication.DisplayErrorDialog(e, _activity);

                    }
                });
                break;
        }

    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // inflate the new cell
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_provideregion, parent, false);

        // Create the new cell
        ViewHolder viewHolder = new ViewHolder(itemLayoutView, _activity);

        // Add a click handle
        itemLayoutView.setOnClickListener(new OnClick());

        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position)
    {
        // Set the information per region / platform
        switch (_type)
        {
            case 0:
                if (_platforms != null)
                {
                    // The count comes from this same array, so the position stays within its
                    // bounds.
                    Platform platform = _platforms[position];
                    // Names are shown upper-cased, but the match below ignores case, so a stored
                    // selection of "north" still marks a row named "North".
                    viewHolder.txtViewTitle.setText(platform.Name.toUpperCase());

                    // Set the selected version
                    if (platform.Name.equalsIgnoreCase(_selectedPlatform))
                        viewHolder.selectedBtn.setImageDrawable(ContextCompat.getDrawable(_activity, R.drawable.img_radio_full));
                    else
                        viewHolder.selectedBtn.setImageDrawable(ContextCompat.getDrawable(_activity, R.drawable.img_radio_empty));
                }
                break;
            case 1:
                if (_regions != null)
                {
                    Region region = _regions.bbc[position];
                    viewHolder.txtViewTitle.setText(region.Name.toUpperCase());

                    // Set the selected version
                    if (region.Name.equalsIgnoreCase(_selectedBbcRegion))
                        viewHolder.selectedBtn.setImageDrawable(ContextCompat.getDrawable(_activity, R.drawable.img_radio_full));
                    else
                        viewHolder.selectedBtn.setImageDrawable(ContextCompat.getDrawable(_activity, R.drawable.img_radio_empty));
                }
                break;
            case 2:
                if (_regions != null)
                {
                    Region region = _regions.itv[position];
                    viewHolder.txtViewTitle.setText(region.Name.toUpperCase());

                    // Set the selected version
                    if (region.Name.equalsIgnoreCase(_selectedItvRegion))
                        viewHolder.selectedBtn.setImageDrawable(ContextCompat.getDrawable(_activity, R.drawable.img_radio_full));
                    else
                        viewHolder.selectedBtn.setImageDrawable(ContextCompat.getDrawable(_activity, R.drawable.img_radio_empty));
                }
                break;
        }
    }

    // Return the size of your data-set (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        // Zero both before the data arrives and for an unknown type, so the list is empty in
        // either case.
        int count = 0;
        // Count the items per region / platform
        switch (_type)
        {
            case 0:
                if (_platforms != null)
                    count = _platforms.length;
                break;
            case 1:
                if (_regions != null)
                    count = _regions.bbc.length;
                break;
            case 2:
                if (_regions != null)
                    count = _regions.itv.length;
                break;
        }
        return count;
    }



    public class OnClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Get the child position
            int pos = _recyclerView.getChildPosition(v);
            // A row tapped again while the list rebinds has no position yet.
            if (pos == RecyclerView.NO_POSITION)
                return;

            // Do we want providers or regions
            switch (_type)
            {
                // Only the selection for this adapter's type changes; the full refresh that
                // follows redraws every radio image, so the old choice shows empty and the new one
                // full.
                case 0: // Platforms
                    _selectedPlatform = _platforms[pos].Name;
                    break;
                case 1: // BBC Regions
                    _selectedBbcRegion = _regions.bbc[pos].Name;
                    break;
                case 2: // ITV Regions
                    _selectedItvRegion = _regions.itv[pos].Name;
                    break;
            }

            // Ensure the information is updated
            notifyDataSetChanged();
        }
    }
}
