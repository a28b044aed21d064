package com.mivorio.dev687069.app841757;

import android.content.Context;

/**
 * The app's name, for titles and share texts.
 */
public final class AppIdResolver {
    private AppIdResolver() {
    }

    /** The string resource id of the app's name. */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
