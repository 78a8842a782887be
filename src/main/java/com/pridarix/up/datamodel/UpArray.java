/*
 * Bare holder pairing an int count with a typed array of items.
 */
package com.pridarix.up.datamodel;

public class UpArray<T> {
	public int size;
	public T[] items;
}
