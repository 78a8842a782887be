/*
 * Full-screen dialog that reports a failed payment request, with an optional retry. The caller
 * passes the response code, the error type and the retry/close flags as arguments, and sets a
 * paymentErrorListener. onCreateView chooses the title from the code and the type and decides
 * whether the retry view is shown. Retry calls the listener and then dismisses the dialog. Close,
 * or cancelling, dismisses it, or finishes the activity when EXTRA_CLOSE is true.
 */
package com.pridarix.up.payment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpDialogFragment;
import com.pridarix.up.utils.WidgetUtil;

public class PaymentErrorDialogFragment extends UpDialogFragment
        implements View.OnClickListener
{

    /**
     * Argument keys read from getArguments(), and the values of the error type and response code
     * that choose the message.
     */
    public static final String EXTRA_SHOW_RETRY = "show_retry";
    public static final String EXTRA_CLOSE = "close";
    public static final String EXTRA_RESPONSE_CODE = "response_code";
    public static final String EXTRA_ERROR_TYPE = "error_type";
    public static final String ERROR_AUTOSUSPENDED = "autosuspended";
    public static final String ERROR_INVALID_STATE = "invalid_state";
    public static final String ERROR_CANCELLED_OR_EXPIRED = "cancelled_or_expired";
    public static final int HTTP_CONFLICT = 409;
    public static final int NO_RESPONSE_CODE = -1;
    public static final int HTTP_SERVER_ERROR = 500;

    private int responseCode;
    private String errorType;

    private View rootView = null;

    /**
     * Optional; retry only calls it when it is set.
     */
    private paymentErrorListener listener;


    public interface paymentErrorListener
    {
        public void onRetry();
    }

    /**
     * Requests a frameless dialog style.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame, with the cg theme.
        setStyle(STYLE_NO_FRAME, R.style.cg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.fR, null);

        // A missing response code reads as 0, which falls through to the default title.
        responseCode = getArguments().getInt(EXTRA_RESPONSE_CODE);
        // A 409 hides the retry view even when retry was requested. For example, a retry-enabled
        // 409 shows only the close button.
        if(getArguments().getBoolean(EXTRA_SHOW_RETRY) && (responseCode != HTTP_CONFLICT)) {
            rootView.findViewById(R.id.dZ).setOnClickListener(this);
        }else {
            rootView.findViewById(R.id.dZ).setVisibility(View.GONE);
        }

        //click listener for close button
        rootView.findViewById(R.id.uA).setOnClickListener(this);

        // A null type is fine for -1 and 500, which never read it. The 409 branch compares it
        // directly.
        errorType = getArguments().getString(EXTRA_ERROR_TYPE);

        String title = getString(R.string.Qj); //default error message.
        TextView titleTV = (TextView)rootView.findViewById(R.id.Zj);
        TextView subTitleTV = (TextView)rootView.findViewById(R.id.Zi);

        // For 409, "autosuspended" gives the Ql title with the subtitle. "invalid_state" or
        // "cancelled_or_expired" gives Qk with the subtitle hidden. Any other type keeps the
        // default Qj title.
        if(responseCode == HTTP_CONFLICT) //409
        {
            if(errorType.equalsIgnoreCase(ERROR_AUTOSUSPENDED))
            {
                title = getString(R.string.Ql);
                subTitleTV.setVisibility(View.VISIBLE);
            }
            else if(errorType.equalsIgnoreCase(ERROR_INVALID_STATE) || errorType.equalsIgnoreCase(ERROR_CANCELLED_OR_EXPIRED))
            {
                title = getString(R.string.Qk);
                subTitleTV.setVisibility(View.INVISIBLE);
            }
        }
        else if(responseCode == NO_RESPONSE_CODE || responseCode >= HTTP_SERVER_ERROR) //500
        {
            // -1 (no connection) and any code of 500 or above share the Qh title and show the
            // subtitle.
            title = getString(R.string.Qh);
            subTitleTV.setVisibility(View.VISIBLE);
        }

        titleTV.setText(title);

        return rootView;
    }

    public void setListener(paymentErrorListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
        case R.id.dZ:
            if(listener != null)
            {
                listener.onRetry();
            }
            PaymentErrorDialogFragment.this.dismiss();
            break;
        case R.id.uA:
            // getBoolean returns false when the key is missing, so without EXTRA_CLOSE the close
            // button only dismisses the dialog.
            if(getArguments().getBoolean(EXTRA_CLOSE))
            {
                getActivity().finish();
            }
            else
            {
                PaymentErrorDialogFragment.this.dismiss();
            }
            break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, for example with the back key, finishes the activity under the same
        // EXTRA_CLOSE rule as the close button.
        if(getArguments().getBoolean(EXTRA_CLOSE)) {
            getActivity().finish();
        }
    }
}
