/*
 * Looks up the fragment's view flipper and two image views by id and stores them in the target's
 * fields, and sends clicks on one more view to findAnotherOne. The lookups use findRequiredView,
 * so a layout that lacks any of these ids fails injection. reset clears the stored fields again.
 */
package com.pridarix.up.oobe;

import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class AbstractPairingFragment$$ViewInjector<T extends AbstractPairingFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.acR, "field 'mViewFlipper'");
        target.mViewFlipper = finder.castView(view, R.id.acR, "field 'mViewFlipper'");
        view = finder.findRequiredView(source, R.id.uw, "field 'ivLooking'");
        target.ivLooking = finder.castView(view, R.id.uw, "field 'ivLooking'");
        view = finder.findRequiredView(source, R.id.wa, "field 'ivstarWireless'");
        target.ivstarWireless = finder.castView(view, R.id.wa, "field 'ivstarWireless'");
        // This view is only looked up, never stored. Its DebouncingOnClickListener drops extra
        // taps that arrive before its reset, so quick repeated taps do not each start
        // findAnotherOne.
        view = finder.findRequiredView(source, R.id.XX, "method 'onClickFindAnotherOne'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.findAnotherOne();
            }
        });
    }

    /**
     * Only the three injected fields are cleared; the click listener stays on its view.
     */
    @Override public void reset(T target) {
        target.mViewFlipper = null;
        target.ivLooking = null;
        target.ivstarWireless = null;
    }
}
