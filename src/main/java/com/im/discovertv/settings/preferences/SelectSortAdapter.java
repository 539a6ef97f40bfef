/*
 * Backs a RecyclerView where the user picks and orders channels. TV and radio each keep a user
 * list, an other list and a combined list that holds the user channels first and the others after
 * them. UpdateChannels loads all of these lists, ToggleSwitch chooses TV or radio, and
 * FilterChannels builds filtered copies that onBindViewHolder and getItemCount prefer while they
 * are set. Drags reach onItemMove through ItemTouchHelperAdapter, and the add/remove button's
 * OnClickAddRemove moves a channel across the user/other boundary. Both edits reorder the combined
 * list in place and update the split lists, so comparing a row index with the user list size tells
 * which section a row belongs to.
 */
package com.im.discovertv.settings.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.im.discovertv.core.R;
import com.im.discovertv.helpers.ItemTouchHelperAdapter;
import com.im.discovertv.helpers.OnStartDragListener;
import com.im.model.Channel;
import com.im.serviceclient.GoogleTagManager;

import java.util.ArrayList;
import java.util.List;

public class SelectSortAdapter extends RecyclerView.Adapter<SelectSortAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    private List<Channel> _userTvChannels;
    private List<Channel> _otherTvChannels;
    /**
     * Combined list for TV: user channels first, then the others, so any row below the user list
     * size is a user channel.
     */
    private List<Channel> _allTvChannels;
    private List<Channel> _userRadioChannels;
    private List<Channel> _otherRadioChannels;
    private List<Channel> _allRadioChannels;

    /**
     * Chooses the TV lists when true and the radio lists when false, for binding, counting,
     * dragging and clicking.
     */
    private boolean _IsTV = true;
    private OnStartDragListener _dragListener;
    private RecyclerView _recyclerView;
    private Context _context;

    /**
     * Set only while a non-empty filter text is active, and replaced together; when null, the
     * unfiltered lists of the current mode are shown.
     */
    private List<Channel> _filteredUserChannels;
    private List<Channel> _filteredOtherChannels;
    private List<Channel> _filteredAllChannels;

    // Constructor
    public SelectSortAdapter(Context ctx, OnStartDragListener dragStartListener, RecyclerView recyclerView) {
        // The context supplies fonts and toasts, and the RecyclerView is used later to find child
        // positions and views.
        _context = ctx;
        _dragListener = dragStartListener;
        _recyclerView = recyclerView;
    }

    /**
     * Returns the same list that drags and clicks mutate, so it reflects the user's current choice
     * and order.
     */
    public List<Channel> getUserTVChannels() {
        return _userTvChannels;
    }

    public List<Channel> getUserRadioChannels() {
        return _userRadioChannels;
    }

    @Override
    public SelectSortAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the cell's root layout params are not taken from the
        // RecyclerView.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_selectsort, null);


        // Create a ViewHolder to hold view references
        return new SelectSortAdapter.ViewHolder(itemLayoutView, _context);
    }

    /**
     * Switches between TV and radio and redraws; filtered lists, if any, are left unchanged and
     * still take precedence.
     */
    public void ToggleSwitch(boolean IsChecked) {
        _IsTV = IsChecked;
        notifyDataSetChanged();
    }

    /**
     * The user and other lists are kept by reference and mutated later, while the combined lists
     * are new copies built user-first; for example, 3 user and 5 other TV channels give 8 rows, of
     * which rows 0 to 2 are user channels.
     */
    public void UpdateChannels(List<Channel> userTvChannels, List<Channel> userRadioChannels, List<Channel> otherTvChannels, List<Channel> otherRadioChannels, boolean IsTV) {
        _IsTV = IsTV;
        _userTvChannels = userTvChannels;
        _otherTvChannels = otherTvChannels;

        // Create master list
        _allTvChannels = new ArrayList<>();
        _allTvChannels.addAll(userTvChannels);
        _allTvChannels.addAll(otherTvChannels);

        _userRadioChannels = userRadioChannels;
        _otherRadioChannels = otherRadioChannels;

        // Create master list
        _allRadioChannels = new ArrayList<>();
        _allRadioChannels.addAll(userRadioChannels);
        _allRadioChannels.addAll(otherRadioChannels);

        notifyDataSetChanged();
    }

    /**
     * Filters the current mode's user and other lists separately; a null or empty text clears the
     * filter and returns to the unfiltered lists.
     */
    public void FilterChannels(CharSequence s) {
        List<Channel> uChannels, oChannels;

        if (_IsTV) {
            uChannels = _userTvChannels;
            oChannels = _otherTvChannels;
        }
        else {
            uChannels = _userRadioChannels;
            oChannels = _otherRadioChannels;
        }

        if (s != null && s.length() > 0) {
            List<Channel> filUChannels = new ArrayList<>();
            for (Channel c : uChannels)
                if (c.Name.toLowerCase().contains(s.toString().toLowerCase()) || (c.EpgChannel != null && c.EpgChannel.contains(s.toString()))) {
                    filUChannels.add(c);
                }

            List<Channel> filOChannels = new ArrayList<>();
            for (Channel c : oChannels)
                if (c.Name.toLowerCase().contains(s.toString().toLowerCase()) || (c.EpgChannel != null && c.EpgChannel.contains(s.toString()))) {
                    filOChannels.add(c);
                }

            _filteredUserChannels = filUChannels;
            _filteredOtherChannels = filOChannels;
            // The filtered combined list also puts user matches first, so the same
            // position-versus-size rule works for filtered rows.
            _filteredAllChannels = new ArrayList<>();
            _filteredAllChannels.addAll(filUChannels);
            _filteredAllChannels.addAll(filOChannels);
        }
        else {
            _filteredUserChannels = null;
            _filteredOtherChannels = null;
            _filteredAllChannels = null;
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final SelectSortAdapter.ViewHolder viewHolder, final int position) {
        List<Channel> allChannels;
        List<Channel> userChannels;

        // Filtered lists win regardless of the TV/radio flag.
        if (_filteredAllChannels!=null){
            allChannels = _filteredAllChannels;
            userChannels = _filteredUserChannels;
        }
        else if (_IsTV) {
            allChannels = _allTvChannels;
            userChannels = _userTvChannels;
        }
        else {
            allChannels = _allRadioChannels;
            userChannels = _userRadioChannels;
        }

        // The lists are null before UpdateChannels; getItemCount returns 0 then, so this guard is
        // not normally reached with null.
        if (allChannels != null) {
            Channel channel = allChannels.get(position);
            viewHolder.txtViewName.setText(channel.Name);
            if (channel.EpgChannel != null)
                viewHolder.txtViewNumber.setText(channel.EpgChannel);
            else
                viewHolder.txtViewNumber.setText("");

            // Rows inside the user section show the remove icon, and the rest show plus.
            if (position < userChannels.size())
                viewHolder.addRemoveBtn.setBackgroundResource(R.drawable.remove);
            else
                viewHolder.addRemoveBtn.setBackgroundResource(R.drawable.plus);

            // Dragging is offered only on the unfiltered view, because onItemMove works on the
            // unfiltered lists of the current mode.
            if (_filteredAllChannels == null) {
                viewHolder.dragHandle.setVisibility(View.VISIBLE);
                viewHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Starts the drag on touch down and returns false, so the event still
                        // passes on to the view.
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            _dragListener.onStartDrag(viewHolder);
                        }
                        return false;
                    }
                });
            }
            else {
                viewHolder.dragHandle.setVisibility(View.GONE);
            }

            // A new listener is set on each bind, and it reads the holder's position at click time
            // rather than the position bound here.
            viewHolder.addRemoveBtn.setOnClickListener(new OnClickAddRemove(viewHolder, _recyclerView));
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        List<Channel> allChannels;
        List<Channel> userChannels;
        List<Channel> otherChannels;

        if (_IsTV) {
            allChannels = _allTvChannels;
            userChannels = _userTvChannels;
            otherChannels = _otherTvChannels;
        }
        else {
            allChannels = _allRadioChannels;
            userChannels = _userRadioChannels;
            otherChannels = _otherRadioChannels;
        }

        Channel channel = allChannels.get(fromPosition);
        allChannels.remove(fromPosition);
        // Removing before inserting shifts the rows between the two positions by one, which
        // matches what notifyItemMoved tells the view.
        allChannels.add(toPosition, channel);

        notifyItemMoved(fromPosition, toPosition);

        //moved from user channels to other channels
        if (fromPosition < userChannels.size() && toPosition >= userChannels.size()){

            userChannels.remove(channel);
            otherChannels.add(toPosition - userChannels.size(), channel);
        }

        //moved from other channels to user channels
        else if (fromPosition >= userChannels.size() && toPosition < userChannels.size()){
            otherChannels.remove(channel);
            // When a channel enters the user section, toPosition is used directly as its index in
            // the user list.
            userChannels.add(toPosition, channel);
        }

        //other case -where the channel is moved inside the user channels
        else if (fromPosition <= userChannels.size() && toPosition < userChannels.size()) {
            userChannels.remove(channel);
            userChannels.add(toPosition, channel);
        }

        //other case -where the channel is moved inside the other channels
        else if (fromPosition >= userChannels.size() && toPosition >= userChannels.size()) {
            otherChannels.remove(channel);
            otherChannels.add(toPosition - userChannels.size(), channel);
        }

        if (_IsTV) {
            _allTvChannels = allChannels;
            _userTvChannels = userChannels;
            _otherTvChannels = otherChannels;
        }
        else {
            _allRadioChannels = allChannels;
            _userRadioChannels = userChannels;
            _otherRadioChannels = otherChannels;
        }

        // Keep the button in sync with the new position
        LinearLayoutManager layoutManger = (LinearLayoutManager) _recyclerView.getLayoutManager();
        View Child = layoutManger.findViewByPosition(fromPosition);
        Button addBtn = (Button) Child.findViewById(R.id.selectsort_addremoveBtn);
        if (addBtn != null) {

            if (toPosition > userChannels.size() && fromPosition <= userChannels.size())
                addBtn.setBackgroundResource(R.drawable.plus);
            else if (fromPosition >= userChannels.size() - 1 && toPosition < userChannels.size())
                addBtn.setBackgroundResource(R.drawable.remove);
        }

        // Returning true reports the move as done, so the touch helper keeps the view where it was
        // dropped.
        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public int getItemCount() {
        if (_filteredAllChannels != null)
            return _filteredAllChannels.size();

        if (_IsTV) {
            if (_allTvChannels != null)
                return _allTvChannels.size();
            else return 0;
        } else {
            if (_allRadioChannels != null)
                return _allRadioChannels.size();
            else return 0;
        }
    }

    /**
     * Looks up the cell's four views once and applies the asset fonts to the two text views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txtViewName;
        private TextView txtViewNumber;
        private Button dragHandle;
        private Button addRemoveBtn;

        public ViewHolder(View itemLayoutView, Context ctx) {
            super(itemLayoutView);
            txtViewName = (TextView) itemLayoutView.findViewById(R.id.selectsort_channelname);
            txtViewName.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/Montserrat-Regular.ttf"));
            txtViewNumber = (TextView) itemLayoutView.findViewById(R.id.selectsort_channelnumer);
            txtViewNumber.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Regular.ttf"));
            addRemoveBtn = (Button) itemLayoutView.findViewById(R.id.selectsort_addremoveBtn);
            dragHandle = (Button) itemLayoutView.findViewById(R.id.selectsort_dragHandle);
        }

        /**
         * Returns the displayed channel name, or an empty string when the name view was not found.
         */
        public String getName() {
            return (txtViewName != null) ? txtViewName.getText().toString() : "";
        }
    }

    /**
     * An inner class, so it reads and edits the adapter's current lists and mode on each click.
     */
    public class OnClickAddRemove implements View.OnClickListener {
        private ViewHolder _viewHolder;
        private RecyclerView _recyclerView;

        public OnClickAddRemove(ViewHolder view, RecyclerView recyclerView) {
            _viewHolder = view;
            _recyclerView = recyclerView;
        }

        @Override
        public void onClick(View v) {
            Crashlytics.setString("Last_UI_Action", "Click_AddRemove");

            // Read on each click, so the position reflects any moves made since the row was bound.
            int position = _recyclerView.getChildPosition(_viewHolder.itemView);

            List<Channel> allChannels;
            List<Channel> userChannels;
            List<Channel> otherChannels;

            if (_IsTV) {
                allChannels = _allTvChannels;
                userChannels = _userTvChannels;
                otherChannels = _otherTvChannels;
            }
            else {
                allChannels = _allRadioChannels;
                userChannels = _userRadioChannels;
                otherChannels = _otherRadioChannels;
            }

            Channel channel;
            // Filtered list: move the channel between the filtered user and other lists
            if (_filteredAllChannels != null) {
                channel = _filteredAllChannels.get(position);
                // Filtered user channel to filtered other channel
                if (position < _filteredUserChannels.size()) {
                    _filteredUserChannels.remove(channel);
                    _filteredOtherChannels.add(channel);
                    _filteredAllChannels.remove(position);
                    // The user list has already shrunk, so inserting at its new size makes the
                    // channel the first filtered other row; with 2 filtered user matches, clicking
                    // row 0 inserts at 1 and moves 0 to 1.
                    _filteredAllChannels.add(_filteredUserChannels.size(), channel);
                    notifyItemMoved(position, _filteredUserChannels.size());

                    _viewHolder.addRemoveBtn.setBackgroundResource(R.drawable.plus);
                }
                // Other channel to user channel
                else {
                    _filteredOtherChannels.remove(channel);
                    _filteredAllChannels.remove(position);
                    _filteredAllChannels.add(_filteredUserChannels.size(), channel);
                    _filteredUserChannels.add(channel);
                    // The channel is inserted at the old user size and the list then grows, so the
                    // target is size-1.
                    notifyItemMoved(position, _filteredUserChannels.size() - 1);

                    _viewHolder.addRemoveBtn.setBackgroundResource(R.drawable.remove);
                }

                // Find the respecitve channel, the button works on the unfiltered list
                position = allChannels.indexOf(channel);
            }

            // For unfiltered list
            // User channel goes to other channle
            if (position < userChannels.size()) {
                Channel c = allChannels.get(position);
                userChannels.remove(position);
                otherChannels.add(c);
                allChannels.remove(position);
                allChannels.add(userChannels.size(), c);
                // While filtered, only the filtered rows above are shown and moved.
                if (_filteredAllChannels == null)
                    notifyItemMoved(position, userChannels.size());
                _viewHolder.addRemoveBtn.setBackgroundResource(R.drawable.plus);

                // Records the removal as an analytics event and confirms it with a toast.
                GoogleTagManager.TrackEvent("Select & Sort","Remove", c.Name);
                Toast.makeText(_context, c.Name + " Removed", Toast.LENGTH_SHORT).show();
            }
            // Other channel becomes user channel
            else {
                // An other channel is placed just after the last user row and appended to the user
                // list; with 3 user channels, clicking row 6 inserts at 3 and moves 6 to 3.
                Channel c = allChannels.get(position);
                otherChannels.remove(c);
                allChannels.remove(position);
                allChannels.add(userChannels.size(),c);
                userChannels.add(c);
                if (_filteredAllChannels == null)
                    notifyItemMoved(position, userChannels.size() - 1);
                _viewHolder.addRemoveBtn.setBackgroundResource(R.drawable.remove);

                GoogleTagManager.TrackEvent("Select & Sort","Add", c.Name);
                Toast.makeText(_context, c.Name + " Added", Toast.LENGTH_SHORT).show();
            }

            // The lists were mutated in place, so these assignments store the same objects back
            // into the mode's fields.
            if (_IsTV) {
                _allTvChannels = allChannels;
                _userTvChannels = userChannels;
                _otherTvChannels = otherChannels;
            }
            else {
                _allRadioChannels = allChannels;
                _userRadioChannels = userChannels;
                _otherRadioChannels = otherChannels;
            }
        }
    }
}
