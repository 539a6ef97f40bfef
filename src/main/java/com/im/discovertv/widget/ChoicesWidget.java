package com.im.discovertv.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.im.discovertv.core.R;
import com.im.model.DiscoveryContent;
import com.im.model.RTServiceClientException;
import com.im.model.TileDTO;
import com.im.serviceclient.RTServiceClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;

/**
 * The widget is only updated when new content is received or when this class
 * finishes downloading the icons that are displayed in the widget.
 */
public class ChoicesWidget extends AppWidgetProvider {
	/**
	 * Static fields persist for the life of the process. The system creates a new provider object
	 * for each broadcast, so instance fields start empty every time.
	 */
	private static DiscoveryContent _content;
	
    private RTServiceClient _serviceClient;
    private ImageLoader _imageLoader = ImageLoader.getInstance();
    
    private Context _context;
    private AppWidgetManager _appWidgetManager;
    private int[] _appWidgetIds;
    
    /**
     * Counts tile images that have been requested but have not yet completed, failed or been
     * cancelled. The image listener refreshes the widget when this returns to zero.
     */
    public static int PENDING = 0;
    /**
     * Keyed by the tile's original ImageUrl, not by the resized URL that was actually requested.
     */
    public static HashMap<String, Bitmap> images = new HashMap<String,Bitmap>();
    
    private static EventBus _eventBus = new EventBus();

    static RemoteViews getWidgetView(Context context, int appWidgetId){
    	return new RemoteViews(context.getPackageName(), R.layout.choices_widget);
    }
    
    static EventBus getEventBus(){
    	return _eventBus;
    }
    
    static DiscoveryContent getDiscoveryContent(){
    	return _content;
    }
    
    /**
     * Stores the context, manager and ids so the image listener can call onUpdate again once the
     * last image has arrived.
     */
    private void getData(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
    	if(_serviceClient == null){
    		String baseUrl = context.getResources().getString(R.string.base_url);
    		String webUrl = context.getResources().getString(R.string.web_url);
    		_serviceClient = new RTServiceClient(baseUrl, webUrl, _eventBus);
    	}
    	
    	_context = context;
    	_appWidgetManager = appWidgetManager;
    	_appWidgetIds = appWidgetIds;
    	
    	_serviceClient.GetDiscovery(new Date(), new RTServiceClient.OnDiscoveryReceived() {
			@Override
			public void Success(DiscoveryContent content) {
				_content = content;
				
				// Only the WireTiles of the first homepage entry are used. An empty Homepage list
				// throws at this point.
				for(TileDTO tile : _content.Homepage.get(0).WireTiles){
					// Set the options for the image loader
					ImageListener listener = new ImageListener();
					DisplayImageOptions options = DisplayImageOptions.createSimple();
					ImageSize targetSize = new ImageSize(100, 100);
					// Requests a 100x100 cropped copy of the image. targetSize matches it, so the
					// loader decodes at that size.
					String imgUrl = RTServiceClient.ResizeImageUrl(tile.ImageUrl, 100, 100, "crop");
					listener.Url = tile.ImageUrl;
					
					// Get the image	
					_imageLoader.loadImage(imgUrl, targetSize, options, listener);
					ChoicesWidget.PENDING++;
					
					// Trigger widget update
					onUpdate(context, appWidgetManager, appWidgetIds);
				}
				
			}

			@Override
			public void Failed(RTServiceClientException exception) {
			}
		});
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        final int N = appWidgetIds.length;
        
        // If we've not got all the data then request it
        if(_content == null){
        	getData(context, appWidgetManager, appWidgetIds);
        }
        else{
	        for (int i=0; i<N; i++) {
	            int appWidgetId = appWidgetIds[i];
	
	            // Build update for the list
	            RemoteViews remoteViews = updateWidgetListView(context, appWidgetIds[i]);
	            
	            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	        }
	        
	        super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
    
    // setting up the adapter to the xml element
    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
     
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.choices_widget);
     
        // setting up the intent that starts the ChoicesWidgetService, which will
        // provide the views for this collection.
        Intent svcIntent = new Intent(context, ChoicesWidgetService.class);
        // passing app widget id to that RemoteViewsFactory
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // setting a unique Uri to the intent so each widget gets its own intent
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // setting the intent to the remote adapter of the widget
        remoteViews.setRemoteAdapter(R.id.widget_listview, svcIntent);
        // the empty view is displayed when the collection has no items. It should be in the same layout used to instantiate the RemoteViews
        // object above.
        remoteViews.setEmptyView(R.id.widget_listview, R.id.list_item);
     
        return remoteViews;
    }
    
    private class ImageListener implements ImageLoadingListener{
    	public String Url = "";
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			Log.d("DTV", "Started");
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			Log.d("DTV", "Failed");
			if(--PENDING == 0){
				onUpdate(_context, _appWidgetManager, _appWidgetIds);
			}
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			Log.d("DTV", "Complete");
			// Url is assigned by getData before loading starts; the empty default is used only if
			// it was never set.
			images.put(Url, loadedImage);
			PENDING--;
			
			// If we have all the images then we can update the widget
			if(PENDING == 0){
				// Uses the context and ids captured by the most recent getData call.
				onUpdate(_context, _appWidgetManager, _appWidgetIds);
			}
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			Log.d("DTV", "Cancelled");
			if(--PENDING == 0){
				onUpdate(_context, _appWidgetManager, _appWidgetIds);
			}
		}
    }
    
    @Override
    public void onEnabled(Context context) {
    	
    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	Date now = new Date();
    	// 10000 ms interval: the first alarm fires 10 s after enabling, then every 10 s. RTC
    	// alarms do not wake the device, so they wait until it is awake.
    	long interval = 10000;
    	long firstTime = now.getTime();
    	firstTime += interval;
    	Intent i = new Intent(context, WidgetAutoScroller.class);
    	// onDisabled must build the same intent with request code 100 so that cancel matches this
    	// PendingIntent.
    	PendingIntent widgetAutoScroll = PendingIntent.getBroadcast(context, 100, i, 0);
    	alarmManager.setRepeating(AlarmManager.RTC, firstTime, interval, widgetAutoScroll);
    	
    	super.onEnabled(context);
    }
    
	@Override
    public void onDisabled(Context context) {
    	
		Intent i = new Intent(context, WidgetAutoScroller.class);
    	PendingIntent widgetAutoScroll = PendingIntent.getBroadcast(context, 100, i, 0);
    	
    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	alarmManager.cancel(widgetAutoScroll);
    	
    	super.onDisabled(context);
    }
}
