/*
 * Adapter that shows the homepage categories of a DiscoveryContent as titled cells with a coloured
 * marker, and keeps a ViewPager and the category RecyclerView in step. A tap on a cell records its
 * title as the selected one, moves the pager to the same position and scrolls the list to it.
 * SetSelected records a selection by index, and UpdateSelected recolours the currently attached
 * cells, giving the selected title its category colour and the others light gray, and reports the
 * selection to Google Tag Manager. Known titles map to fixed colour resources, and any other title
 * uses the "Other" colour.
 */
package com.im.discovertv.discovery;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.im.discovertv.core.R;
import com.im.model.Category;
import com.im.model.DiscoveryContent;
import com.im.serviceclient.GoogleTagManager;

public class DiscoveryCategoryAdapter extends RecyclerView.Adapter<DiscoveryCategoryAdapter.ViewHolder>
{

    /**
     * Source of the categories; only its Homepage list is read, and getItemCount treats a null
     * object or list as empty.
     */
    private DiscoveryContent _data;

    private ViewPager _viewPager;

    private RecyclerView _recyclerView;

    private Context _context;

    /**
     * Title of the selected category; compared case-insensitively with the displayed labels in
     * UpdateSelected.
     */
    private String _selected;

    public DiscoveryCategoryAdapter(DiscoveryContent data, Context ctx, ViewPager viewPager, RecyclerView recyclerView)
    {
        _data = data;
        _context = ctx;
        _viewPager = viewPager;
        _recyclerView = recyclerView;

        // One click listener instance is shared by every cell created in onCreateViewHolder.
        mOnClickListener = new OnClickCategory();
    }

    @Override
    // Create new views (invoked by the layout manager)
    public DiscoveryCategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Get the Category Layout and inflate it to a viewholder
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_category, null);
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);

        itemLayoutView.setOnClickListener(mOnClickListener);

        return viewHolder;

    }


    @Override
    // Replace the contents of a view (invoked by the layout manager)
    public void onBindViewHolder(DiscoveryCategoryAdapter.ViewHolder viewHolder, int position)
    {
        // The position indexes Homepage directly, so cell order follows the list order.
        Category category = this._data.Homepage.get(position);

        viewHolder.title.setTypeface(Typeface.createFromAsset(_context.getAssets(), "fonts/Montserrat-Regular.ttf"));

        // Labels are shown upper-cased, which is why later comparisons against titles use
        // equalsIgnoreCase.
        viewHolder.title.setText(category.Title.toUpperCase());

        // get the marker that indicates which category is selected and fill it according to the theme color
        if (category.Title.equalsIgnoreCase("10 Best Today")) {

            viewHolder.marker.setBackgroundColor(ContextCompat.getColor(_context, R.color.RT_Category_10BestToday));

        } else if (category.Title.equalsIgnoreCase("5 Best Free Films")) {

            viewHolder.marker.setBackgroundColor(ContextCompat.getColor(_context, R.color.RT_Category_5BestFilms));

        } else if (category.Title.equalsIgnoreCase("Coming Soon")) {

            viewHolder.marker.setBackgroundColor(ContextCompat.getColor(_context, R.color.RT_Category_ComingSoon));

        } else if (category.Title.equalsIgnoreCase("10 On Demand")) {

            viewHolder.marker.setBackgroundColor(ContextCompat.getColor(_context, R.color.RT_Category_10OnDemand));

        } else if (category.Title.equalsIgnoreCase("10 Best Catch-up")) {

            viewHolder.marker.setBackgroundColor(ContextCompat.getColor(_context, R.color.RT_Category_10BestCatchup));

        } else {

            viewHolder.marker.setBackgroundColor(ContextCompat.getColor(_context, R.color.RT_Category_Other));

        }

    }

    @Override
    public int getItemCount() {
        return this._data != null && this._data.Homepage != null ? this._data.Homepage.size() : 0;
    }

    /**
     * The value must be a valid index into Homepage; an empty or null list leaves the previous
     * selection unchanged.
     */
    public void SetSelected(int value)
    {
        if (_data.Homepage != null && _data.Homepage.size() > 0) {
            _selected = _data.Homepage.get(value).Title;
        }
    }

    // Update the textview's color of the currently categories that is scrolled on the screen
    public void UpdateSelected()
    {
        // Walks only the cells currently attached to the RecyclerView, not the whole data set.
        for (int i = 0; i < _recyclerView.getChildCount(); i++) {

            View childView = _recyclerView.getChildAt(i);
            TextView childTextView = ((TextView) childView.findViewById(R.id.discovery_category_titleLbl));

            // The label text is upper-case while _selected may hold the original title from
            // SetSelected, so the match ignores case: "COMING SOON" matches "Coming Soon".
            if (((TextView)childView.findViewById(R.id.discovery_category_titleLbl)).getText().toString().equalsIgnoreCase(_selected)) {

                String title =  ((TextView)childView.findViewById(R.id.discovery_category_titleLbl)).getText().toString();

                Log.d("DTV", title);

                // A screen view is reported each time a matching cell is found, so calling
                // UpdateSelected repeatedly reports the same category again.
                GoogleTagManager.TrackScreen(_context.getString(R.string.GA_Event_Discovery) + " - " + title);

                if (title.equalsIgnoreCase("10 Best Today")) {

                    childTextView.setTextColor(ContextCompat.getColor(_context, R.color.RT_Category_10BestToday));

                } else if (title.equalsIgnoreCase("5 Best Free Films")) {

                    childTextView.setTextColor(ContextCompat.getColor(_context, R.color.RT_Category_5BestFilms));

                } else if (title.equalsIgnoreCase("Coming Soon")) {

                    childTextView.setTextColor(ContextCompat.getColor(_context, R.color.RT_Category_ComingSoon));

                } else if (title.equalsIgnoreCase("10 On Demand")) {

                    childTextView.setTextColor(ContextCompat.getColor(_context, R.color.RT_Category_10OnDemand));

                } else if (title.equalsIgnoreCase("10 Best Catch-up")) {

                    childTextView.setTextColor(ContextCompat.getColor(_context, R.color.RT_Category_10BestCatchup));

                } else {

                    childTextView.setTextColor(ContextCompat.getColor(_context, R.color.RT_Category_Other));

                }

            } else {

                ((TextView)childView.findViewById(R.id.discovery_category_titleLbl)).setTextColor(ContextCompat.getColor(_context, R.color.RT_Light_Gray));

            }
        }

    }

    /**
     * Caches the title label and colour marker of a cell so binding does not look them up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView title;

        public View marker;

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);

            title = (TextView)itemLayoutView.findViewById(R.id.discovery_category_titleLbl);
            marker = itemLayoutView.findViewById(R.id.discovery_category_marker);
        }
    }

    // Listen to the onclick event for each category
    private final OnClickCategory mOnClickListener;
    public class OnClickCategory implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // The adapter position of the tapped cell is used for both the pager page and the list
            // scroll, so pages and categories share indices.
            int position = _recyclerView.getChildAdapterPosition(v);

            TextView tv = (TextView)v.findViewById(R.id.discovery_category_titleLbl);
            _selected = tv.getText().toString();

            _viewPager.setCurrentItem(position, true);

            _recyclerView.smoothScrollToPosition(position);

        }
    }

}
