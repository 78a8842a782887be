/*
 * Checks whether a band's payment tag is still linked before the pairing wizard starts, and lets
 * the user choose what to do with a linked tag first. requestDisconnect fetches the tag with a
 * GetTag request. If the tag's state is "linked", it opens showDisconnectDialog; in every other
 * case it starts the wizard at once. A choice in the dialog either starts the wizard directly or
 * sends a suspend/resume/unlink request through sendSuspendResume. That method starts the wizard
 * whatever the request returns.
 */
package com.pridarix.up.payment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pridarix.up.ConnectionListener;
import com.pridarix.up.R;
import com.pridarix.up.api.PaymentRequest;
import com.pridarix.up.datamodel.PaymentTag;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.utils.WidgetUtil;

/**
 * This class manages band disconnections prior to carrying out actions that
 * initiate the pairing wizard.
 */
public class PaymentBandDisconnectHelper
{

    /**
     * Host activity used for dialogs, requests and starting the wizard. It is set once in the
     * constructor.
     */
    HomeFragmentActivity activity;

    public PaymentBandDisconnectHelper(HomeFragmentActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Gets the tag from Armstrong.
     *
     * If the tag is linked, asks the user what to do with it.
     *
     * Otherwise, start the pairing wizard.
     */
    public void requestDisconnect(final String tagId, final String bandId)
    {
        // The progress dialog is shown before the request is queued and dismissed at the start of
        // the result callback, whatever the result.
        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(activity, R.style.dx);
        progressDialog.show();

        PaymentRequest.GetTag getTagRequest;
        getTagRequest = new PaymentRequest.GetTag(activity, tagId, bandId, new ArmstrongTask.OnTaskResultListener<PaymentTag>()
        {
            @Override
            public void onResult(PaymentTag tag, ArmstrongTask<PaymentTag> task)
            {
                progressDialog.dismiss();

                // Both a null tag and a state other than "linked" lead straight to the wizard. For
                // example, a state of "suspended" skips the dialog.
                if(tag != null)
                {
                    if(tag.state.equalsIgnoreCase("linked"))
                    {
                        // Building the dialog touches views, so it is posted to the UI thread. The
                        // wizard paths go through the activity's own UI-thread method instead.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showDisconnectDialog(tagId, bandId);
                            }
                        });
                    }
                    else
                    {
                        activity.startUpWizardOnUiThread();
                    }
                }
                else
                {
                    activity.startUpWizardOnUiThread();
                }
            }
        });
        getTagRequest.enqueue();
    }

    /**
     * Allows the user to suspend or unlink the current tag, or to connect a
     * different band.
     */
    private void showDisconnectDialog(final String tagId, final String bandId)
    {
        final Dialog dialog;
        dialog = new Dialog(activity, R.style.cf);
        View rootView;
        rootView = WidgetUtil.inflateWithFont(activity, R.layout.fQ, null);
        dialog.setContentView(rootView);
        // The dialog can't be cancelled, so it closes only through the cancel view or the done
        // view.
        dialog.setCancelable(false);

        final RadioGroup radioGroup;
        radioGroup = (RadioGroup)rootView.findViewById(R.id.HV);

        TextView cancel;
        cancel = (TextView)rootView.findViewById(R.id.TO);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                //show band pairing.
                activity.startUpWizardOnUiThread();
            }
        });

        View done;
        done = rootView.findViewById(R.id.Td);
        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checked radio button picks the path. Hg sends action code 1, GY sends action
                // code 3, and GW starts the wizard without any request.
                switch (radioGroup.getCheckedRadioButtonId())
                {
                    case R.id.Hg:
                        sendSuspendResume((short)1, tagId, bandId);
                        break;
                    case R.id.GY:
                        sendSuspendResume((short)3, tagId, bandId);
                        break;
                    case R.id.GW:
                        activity.startUpWizardOnUiThread();
                        break;
                    // When no button is checked, the dialog closes and neither the wizard nor a
                    // request starts.
                    default:
                        break;
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void sendSuspendResume(short action, final String tagId, final String bandId)
    {
        ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(activity, R.style.dx);

        // Uses the last known connection state; nothing here refreshes it. When offline, no
        // request is sent and the wizard starts directly.
        if(ConnectionListener.isConnected())
        {
            progressDialog.show();

            PaymentRequest.SuspendResumeUnlink unlinkRequest;
            unlinkRequest = new PaymentRequest.SuspendResumeUnlink(activity, tagId, bandId, action, new ArmstrongTask.OnTaskResultListener<PaymentTag>()
            {
                @Override
                public void onResult(PaymentTag tag, ArmstrongTask<PaymentTag> task)
                {
                    progressDialog.dismiss();

                    // The returned tag and the status are ignored, so the wizard starts after any
                    // result, including a failed one.
                    activity.startUpWizardOnUiThread();
                }
            });
            unlinkRequest.enqueue();
        }
        else
        {
            activity.startUpWizardOnUiThread();
        }
    }

}
