/*
 * Builds platform alert dialogs inside a themed context wrapper. Titles and messages are wrapped
 * in spans that set the app's fonts. Because create() sets the button typefaces only when the
 * dialog is shown, every dialog made with create() or show() gets the styling.
 */
package com.pridarix.up.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.ContextThemeWrapper;
import android.widget.Button;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.up.R;
import com.pridarix.up.utils.Utils;

public class MaterialAlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Loaded once when the class is loaded and shared by every dialog this builder makes.
     */
    private static final Typeface buttonTypeface = FontUtil.getTypeface(FontUtil.TypefaceType.GothamMedium);
    private static final Typeface titleTypeface = FontUtil.getTypeface(FontUtil.TypefaceType.GothamMedium);
    private static final Typeface messageTypeface = FontUtil.getTypeface(FontUtil.TypefaceType.GothamNormal);

    public MaterialAlertDialogBuilder(Context context) {
        // Wrapping the caller's context applies the dialog style to everything the builder
        // inflates.
        super(new ContextThemeWrapper(context, R.style.hG));
    }

    @NonNull
    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        // The resource is resolved to a string first, so it goes through the same styling as a
        // plain CharSequence message.
        return super.setMessage(styleMessage(getContext(), getContext().getString(messageId)));
    }

    @NonNull
    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        return super.setMessage(styleMessage(getContext(), message));
    }

    @NonNull
    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        // Title text gets only the typeface span, not the text-appearance span the message gets.
        return super.setTitle(applyTypeface(getContext().getString(titleId), titleTypeface));
    }

    @NonNull
    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        return super.setTitle(applyTypeface(title, titleTypeface));
    }

    /**
     * Puts both a text-appearance span and a typeface span over the whole message, from 0 to its
     * length. Exclusive edges mean text inserted at either end stays unstyled.
     */
    public static CharSequence styleMessage(Context context, CharSequence msg) {
        Spannable msgSpannable = new SpannableString(msg);
        msgSpannable.setSpan(new TextAppearanceSpan(context, R.style.ci),
                0, msgSpannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msgSpannable.setSpan(new Utils.CustomTypefaceSpan(messageTypeface),
                0, msgSpannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return msgSpannable;
    }

    /**
     * Copies the text into a new SpannableString, so the caller's object is not changed.
     */
    public static CharSequence applyTypeface(CharSequence msg, Typeface typeface) {
        Spannable msgSpannable = new SpannableString(msg);
        msgSpannable.setSpan(new Utils.CustomTypefaceSpan(typeface), 0,
                msgSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return msgSpannable;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        // The button typefaces are set on show, because the dialog's button views are not ready to
        // style until it has been shown.
        AlertDialog dialog = super.create();
        // Set listener to set the typeface of the buttons once shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // set typeface for dialog buttons
                Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                // Each button is looked up and null-checked on its own, so a missing button does
                // not stop the others from being styled.
                if (negativeBtn != null) {
                    negativeBtn.setTypeface(buttonTypeface);
                }

                Button neutralBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (neutralBtn != null) {
                    neutralBtn.setTypeface(buttonTypeface);
                }

                Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveBtn != null) {
                    positiveBtn.setTypeface(buttonTypeface);
                }
            }
        });

        return dialog;
    }
}
