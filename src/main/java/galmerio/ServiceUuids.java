package galmerio;

import com.telnonex.support.Logger;

/**
 * Service descriptor table.
 */
public class ServiceUuids {

    private static final Logger LOG =
            Logger.forClass(ServiceUuids.class);

    /**
     * Default list of service UUIDs.
     */
    private static final String[] DEFAULT_UUIDS =
            new String[] {"F7C9BA7E-6658-4390-B53C-1DE5E1453654"};

    /**
     * Service UUIDs as a list of strings.
     */
    public static final String[] SERVICE_UUIDS;

    /**
     * Byte representation of the SERVICE_UUIDS.
     */
    public static final byte[][] SERVICE_UUID_BYTES;

    static {
        String[] services = DEFAULT_UUIDS;
        try {
            // Optional override looked up by reflection
            final Class localClass =
                    Class.forName("com.telnonex.peripheral.ServiceUUIDs");
            // The field must be static, because it is read with get(null), and it must hold a
            // String[].
            services = (String[])
                    localClass.getDeclaredField("serviceUUIDs").get(null);
        }
        catch (final ClassNotFoundException |
                     NoSuchFieldException |
                     IllegalAccessException e) {
            // Keep the defaults
        }
        SERVICE_UUIDS = services;

        // Each UUID gives 32 hex digits once the dashes are removed, so each entry holds 16 bytes.
        final int size = SERVICE_UUIDS.length;
        final byte[][] bytes = new byte[size][];

        /*
         * Each UUID is converted from hex with the dashes removed; the
         * resulting bytes are stored in reverse order.
         */
        for (int i = 0; i < size; ++i)
            bytes[i] = hexToBytes(SERVICE_UUIDS[i].replace("-", ""));
        SERVICE_UUID_BYTES = bytes;
    }

    /**
     * Little endian.
     */
    private static byte[] hexToBytes(final String hex) {
        // Input must have an even number of characters, all hex digits. The first pair lands in
        // the last byte; for example, "0A1B" gives {0x1B, 0x0A}.
        final int length = hex.length();
        final byte[] data = new byte[length/2];
        int lsb = data.length-1;

        // Character.digit returns -1 for a non-hex character, which corrupts the byte instead of
        // throwing.
        for (int i = 0; i < length; i += 2) {
            data[lsb--] = (byte)
                    ((Character.digit(hex.charAt(i), 16) << 4) |
                     Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }
}
