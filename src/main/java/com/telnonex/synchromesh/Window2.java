package com.telnonex.synchromesh;

/**
 * Mutable pair of bounds; nothing enforces start not exceeding end.
 */
public class Window2
{
    public int start;
    public int end;
}
