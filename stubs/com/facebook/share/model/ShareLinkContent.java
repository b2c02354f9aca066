// Stand-in for the Facebook SDK's com.facebook.share.model.ShareLinkContent: a link to share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    /**
     * Title and URL are stored but cannot be read back here, unlike the SDK class, which returns
     * the URL from getContentUrl.
     */
    private final String contentTitle;
    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        contentTitle = builder.contentTitle;
        contentUrl = builder.contentUrl;
    }

    public static class Builder {
        private String contentTitle;
        private Uri contentUrl;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
