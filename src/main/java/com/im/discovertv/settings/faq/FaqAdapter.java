package com.im.discovertv.settings.faq;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.im.discovertv.core.R;

import java.lang.reflect.Field;

/**
 * Lists question/answer pairs read from string resources by row index. At most one row, held in
 * _selected (-1 for none), shows its answer and the light-blue background.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.ViewHolder>
{
    private int _selected = -1;
    private Activity _parentActivity;
    private RecyclerView _recyclerView;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView questionTxt;
        private TextView anwserTxt;

        public ViewHolder(View itemLayoutView, Context ctx)
        {
            super(itemLayoutView);
            questionTxt = (TextView) itemLayoutView.findViewById(R.id.faq_question);
            anwserTxt = (TextView) itemLayoutView.findViewById(R.id.faq_answer);

            questionTxt.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/Montserrat-Regular.ttf"));
            anwserTxt.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Regular.ttf"));
        }
    }

    // Constructor
    public FaqAdapter(Activity activity, RecyclerView recyclerView)
    {
        _parentActivity = activity;
        _recyclerView = recyclerView;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // inflate the new cell
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_faq, parent, false);

        // Create the new cell
        ViewHolder viewHolder = new ViewHolder(itemLayoutView, _parentActivity);

        // Add a click handle
        itemLayoutView.setOnClickListener(new OnClick());

        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        // Row 3 reads the resources named faq_Q3 and faq_A3.
        String resQ = "faq_Q" + Integer.toString(position);
        String resA = "faq_A" + Integer.toString(position);
        String question = _parentActivity.getResources().getString(getResId(resQ, R.string.class), R.string.class);
        String answer = _parentActivity.getResources().getString(getResId(resA, R.string.class), R.string.class);

        // Set the information
        holder.questionTxt.setText(question);
        // Selection is reapplied on every bind because recycled rows keep whatever state the click
        // handler last gave them.
        holder.anwserTxt.setText(answer);
        // Highlight the selected cell in light-blue
        if (_selected == position)
        {
            holder.anwserTxt.setVisibility(View.VISIBLE);
            holder.itemView.setBackgroundColor(_parentActivity.getResources().getColor(R.color.RT_Light_Blue));
        }
        else
        {
            holder.anwserTxt.setVisibility(View.GONE);
            holder.itemView.setBackgroundColor(_parentActivity.getResources().getColor(R.color.black));
        }
    }

    /**
     * Must match the string resources: 25 rows need faq_Q0 to faq_Q24 and faq_A0 to faq_A24.
     */
    @Override
    public int getItemCount()
    {
        // Return the size of your itemsData (invoked by the layout manager)
        return 25;
    }

    /**
     * Looks up a generated resource ID by field name. Returns -1 if the field does not exist or
     * cannot be read.
     */
    public static int getResId(String resName, Class<?> c)
    {
        try
        {
            Field idField = c.getDeclaredField(resName);
            // The field is static, so the object passed to getInt is ignored.
            return idField.getInt(idField);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    public class OnClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Clear all elements
            for (int i = 0; i < getItemCount(); i++)
            {
                // Get the child
                View view = _recyclerView.getChildAt(i);
                // i is a child index, not an adapter position. Past the attached rows getChildAt
                // returns null, so only visible rows are reset.
                if (view != null)
                {
                    // Hide the text and change colour of each child
                    view.findViewById(R.id.faq_answer).setVisibility(View.GONE);
                    view.setBackgroundColor(_parentActivity.getResources().getColor(R.color.black));
                }
            }
            // A previous selection held off screen is rebound before it is shown again.
            if (_selected != -1)
                notifyItemChanged(_selected);

            // Get the position of this selection
            int position = _recyclerView.getChildPosition(v);
            TextView answer = (TextView) v.findViewById(R.id.faq_answer);

            // Set the changes in appearance and set the new selection
            if (_selected == position)
            {
                // The loop above already hid this row's answer, so a second tap only clears the
                // selection.
                _selected = -1;
            }
            else
            {
                answer.setVisibility(View.VISIBLE);
                v.setBackgroundColor(_parentActivity.getResources().getColor(R.color.RT_Light_Blue));
                _selected = position;
            }
        }
    }
}
