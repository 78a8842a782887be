package galmerio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A band's advertisement as the scanner gets it, checked against the band service UUID. */
public class ScanRecordTest {

    @Test
    public void theServiceIsFoundAfterAnAppearanceField() {
        byte[] uuid = ServiceUuids.SERVICE_UUID_BYTES[0];
        byte[] scan = new byte[62];
        int i = 0;
        // Flags, then appearance 0x00C1 (watch), then the complete 128-bit service list.
        scan[i++] = 2; scan[i++] = 0x01; scan[i++] = 0x06;
        scan[i++] = 3; scan[i++] = 0x19; scan[i++] = (byte) 0xC1; scan[i++] = 0x00;
        scan[i++] = 17; scan[i++] = 0x07;
        System.arraycopy(uuid, 0, scan, i, 16);

        assertTrue(new RecordParser(scan).containsEntry(uuid));
    }
}
