package com.lordenia.gims.sans.net;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    static int resolveColor(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        // Returns 0, which is transparent, when the theme does not define the attribute.
        if (!context.getTheme().resolveAttribute(attrResId, value, true)) {
            return 0;
        }
        // An attribute that points to a colour resource is read through that resource. Otherwise
        // the colour is the value's inline data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * @return the resource id that the theme attribute names, or 0 when the theme has none.
     */
    static int resolveResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of text and icons drawn on the theme's background.
     */
    static int getControlColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The colour with the theme's disabled alpha applied, for controls that are off.
     */
    static int getDimmedColor(Context themedContext, int color) {
        TypedValue value = new TypedValue();
        // Falls back to half opacity when the theme has no disabledAlpha.
        float alpha = themedContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        // Only the alpha is scaled. For example, opaque 255 × 0.5 rounds to 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
