// Stand-in for the Fabric SDK entry point, which no package registry serves: Fabric.with just
// records the kits it is given (readable by tests through getKits / getKit).
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {

    /** Every kit passed to with(...), in order. Test hook; cleared by reset(). */
    private static final List<Kit> kits = Collections.synchronizedList(new ArrayList<Kit>());

    private static volatile Fabric instance;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... newKits) {
        if (newKits != null) {
            for (Kit kit : newKits) {
                if (kit != null) {
                    kit.onStart(context);
                    kits.add(kit);
                }
            }
        }
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /** The most recently started kit of the given type, or null. */
    public static <T extends Kit> T getKit(Class<T> type) {
        synchronized (kits) {
            for (int i = kits.size() - 1; i >= 0; i--) {
                Kit kit = kits.get(i);
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }

    /** Test hook: a copy of all kits started so far. */
    public static List<Kit> getKits() {
        synchronized (kits) {
            return new ArrayList<Kit>(kits);
        }
    }

    /** Test hook: forgets all kits. */
    public static void reset() {
        kits.clear();
        instance = null;
    }
}
