/*
 * Decodes a buffer of length-prefixed records once, in the constructor, into fields. Type -1
 * records with an accepted id pair give the serial and version, type 1 gives flag bits, and types
 * 3, 5 and 7 give fixed-size entries. Types 8 and 9 give a name and type 10 gives a level; every
 * other type is skipped. containsEntry then tests for an exact byte match among the collected
 * entries. Parsing stops quietly at a zero length or at a record that overruns the buffer, and
 * keeps whatever was read before that.
 */
package galmerio;

import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class RecordParser
{
    private final static Logger log = Logger.forClass(RecordParser.class);

    /**
     * Holds the 2-, 4- and 16-byte arrays in the order they were found. Duplicates are kept.
     */
    private final ArrayList entries;

    private String name;

    private int level;

    private long serialId;

    private String serialNumber;

    private boolean hasRecord;


    private boolean hasFlag1;

    private boolean hasFlag2;

    private boolean hasFlag4;

    private boolean hasFlag8;

    private boolean hasFlag16;

    /**
     * -1 means no version 2 identity record was seen.
     */
    private int majorVersion=-1;

    private int minorVersion=-1;

    public RecordParser(byte[] data)
    {
        entries = new ArrayList();
        parse(data);
    }

    /**
     * A match needs the same length and every byte equal. Null input returns false.
     */
    public boolean containsEntry(byte[] data)
    {
        if (data!=null) {
            int eCount = entries.size();
            int dataLen = data.length;
            for (int i = 0; i<eCount; i++) {
                byte[] e = (byte[])entries.get(i);
                if (e!=null && dataLen==e.length) {
                    int j = 0;
                    while (j<dataLen && e[j]==data[j])
                        j++;
                    if (j==dataLen)
                        return true;
                }
            }
        }
        return false;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public int getMajorVersion()
    {
        return majorVersion;
    }

    public int getMinorVersion()
    {
        return minorVersion;
    }

    // each record: length byte (covers type and payload), type byte, payload
    private void parse(byte[] data)
    {
        // Buffers shorter than 3 bytes are ignored entirely.
        if (data!=null && data.length >= 3) {
            int dataLen = data.length;
            int dex = 0;
            while (dex<dataLen) {
                // The length byte is read as unsigned, 0 to 255, and counts the type byte plus the
                // payload. For example, bytes 03 01 05 07 give recSize 3, type 1 and payloadLen 2.
                // Since recSize is at least 1, dex moves forward at least 2 bytes per record, so
                // the loop ends.
                int recSize = (data[dex] & 0xff);
                if (recSize==0) return;
                int typeDex = dex + 1;
                // This requires dex+1+recSize <= dataLen, so each record's payload lies inside the
                // buffer. With dataLen 10 and dex 8, only recSize 1 passes.
                if (recSize > dataLen - typeDex) return;
                int payloadLen = recSize - 1;
                int payloadDex = typeDex + 1;
                switch (data[typeDex]) {
                case -1:
                    if (payloadLen < 3) {
                        dex = payloadDex + payloadLen;
                    } else {
                        byte id1 = data[payloadDex];
                        byte id2 = data[payloadDex + 1];
                        int versionDex = payloadDex + 2;
                        // Only these three id pairs are read further; any other pair is skipped
                        // whole.
                        if ((id1 == -1 && id2 == -1) ||
                                (id1 == 1 && id2 == -17) ||
                                (id1 == -17 && id2 == 1)) {
                            dex = versionDex + 1;
                            byte v = data[versionDex];
                            // The serial needs 2 id bytes, 1 version byte and 8 serial bytes, so
                            // payloadLen must be at least 11. The 8 bytes are read as a big-endian
                            // long and also kept as hex.
                            if ((v == 1 || v == 2) && payloadLen >= 11) {
                                byte[] re = Arrays.copyOfRange(data,dex,dex+8);
                                dex+=8;
                                serialId = ByteUtil.readLongBE(re,0);
                                serialNumber = ByteUtil.toHex(re);
                            }
                            // Version 2 adds 3 more bytes, so 11 + 3 = 14. Major comes from one
                            // signed byte, so values from 0x80 up come out negative. Minor is a
                            // little-endian short masked to 0..65535.
                            if (v == 2 && payloadLen >= 14){
                                majorVersion = data[dex];
                                minorVersion = ByteUtil.readShortLE(data, dex + 1) & 0xFFFF;
                                dex += 3;
                                hasRecord = true;
                            }
                            // dex is realigned to the record's end whatever was consumed, so
                            // trailing payload bytes are skipped.
                            dex = payloadDex + payloadLen;
                        } else {
                            dex = payloadDex + payloadLen;
                        }
                    }
                    break;
                case 1:
                    // Only bits 0 to 4 of the first payload byte are read. Flags are only ever
                    // set, never cleared, by later records.
                    if (payloadLen != 0) {
                        byte flags = data[payloadDex];
                        if ((flags & 0x01) != 0) hasFlag1 = true;
                        if ((flags & 0x02) != 0) hasFlag2 = true;
                        if ((flags & 0x04) != 0) hasFlag4 = true;
                        if ((flags & 0x08) != 0) hasFlag8 = true;
                        if ((flags & 0x10) != 0) hasFlag16 = true;
                    }
                    dex = payloadDex + payloadLen;
                    break;
                case 2: dex = payloadDex + payloadLen; break;
                case 3:
                    dex = payloadDex;
                    // The payload is split into 2-byte entries and any odd leftover byte is
                    // skipped. A payloadLen of 5 gives two entries and skips one byte.
                    while (payloadLen >= 2) {
                        entries.add(Arrays.copyOfRange(data, dex, dex+2));
                        payloadLen -= 2;
                        dex += 2;
                    }
                    dex += payloadLen;
                    break;
                case 4: dex = payloadDex + payloadLen; break;
                case 5:
                    dex = payloadDex;
                    while (payloadLen >= 4) {
                        entries.add(Arrays.copyOfRange(data, dex, dex+4));
                        payloadLen -= 4;
                        dex += 4;
                    }
                    dex += payloadLen;
                    break;
                case 6: dex = payloadDex + payloadLen; break;
                case 7:
                    dex = payloadDex;
                    while (payloadLen >= 16) {
                        entries.add(Arrays.copyOfRange(data, dex, dex+16));
                        payloadLen -= 16;
                        dex += 16;
                    }
                    dex += payloadLen;
                    break;
                case 8:
                    // The bytes are decoded with the platform default charset. Types 8 and 9 share
                    // one field, so the later record wins.
                    name = new String(Arrays.copyOfRange(data,payloadDex,payloadDex+payloadLen));
                    dex = payloadDex + payloadLen;
                    break;
                case 9:
                    name = new String(Arrays.copyOfRange(data,payloadDex,payloadDex+payloadLen));
                    dex = payloadDex + payloadLen;
                    break;
                case 10:
                    if (payloadLen >= 1) {
                        // The level is read as a signed byte; any extra payload bytes are skipped.
                        level = data[payloadDex];
                        dex = payloadDex + payloadLen;
                    } else {
                        dex = payloadDex;
                    }
                    break;
                // These known types are skipped the same way as the default case.
                case 13: dex = payloadDex + payloadLen; break;
                case 14: dex = payloadDex + payloadLen; break;
                case 15: dex = payloadDex + payloadLen; break;
                case 16: dex = payloadDex + payloadLen; break;
                case 17: dex = payloadDex + payloadLen; break;
                case 18: dex = payloadDex + payloadLen; break;
                case 20: dex = payloadDex + payloadLen; break;
                case 21: dex = payloadDex + payloadLen; break;
                case 22: dex = payloadDex + payloadLen; break;
                default:
                    // unknown types skip the header and their payload
                    dex = payloadDex + payloadLen;
                    break;
                }
            }
        }
    }
}
