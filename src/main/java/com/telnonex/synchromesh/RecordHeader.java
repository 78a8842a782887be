/*
 * A plain mutable holder for header fields: checksum, length, offset, type, capacity and count.
 */
package com.telnonex.synchromesh;

public class RecordHeader
{
    public int checksum;
    public int length;
    public int offset;
    public byte type;
    public int capacity;
    public int count;
    
    public RecordHeader()
    {
    }
}
