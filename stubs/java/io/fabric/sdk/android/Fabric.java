// Stand-in for the Fabric SDK entry point, which no package registry serves: Fabric.with just
// records the kits it is given (readable by tests through getKit).
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {

    /** Every kit passed to with(...), in order. */
    private static final List<Kit> kits = Collections.synchronizedList(new ArrayList<Kit>());

    private static final Fabric instance = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... newKits) {
        Collections.addAll(kits, newKits);
        return instance;
    }

    /** Test hook: the most recently started kit of the given type, or null. */
    public static <T extends Kit> T getKit(Class<T> type) {
        synchronized (kits) {
            for (int i = kits.size() - 1; i >= 0; i--) {
                if (type.isInstance(kits.get(i))) {
                    return type.cast(kits.get(i));
                }
            }
        }
        return null;
    }
}
