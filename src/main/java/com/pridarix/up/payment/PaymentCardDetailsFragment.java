/*
 * Shows the payment card attached to the current band and lets the user change its state, open the
 * card's companion app or store page, and open FAQ and help links. onCreateView takes the
 * PaymentTag from the application object and fills the card views from its info. It then enables
 * the layout, or greys it out, depending on whether the state is "linked". The menu button opens
 * an action dialog; its choice, sometimes after a confirmation dialog, reaches sendSuspendResume.
 * That method sends the request and, on success, replaces paymentTag and reapplies the enabled or
 * disabled look. Failures open PaymentErrorDialogFragment, whose retry callback sends the same
 * action again.
 */
package com.pridarix.up.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.PaymentRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Configuration;
import com.pridarix.up.datamodel.PaymentTag;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

public class PaymentCardDetailsFragment extends UpFragment
        implements View.OnClickListener{

    /**
     * Log tag for the JBLog.debug calls in the click handlers.
     */
    private final static String TAG = PaymentCardDetailsFragment.class.getName();

    /**
     * These two codes pick the wording and the positive button in showConfirmDialog. ACTION_RESUME
     * (1) is also sent to the request as it is. The other codes that reach the request are the
     * literals 2 and 3.
     */
    private static final short ACTION_RESUME = 1;
    private static final short ACTION_SUSPEND = 2;

    /**
     * Layout inflated in onCreateView. enableCard and disableCard walk it, so they only work once
     * this is set.
     */
    private View rootView = null;

    /**
     * Tag being shown; it can be null when the application holds none. It is replaced by the tag
     * returned from each successful request.
     */
    private PaymentTag paymentTag;

    private Dialog dialog = null;

    /**
     * Created once in onCreateView and reused: shown before every request and dismissed in its
     * result callback.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept in a field so the result callback can read the status code and error type of the
     * request it belongs to.
     */
    private PaymentRequest.SuspendResumeUnlink unlinkRequest = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listeners below route every click to onClick, which tells the views apart by id.
        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.fP, null);

        //click listener for the menu button
        rootView.findViewById(R.id.YC).setOnClickListener(this);

        //click listener for the payment app link
        TextView appTitle = (TextView)rootView.findViewById(R.id.ZB);
        appTitle.setOnClickListener(this);
        WidgetUtil.applyCustomFont(appTitle);

        //click listener for the card digits text, which opens the FAQ dialog
        View faqTitle = rootView.findViewById(R.id.XO);
        faqTitle.setOnClickListener(this);

        //click listener for the "How To Pay" text
        TextView howToPayTitle = (TextView)rootView.findViewById(R.id.Uo);
        WidgetUtil.applyCustomFont(howToPayTitle);
        howToPayTitle.setOnClickListener(this);

        //click listener for the "Where To Pay" text
        TextView whereToPayTitle = (TextView)rootView.findViewById(R.id.WZ);
        WidgetUtil.applyCustomFont(whereToPayTitle);
        whereToPayTitle.setOnClickListener(this);

        // XO is the same view that opens the FAQ dialog. Its text is later replaced by the last
        // card digits, so the underlined digits act as the FAQ link.
        TextView footer = (TextView)rootView.findViewById(R.id.XO);
        footer.setPaintFlags(footer.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        paymentTag = (PaymentTag) (ArmstrongApplication.getInstance().takeValue("PaymentTag"));

        if (paymentTag != null)
        {
            // Each info field is applied only when non-null, so missing values leave the layout's
            // own text in place.
            if(paymentTag.info != null)
            {
                //card name
                String cardName = paymentTag.info.card_name;
                if (cardName != null)
                {
                    TextView tv = (TextView)rootView.findViewById(R.id.XB);
                    tv.setText(cardName);
                }

                //user's name for the card
                String customerName = paymentTag.info.customer_name;
                if (customerName != null)
                {
                    TextView tv = (TextView)rootView.findViewById(R.id.XC);
                    tv.setText(customerName);
                }

                //last digits of card
                String lastDigits = paymentTag.info.last_digits;
                if (lastDigits != null)
                {
                    TextView tv = (TextView)rootView.findViewById(R.id.XO);
                    tv.setText(lastDigits);
                }

                //image of card
                if (paymentTag.info.image_url != null)
                {
                    ImageView cardImage = (ImageView)rootView.findViewById(R.id.uy);

                    // The image is requested at the screen width minus a margin on each side, at
                    // half that height. For example, 1080 px with a 48 px margin gives 984 by 492.
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics ();
                    display.getMetrics(outMetrics);
                    int margins = getResources().getDimensionPixelSize(R.dimen.eG);

                    int width = outMetrics.widthPixels - margins * 2;
                    String modUrl = Utils.getModdedImageUrl(paymentTag.info.image_url, width, width / 2);

                    ImageRequest iRequest = new ImageRequest(getActivity(), modUrl, cardImage, null,true);
                    // The request is stored on the image view under the qj tag key before it is
                    // queued.
                    cardImage.setTag(R.id.qj, iRequest);
                    iRequest.enqueue();
                }
            }

            // The state is compared without regard to case. Any state other than "linked" greys
            // out the layout.
            if(paymentTag.state.equalsIgnoreCase("linked"))
            {
                enableCard();
            }
            else
            {
                disableCard();
            }
        }

        //ProgressDialog for suspend/resume/unlink requests
        progressDialog = new ProgressDialog(getActivity(), R.style.dx);

        setHasOptionsMenu(true);
        // 0x000000 has a zero alpha byte, so the action bar background becomes fully transparent.
        getUpActivity().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0x000000));
        getUpActivity().setActionBarTitleRes(R.string.hS);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.t, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The qz menu item opens faq_url in a viewer. The result always falls through to the
        // superclass.
        if (item.getItemId() == R.id.qz) {
            if(paymentTag != null) {
                Uri uri = Uri.parse(paymentTag.faq_url);
                Intent faqIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(faqIntent);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        String url;

        switch(v.getId())
        {
        case R.id.YC:
            showActionDialog();
            break;
        case R.id.XO:
            showFaqDialog();
            break;
        // Three fallbacks in order. If app_url names an installed package, launch it. If app_url
        // is set but not installed, open it as a URI. If app_url is null, open appstore_url. With
        // no tag, or neither URL set, nothing happens.
        case R.id.ZB:
            //if app_url valid in tag and app is installed launch it directly
            if(paymentTag != null) {
                if (paymentTag.app_url != null && isAppInstalled())
                {
                    //launch the app using its launch intent.
                    JBLog.debug(TAG, "app_url =" + paymentTag.app_url);
                    // app_url is used here as a package name, the same way isAppInstalled uses it.
                    Intent mIntent = getActivity().getPackageManager().getLaunchIntentForPackage(paymentTag.app_url);
                    // Starts the other app in a new, cleared task rather than on top of this
                    // activity's task.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mIntent);
                }
                //app not installed, so try to open app_url as a URI
                else if (paymentTag.app_url != null)
                {
                    try
                    {
                        JBLog.debug(TAG, "app_url=" + paymentTag.app_url);
                        // A failure while building the intent is only logged. The break leaves the
                        // whole switch, so the store fallback is not tried.
                        try {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentTag.app_url));
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        startActivity(intent);
                    }
                    catch (android.content.ActivityNotFoundException ex)
                    {
                        // When no activity can handle app_url, the store URL is tried instead. Any
                        // error from that is only logged.
                        if(paymentTag.appstore_url != null)
                        {
                            JBLog.debug(TAG, "appstore_url=" + paymentTag.appstore_url);
                            url = paymentTag.appstore_url;
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                //launch appstore using appstore_url instead.
                else if(paymentTag.appstore_url != null)
                {
                    JBLog.debug(TAG, "appstore_url =" + paymentTag.appstore_url);
                    url = paymentTag.appstore_url;
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        case R.id.Uo:
            JBLog.debug(TAG, "How To Pay Clicked");
            openHowToPayUrl();
            break;
        case R.id.WZ:
            JBLog.debug(TAG, "Where To Pay Clicked");
            openWhereToPayUrl();
            break;
        }
    }

    private void openHowToPayUrl()
    {
        // Returns without action when there is no configuration or when the URL is missing or
        // empty.
        Configuration configuration = WhatsNew.getWhatsNew().getConfiguration();
        if(configuration == null)
            return;

        String how_to_pay_url = configuration.getHowToPayUrl();
        if (how_to_pay_url == null || how_to_pay_url.isEmpty())
            return;

        // The configured value is appended to the base from NudgeUrl.getYoutubeUrl(), so it is a
        // suffix rather than a full address.
        Uri url = Uri.parse(NudgeUrl.getYoutubeUrl() + how_to_pay_url);
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void openWhereToPayUrl()
    {
        Configuration configuration = WhatsNew.getWhatsNew().getConfiguration();
        if(configuration == null)
            return;

        String where_to_pay_url = configuration.getWhereToPayUrl();
        if (where_to_pay_url == null || where_to_pay_url.isEmpty())
            return;

        // Unlike the how-to-pay link, this configured value is opened as a full address.
        Uri uri = Uri.parse(where_to_pay_url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try{
            getActivity().startActivity(intent);
        }catch(android.content.ActivityNotFoundException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Treats app_url as a package name. getPackageInfo throws NameNotFoundException for an unknown
     * package, and any other exception also counts as not installed.
     */
    private boolean isAppInstalled(){
        boolean isInstalled = false;
        try{
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(paymentTag.app_url, 0);
            if(info != null){
                isInstalled = true;
            }
        }catch(PackageManager.NameNotFoundException e){
            isInstalled = false;
        }catch (Exception e){
            isInstalled = false;
        }

        return isInstalled;
    }

    //Show custom dialog with suspend/resume/unlink options
    private void showActionDialog()
    {
        // Stored in a field so the cancel and done listeners can dismiss it.
        dialog = new Dialog(getActivity(), R.style.cf);

        View rootView;
        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.fV, null);

        dialog.setContentView(rootView);

        RadioButton radioTop = (RadioButton) rootView.findViewById(R.id.Hg);
        // The label of the top option depends on whether the current state is "suspended". So does
        // what choosing it sends.
        if(paymentTag.state.equalsIgnoreCase("suspended")) {
            radioTop.setText(getString(R.string.Qa));
        }else{
            radioTop.setText(getString(R.string.Qb));
        }
        final RadioGroup radioGroup = (RadioGroup)rootView.findViewById(R.id.HV);
        TextView cancel = (TextView)rootView.findViewById(R.id.TO);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        View done = rootView.findViewById(R.id.Td);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hg with a suspended tag sends code 2 at once. Hg otherwise opens the
                // ACTION_RESUME confirmation. GY opens the ACTION_SUSPEND confirmation. The dialog
                // closes afterwards in every case, including when nothing is checked.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.Hg:
                        if(paymentTag.state.equalsIgnoreCase("suspended")) {
                            sendSuspendResume((short) 2);
                        }else{
                            showConfirmDialog(ACTION_RESUME);
                        }
                        break;
                    case R.id.GY:
                        showConfirmDialog(ACTION_SUSPEND);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        // Not cancellable, so the user must press cancel or done.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showConfirmDialog(final short action)
    {
        // The message, the positive button label and the code sent depend on the action.
        // ACTION_SUSPEND sends code 3, and ACTION_RESUME sends 1.
        String href = (action == ACTION_RESUME)?getString(R.string.Qc):getString(R.string.Qc);
        String text = (action == ACTION_RESUME)?getString(R.string.Qe):getString(R.string.PV);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(href);
        builder.setMessage(text);

        int actionButtonId = (action == ACTION_RESUME)? R.string.PZ : R.string.PY;
        builder.setPositiveButton(actionButtonId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(action == ACTION_SUSPEND) {
                    sendSuspendResume((short) 3);
                }
                else if(action == ACTION_RESUME)
                {
                    sendSuspendResume(ACTION_RESUME);
                }
            }
        });
        // The negative button only closes the dialog, because the builder dismisses it by default.
        builder.setNegativeButton(R.string.sg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showFaqDialog()
    {
        String title = getString(R.string.Qz);
        String msg = getString(R.string.QC);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);

        // The positive button just closes the dialog. The negative button opens faq_url when a tag
        // is present.
        builder.setPositiveButton(R.string.sh, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            //do nothing
        }
        });
        builder.setNegativeButton(R.string.QB, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            if(paymentTag != null) {
                Uri uri = Uri.parse(paymentTag.faq_url);
                Intent faqIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(faqIntent);
            }
        }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Display a payment error fragment dialog.
     *
     * @param retry Show a retry button
     * @param action the original action to be retried.
     * @param responseCode the HTTP response code, or -1 when there is no connection.
     * @param errorType the error type reported by the request.
     */
    private void showErrorDialog(boolean retry, final short action, int responseCode, String errorType)
    {
        // The error dialog is shown through the activity's platform FragmentManager.
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        PaymentErrorDialogFragment paymentErrorDialog = new PaymentErrorDialogFragment();
        Bundle b = new Bundle();
        // EXTRA_CLOSE is never set, so the error dialog's close button and cancel only dismiss it
        // and never finish the activity.
        b.putBoolean(PaymentErrorDialogFragment.EXTRA_SHOW_RETRY, retry);
        b.putInt(PaymentErrorDialogFragment.EXTRA_RESPONSE_CODE, responseCode);
        b.putString(PaymentErrorDialogFragment.EXTRA_ERROR_TYPE, errorType);
        paymentErrorDialog.setArguments(b);
        paymentErrorDialog.setListener(new PaymentErrorDialogFragment.paymentErrorListener()
        {
            @Override
            public void onRetry()
            {
                // Retry resends the same action code through the full sendSuspendResume checks.
                sendSuspendResume(action);
            }
        });
        paymentErrorDialog.show(transaction, "PaymentErrorDialog");
    }

    private void showErrorToast()
    {
        Context context = getActivity();
        CharSequence text = getString(R.string.Qy);
        int duration = Toast.LENGTH_LONG;

        // Shows the Qy message for the long toast duration.
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    private void disableCard(){
        disableChildren((ViewGroup)rootView);
    }

    // Recursively disable all child views for rootView, except elements that
    // should remain clickable.
    private void disableChildren(ViewGroup rootView) {
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View v = rootView.getChildAt(i);
            if (v instanceof ViewGroup) {
                disableChildren((ViewGroup)v);
            }

            int id = v.getId();
            // Elements that should stay clickable
            if(id != R.id.YC && id != R.id.EA &&
                    id != R.id.yz && id != R.id.SD &&
                    id != R.id.ZB && id != R.id.uL) {

                // Save previous alpha value in a tag
                v.setTag(R.id.EB, new Float(v.getAlpha()));

                v.setAlpha(0.4f);
                v.setEnabled(false);
            }
        }
    }

    private void enableCard() {
        enableChildren((ViewGroup)rootView);
    }

    // Recursively enable all child views for rootView. Restore alpha value from
    // tag.
    private void enableChildren(ViewGroup rootView) {
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View v = rootView.getChildAt(i);
            if (v instanceof ViewGroup) {
                enableChildren((ViewGroup)v);
            }

            // Retrieve previous alpha from tag
            if(v.getTag(R.id.EB) != null) {
                v.setAlpha((Float) v.getTag(R.id.EB));
            }

            v.setEnabled(true);
        }
    }

    /**
     * Sends the request only when there is a current band with a non-empty identifier and
     * Utils.isInternalUser() is true. Otherwise it returns silently, with no dialog or error.
     */
    private void sendSuspendResume(final short action)
    {
        final JBand band = BandManager.getInstance().getCurrentBand();
        if(band != null)
        {
            String bid = BandUtils.getBandIdentifier(band);
            if(bid != null && !bid.isEmpty() && Utils.isInternalUser()) {
                // The connection state is refreshed before it is checked. When offline, a
                // retry-enabled error dialog opens with response code -1 and no error type.
                ConnectionListener.updateConnectionState(getActivity());
                if (ConnectionListener.isConnected())
                {
                    progressDialog.show();

                    unlinkRequest = new PaymentRequest.SuspendResumeUnlink(getActivity(), bid, band.getBid(), action, new ArmstrongTask.OnTaskResultListener<PaymentTag>()
                    {
                        @Override
                        public void onResult(PaymentTag tag, ArmstrongTask<PaymentTag> task)
                        {
                            progressDialog.dismiss();

                            // Only a 200 with a tag counts as success. A 500 opens the error
                            // dialog with retry. Any other status, or a 200 without a tag, opens
                            // it without retry.
                            if (unlinkRequest.getStatusCode() == 200 && tag != null)
                            {
                                getActivity().runOnUiThread(new java.lang.Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The new tag replaces paymentTag so the later dialogs see
                                        // the updated state. "suspended" greys out the layout,
                                        // "linked" enables it, and "unlinked" asks the host
                                        // activity to show its link screen. Any other state leaves
                                        // the layout unchanged.
                                        paymentTag = tag;

                                        if (tag.state.equalsIgnoreCase("suspended"))
                                        {
                                            disableCard();
                                        }
                                        else if (tag.state.equalsIgnoreCase("linked"))
                                        {
                                            enableCard();
                                        }
                                        else if (tag.state.equalsIgnoreCase("unlinked"))
                                        {
                                            ((PaymentFragmentActivity) getActivity()).showLinkFragment();
                                        }
                                    }
                                });
                            }
                            else if (unlinkRequest.getStatusCode() == 500)
                            {
                                showErrorDialog(true, action, unlinkRequest.getStatusCode(), unlinkRequest.getErrorType());
                            }
                            else
                            {
                                showErrorDialog(false, action, unlinkRequest.getStatusCode(), unlinkRequest.getErrorType());
                            }
                        }
                    });
                    unlinkRequest.enqueue();
                }
                else
                {
                    showErrorDialog(true, action, -1, null);
                }
            }
        }


    }
}
