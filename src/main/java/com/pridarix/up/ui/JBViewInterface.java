/*
 * Declares callbacks for a view being shown and hidden.
 */
package com.pridarix.up.ui;

public interface JBViewInterface {

    void onShown();
    void onHidden();

}
