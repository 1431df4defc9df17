package com.brirolia.meliavideoshot;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Colours and styles read from the screens' themes. */
public final class ThemeUtils {

    /** The text colours a theme (such as the toolbar theme) gives for its content. */
    public static final class ThemeColors {
        final int primary;
        final int secondary;
        final boolean hasSecondary;

        ThemeColors(int primary, int secondary, boolean hasSecondary) {
            this.primary = primary;
            this.secondary = secondary;
            this.hasSecondary = hasSecondary;
        }
    }

    /** The colour the context's theme sets for the attribute, or 0 when it sets none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The style or other resource the context's theme names for the attribute, or 0. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return (value.type == TypedValue.TYPE_REFERENCE) ? value.data : value.resourceId;
    }

    /** The primary and secondary text colours of the theme style. */
    public static ThemeColors getThemeColors(Context context, int theme) {
        TypedArray a = context.obtainStyledAttributes(theme,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            return new ThemeColors(a.getColor(0, 0), a.getColor(1, 0), a.hasValue(1));
        } finally {
            a.recycle();
        }
    }

    public static int getPrimaryColor(ThemeColors colors) {
        return colors.primary;
    }

    /** The theme's secondary colour, or the fallback when the theme has none. */
    public static int getSecondaryColor(ThemeColors colors, int fallback) {
        return colors.hasSecondary ? colors.secondary : fallback;
    }
}
