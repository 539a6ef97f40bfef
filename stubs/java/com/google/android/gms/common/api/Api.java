// Stand-in for the Play services API token type (that SDK is served by no package registry): a
// named token passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
