package com.pridarix.framework.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * An utility class to apply the app typefaces to views.
 *
 */
public class FontUtil {
    private static final String TAG = FontUtil.class.getSimpleName();

    /**
     * These stay null until init(Context) runs, so getTypeface and the set*Font helpers hand out
     * null before that.
     */
    public static Typeface bookTypeface = null;
    public static Typeface boldTypeface = null;
    public static Typeface blackTypeface = null;
    public static Typeface mediumTypeface = null;
    public static Typeface xlightTypeface = null;

	public enum TypefaceType {
        GothamNormal,
        GothamMedium,
        GothamBold,
        GothamBlack,
        GothamXLight
    }

	/**
	 * Each typeface is created once here and shared by all views. isAppTypeface relies on that,
	 * because it compares by reference. Call this before styling any view.
	 */
	public static void init(Context context) {
        bookTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamSSm-Book.otf");
        mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamSSm-Medium.otf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamSSm-Bold.otf");
        blackTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamSSm-Black.otf");
        xlightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamSSm-XLight.otf");
	}

    public static Typeface getTypeface(TypefaceType type) {
        Typeface result;
        // Switching on a null type throws NullPointerException. Any constant not listed falls back
        // to the book typeface.
        switch (type) {
        case GothamNormal:
            result = bookTypeface;
            break;
        case GothamMedium:
            result = mediumTypeface;
            break;
        case GothamBold:
            result = boldTypeface;
            break;
        case GothamBlack:
            result = blackTypeface;
            break;
        case GothamXLight:
            result = xlightTypeface;
            break;
        default:
            result = bookTypeface;
            break;
        }

        return result;
    }

    /**
     * Inflates a view with reference to the supplied layout resource. The Typefaces for the Text views in the
     * layout are adjusted according to the app typefaces.
     *
     * @param context The Context instance to use to get a Layout Inflater
     * @param resource The layout resource id to be used as the root of the inflated view
     * @param root The ViewGroup which will contain the inflated view i.e. this ViewGroup supplies all the
     *             ViewGroup.LayoutParams required.
     * @return the view returned by the inflater
     */
    public static View inflate(Context context, int resource, ViewGroup root) {
        View view = View.inflate(context, resource, root);
        applyFonts(view);
        return view;
    }

    /**
     * Inflates a view with reference to the supplied resource and adds it to the supplied root ViewGroup. The
     * Typefaces for the Text views in the layout are adjusted according to the app typefaces.
     *
     * @param inflater The inflater to use to apply the inflated child to the supplied ViewGroup.
     * @param resource The layout resource id to be used as the root of the inflated view
     * @param root The ViewGroup which will contain the inflated view i.e. this ViewGroup supplies all the
     *             ViewGroup.LayoutParams required.
     * @return the view returned by the inflater
     */
    public static View inflate(LayoutInflater inflater, int resource, ViewGroup root) {
        View view = inflater.inflate(resource, root);
        applyFonts(view);
        return view;
    }

    /**
     * @param context The calling context
     * @param view The view to modify.
     */
    public static void applyFonts(Context context, View view) {
        // The context is not used. This only delegates to applyFonts(View).
        applyFonts(view);
    }

    /**
     * Checks whether the typeface is one of the app's book, bold, medium or black typefaces.
     *
     * @param tf The typeface to check.
     * @return True if it is one of these app typefaces else False.
     */
    private static boolean isAppTypeface(Typeface tf) {
        // Matches by reference. xlightTypeface is not in this set, so a TextView already using it
        // is re-mapped to book or medium by applyFont(v, null).
        return tf == bookTypeface || tf == boldTypeface || tf == mediumTypeface || tf == blackTypeface;
    }

    public static void applyFonts(View v) {
        // A null type means: keep app typefaces as they are and deduce a replacement for the
        // others.
        applyFont(v, null);
    }

    /**
     * Converts a view object and it's child objects if existing, if the view or child is an instance of TextView
     * to use the supplied typeface.
     *
     * @param v The view to format.
     * @param type Optional. If non-null, will use the supplied type for the text. Otherwise, deducts type.
     */
    public static void applyFont(View v, TypefaceType type) {
        // Every recursive call catches its own exceptions. A failure on one view is printed, and
        // its siblings are still processed.
        try {
            // A NumberPicker is left untouched, together with all of its children.
            if (v instanceof NumberPicker) {
                return;
            }

            // A ViewGroup gets no typeface itself. Only its descendant TextViews do.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)v;
                for (int i = 0; i < vg.getChildCount(); ++i) {
                    applyFont(vg.getChildAt(i), type);
                }
            } else if (v instanceof TextView) {
                TextView tv = (TextView)v;
                if (type != null) {
                    tv.setTypeface(getTypeface(type));
                } else {
                    Typeface tf = tv.getTypeface();
                    // A null typeface gives no style to deduce from, so it falls to the book
                    // typeface below.
                    if (tf != null) {
                        if (!isAppTypeface(tf)) {
                            // Bold foreign fonts become medium, not bold. Everything else becomes
                            // book.
                            if (tf.isBold()) {
                                tv.setTypeface(mediumTypeface);
                            } else {
                                tv.setTypeface(bookTypeface);
                            }
                        }
                    } else {
                        // We can't determine the typeface to be used.Just choose the book typeface.
                        tv.setTypeface(bookTypeface);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setBookFont(View v) {
        // A null view or a non-TextView is ignored silently. The same holds for the other set*Font
        // helpers.
        if (v != null && v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTypeface(bookTypeface);
        }
    }

    public static void setMediumFont(View v) {
        if (v != null && v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTypeface(mediumTypeface);
        }
    }

    public static void setBlackFont(View v) {
        if (v != null && v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTypeface(blackTypeface);
        }
    }

    public static void setXLightFont(View v) {
        if (v != null && v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTypeface(xlightTypeface);
        }
    }
}
