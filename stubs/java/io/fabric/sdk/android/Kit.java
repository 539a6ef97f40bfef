// Stand-in for the Fabric kit base type (that SDK is served by no package registry): a plain
// marker class so that Fabric.with(Context, Kit...) can take the crash-report and share kits.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private Context context;

    /** Called by Fabric.with; keeps the context the kit was started with. */
    void onStart(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
