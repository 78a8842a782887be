/*
 * Shows a one-time overlay dialog for the overlay message held by WhatsNew, and records how the
 * user answered it. showIfNeeded is the entry point. It returns early when a fragment under logTag
 * is already attached, when there is no message, when the message's xid is null or empty, or when
 * an AppOverlayItem for that xid already exists; in that last case it only re-sends the
 * acknowledgement. Otherwise it preloads the message image and adds the fragment once loading
 * reports back. onCreateView binds the message, and both buttons and a cancel go through
 * recordResponse, whose saved AppOverlayItem is what later showIfNeeded calls check.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.PostOverLayAcknowledge;
import com.pridarix.up.datamodel.AppOverlayItem;
import com.pridarix.up.datamodel.AppOverlayMessage;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.jbframework.UpDialogFragment;
import com.pridarix.up.utils.WidgetUtil;

public class AppOverLayDialogFragment extends UpDialogFragment {

    /**
     * Also serves as the fragment tag, so showIfNeeded and the image callback can find an attached
     * instance by it.
     */
    private static final String logTag = "AppOverLayDialogFragment";

    private OverlayView overlayView = null;

    /**
     * Set only in onCreateView and null before that, which is why recordResponse and the R.id.Eh
     * handler check it.
     */
    private AppOverlayMessage overlayMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.cf);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        overlayView = new OverlayView(getUpActivity());
        WhatsNew whatsNew = WhatsNew.getWhatsNew();
        // With no WhatsNew or no overlay message, overlayMessage stays null, so recordResponse does
        // nothing and only the unbound layout is shown.
        if (whatsNew != null && whatsNew.appOverlayMessage != null) {
            overlayMessage = whatsNew.appOverlayMessage;
            overlayView.bindMessage(overlayMessage);
            // Runs each time the view is created with a message, so a recreated view reports the
            // overlay as shown again.
            SystemEvent.overlayShown(overlayMessage.xid);
        }

        // Records a decline and then dismisses. dismiss() does not call onCancel, so the response
        // is recorded once, not twice.
        overlayView.findViewById(R.id.pE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordResponse(false);
                dismiss();
            }
        });

        // The link opens before the acceptance is recorded; this view's label is the message's
        // cta_text, set in bindMessage.
        overlayView.findViewById(R.id.Eh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpActivity activity = getUpActivity();
                if (activity != null && overlayMessage != null) {
                    activity.openLink(overlayMessage.cta_link);
                }
                recordResponse(true);
                dismiss();
            }
        });
        // Touching outside no longer cancels, but a back press still does, and that reaches
        // onCancel and records a decline.
        getDialog().setCanceledOnTouchOutside(false);
        return overlayView;
    }

    /**
     * Saving the item makes later showIfNeeded calls skip this xid; the acknowledgement is
     * enqueued on every call that gets past the null checks.
     */
    private void recordResponse(boolean accepted) {
        if (overlayMessage != null && overlayMessage.xid != null) {
            JBLog.debug(logTag, "User accepted the popup : %s", String.valueOf(accepted));

            AppOverlayItem item = new AppOverlayItem();
            item.xid = overlayMessage.xid;
            item.accepted = accepted;
            item.save();

            new PostOverLayAcknowledge(getUpActivity(), item.xid).enqueue();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel counts as a decline, the same as the R.id.pE button.
        recordResponse(false);
    }

    public static void showIfNeeded(final UpActivity activity) {

        final AppOverLayDialogFragment dialog = (AppOverLayDialogFragment)activity.getFragmentManager().findFragmentByTag(logTag);

        //It's already shown nothing to do here
        if (dialog != null) {
            return;
        }

        WhatsNew whatsNew = WhatsNew.getWhatsNew();
        if (whatsNew == null || whatsNew.appOverlayMessage == null) {
            return;
        }
        String id = whatsNew.appOverlayMessage.xid;

        if (id == null || id.isEmpty()){
            return;
        }

        // An existing item means a response was already saved for this xid, so the dialog is
        // skipped and only the acknowledgement is sent again.
        final AppOverlayItem oi = AppOverlayItem.getOverlayItem(id);

        if (oi != null) {
            //The user has already seen this message
            JBLog.debug(logTag, "This message was shown to the user already, so not showing this dialog");
            new PostOverLayAcknowledge(activity, oi.xid).enqueue();

            return;
        }

        // The fragment is added only inside the image callback, so when getImage returns null this
        // method shows nothing.
        String imageUrl = whatsNew.appOverlayMessage.getImage(activity);

        if (imageUrl != null) {

            //Load the image first and show the dialog once it is ready
            ImageRequest.setImage(imageUrl, new ImageView(activity), -1, new ImageRequest.ImageListener() {
                @Override
                public void onImageReady(boolean status) {
                    JBLog.debug(logTag, "Image is ready");
                    // The callback runs later, so both checks are repeated: the activity may be
                    // gone, or an earlier callback may already have added the dialog (two calls
                    // made before either image loaded would otherwise show two dialogs).
                    if (activity.isDestroyed()
                            || activity.getFragmentManager().findFragmentByTag(logTag) != null) {
                        return;
                    }
                    AppOverLayDialogFragment appOverLayDialogFragment = new AppOverLayDialogFragment();
                    // commitAllowingStateLoss lets the add go through even after the activity
                    // saved its state, and executePendingTransactions attaches the fragment at
                    // once, so the next findFragmentByTag sees it.
                    activity.getFragmentManager().beginTransaction()
                            .add(appOverLayDialogFragment, logTag).commitAllowingStateLoss();
                    activity.getFragmentManager().executePendingTransactions();
                }
            });

        }
    }



    /**
     * Content view of the dialog, inflated from R.layout.aa with the custom font.
     */
    private class OverlayView extends FrameLayout {

        public OverlayView(Context context) {
            super(context);
            WidgetUtil.inflateWithFont(context, R.layout.aa, this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Forces the width to the full display width with EXACTLY and passes the height spec
            // through; for example, on a display 1080 px wide the content measures 1080 px wide,
            // whatever the dialog window offers.
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point displayDimension = new Point();
            display.getSize(displayDimension);
            final int parentWidth = MeasureSpec.makeMeasureSpec(displayDimension.x, MeasureSpec.EXACTLY);
            super.onMeasure(parentWidth, heightMeasureSpec);
        }

        /**
         * Fills the three text views from the message and loads the image into R.id.Ei only when
         * getImage returns a URL.
         */
        public void bindMessage(AppOverlayMessage message) {
            ((TextView)findViewById(R.id.Ek)).setText(message.title);
            ((TextView)findViewById(R.id.Ej)).setText(message.message);
            ((TextView)findViewById(R.id.Eh)).setText(message.cta_text);
            String imageUrl = message.getImage(getContext());

            if (imageUrl != null) {
                ImageRequest.setImage(imageUrl, (ImageView) findViewById(R.id.Ei));
            }
        }
    }

}
