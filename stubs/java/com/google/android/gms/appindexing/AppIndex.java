// Stand-in for the app indexing API (that SDK is served by no package registry). Nothing is
// indexed: start/end only record the actions in static lists tests can read (startedActions,
// endedActions; cleared by clearRecorded()).
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    /** Test hook: actions passed to AppIndexApi.start. */
    public static final List<Action> startedActions = Collections.synchronizedList(new ArrayList<Action>());

    /** Test hook: actions passed to AppIndexApi.end. */
    public static final List<Action> endedActions = Collections.synchronizedList(new ArrayList<Action>());

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient client, Action action) {
            startedActions.add(action);
        }

        @Override
        public void end(GoogleApiClient client, Action action) {
            endedActions.add(action);
        }
    };

    private AppIndex() {
    }

    /** Test hook: empties startedActions and endedActions. */
    public static void clearRecorded() {
        startedActions.clear();
        endedActions.clear();
    }

    public interface AppIndexApi {
        void start(GoogleApiClient client, Action action);

        void end(GoogleApiClient client, Action action);
    }
}
