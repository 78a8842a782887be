/*
 * A mutable pair of int bounds, start and end, with no checks between them.
 */
package com.telnonex.synchromesh;

public class NapWindow
{
    public int start;
    public int end;
}
