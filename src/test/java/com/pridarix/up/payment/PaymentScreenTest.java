package com.pridarix.up.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pridarix.up.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The band payment screen, started as the hub's band menu and the payment insight start it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreenTest {

    @Test
    public void paymentScreenOpensItsLayoutAndClosesWithoutAPaymentBand() {
        // the hub's band menu passes itself
        Activity hub = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentFragmentActivity.launch(hub);
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(PaymentFragmentActivity.class.getName(), started.getComponent().getClassName());

        PaymentFragmentActivity payment = Robolectric.buildActivity(PaymentFragmentActivity.class, started).setup().get();

        assertNotNull(payment.findViewById(R.id.mM));
        assertTrue(payment.getFragmentManager().findFragmentById(R.id.mM) instanceof PaymentLinkFragment);
        // no band with an NFC id: the link page says so and the screen closes
        assertEquals(payment.getString(R.string.nP), ShadowToast.getTextOfLatestToast());
        assertTrue(payment.isFinishing());
    }
}
