// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog. Sharing is not rebuilt:
// there is no Facebook share target, so no content can be shown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    public void show(ShareLinkContent content) {
        throw new IllegalStateException("No Facebook share target for " + activity);
    }
}
