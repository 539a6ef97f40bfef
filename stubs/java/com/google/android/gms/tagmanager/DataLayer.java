// Stand-in for the tag manager data layer (that SDK is served by no package registry). Nothing
// is sent anywhere: every push is kept, in order, in the static list `pushed` that tests can read
// (cleared by clearRecorded()). pushEvent(name, data) is kept as data plus "event" -> name.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {

    public static final String EVENT_KEY = "event";

    /** Test hook: every map pushed, oldest first (copies). */
    public static final List<Map<String, Object>> pushed =
            Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private final Map<String, Object> state = new HashMap<String, Object>();

    DataLayer() {
    }

    public void push(Map<String, Object> update) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        if (update != null) {
            copy.putAll(update);
        }
        synchronized (state) {
            state.putAll(copy);
        }
        pushed.add(copy);
    }

    public void push(String key, Object value) {
        push(mapOf(key, value));
    }

    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        if (update != null) {
            copy.putAll(update);
        }
        copy.put(EVENT_KEY, eventName);
        push(copy);
    }

    /** The latest value pushed under key, or null. */
    public Object get(String key) {
        synchronized (state) {
            return state.get(key);
        }
    }

    /** Builds a map from alternating keys and values. */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("expected an even number of arguments");
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    /** Test hook: empties `pushed`. */
    public static void clearRecorded() {
        pushed.clear();
    }
}
