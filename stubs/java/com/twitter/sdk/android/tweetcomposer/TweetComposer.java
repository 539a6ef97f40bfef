// Stand-in for the tweet-sharing SDK's composer (that SDK is served by no package registry).
// show() starts a plain ACTION_SEND chooser whose EXTRA_TEXT is the text followed by the link,
// so the share can be seen. Test hook: lastIntent holds the last chooser started.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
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
        private String text;
        private URL url;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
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

        /** The ACTION_SEND intent carrying "text url" as EXTRA_TEXT. */
        public Intent createIntent() {
            StringBuilder body = new StringBuilder();
            if (text != null && text.length() > 0) {
                body.append(text);
            }
            if (url != null) {
                if (body.length() > 0) {
                    body.append(' ');
                }
                body.append(url.toString());
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, body.toString());
            return send;
        }

        public void show() {
            Intent chooser = Intent.createChooser(createIntent(), null);
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            lastIntent = chooser;
            context.startActivity(chooser);
        }
    }
}
