// Stand-in for the app indexing "thing" description (that SDK is served by no package registry):
// nothing is indexed, so its Builder keeps nothing.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    private Thing() {
    }

    public static class Builder {

        public Builder setName(String name) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
