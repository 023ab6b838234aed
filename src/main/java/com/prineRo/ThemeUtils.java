/*
 * Resolves theme attributes of a context into resource ids and colours, wraps a context in another
 * theme, and dims a colour by the theme's disabled alpha.
 */
package com.prineRo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveResourceAttribute(Context context, int attribute) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed until they reach a final value.
        return context.getTheme().resolveAttribute(attribute, value, true) ? value.resourceId : 0;
    }

    public static int resolveColorAttribute(Context context, int attribute) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attribute, value, true)) return Color.TRANSPARENT;
        // An attribute that points at a colour resource is loaded through ContextCompat. An inline
        // colour arrives in data. An unset attribute gives transparent.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getAccentColor(Context context) {
        return resolveColorAttribute(context, R.attr.colorAccent);
    }

    /**
     * The colour as the theme shows a disabled control: at its disabledAlpha.
     */
    public static int getDimmedColor(Context context, int color) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // If the theme lacks disabledAlpha, 0.5 is used. The TypedArray must be recycled after
        // reading.
        float alpha = attributes.getFloat(0, 0.5f);
        attributes.recycle();
        // The RGB bits are kept and the alpha is scaled. Example: 0xFF336699 at 0.5 gives
        // round(127.5) = 128, so the result is 0x80336699.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }
}
