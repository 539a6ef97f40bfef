// Stand-in for the tag manager data layer (that SDK is served by no package registry). Nothing
// is sent anywhere: every event is kept, in order, in the static list `pushed` that tests can read
// (cleared by clearRecorded()), as its data plus "event" -> name.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {

    public static final String EVENT_KEY = "event";

    /** Test hook: every event pushed, oldest first (copies). */
    public static final List<Map<String, Object>> pushed =
            Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    DataLayer() {
    }

    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(update);
        copy.put(EVENT_KEY, eventName);
        pushed.add(copy);
    }

    /** Test hook: empties `pushed`. */
    public static void clearRecorded() {
        pushed.clear();
    }
}
