package com.pridarix.up.oobe;

import android.os.Bundle;

/**
 * The host of the wizard steps (WizardActivity). Steps reach it through WizardFragment.getWizard()
 * to move between steps and to drive the shared navigation bar.
 */
public interface Wizard {

    void showFragment(WizardFragment fragment);

    void popBackStackTo(String backStackName);

    void goBack();

    Bundle getFragmentArguments();

    void applyNavigationConfig(NavigationConfig config);

    void setContinueButtonText(int titleRes);

    void setContinueEnabled(boolean enabled);

    void setBackInterceptEnabled(boolean backInterceptEnabled);

    void hideContinueButton();

    void showContinueButton();

    void showNextButton();

    void hideNextButton();

    void hideCancelButton();

    void showCancelButton();

    void hideNavBar();

    void showNavBar();

    void showSideButtons();

    void hideSideButtons();

    void setNextEnabled(boolean nextEnabled);
}
