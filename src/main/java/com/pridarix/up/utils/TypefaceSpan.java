/*
 * A text span that applies a FontUtil typeface, an optional color and subpixel text rendering to
 * the TextPaint, the same way for measuring and for drawing. The Context parameter is not stored.
 */
package com.pridarix.up.utils;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.pridarix.framework.utils.FontUtil;

public class TypefaceSpan extends MetricAffectingSpan {

    FontUtil.TypefaceType typefaceType;
    int color;
    /**
     * Needed because color defaults to 0, so the value alone cannot tell whether a color was
     * given; only the three-argument constructor sets it.
     */
    boolean hasColor = false;

    public TypefaceSpan(Context context, FontUtil.TypefaceType typefaceType) {
        this.typefaceType = typefaceType;
    }

    public TypefaceSpan(Context context, FontUtil.TypefaceType typefaceType, int color) {
        this.typefaceType = typefaceType;
        this.color = color;
        hasColor = true;
    }

    /**
     * Measuring and drawing must apply the same typeface, or the laid-out widths will not match
     * the drawn glyphs.
     */
    @Override
    public void updateMeasureState(TextPaint ds) {
        // set the typeface
        ds.setTypeface(FontUtil.getTypeface(typefaceType));

        if (hasColor) {
            ds.setColor(color);
        }

        // The OR keeps any flags already on the paint and only adds subpixel positioning.
        ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // set the typeface
        ds.setTypeface(FontUtil.getTypeface(typefaceType));

        if (hasColor) {
            ds.setColor(color);
        }

        ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

    }

}
