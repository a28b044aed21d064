package com.mivorio.dev687069.app841757;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens links: the app's own screens, the browser, other apps and the app stores.
 */
public final class IntentHelper {
    /** The page of a web page screen to load, appended to the screen's asset folder. */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev687069.app841757.NAVIGATION_PAGE";

    private static final String DETAILS = "details?id=";

    private IntentHelper() {
    }

    /**
     * Opens the screen of this app that a link such as {@code mivorio:Custompage715547/page2.html}
     * names: the class name, then the page (path, query or #hash) that a web page screen loads
     * from its asset folder. Returns false when the app has no such screen.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        String link = uri.toString().substring(uri.getScheme().length() + 1);
        int end = 0;
        while (end < link.length() && Character.isJavaIdentifierPart(link.charAt(end))) {
            end++;
        }
        Intent intent = new Intent().setClassName(activity,
                IntentHelper.class.getPackage().getName() + "." + link.substring(0, end));
        if (end < link.length()) {
            intent.putExtra(NAVIGATION_PAGE, link.substring(end));
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the address in the browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A message to the number of an sms: or smsto: link, with the text of its body parameter. */
    public static Intent createSchemeIntent(Uri uri, String scheme) {
        String[] parts = uri.getSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, parts[0], null));
        if (parts.length > 1) {
            intent.putExtra("sms_body", Uri.parse("?" + parts[1]).getQueryParameter("body"));
        }
        return intent;
    }

    /** Whether the store links go to the Amazon Appstore: on Amazon's devices. */
    public static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon Appstore query for a Play store sublink ("details?id=x"), or "" for none. */
    public static String toAmazonAppId(String sublink) {
        return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
    }

    /** Whether the store links go to another store; this build knows no other. */
    public static boolean isOtherStore() {
        return false;
    }

    /** The other store's link for a sublink; none, as this build knows no other store. */
    public static String toOtherStoreLink(Context context, String sublink) {
        return null;
    }

    /** Opens the store's address, or the fallback when no app takes it. */
    public static void openStoreLink(Context context, String url, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
