/*
 * Reads the current band's identifier, fetches its payment tag and picks the screen from the tag's
 * state. A previously linked tag that is now unlinked gets apply controls, linked or suspended
 * hands off to card details, and any other state gets link controls. Link and apply buttons send a
 * request whose result is a URI opened with ACTION_VIEW. pendingRelink then makes onResume fetch
 * the tag again once the user comes back. Failures open a PaymentErrorDialogFragment whose retry
 * repeats the failed step. nfcId is shared by all these paths and is set in onCreateView,
 * onBandEvent or lazily in linkOrApplyCard.
 */
package com.pridarix.up.payment;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.R;
import com.pridarix.up.api.PaymentRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandSparta;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.PaymentTag;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Locale;

public class PaymentLinkFragment extends UpFragment implements View.OnClickListener, BandManager.OnBandEventListener {

    private final static String TAG = PaymentLinkFragment.class.getName();
    /**
     * Sets both the adapter's page count and the breadcrumb dot count, and must match the two
     * positions that instantiateItem inflates.
     */
    private final static short PAGE_COUNT = 2;
    /**
     * Kept as a field so the result listener can read its status code and error type after the
     * call finishes.
     */
    PaymentRequest.LinkOrApplyCard linkOrApplyRequest;
    private PaymentRequest.GetTag getTagRequest;

