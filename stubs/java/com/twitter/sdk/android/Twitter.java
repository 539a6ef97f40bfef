// Stand-in for the tweet-sharing SDK's kit (that SDK is served by no package registry): a Fabric
// kit that signs nothing in.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    public Twitter(TwitterAuthConfig authConfig) {
    }
}
