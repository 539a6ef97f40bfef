// Stand-in for the Play services API client (that SDK is served by no package registry): it
// connects at once, without any service, and only remembers whether it is connected.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private volatile boolean connected;

    private GoogleApiClient() {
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

    public static final class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
