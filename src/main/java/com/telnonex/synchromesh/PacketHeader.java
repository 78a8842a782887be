/*
 * Mutable holder of packet header fields, with no behavior or validation.
 */
package com.telnonex.synchromesh;

public class PacketHeader {
    public byte flags;
    public byte kind;
    public int size;
    public int sequence, offset, length;
}
