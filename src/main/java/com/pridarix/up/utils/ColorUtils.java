/*
 * Keeps a color's red, green and blue channels and swaps in the given alpha.
 */
package com.pridarix.up.utils;

import android.graphics.Color;

public class ColorUtils
{
    public static int withAlpha(final int color, final int alpha)
    {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
