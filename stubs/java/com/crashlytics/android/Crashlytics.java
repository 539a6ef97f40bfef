// Stand-in for the Crashlytics crash-report kit, which no package registry serves. It does not
// report anything; it keeps the keys it is given in a static map that tests can read (getKey)
// and clear (clearRecorded()).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Crashlytics extends Kit {

    private static final Map<String, Object> keys = Collections.synchronizedMap(new HashMap<String, Object>());

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    /** Test hook: value stored under the key, or null. */
    public static Object getKey(String key) {
        return keys.get(key);
    }

    /** Test hook: forgets all keys. */
    public static void clearRecorded() {
        keys.clear();
    }
}
