// Stand-in for the Play services API client (that SDK is served by no package registry): it
// connects at once, without any service, and only remembers its state and APIs.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleApiClient {

    private final Context context;
    private final List<Api> apis;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.apis = Collections.unmodifiableList(new ArrayList<Api>(builder.apis));
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    public List<Api> getApis() {
        return apis;
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
