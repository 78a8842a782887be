/*
 * Callback that receives the object whose state has just changed.
 */
package com.pridarix.up.oobe.model;

public interface ChangeListener<T> {

    void onChanged(T object);
}
