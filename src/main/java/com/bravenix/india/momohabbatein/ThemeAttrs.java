/*
 * Looks up theme attributes through the theme's resolveAttribute with references followed, giving
 * either the resource id the attribute ends at or a packed ARGB colour, and a fixed fallback when
 * the theme leaves the attribute unset. The helpers are static and independent of each other;
 * themedContext wraps a context in another theme so that later lookups read that theme instead.
 */
package com.bravenix.india.momohabbatein;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and references from themes.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The resource the attribute points to, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute-to-attribute references, so resourceId belongs to the
        // final resource rather than to an intermediate attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour; white when it has none. */
    public static int textColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            // A non-zero resourceId means the colour comes from a resource, possibly a state list,
            // so its default colour is used; an inline colour has resourceId 0 and is held in
            // data.
            if (value.resourceId != 0) {
                return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
            }
            return value.data;
        }
        return Color.WHITE;
    }

    /** The active colour at half its opacity, for indicators that are off. */
    public static int inactiveColor(Context context, int activeColor) {
        // Keeps the RGB bits and halves the alpha, so 0xFF336699 becomes 0x7F336699 because 255 /
        // 2 = 127.
        return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
    }

    /** The colour the attribute holds, or -1 (white) when the theme does not set one. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // An inline colour literal is returned as it is; otherwise a colour resource is read
            // through Resources.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            if (value.resourceId != 0) {
                return context.getResources().getColor(value.resourceId);
            }
        }
        return -1;
    }
}
