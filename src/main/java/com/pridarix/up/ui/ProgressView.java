/*
 * A dialog with a custom theme whose only content is an inverse-style progress bar. The static
 * show overloads fill in defaults of not cancelable and no cancel listener, and all end in the
 * six-argument version. That version sets the title, the cancelable flag and the cancel listener,
 * then shows the dialog. setProgress and setMax pass straight through to the bar and can only be
 * called from within the package.
 */
package com.pridarix.up.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pridarix.up.R;

public class ProgressView extends Dialog {

    ProgressBar progressBar;

    public static ProgressView show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    public static ProgressView show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static ProgressView show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    public static ProgressView show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressView dialog = new ProgressView(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        // A null listener is passed through as is whenever the shorter overloads are used.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    void setMax(int max) {
        progressBar.setMax(max);
    }

    public ProgressView(Context context) {
        super(context, R.style.dl);
        // The bar is created in code rather than from a layout, and is added at wrap-content size.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleInverse);
        this.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
