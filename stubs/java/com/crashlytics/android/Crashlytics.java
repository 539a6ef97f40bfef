// Stand-in for the Crashlytics crash-report kit, which no package registry serves. It does not
// report anything; it keeps the keys, log lines and exceptions it is given in static collections
// that tests can read (keys, logs, exceptions) and clear (clearRecorded()).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {

    /** Custom keys, last value wins. Test hook. */
    public static final Map<String, Object> keys =
            Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    /** Log lines passed to log(...). Test hook. */
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());

    /** Throwables passed to logException(...). Test hook. */
    public static final List<Throwable> exceptions =
            Collections.synchronizedList(new ArrayList<Throwable>());

    public Crashlytics() {
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static void setBool(String key, boolean value) {
        keys.put(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        keys.put("user_identifier", identifier);
    }

    public static void log(String message) {
        logs.add(message);
    }

    public static void logException(Throwable throwable) {
        exceptions.add(throwable);
    }

    /** Test hook: value stored under the key, or null. */
    public static Object getKey(String key) {
        return keys.get(key);
    }

    /** Test hook: forgets all keys, logs and exceptions. */
    public static void clearRecorded() {
        keys.clear();
        logs.clear();
        exceptions.clear();
    }
}
