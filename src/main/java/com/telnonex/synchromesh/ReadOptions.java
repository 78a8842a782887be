/*
 * Mutable request options: a kind, an extra value and exactly four int parameters, all zero until
 * set.
 */
package com.telnonex.synchromesh;

public class ReadOptions {
    public int kind;
    public int extra;
    public final int[] params = new int[4];
}
