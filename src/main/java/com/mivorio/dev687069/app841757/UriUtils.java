package com.mivorio.dev687069.app841757;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the web page screens' links apart and shows them in messages.
 */
public final class UriUtils {
    private static final int DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    /** A link to a screen of this app, such as mivorio:Custompage715547/page2.html. */
    public static boolean isInternalLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A page that the screen's WebView shows itself: one of the app's own pages. */
    public static boolean shouldLoadInWebView(Uri uri) {
        return "file".equals(uri.getScheme()) && uri.getPath() != null
                && uri.getPath().startsWith("/android_asset/");
    }

    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens the text to a message's width, ending it with an ellipsis. */
    public static String formatForDisplay(String text) {
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The tel: link with the number alone, without spaces, dashes or brackets. */
    public static Uri normalizePhoneUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
