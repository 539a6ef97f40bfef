// Stand-in for the tweet-sharing SDK's key holder (that SDK is served by no package registry):
// nothing signs in, so the key and secret are not kept.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
