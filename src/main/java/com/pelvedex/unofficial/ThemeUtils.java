package com.pelvedex.unofficial;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Theme look-ups for the toolbar text colour: getThemeAttrValue gives the style an attribute of
 * the current theme points at (such as toolbar_theme), resolveThemeRef gives the colour resource
 * that style uses for primary text, and getColorFromRef gives that colour.
 */
public final class ThemeUtils {

    /** The application context of the last look-up, which getColorFromRef resolves against. */
    private static Context appContext;

    private ThemeUtils() {
    }

    /**
     * Returns the resource id the attribute holds in the context's theme, or 0 when the theme
     * does not set it.
     */
    public static int getThemeAttrValue(Context context, int attr) {
        appContext = context.getApplicationContext();
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns the colour resource id of android:textColorPrimary in the given theme style, or 0
     * when the style sets none.
     */
    public static int resolveThemeRef(Context context, int themeRes) {
        appContext = context.getApplicationContext();
        TypedArray array = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.textColorPrimary});
        int colorRes = array.getResourceId(0, 0);
        array.recycle();
        return colorRes;
    }

    /**
     * Returns the colour of a colour (or colour state list) resource, its default state for a
     * list; -1 for 0, the value meaning that the theme decides.
     */
    public static int getColorFromRef(int colorRes) {
        if (colorRes == 0) {
            return -1;
        }
        return ContextCompat.getColor(appContext, colorRes);
    }
}
