/*
 * Gives every screen the theme's colorPrimary as its swatch, formats colours as #RRGGBB, and finds
 * the theme a screen was started with, falling back to the application's theme.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

import java.util.Locale;

/** The app's colours: one swatch, the toolbar's primary colour, for every screen. */
final class ColorUtils {
    private ColorUtils() {
    }

    /** The colour as #RRGGBB. */
    static String getColorName(Context context, int color) {
        // Masking drops the alpha byte, so 0xFF3366CC becomes "#3366CC", and %06X pads to six
        // digits.
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    static int getSwatchColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            return value.data;
        }
        // -1 when the theme has no colorPrimary; MivorioActivity reads -1 as "no colour".
        return -1;
    }

    /** The swatch of the screen at index in activity_000_classes. */
    static int getSwatchColor(Context context, int index) {
        // The index is ignored, so every screen gets the same swatch.
        return getSwatchColor(context);
    }

    /** The theme the screen was started with. */
    static int getThemeStyle(Context context) {
        if (context instanceof android.app.Activity) {
            try {
                android.app.Activity activity = (android.app.Activity) context;
                // getThemeResource gives the activity's own theme, or the application's when the
                // activity declares none.
                return context.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // the application's theme below
            }
        }
        return context.getApplicationInfo().theme;
    }
}
