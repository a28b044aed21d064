package com.mivorio.dev687069.app841757;

import android.net.Uri;

/**
 * Makes the links that the web page screens hand to other apps.
 */
public final class UriBuilder {
    private UriBuilder() {
    }

    /**
     * The link for the app that opens it. The code names the kind of link (5432 phone, sms and
     * store, 5418 mail and map, 5383 video); the link goes out as it is.
     */
    public static Uri build(Uri uri, int code) {
        return uri;
    }

    /** The link for the browser or another app, its scheme in lower case as intent filters need. */
    public static Uri toExternal(Uri uri) {
        return uri.normalizeScheme();
    }
}
