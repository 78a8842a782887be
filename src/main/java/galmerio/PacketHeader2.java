/*
 * Read-only access to a header's flags byte, length, sequence and checksum.
 */
package galmerio;

/**
 * Packet header fields.
 */
public interface PacketHeader2 {

    byte getFlags();

    int getLength();

    int getSequence();

    int getChecksum();
}
