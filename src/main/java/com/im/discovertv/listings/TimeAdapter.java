/*
 * Supplies the labels for the horizontal time bar. Each entry is a string like "3:PM", and
 * onBindViewHolder turns it into an hour label and a half-hour label by splicing ":00" and ":30"
 * into the colon. Every created cell uses the same Open Sans font, which is loaded once per
 * adapter.
 */
package com.im.discovertv.listings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.im.discovertv.core.R;

import java.text.SimpleDateFormat;

@SuppressLint("InflateParams")
public class TimeAdapter extends RecyclerView.Adapter<TimeAdapter.ViewHolder> {
    private Typeface TimeTypeFace;
    private String[] data;
	private SimpleDateFormat hourFormat = new SimpleDateFormat("h");
	private SimpleDateFormat typeFormat = new SimpleDateFormat("a");
    
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView hourTxtViewTitle;
        public TextView halfHourTxtViewTitle;

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);
            hourTxtViewTitle = (TextView)itemLayoutView.findViewById(R.id.TimeHourText);
            halfHourTxtViewTitle = (TextView)itemLayoutView.findViewById(R.id.TimeHalfHourText);
        }
    }
    
    public TimeAdapter(String[] dateData, Context ctx)
    {
        data = dateData;
        // The typeface is loaded from assets once here and shared by every cell, not reloaded per
        // view.
        TimeTypeFace = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Semibold.ttf");
    }
    
    // Create new views (invoked by the layout manager)
    @Override
    public TimeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType){
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.timecell,null);
 
        // create ViewHolder
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        
        viewHolder.halfHourTxtViewTitle.setTypeface(TimeTypeFace);
        viewHolder.hourTxtViewTitle.setTypeface(TimeTypeFace);
        
        return viewHolder;        
    }
    
    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
    	String time = data[position];
    	// "3:PM" becomes "3:00PM" here and "3:30PM" below. Upper-casing makes the marker capital
    	// even where the locale writes it in lower case.
    	String hourStr = time.replace(":", ":00");
        viewHolder.hourTxtViewTitle.setText(hourStr.toUpperCase());
        String halfHourStr = time.replace(":", ":30");
        viewHolder.halfHourTxtViewTitle.setText(halfHourStr.toUpperCase());
    }
 
    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount(){
        // One cell per hourly entry, so totalDays × 24 as built by the fragment.
        return data.length;
    }
}
