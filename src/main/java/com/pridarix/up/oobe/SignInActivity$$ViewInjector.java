/*
 * Binds SignInActivity's annotated fields to views and wires its click handlers, following
 * ButterKnife's Injector contract. inject looks up each view by resource id in the source, casts
 * it to the field's declared type and stores it. reset nulls every field that inject assigned.
 * Required lookups fail with the given description when the id is missing, while optional ones may
 * find nothing. The three view lists group ids that the activity toggles together, so one view can
 * belong to several lists and also carry a click handler.
 */
package com.pridarix.up.oobe;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class SignInActivity$$ViewInjector<T extends SignInActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field, so a layout without this id reports which binding
    // failed; castView then checks the view against the field's type.
    view = finder.findRequiredView(source, R.id.DG, "field 'mViewFlipper'");
    target.mViewFlipper = finder.castView(view, R.id.DG, "field 'mViewFlipper'");
    view = finder.findRequiredView(source, R.id.iZ, "field 'mEmailText'");
    target.mEmailText = finder.castView(view, R.id.iZ, "field 'mEmailText'");
    view = finder.findRequiredView(source, R.id.Ew, "field 'mPasswordText'");
    target.mPasswordText = finder.castView(view, R.id.Ew, "field 'mPasswordText'");
    view = finder.findRequiredView(source, R.id.acd, "field 'mUpOpenLogo'");
    // Fields declared as plain View need no cast, so the found view is assigned directly.
    target.mUpOpenLogo = view;
    view = finder.findRequiredView(source, R.id.Co, "field 'mNoNetwork'");
    target.mNoNetwork = view;
    view = finder.findRequiredView(source, R.id.ek, "field 'mButtonRow'");
    target.mButtonRow = view;
    view = finder.findRequiredView(source, R.id.ym, "field 'mLoginMessage'");
    target.mLoginMessage = finder.castView(view, R.id.ym, "field 'mLoginMessage'");
    // This id backs both a field and a click handler, so the description names both bindings.
    view = finder.findRequiredView(source, R.id.XR, "field 'tvEndPoint' and method 'onSetEndPoint'");
    target.tvEndPoint = finder.castView(view, R.id.XR, "field 'tvEndPoint'");
    // The debouncing listener ignores a click that arrives before the previous one has finished
    // dispatching, so a double tap calls the target method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.openClientConfiguration();
      }
    });
    // The layout may lack this id, so the lookup is optional and mViewPager can be left null.
    view = finder.findOptionalView(source, R.id.Eq, null);
    target.mViewPager = finder.castView(view, R.id.Eq, "field 'mViewPager'");
    view = finder.findOptionalView(source, R.id.Yv, null);
    // A listener is attached only when the optional view exists.
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.openNudge();
        }
      });
    }
    view = finder.findRequiredView(source, R.id.DN, "method 'openSignIn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.showLoginScreen();
      }
    });
    view = finder.findRequiredView(source, R.id.VO, "method 'signIn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.signIn();
      }
    });
    view = finder.findRequiredView(source, R.id.DM, "method 'createAccount'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.createAccount();
      }
    });
    view = finder.findRequiredView(source, R.id.Ui, "method 'forgotPasword'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.forgotPassword();
      }
    });
    view = finder.findRequiredView(source, R.id.Vx, "method 'forgotPasswordNevermind'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.forgotPasswordNevermind();
      }
    });
    view = finder.findRequiredView(source, R.id.VG, "method 'resetPassword'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.resetPassword();
      }
    });
    // Each list is built from fresh required lookups of ids that are already bound above; VO and
    // Ui appear in several lists, so toggling one list also changes members of the others.
    target.networkRequiredViews = ButterKnife.Finder.listOf(
        finder.<View>findRequiredView(source, R.id.VO, "field 'mNetworkRequiredViews'"),
        finder.<View>findRequiredView(source, R.id.Ui, "field 'mNetworkRequiredViews'")
        );
    target.signInFields = ButterKnife.Finder.listOf(
        finder.<View>findRequiredView(source, R.id.Ew, "field 'signInFields'"),
        finder.<View>findRequiredView(source, R.id.Ui, "field 'signInFields'"),
        finder.<View>findRequiredView(source, R.id.VO, "field 'signInFields'")
        );
    target.forgotFields = ButterKnife.Finder.listOf(
        finder.<View>findRequiredView(source, R.id.VG, "field 'forgotFields'"),
        finder.<View>findRequiredView(source, R.id.Vx, "field 'forgotFields'")
        );
  }

  /**
   * Only the fields are cleared; the click listeners stay attached to the views.
   */
  @Override public void reset(T target) {
    target.mViewFlipper = null;
    target.mEmailText = null;
    target.mPasswordText = null;
    target.mUpOpenLogo = null;
    target.mNoNetwork = null;
    target.mButtonRow = null;
    target.mLoginMessage = null;
    target.tvEndPoint = null;
    target.mViewPager = null;
    target.networkRequiredViews = null;
    target.signInFields = null;
    target.forgotFields = null;
  }
}
