/*
 * Generic holder pairing an items array with a separate size.
 */
package com.pridarix.framework.datamodel;

public class UpArray<T> {

    public T[] items;
    public int size;

}
