/*
 * Holds a fixed array of 32 CadenceRow slots, plus a mode byte and two counters.
 */
package com.telnonex.synchromesh;

import galmerio.CadenceRow;

public class BufferState
{
    public final CadenceRow[] slots;
    public byte mode;
    public int count;
    public int received;
    
    public BufferState()
    {
        slots = new CadenceRow[32];
    }
}
