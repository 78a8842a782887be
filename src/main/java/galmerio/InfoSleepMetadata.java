/*
 * Holds subtype 13 info records as three unsigned bytes: type, sensitivity and location. They are
 * read in that order after the subtype byte and written back in the same order by writeTo.
 */
package galmerio;

public class InfoSleepMetadata extends InfoRecord {

    public int type;
    public int sensitivity;
    public int location;

    public InfoSleepMetadata() {
        super( 13);
    }

    InfoSleepMetadata( int recordType, int subtype, int sizeCode, byte[] data, int index ) {
        super( 9, 13, sizeCode );

        this.type = data[index++] & 0xff;
        this.sensitivity = data[index++] & 0xff;
        this.location = data[index++] & 0xff;
    }

    // Format data to byte stream.
    public int writeTo( byte[] data, int index ) {
        index = super.writeTo( data, index );
        data[index++] = (byte) type;
        data[index++] = (byte) sensitivity;
        data[index++] = (byte) location;
        return index;
    }

    public String toString() {
        // Prints the raw numbers, for example "INFO SLEEP RECORDING METADATA: type 1, sensitivity
        // 2, loc 0".
        return String.format("INFO SLEEP RECORDING METADATA: type %d, sensitivity %d, loc %d", type, sensitivity, location);
    }
}
