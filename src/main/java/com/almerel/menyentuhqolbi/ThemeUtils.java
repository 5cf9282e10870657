/*
 * Resolves theme attributes to colors or resource IDs, either from a context's theme or from a
 * theme built from a style resource by loadTheme. Every color lookup goes through getColor.
 */
package com.almerel.menyentuhqolbi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

// Reads colours and resources out of themes
public class ThemeUtils {

    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Returns 0 when the theme lacks the attribute; passing true follows references to the
        // final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme loadTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    public static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, defaultColor);
        // The TypedArray must be recycled after reading; the default comes back when the attribute
        // holds no color.
        array.recycle();
        return color;
    }
}
