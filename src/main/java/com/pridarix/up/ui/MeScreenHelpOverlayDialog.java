/*
 * Shows a full-screen translucent help overlay for the Me screen. It fills the inflated layout's
 * image, body and dismiss text, and closes when its container is tapped.
 */
package com.pridarix.up.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class MeScreenHelpOverlayDialog {
    public static void showHelpOverlay(final Context context) {
        // A translucent theme with no title bar lets the screen behind show through the overlay.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        // The layout is inflated through a helper that applies fonts, and it becomes the content
        // before the views are looked up by id.
        dialog.setContentView(WidgetUtil.inflateWithFont(context, R.layout.dv, null));
        dialog.show();

        TextView dialogTitle = (TextView)dialog.findViewById(R.id.AG);
        dialogTitle.setVisibility(View.VISIBLE);
        ImageView dialogImage = (ImageView)dialog.findViewById(R.id.Av);
        TextView dialogBody = (TextView)dialog.findViewById(R.id.Aw);
        TextView dialogDismiss = (TextView)dialog.findViewById(R.id.Ax);
        LinearLayout dialogContainer = (LinearLayout)dialog.findViewById(R.id.Au);

        dialogImage.setImageResource(R.drawable.qX);
        dialogDismiss.setText(R.string.IU);
        dialogBody.setText(R.string.IT);

        // The listener sits on the container, so a tap on the container closes the overlay.
        dialogContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
