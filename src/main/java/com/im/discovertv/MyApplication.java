/*
 * Holds process-wide state. It builds the event bus and service client once, restores the saved
 * user context, recorded and downloaded items and notifications from private files, and prunes old
 * cached listings. It subscribes to string events on its own bus and writes the matching piece of
 * client state back to disk. SaveFile and LoadFile are a matched pair that store one serialized
 * String per file, and static helpers show simple alert dialogs.
 */
package com.im.discovertv;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.im.model.RTServiceClientException;
import com.im.model.UserContext;
import com.im.model.ValidationFailure;
import com.im.serviceclient.GoogleTagManager;
import com.im.serviceclient.ListingsMetrics;
import com.im.serviceclient.RTServiceClient;
import com.im.serviceclient.UrbanAirshipManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyApplication extends Application {

    private EventBus _eventBus;
    private RTServiceClient _serviceClient;
    private UrbanAirshipManager _urbanAirshipManager;

    public float Scale() { return getResources().getDisplayMetrics().density;}

    public UrbanAirshipManager getUrbanAirshipManager() { return _urbanAirshipManager; }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getBaseContext());
        ImageLoader.getInstance().init(config);

        // Initialise Google Tag Manager
        GoogleTagManager.Initialise(getBaseContext(), getResources().getString(com.im.discovertv.core.R.string.google_tag_manager_key));

        // The bus must exist before the service client, which receives it in its constructor;
        // registering this object afterwards lets onEventChanged receive posts from the client.
        _eventBus = new EventBus();

        String baseURL = getResources().getString(com.im.discovertv.core.R.string.base_url);
        String webURL = getResources().getString(com.im.discovertv.core.R.string.web_url);
        _serviceClient = new RTServiceClient(baseURL, webURL, _eventBus);
        _eventBus.register(this);

        float originalDensity = getResources().getDisplayMetrics().density;
        // Example: 2.625 is 13.125 steps of 0.2, rounds to 13 and becomes 2.6; 1.5 gives 7.5,
        // rounds to 8 and becomes 1.6. The result is written into the metrics object held by
        // getResources, so later reads there and in Scale see the rounded value.
        float newDensity = Math.round(originalDensity / 0.2f) * 0.2f; //round to nearest .2

        getResources().getDisplayMetrics().density = newDensity;

        LoadUserContext();


        _urbanAirshipManager = new UrbanAirshipManager(this);

        if (_urbanAirshipManager.IsEnabled()) {
            _urbanAirshipManager.Enable();
        }

        // Saved recorded and downloaded lists are handed to the client only when their files hold
        // text; an empty result from LoadFile leaves the client as constructed.
        String recorded = LoadFile("SkyRecorded");
        if(recorded!=null && !recorded.isEmpty()){
            _serviceClient.SetRecordedWithString(recorded);
        }
        String downloaded = LoadFile("SkyDownloaded");
        if(downloaded!=null && !downloaded.isEmpty()) {
            _serviceClient.SetDownloadedWithString(downloaded);
        }

        //Add saved notifications to notification registry
        String app_notifications_map=LoadFile("NotificationsMapData");
        String app_notifications_data=LoadFile("NotificationsData");
        // Notifications are restored only when both the map and the list were saved, so the
        // manager is not given one without the other.
        if(app_notifications_data!=null && app_notifications_data.length()>0 &&
                app_notifications_map!=null && app_notifications_map.length()>0){
            _serviceClient.getRTNotificationManager().setNotificationMap(app_notifications_map);
            _serviceClient.getRTNotificationManager().setNotifications(app_notifications_data);
        }

        DeleteExpiredListings();


    }

    public RTServiceClient GetServiceClient(){
        return _serviceClient;
    }
    public EventBus GetEventBus(){
        return _eventBus;
    }

    /**
     * Receives every String posted on the bus. Each event first saves the user context, then a
     * matching name, compared ignoring case, persists one more piece of client state; other names
     * stop after the context save.
     */
    @Subscribe
    public void onEventChanged(String eventType){
        Crashlytics.setString("Last_Event", eventType);

        SaveUserContext();
        if(eventType.equalsIgnoreCase("Store_SkyClientId")){
            SaveFile("SkyClientId", _serviceClient.GetSkyClientID());
        } else if (eventType.equalsIgnoreCase("Store_Recorded")){
            SaveFile("SkyRecorded", _serviceClient.GetRecordedString());
        }else if (eventType.equalsIgnoreCase("Store_Downloaded")){
            SaveFile("SkyDownloaded", _serviceClient.GetDownloadedString());
        }else if (eventType.equalsIgnoreCase("Store_Notifications")){
            //save to application memory
            SaveFile("NotificationsMapData",new Gson().toJson(_serviceClient.getRTNotificationManager().getNotificationMap()));
            SaveFile("NotificationsData", new Gson().toJson(_serviceClient.getRTNotificationManager().getNotifications()));
        }else if (eventType.equalsIgnoreCase("Invalidate_Stored_Listings")){
            DeleteFilesContaining("ListingsPeriod");
        }
    }


    /**
     * Writes one String through Java serialization into a private file, replacing earlier content.
     * Errors are only logged with the file name, so callers get no signal that the save failed.
     */
    public void SaveFile(String filename, String object){
        try {
            FileOutputStream fileOut = openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fileOut);
            os.writeObject(object);
            os.close();
            fileOut.close();
        } catch (Exception e) {
            Log.e("DTV", filename);
        }
    }

    /**
     * Reads back a String written by SaveFile. Any failure, including a missing file or a stored
     * object that is not a String, is logged and returns an empty string, so callers test for
     * emptiness rather than null.
     */
    public String LoadFile(String filename)
    {
        String object;
        try
        {
            FileInputStream fileIn = openFileInput(filename);
            ObjectInputStream is = new ObjectInputStream(fileIn);
            object = (String) is.readObject();
            is.close();
            fileIn.close();
        }catch(Exception ex)
        {
            Log.e("DTV", "ERROR LOADING FILE");
            object = "";
        }
        return object;
    }

    public void DeleteFile(String filename){
        deleteFile(filename);
    }

    private void LoadSkyClientId(){
        String data = LoadFile("SkyClientId");
        if(data != null){
            _serviceClient.StoreSkyClientID(data);
        }
    }
    public void SaveUserContext()
    {
        Gson gson = new Gson();
        String obj = gson.toJson(_serviceClient.GetUserContext());
        SaveFile("UserContext", obj);
    }

    /**
     * Empty saved text makes Gson return null, so nothing is applied; otherwise the client
     * receives the context, then the stored client ID, then a watchlist request, in that order.
     */
    public void LoadUserContext()
    {
        String data = LoadFile("UserContext");
        if(data!=null)
        {
            Gson gson = new GsonBuilder().create();
            UserContext cxt = gson.fromJson(data, UserContext.class);
            if(cxt!=null) {
                _serviceClient.SetUserContext(cxt);
                LoadSkyClientId();
                _serviceClient.GetWatchlist();
            }
        }
    }

    /**
     * Matches by substring, so every private file whose name contains the fragment is deleted.
     */
    public void DeleteFilesContaining(String name)
    {
        String files[] =fileList();
        for(String lp : files){
            if(lp.contains(name)) {
                DeleteFile(lp);
            }
        }
    }


    /**
     * Deletes cached listings dated before a cutoff. Example: with t at 10:00 UTC, t %
     * DAY_MILLISECONDS is ten hours, so subtracting it gives that day's midnight UTC, and
     * PAST_DAYS whole days are taken off before the daylight-savings adjustment.
     */
    private void DeleteExpiredListings()
    {
        String files[] =fileList();

        Date StartDate = new Date();
        long t = new Date().getTime();

        long startOfDay = ListingsMetrics.DAY_MILLISECONDS  * ListingsMetrics.PAST_DAYS; //Remove days before current date
        startOfDay = t - (t % ListingsMetrics.DAY_MILLISECONDS) - startOfDay;

        StartDate.setTime(startOfDay);

        StartDate = ListingsMetrics.AdjustDateForDaylightSavings(StartDate);
        for(String lp : files)
        {

            if(lp.contains("ListingsPeriod"))
            {

                // The ListingsPeriod- prefix and then the TV- or Radio- part are stripped, leaving
                // the date text up to the next hyphen for parsing.
                String f = lp.replace("ListingsPeriod-","");

                if(f.contains("TV")) {
                    f = f.replace("TV-", "");
                }
                else {
                    f = f.replace("Radio-","");
                }
                String s = f.substring(0, f.indexOf("-"));
                // The pattern follows the layout of Date.toString, and the English locale keeps
                // day and month names parseable on devices set to other languages.
                DateFormat dateFormat = new SimpleDateFormat("E MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
                try {
                    Date date = dateFormat.parse(s);
                    if(date.getTime() < StartDate.getTime())
                    {
                        DeleteFile(lp);
                    }
                }
                catch (Exception ex)
                {
                    // A file whose date fails to parse is kept.
                    Log.d("DTV", "Failed Date");
                }
            }
        }
    }

    /**
     * Does nothing when ctx is null; the dialog can be cancelled or closed with its single Ok
     * button.
     */
    public static void DisplayDialog(String title, String message, Context ctx)
    {
        if(ctx!=null) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx);
            dlgAlert.setMessage(message);
            dlgAlert.setTitle(title);
            dlgAlert.setCancelable(true);
            dlgAlert.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            dlgAlert.create().show();
        }
    }

    /**
     * Message precedence is the first ErrorMessages entry, else Message, else the default text,
     * and validation failure messages are then appended one per line. Example: empty
     * ErrorMessages, a Message and two failures give three lines. A null exception shows the
     * default text.
     */
    public static void DisplayErrorDialog(RTServiceClientException e, Context ctx)
    {

        String title = "Error";
        String message = "Oops, something went wrong";

        if(e!=null)
        {
            if(e.ErrorMessages!=null && e.ErrorMessages.size()>0)
            {
                message = e.ErrorMessages.get(0);
            }
            else if(e.Message!=null)
            {
                message = e.Message;
            }
            if(e.ValidationFailures!=null && e.ValidationFailures.size() > 0)
            {
                for(ValidationFailure f : e.ValidationFailures)
                {
                    message += "\n" + f.ErrorMessage;
                }
            }
        }
        DisplayDialog(title, message, ctx);
    }
}
