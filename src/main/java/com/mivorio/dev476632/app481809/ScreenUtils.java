/*
 * Reads theme attributes and resource values from a Context to lay out the screens.
 * getThemeResourceId resolves an attribute in the context's own theme. resolveThemeAttribute
 * builds a fresh theme from a style to read its foreground colour, and resolveColorResource then
 * takes the colour int out of that TypedValue.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** Theme lookups and the sizes that lay out the screens. */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /** The resource a theme attribute points at, or 0. */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // yields the final resource id; a failed lookup returns 0, which is never a valid resource
        // id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The foreground colour that the theme style themeResId gives. */
    static TypedValue resolveThemeAttribute(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(android.R.attr.colorForeground, value, true)) {
            // Marking a miss as TYPE_NULL makes resolveColorResource report that no colour was
            // found, instead of reading whatever type was left in the value.
            value.type = TypedValue.TYPE_NULL;
        }
        return value;
    }

    /** The colour a resolved value holds, or -1 when it holds none. */
    static int resolveColorResource(TypedValue value) {
        // The range covers every colour int format, the 8- and 4-digit forms with or without
        // alpha; a returned -1 is also the int value of opaque white.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    static boolean isColumnAdjustmentEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_adjustment_enabled);
    }

    /** Width in px of a column layout's reference screen. */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
