/*
 * Binds the fragment's views by id and wires their listeners: inject looks up each required view
 * in source through the ButterKnife finder, stores it in the matching target field, and attaches a
 * listener that forwards to a target method. The four text fields forward every text change to a
 * per-field edit handler. The two checkboxes, the profile image and the camera view forward
 * clicks. reset nulls the same ten fields, so it pairs with an earlier inject on the same target.
 */
package com.pridarix.up.oobe;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class OOBECreateAccountFragment$$ViewInjector<T extends OOBECreateAccountFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description if source has no view with this id, so
    // every id bound here must exist in the layout; castView then casts the view to the field's
    // declared type.
    view = finder.findRequiredView(source, R.id.lm, "field 'mFirstNameText' and method 'onFirstNameEdit'");
    target.mFirstNameText = finder.castView(view, R.id.lm, "field 'mFirstNameText'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      // Only onTextChanged forwards anything: the target receives the full current text on each
      // change, not the changed range, and the other two callbacks do nothing.
      @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onFirstNameEdit(p0);
      }
      @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }
      @Override public void afterTextChanged(Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.wE, "field 'mLastNameText' and method 'onLastNameEdit'");
    target.mLastNameText = finder.castView(view, R.id.wE, "field 'mLastNameText'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onLastNameEdit(p0);
      }
      @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }
      @Override public void afterTextChanged(Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.ja, "field 'mEmailText' and method 'onEmailEdit'");
    target.mEmailText = finder.castView(view, R.id.ja, "field 'mEmailText'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onEmailEdit(p0);
      }
      @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }
      @Override public void afterTextChanged(Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.GL, "field 'mPasswordText' and method 'onPasswordEdit'");
    target.mPasswordText = finder.castView(view, R.id.GL, "field 'mPasswordText'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPasswordEdit(p0);
      }
      @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }
      @Override public void afterTextChanged(Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.vf, "field 'mUpdateEmailChk' and method 'onUpdateEmailCheckedChanged'");
    target.mUpdateEmailChk = finder.castView(view, R.id.vf, "field 'mUpdateEmailChk'");
    // The debouncing listener ignores further clicks until the first has been handled, so the
    // target's toggle method runs once per accepted click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onUpdateEmailCheckedChanged();
      }
    });
    view = finder.findRequiredView(source, R.id.uq, "field 'mAgreeChk' and method 'onAgreeCheckedChanged'");
    target.mAgreeChk = finder.castView(view, R.id.uq, "field 'mAgreeChk'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onAgreeCheckedChanged();
      }
    });
    // The two legal text views are bound without a listener here; the fragment attaches their
    // click handling itself in onCreateView.
    view = finder.findRequiredView(source, R.id.aaK, "field 'tvTermsOfService'");
    target.tvTermsOfService = finder.castView(view, R.id.aaK, "field 'tvTermsOfService'");
    view = finder.findRequiredView(source, R.id.aaJ, "field 'tvPrivacyPolicy'");
    target.tvPrivacyPolicy = finder.castView(view, R.id.aaJ, "field 'tvPrivacyPolicy'");
    view = finder.findRequiredView(source, R.id.Gg, "field 'mProfileImage' and method 'onProfileImageClicked'");
    target.mProfileImage = finder.castView(view, R.id.Gg, "field 'mProfileImage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onProfileImageClicked();
      }
    });
    // This id shares onProfileImageClicked with R.id.Gg, so tapping either view opens the same
    // picture dialog; no cast is needed because the field is a plain View.
    view = finder.findRequiredView(source, R.id.vv, "field 'mCameraView' and method 'onProfileImageClicked'");
    target.mCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onProfileImageClicked();
      }
    });
  }

  /**
   * Clears the references stored by inject; listeners already attached to the views stay in place.
   */
  @Override public void reset(T target) {
    target.mFirstNameText = null;
    target.mLastNameText = null;
    target.mEmailText = null;
    target.mPasswordText = null;
    target.mUpdateEmailChk = null;
    target.mAgreeChk = null;
    target.tvTermsOfService = null;
    target.tvPrivacyPolicy = null;
    target.mProfileImage = null;
    target.mCameraView = null;
  }
}
