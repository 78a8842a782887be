/*
 * Round-trips band records through their byte form: toBytes writes a type byte, a payload length,
 * the payload and a final checksum byte, and the parse call picks the record class from those
 * bytes and restores its fields. Covers an integer record, an extended status record, a NAK reply,
 * a profile inside a wrapper, a short identity record and a location info record.
 */
package galmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnonex.support.ByteUtil;
import org.junit.Test;

/** The band record codec: header, payload and checksum as sent, and the parse of a reply. */
public class RecordCodecTest {

    @Test
    public void aRecordRoundTripsThroughTheWireFormat() {
        IntRecord sent = new IntRecord();
        sent.value = 1234;
        byte[] wire = sent.toBytes();

        // Two header bytes, a two-byte value and one checksum byte; verifyChecksum is given the
        // length up to that last byte.
        assertEquals(2 + 2 + 1, wire.length);
        assertEquals((byte) 0x92, wire[0]);
        assertEquals(2, wire[1]);
        assertTrue(ByteUtil.verifyChecksum(wire, wire.length - 1));

        Record parsed = Record.parse(wire);
        assertTrue(parsed instanceof IntRecord);
        assertEquals(1234, ((IntRecord) parsed).value);
    }

    @Test
    public void anExtendedStatusRecordOfTheBaseLengthRoundTrips() {
        ExtendedStatusRecord sent = new ExtendedStatusRecord();
        sent.kind = 3;
        sent.valueJ = 987654;
        byte[] wire = sent.toBytes();

        // Length byte 33 is the extended status record's base payload, plus the two header bytes
        // and the checksum.
        assertEquals(2 + 33 + 1, wire.length);
        assertTrue(ByteUtil.verifyChecksum(wire, wire.length - 1));

        Record parsed = Record.parse(wire);
        assertTrue(parsed instanceof ExtendedStatusRecord);
        assertEquals(3, ((ExtendedStatusRecord) parsed).kind);
        assertEquals(987654, ((ExtendedStatusRecord) parsed).valueJ);
    }

    @Test
    public void aNakReplyCarriesItsErrorCode() {
        // A reply written by hand: type 0xff, payload length 1, error code 3, and 0 in the last
        // byte.
        Record parsed = Record.parse(new byte[] {(byte) 0xff, 1, 3, 0});
        assertTrue(parsed instanceof NakRecord);
        assertEquals(3, ((NakRecord) parsed).code);
    }

    @Test
    public void aProfileKeepsATallHeightThroughTheWireFormat() {
        ProfileRecord sent = new ProfileRecord();
        // Both values are over 127, the largest a signed byte holds, so they must survive the wire
        // format without turning negative.
        sent.heightCm = 180;
        sent.weightKg = 130;
        PayloadWrapper wrapper = new PayloadWrapper();
        wrapper.header = 8210;
        wrapper.item = sent;

        PayloadWrapper parsed = new PayloadWrapper();
        assertTrue(parsed.parse(wrapper.toBytes()));
        assertEquals(180, ((ProfileRecord) parsed.item).heightCm);
        assertEquals(130, ((ProfileRecord) parsed.item).weightKg);
    }

    @Test
    public void anOldShortIdentityRecordOfAUuidShowsItsEightIdBytes() {
        IdentityRecord sent = new IdentityRecord();
        // Length 35 gives the short layout; with this format version and type word the parse must
        // report a UUID and print the first eight uuid bytes as hex, A0 to A7.
        sent.header.length = 35;
        sent.formatVersion = 12;
        sent.typeWord = 0x10000000;
        for (int i = 0; i < 8; i++) {
            sent.uuidBytes[i] = (byte) (0xA0 + i);
        }

        IdentityRecord parsed = (IdentityRecord) Record.parse(sent.toBytes());
        assertEquals(IdentityRecord.IdType.UUID, parsed.getType());
        assertEquals("A0A1A2A3A4A5A6A7", parsed.getUuidString());
    }

    @Test
    public void aLocationInfoRecordKeepsItsFixThroughTheWireFormat() {
        InfoLocationFix fix = new InfoLocationFix();
        fix.latitude = 3775;
        fix.longitude = -12242;
        fix.altitude = 12;
        // As InfoLocation.writeTo lays it out: the info header, the location subtype, the fix.
        byte[] bytes = new byte[DataRecord.getMaxLength()];
        // The buffer is DataRecord's maximum length, so every byte after the fix stays zero.
        ByteUtil.writeShortLE(bytes, 0, 9);
        bytes[2] = 9;
        fix.writeTo(bytes, 3);

        InfoLocation parsed = (InfoLocation) DataRecord.parse(bytes, 0);
        assertEquals(3775, parsed.location.latitude);
        assertEquals(-12242, parsed.location.longitude);
        assertEquals(12, parsed.location.altitude);
    }
}
