package com.alromex.newalbum;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The color that the context's theme gives the attribute, 0 when it gives none. */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource (a style, drawable or color) that the theme's attribute names, 0 for none. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A copy of the context's theme with the style applied over it. */
    static Resources.Theme obtainTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        return getThemeColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getThemeColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getThemeColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
