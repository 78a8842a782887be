/*
 * Runs the payment flow inside one fragment container, R.id.mM. On creation it overlays the action
 * bar, colors the status bar, sets the layout and shows the link fragment. showCardDetails later
 * swaps in a new card-details fragment. Both show methods call replace on the same container, so
 * the fragment that was there is removed.
 */
package com.pridarix.up.payment;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.WidgetUtil;

public class PaymentFragmentActivity extends UpActivity {

    private PaymentLinkFragment linkFragment;

    public static String logTag = "armstrong.payment.PaymentActivity"; //$NON-NLS-1$

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(logTag, "onCreate()"); //$NON-NLS-1$

        // Window features must be requested before super.onCreate and setContentView, because a
        // window's features are fixed once its content is installed.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        setStatusBarColor(getResources().getColor(R.color.b));

        setContentView(R.layout.cK);
        linkFragment = new PaymentLinkFragment();
        showLinkFragment();
    }

    public static void launch(Context context) {

        Intent intent = new Intent(context, PaymentFragmentActivity.class);
        context.startActivity(intent);
    }


    @Override
    public void onContentChanged () {
        // Runs after each setContentView and applies the default typeface to the whole view tree.
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
    }

    public void showCardDetails() {

        PaymentCardDetailsFragment cardDetailsFragment = new PaymentCardDetailsFragment();

        FragmentTransaction fragmentTransaction = getFragmentManager()
                        .beginTransaction();

        fragmentTransaction.replace(R.id.mM, cardDetailsFragment);
        fragmentTransaction.commit();
    }

    public void showLinkFragment() {

        // Reuses the instance created in onCreate, so coming back to linking shows the same
        // fragment object instead of a fresh one.
        if(linkFragment == null) {
            linkFragment = new PaymentLinkFragment();
        }

        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();

        fragmentTransaction.replace(R.id.mM, linkFragment);
        fragmentTransaction.commit();
    }
}
