// Stand-in for the tweet-sharing SDK's composer (that SDK is served by no package registry).
// show() starts a plain ACTION_SEND chooser whose EXTRA_TEXT is the text followed by the link,
// so the share can be seen. Test hook: lastIntent holds the last chooser started.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

import java.net.URL;

public class TweetComposer {

    /** Test hook: the chooser Intent started by the last show(). */
    public static volatile Intent lastIntent;

    private TweetComposer() {
    }

    public static class Builder {
        private final Context context;
        private String text = "";
        private URL url;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public void show() {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url);
            lastIntent = Intent.createChooser(send, null);
            context.startActivity(lastIntent);
        }
    }
}
