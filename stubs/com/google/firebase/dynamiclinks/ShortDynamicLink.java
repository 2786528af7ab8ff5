// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which needs a
// Firebase project and Google Play services. Links are built locally as long links; no link service
// shortens them, so the short link is the long link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {

    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
