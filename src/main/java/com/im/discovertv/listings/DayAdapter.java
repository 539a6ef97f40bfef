/*
 * Shows the listings' day strip, where each entry of data is a millisecond timestamp held as a
 * string. The first PAST_DAYS positions are past days, followed by today and then future days.
 * Rows read YESTERDAY, TODAY, TOMORROW or a formatted date. The row at the recycler's CurrentIndex
 * gets bold dark-blue text and a visible bar. A tap reports the row's position to the
 * ListingsFragment callback and sends an analytics event. UpdatePosition and UpdateSelected
 * restyle rows that are already on screen directly, without rebinding.
 */
package com.im.discovertv.listings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.im.discovertv.core.R;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.ListingsMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("InflateParams")
public class DayAdapter extends RecyclerView.Adapter<DayAdapter.ViewHolder> {
    /**
     * Each entry is parsed with Long.parseLong when its row shows a formatted date.
     */
    public String[] data;

    private Context context;
    private Typeface DayTypeFace;
    private Typeface SelectedTypeFace;
    private LinearLayoutManager _layoutManager;
    private DayRecyclerView _recyclerView;
    private View _lastSelectedView;
    private final View.OnClickListener mOnClickListener;
    private ListingsFragment.OnDayChanged _onDayChanged;

    /**
     * Past days show the day number and the short weekday, future days the full weekday name; both
     * are upper-cased when bound.
     */
    private SimpleDateFormat PastDayFormat = new SimpleDateFormat("dd EEE");
    private SimpleDateFormat FutureDayFormat = new SimpleDateFormat("EEEE");

    public DayAdapter(String[] days, Context context, DayRecyclerView recyclerView, ListingsFragment.OnDayChanged onDayChanged) {
        data = days;
        this.context = context;
        DayTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf");
        SelectedTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Bold.ttf");

        _layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        _recyclerView = recyclerView;
        _onDayChanged = onDayChanged;
        // One listener instance is shared by every row.
        mOnClickListener = new OnClickDayListener(context, recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate your layout and pass it to view holder
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.daycell, null);
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);

        itemLayoutView.setOnClickListener(mOnClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        // Styling on bind follows CurrentIndex, so a recycled row never keeps an old highlight.
        if( position == _recyclerView.CurrentIndex ) {
            viewHolder.txtViewTitle.setTypeface(SelectedTypeFace);
            viewHolder.txtViewTitle.setTextColor(context.getResources().getColor(R.color.RT_Dark_Blue));
            viewHolder.selectedDayBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.txtViewTitle.setTypeface(DayTypeFace);
            viewHolder.txtViewTitle.setTextColor(Color.WHITE);
            viewHolder.selectedDayBar.setVisibility(View.INVISIBLE);
        }

        // Picks the label from the position alone. Example with PAST_DAYS at 7: positions 0–5 show
        // something like "05 MON", 6 shows YESTERDAY, 7 TODAY, 8 TOMORROW, and 9 onward the full
        // weekday.
        if( position == ListingsMetrics.PAST_DAYS - 1 ) {
                viewHolder.txtViewTitle.setText("YESTERDAY");
            } else if( position < ListingsMetrics.PAST_DAYS ) {
                Date date = new Date();
                date.setTime(Long.parseLong(data[position]));
                viewHolder.txtViewTitle.setText(PastDayFormat.format(date).toUpperCase());
            } else if( position == ListingsMetrics.PAST_DAYS + 1  )
                viewHolder.txtViewTitle.setText("TOMORROW");
            else if( position == ListingsMetrics.PAST_DAYS ) {
                viewHolder.txtViewTitle.setText("TODAY");
            } else {
                Date date = new Date();
                date.setTime(Long.parseLong(data[position]));
                viewHolder.txtViewTitle.setText(FutureDayFormat.format(date).toUpperCase());
        }

    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    /**
     * Only rows on screen have a view; for an off-screen position nothing changes here, and
     * onBindViewHolder styles the row from CurrentIndex when it appears.
     */
    public void UpdatePosition(int position ) {
        if( _layoutManager != null ){
            View v = _layoutManager.findViewByPosition(position);
            if(v != null) UpdateSelected(v);
        }
    }

    /**
     * Highlights the given row and resets the row highlighted by the previous call. A row
     * highlighted only through onBindViewHolder never passed through here, so the row at
     * CurrentIndex is also reset when it is not the one being selected. The given view is
     * remembered last, so the next call can reset it.
     */
    public void UpdateSelected(View view ) {



        TextView text = (TextView)view.findViewById(R.id.DayText);
        text.setTypeface(SelectedTypeFace);
        text.setTextColor(context.getResources().getColor(R.color.RT_Dark_Blue));
        view.findViewById(R.id.SelectedDayBar).setVisibility(View.VISIBLE);

        if( _lastSelectedView != null ) {
            TextView lastText = (TextView)_lastSelectedView.findViewById(R.id.DayText);
            lastText.setTypeface(DayTypeFace);
            lastText.setTextColor(Color.WHITE);
            View lastDayBar = _lastSelectedView.findViewById(R.id.SelectedDayBar);
            lastDayBar.setVisibility(View.INVISIBLE);
        }

        // Adapter position of the newly selected view, compared with CurrentIndex to decide
        // whether that row needs resetting.
        int pos = _recyclerView.getChildAdapterPosition(view);
        if( pos != _recyclerView.CurrentIndex ) {

            // Null when the CurrentIndex row is off screen; that row is styled on its next bind
            // instead.
            ViewHolder holder = (ViewHolder)_recyclerView.findViewHolderForPosition(_recyclerView.CurrentIndex);
            if( holder != null  ) {
                text = holder.txtViewTitle;
                text.setTypeface(DayTypeFace);
                text.setTextColor(Color.WHITE);
                holder.selectedDayBar.setVisibility(View.INVISIBLE);
            }

        }

        _lastSelectedView = view;
    }



    public static class ViewHolder extends RecyclerView.ViewHolder  {

        public TextView txtViewTitle;
        public View selectedDayBar;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            txtViewTitle = (TextView) itemLayoutView.findViewById(R.id.DayText);
            selectedDayBar = itemLayoutView.findViewById(R.id.SelectedDayBar);
        }
    }

    public class OnClickDayListener implements View.OnClickListener {

        private Context _context;
        private DayRecyclerView _recyclerView;

        public OnClickDayListener(Context context, DayRecyclerView recyclerView ) {

            _context = context;
            _recyclerView = recyclerView;
        }

        @Override
        public void onClick(View view) {
            // Adapter position of the tapped row; the callback decides what happens, and this
            // listener does no restyling itself.
            int itemPosition = _recyclerView.getChildPosition(view);
            _onDayChanged.Changed(itemPosition);

            // Google Analytics
            GoogleTagManager.TrackEvent( _context.getString(R.string.GA_Event_Listings), _context.getString(R.string.GA_Event_Listings_Day), Integer.toString(itemPosition));
        }

    }
}
