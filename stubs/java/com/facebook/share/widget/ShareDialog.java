// Stand-in for the social-sharing SDK's share dialog (that SDK is served by no package
// registry). show() starts a plain ACTION_SEND chooser whose EXTRA_TEXT is the link, so the share
// can be seen. Test hook: lastIntent holds the last chooser started.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    /** Test hook: the chooser Intent started by the last show(). */
    public static volatile Intent lastIntent;

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        String link = content != null && content.getContentUrl() != null
                ? content.getContentUrl().toString() : "";
        send.putExtra(Intent.EXTRA_TEXT, link);
        Intent chooser = Intent.createChooser(send, null);
        lastIntent = chooser;
        activity.startActivity(chooser);
    }
}
