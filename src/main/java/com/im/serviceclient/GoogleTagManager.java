/*
 * Static wrapper over Tag Manager. Initialise stores the TagManager and its DataLayer in static
 * fields. TrackScreen and TrackEvent push an event map to that data layer and dispatch it at once.
 * Initialise must run first, because until then both fields are null and any tracking call throws
 * NullPointerException.
 */
package com.im.serviceclient;

import android.content.Context;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.im.discovertv.core.R;

import java.util.HashMap;
import java.util.Map;

public class GoogleTagManager {

    private static TagManager TAGMANAGER;
    private static DataLayer DATALAYER;

    public static void Initialise(Context ctx, String CONTAINER_ID) {
        TAGMANAGER = TagManager.getInstance(ctx);
        TAGMANAGER.setVerboseLoggingEnabled(true);


        // Loads the container with the given id, using the bundled default container resource
        // until a saved or downloaded version is available.
        TAGMANAGER.loadContainerPreferNonDefault(CONTAINER_ID,R.raw.gtm_default_container);

        DATALAYER = TAGMANAGER.getDataLayer();
    }

    public static void TrackScreen(String name) {
        Map<String, Object> customDataLayer = new HashMap<String, Object>();
        customDataLayer.put("screenName", name);// The name of your screen.

        // Pushes the event named GA_View with its screenName value.
        DATALAYER.pushEvent("GA_View", customDataLayer);

        // Sends any queued hits now instead of waiting for the next periodic dispatch.
        TAGMANAGER.dispatch();
    }

    public static void TrackEvent(String category, String action, String label) {
        Map<String, Object> customDataLayer = new HashMap<String, Object>();
        customDataLayer.put("eventCategory", category);
        customDataLayer.put("eventAction", action);
        customDataLayer.put("eventLabel", label);
        // Pushes the event named GA_Event with its category, action and label, then dispatches at
        // once like TrackScreen.
        DATALAYER.pushEvent("GA_Event", customDataLayer);

        TAGMANAGER.dispatch();
    }

}
