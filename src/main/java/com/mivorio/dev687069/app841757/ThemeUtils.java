package com.mivorio.dev687069.app841757;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and resources that the screen's theme names by attribute.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour of the theme attribute, or 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The resource that the theme attribute points to, such as a style, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The attributes of a theme style, such as a toolbar's theme overlay, read through a context. */
    public static Context getThemeAttributes(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour when it has none. */
    public static int getTintColor(Context themed, int defaultColor) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : defaultColor;
    }
}
