// Stand-in for the Play services API token type (that SDK is served by no package registry): a
// named token passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {

    public Api(String name) {
    }
}
