/*
 * Shows a feedback dialog for one insight item, which onCreate takes from the application under
 * the key "feedback_insight". The pE button sends a dislike request, and the submit button sends
 * the typed text with the default feedback option. A successful dislike dismisses the dialog. A
 * successful text send replaces it with a separate confirmation dialog. Either path ends in the
 * optional callBack's onFeedbackDone. A global layout listener on the activity's content view
 * guesses whether the soft keyboard is open and scrolls the form to the bottom or top;
 * onDestroyView removes that listener.
 */
package com.pridarix.up.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.InsightRequest;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpDialogFragment;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;

/**
 * Dialog that lets the user dislike an insight or send written feedback about it
 */
public class InsightFeedbackDialogFragment extends UpDialogFragment
        implements View.OnClickListener {
    
    private static final String TAG = InsightFeedbackDialogFragment.class.getName();
    
    /**
     * Index into InsightRequest.SendInsightFeedback.FEEDBACK_OPTIONS; 0 selects its first entry,
     * and submit always sends this one option.
     */
    private static final int DEFAULT_FEEDBACK_TYPE = 0;
    
    private View rootView = null;
    
    /**
     * Both requests read insightItem.xid, so this must be non-null by the time either button is
     * clicked.
     */
    private Score.InsightItem insightItem;
    
    /**
     * Confirmation view, inflated on the first successful send and reused if another send succeeds
     * later.
     */
    private View feedbackView;
    
    /**
     * Kept in a field so onDestroyView can remove this exact listener instance from the activity's
     * content view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    
    /**
     * May stay null; every call site checks it before calling onFeedbackDone.
     */
    private insightfeedBackCallBack callBack;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        setStyle(STYLE_NO_FRAME, R.style.cf);
        insightItem = (Score.InsightItem) ArmstrongApplication.getInstance().takeValue("feedback_insight");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.dE, null);
        
        TextView message = (TextView)rootView.findViewById(R.id.abG);
        message.setText(getResources().getString(R.string.FE));

        final TextView messageDetail = (TextView)rootView.findViewById(R.id.abF);
        messageDetail.setText(getResources().getString(R.string.FD));
        
        ImageView image = (ImageView)rootView.findViewById(R.id.pF);
        image.setImageResource(R.drawable.mW);
        
        final EditText feedBackText = (EditText)rootView.findViewById(R.id.qQ);
        feedBackText.setHint(R.string.FB);
        feedBackText.setVisibility(View.VISIBLE);

        final TextView submit = (TextView)rootView.findViewById(R.id.eb);
        submit.setVisibility(View.VISIBLE);
        submit.setOnClickListener(this);

        rootView.findViewById(R.id.pE).setOnClickListener(this);
        
        // The listener watches the activity's content view, not the dialog's. With a root height
        // of 1920 and a content height of 1200, heightDiff is 720. That exceeds 100, so the form
        // scrolls down.
        final View contentView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A large height difference means the soft keyboard is showing
                int heightDiff = contentView.getRootView().getHeight() - contentView.getHeight();
                if (heightDiff > 100) {
                    updateScrollPosition(true);
                } else {
                    updateScrollPosition(false);
                }
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        
        // Scrolls to the bottom once at creation, before any layout pass has run the listener.
        updateScrollPosition(true);
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Asks the dialog window to resize when the soft keyboard shows, so the scroll view
        // shrinks and the scroll calls have room to move.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onDestroyView() {
        View contentView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        // Without this removal, the listener would keep firing on the activity's view tree and
        // touch this fragment's rootView after the fragment's view is gone.
        contentView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onDestroyView();
    }
    
    public interface insightfeedBackCallBack {
        void onFeedbackDone();
    }
    
    public void setCallBack(insightfeedBackCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * The scroll is posted 300 ms later so it runs after the pending layout has settled.
     * FOCUS_DOWN scrolls to the bottom and FOCUS_UP to the top. Nothing happens if the layout has
     * no R.id.kT view.
     */
    private void updateScrollPosition(boolean down) {

        final int direction = down ? View.FOCUS_DOWN : View.FOCUS_UP;

        final ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.kT);
        if(scrollView != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(direction);
                }
            }, 300);
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pE:
                // Sends the dislike flag as true for this insight. A non-null result notifies the
                // callback and closes the dialog, and a null result leaves the dialog open with no
                // message.
                new InsightRequest.InsightDislikeUnDislike(getActivity(), true, insightItem.xid,
                        new TaskHandler<Boolean>(getActivity()) {
                            @Override
                            public void handleResult(Boolean result, ArmstrongTask<Boolean> task) {
                                if (result != null) {
                                    if (callBack != null) {
                                        callBack.onFeedbackDone();
                                    }
                                    dismiss();
                                }
                            }
                        }
                ).enqueue();
                break;
            case R.id.eb:
                // The text is sent as typed, including an empty string.
                EditText feebBackText = (EditText)rootView.findViewById(R.id.qQ);
                String text = feebBackText.getText().toString();
                int option = DEFAULT_FEEDBACK_TYPE;
                sendFeedback(text, option);
                break;
            default:
                break;
        }
    }
    
    private void sendFeedback(String text, int option) {
        // The request takes a list of option strings; here it always holds exactly one.
        ArrayList<String> options = new ArrayList<>();
        options.add(InsightRequest.SendInsightFeedback.FEEDBACK_OPTIONS[option]);
        (new InsightRequest.SendInsightFeedback(getActivity(), options, insightItem.xid, text,
                new TaskHandler<Boolean>(this) {
                    @Override
                    public void handleResult(Boolean result, ArmstrongTask<Boolean> task) {
                        if (result != null) {
                            // On success, builds the confirmation from the same layout as the
                            // form, swaps in the thanks texts and hides the image, input and
                            // submit views.
                            if (feedbackView == null) {
                                feedbackView = WidgetUtil.inflateWithFont(getActivity(), R.layout.dE, null);
                                String feedBack = getString(R.string.Fl);
                                String feedLotMsg = getString(R.string.Fx);
                                TextView message = (TextView)feedbackView.findViewById(R.id.abG);
                                message.setText(feedBack);

                                final TextView messageDetail = (TextView)feedbackView.findViewById(R.id.abF);
                                messageDetail.setText(feedLotMsg);
                                feedbackView.findViewById(R.id.pF).setVisibility(View.GONE);
                                feedbackView.findViewById(R.id.qQ).setVisibility(View.GONE);
                                feedbackView.findViewById(R.id.eb).setVisibility(View.GONE);
                            }
                            // A plain Dialog is used instead of this fragment, so the confirmation
                            // stays up after dismiss() below. Its listeners still reach this
                            // fragment's callBack field.
                            final Dialog dialog = new Dialog(getActivity(), R.style.cf);
                            dialog.setCancelable(true);
                            dialog.setContentView(feedbackView);
                            // The close button calls cancel(), so like back or an outside touch it
                            // runs the cancel listener and reaches onFeedbackDone on this path.
                            feedbackView.findViewById(R.id.pE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });

                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (callBack != null) {
                                        callBack.onFeedbackDone();
                                    }
                                }
                            });
                            // The feedback fragment is dismissed first and the confirmation shown
                            // after, so the two dialogs never stack.
                            dismiss();
                            dialog.show();
                        } else {
                            // A null result shows the no-network dialog only when the request
                            // reports failure; a null result from a successful request shows
                            // nothing.
                            if(!((ArmstrongRequest) task).isSuccessful()) {
                                NoNetworkDialog.showIfNeeded(getActivity(),true);
                            }
                        }
                    }
                }
        )).enqueue();
    }
}