    private ViewPager viewPager;
    private PaymentLinkPagerAdapter pagerAdapter;
    private String nfcId;
    private BreadCrumbView breadCrumb;
    private View rootView = null;
    private PaymentTag paymentTag;
    private ProgressDialog progressDialog;
    /**
     * Set when a link or apply URI is opened, and consumed by onResume to refresh the tag.
     */
    private boolean pendingRelink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.fT, null);
        pagerAdapter = new PaymentLinkPagerAdapter(PAGE_COUNT);
        viewPager = (ViewPager) rootView.findViewById(R.id.Ez);
        viewPager.setAdapter(pagerAdapter);

        breadCrumb = (BreadCrumbView) rootView.findViewById(R.id.Ey);
        breadCrumb.setInverted(true);
        breadCrumb.setIcons(R.drawable.xf, R.drawable.xg);
        breadCrumb.setCrumbCount(PAGE_COUNT);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

                // position is the leftmost visible page, so dragging from page 0 toward page 1
                // keeps dot 0 selected until page 1 fills the pager.
                breadCrumb.setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        };

        // All five buttons share onClick, which dispatches on view id.
        rootView.findViewById(R.id.Yy).setOnClickListener(this);
        rootView.findViewById(R.id.Xq).setOnClickListener(this);
        rootView.findViewById(R.id.Yv).setOnClickListener(this);
        rootView.findViewById(R.id.tj).setOnClickListener(this);
        rootView.findViewById(R.id.Zt).setOnClickListener(this);

        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(pageChangeListener);

        // Created here because fetchPaymentTag, called a few lines below, shows it at once.
        progressDialog = new ProgressDialog(getActivity(), R.style.dx);

        // fetch nfcId
        JBand lBand = BandManager.getInstance().getCurrentBand();

        // The identifier is looked up before lBand is null-checked, and both must be non-null to
        // go on.
        final String lBandIdentifier = BandUtils.getBandIdentifier(lBand);
        if((lBand != null) && (lBandIdentifier != null)) {
            nfcId = lBandIdentifier;

            JBLog.debug(TAG, "mNfcId = " + nfcId);
            fetchPaymentTag(nfcId);

            // A ColorDrawable of 0 is fully transparent, so the bar lets the content show through
            // under the overlay the activity requested.
            getUpActivity().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0));
            getUpActivity().setActionBarTitleRes(R.string.hS);

        } else {
            // Without an identifier no tag can be fetched, so the activity is closed and no view
            // is returned.
            JBLog.debug(TAG, "Query for NFC ID failed");
            Toast.makeText(getActivity(), R.string.nP, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return null;
        }

        return rootView;
    }

    /**
     * Hiding does not touch Xq. Showing hides Xq and leaves Yy as it was, so the plain link state
     * offers Yy but never Xq.
     */
    private void setLinkControlsVisible(boolean visible) {

        if(visible) {

            rootView.findViewById(R.id.acJ).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dM).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.Xq).setVisibility(View.GONE);

        } else {

            rootView.findViewById(R.id.acJ).setVisibility(View.GONE);
            rootView.findViewById(R.id.dM).setVisibility(View.GONE);
        }
    }

    /**
     * The apply state shows Zt in place of Yy, with Xq hidden as in the link state.
     */
    private void showApplyControls() {

        rootView.findViewById(R.id.acJ).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.dM).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.Yy).setVisibility(View.GONE);
        rootView.findViewById(R.id.Xq).setVisibility(View.GONE);
        rootView.findViewById(R.id.Zt).setVisibility(View.VISIBLE);
    }

    private void fetchPaymentTag(String nfcId) {

        // Returns before the dialog is shown, so a missing or empty id never leaves a spinner on
        // screen.
        if (nfcId == null || nfcId.isEmpty()) {
            return;
        }

        progressDialog.show();

        // Controls stay hidden while the tag is loading, so no link or apply click can happen
        // before the state is known.
        setLinkControlsVisible(false);

        // look up payment tag
        JBand lBand = BandManager.getInstance().getCurrentBand();
        if(lBand != null) {
            if(ConnectionListener.isConnected()) {
                getTagRequest = new PaymentRequest.GetTag(getActivity(),
                        nfcId, lBand.getBid(), new ArmstrongTask.OnTaskResultListener<PaymentTag>() {

                    @Override
                    public void onResult(PaymentTag tag,
                                         ArmstrongTask<PaymentTag> task) {
                        progressDialog.dismiss();
                        // Success needs status 200 and a non-null tag. Anything else goes to the
                        // error dialog with action 0, so retry fetches the tag again.
                        if (getTagRequest.getStatusCode() == 200 && (tag != null)) {
                            paymentTag = tag;
                            // Checks are case-insensitive and in this order. Example:
                            // previously_linked true with state "UNLINKED" gives apply controls.
                            // State "Suspended" gives card details. previously_linked false with
                            // state "unlinked" falls to link controls.
                            if (tag.previously_linked
                                    && tag.state.equalsIgnoreCase("unlinked")) { //$NON-NLS-1$

                                // View changes from the result callback are posted to the UI
                                // thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showApplyControls();
                                    }
                                });

                            } else if (tag.state.equalsIgnoreCase("linked") || tag.state.equalsIgnoreCase("suspended")) {

                                // The tag is put in the application-wide stash under "PaymentTag"
                                // before the card-details fragment replaces this one.
                                ArmstrongApplication.getInstance().stashValue("PaymentTag", tag);
                                ((PaymentFragmentActivity)getActivity()).showCardDetails();

                            } else {

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setLinkControlsVisible(true);
                                    }
                                });

                            }
                        } else {
                            // Lost connectivity is reported as code -1 with no error type, the
                            // same values used by the offline branch below.
                            if (!ConnectionListener.isConnected()) {
                                showErrorDialog(-1, null, (short) 0);
                            } else {
                                showErrorDialog(getTagRequest.getStatusCode(), getTagRequest.getErrorType(), (short) 0);
                            }
                        }
                    }
                });

                getTagRequest.enqueue();

            } else {
                // Offline: nothing is sent, and retry from the dialog calls fetchPaymentTag again.
                progressDialog.dismiss();
                // throw dialog box saying must be connected
                showErrorDialog(-1, null, (short) 0);
            }
        } else {
            // With no current band there is a toast instead of a retry dialog.
            progressDialog.dismiss();
            Toast.makeText(this.getActivity(), this.getString(R.string.Qf), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * action picks what retry does: 0 fetches the tag again, 1 or 2 repeats linkOrApplyCard with
     * that request type, and any other value does nothing.
     */
    private void showErrorDialog(int responseCode, String errorType, short action) {

        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();

        PaymentErrorDialogFragment ePaymentDialog = new PaymentErrorDialogFragment();

        Bundle arguments = new Bundle();

        // The dialog is always offered both retry and close.
        arguments.putBoolean("show_retry", true); //$NON-NLS-1$
        arguments.putBoolean("close", true);
        arguments.putInt("response_code", responseCode);
        arguments.putString("error_type", errorType);

        ePaymentDialog.setArguments(arguments);

        ePaymentDialog.setListener(new PaymentErrorDialogFragment.paymentErrorListener() {
            @Override
            public void onRetry() {

                switch(action) {

                    case 0:
                        fetchPaymentTag(nfcId);
                        break;

                    case 1:
                    case 2:
                        linkOrApplyCard(action);
                        break;
                }
            }
        });

        ePaymentDialog.show(ft, "PaymentErrorDialog");
    }

    @Override
    public void onBandEvent(BandManager.BandEvent pEvent, JBand jBand) {

        switch (pEvent) {

            // Only NFC_ID events from a BandSparta are handled, and other events or band types are
            // ignored. Lowercasing with Locale.ENGLISH keeps the id the same whatever the device
            // locale.
            case NFC_ID:
                if (jBand instanceof BandSparta) {
                    BandSparta sparta = (BandSparta) jBand;

                    if(sparta.getNfcString() != null) {
                        // Read call was successful here...
                        nfcId = sparta.getNfcString().toLowerCase(Locale.ENGLISH);
                        JBLog.debug(TAG, "nfc_id = " + nfcId);
                        fetchPaymentTag(nfcId);
                    } else {
                        JBLog.debug(TAG, "Query for NFC ID failed");
                    }
                }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared right after the fetch, so only the first resume after opening a URI
        // refreshes the tag.
        if(pendingRelink) {
            fetchPaymentTag(nfcId);
            pendingRelink = false;
        }
    }

    public class PaymentLinkPagerAdapter extends PagerAdapter {

        private int pageCount;

        public PaymentLinkPagerAdapter(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View inflatedLayout = null;

            switch (position) {
                case 0:
                    inflatedLayout = WidgetUtil.inflateWithFont(getActivity(), R.layout.fS, null);
                    break;
                case 1:
                    inflatedLayout = WidgetUtil.inflateWithFont(getActivity(), R.layout.fU, null);
                    break;
            }

            // The pager needs each page added to the container itself. The view is returned as the
            // page key, which isViewFromObject then matches by identity.
            container.addView(inflatedLayout, 0);

            return inflatedLayout;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View rv, Object obj) {
            return rv == ((View) obj);
        }
    }

    @Override
    public void onClick(View v) {

        // Yv and tj open the tag's info_url, and do nothing until a tag has been fetched.
        switch (v.getId()) {

            case R.id.Yv:
            case R.id.tj:
                if(paymentTag != null) {
                    Uri infoUri = Uri.parse(paymentTag.info_url);
                    startActivity(new Intent(Intent.ACTION_VIEW, infoUri));
                }
                break;

            // Yy and Zt send request type 1 and Xq sends type 2. The same value becomes the retry
            // action if the request fails.
            case R.id.Yy:
            case R.id.Zt:
                linkOrApplyCard((short) 1);
                break;

            case R.id.Xq:
                linkOrApplyCard((short) 2);
                break;

        }
    }

    private void linkOrApplyCard(final short pRequestType) {

        // When onCreateView found no id, it is looked up again here. Going on then also needs a
        // non-null id and Utils.isInternalUser. If nfcId is already set, neither check runs.
        if(nfcId == null)
        {
            JBand jband = BandManager.getInstance().getCurrentBand();

            if(jband != null) {
                nfcId = BandUtils.getBandIdentifier(jband);
            } else {
                return;
            }

            JBLog.debug(TAG, "linkOrApplyForAmex:mNfcId = " + nfcId);

            if(nfcId == null || !Utils.isInternalUser()) {
                return;
            }
        }

        // Each branch below dismisses the dialog again: in the result listener, when offline, or
        // when there is no band.
        progressDialog.show();

        JBand lBand = BandManager.getInstance().getCurrentBand();
        if (lBand != null) {

            if(ConnectionListener.isConnected()) {
                linkOrApplyRequest =  new PaymentRequest.LinkOrApplyCard(getActivity(), nfcId, lBand
                        .getBid(), pRequestType, new ArmstrongTask.OnTaskResultListener<String>() {

                    @Override
                    public void onResult(String uri,
                                         ArmstrongTask<String> task) {
                        progressDialog.dismiss();
                        // pendingRelink is set before startActivity, so that when the user returns
                        // from the opened URI, onResume fetches the tag and shows its new state.
                        if (linkOrApplyRequest.getStatusCode() == 200 && (uri != null )) {
                            pendingRelink = true;
                                Uri parsedUri  = Uri.parse(uri.toString());
                                final Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
                                startActivity(intent);
                        } else {
                            // throw dialog box saying some error happened
                            showErrorDialog(linkOrApplyRequest.getStatusCode(), linkOrApplyRequest.getErrorType(), pRequestType);
                        }
                    }
                }
                );

                linkOrApplyRequest.enqueue();

            } else {
                progressDialog.dismiss();
                // throw dialog box saying must be connected
                showErrorDialog(-1, null, pRequestType);
            }
        } else {
            progressDialog.dismiss();
        }
    }
}
