// Stand-in for the tag manager entry point (that SDK is served by no package registry): one
// process-wide instance holding a DataLayer; container loads and dispatches are only recorded.
package com.google.android.gms.tagmanager;

import android.content.Context;

public class TagManager {

    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();
    private volatile String containerId;
    private volatile int defaultContainerResourceId;
    /** Test hook (read through getDispatchCount()): number of dispatch() calls. */
    private volatile int dispatchCount;

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
    }

    /** Records the container id and the bundled default container resource; loads nothing. */
    public void loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        // The tag manager returns a PendingResult for the container it loads; this stub returns
        // nothing, so no ContainerHolder ever comes back.
        this.containerId = containerId;
        this.defaultContainerResourceId = defaultContainerResourceId;
    }

    public String getContainerId() {
        return containerId;
    }

    public int getDefaultContainerResourceId() {
        return defaultContainerResourceId;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public void dispatch() {
        dispatchCount++;
    }

    public int getDispatchCount() {
        return dispatchCount;
    }
}
