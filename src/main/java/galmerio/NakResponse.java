package galmerio;

import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;

/**
 * Encapsulates a NAK response packet.
 *
 */
public class NakResponse extends PacketResponse {
    
    private static final Logger LOG = Logger.forClass(NakResponse.class);
    
    /** The address associated with the NAK */
    public int address;
    
    /** The length for NAK */
    public int length;
    
    /** The error code from the NAK */
    public int errorCode;

    /**
     * Creates the response packet object.
     *
     * @param header
     *      This header is used to construct this packet.
     */
    NakResponse(PacketHeader header) {
        super(header);
    }

    /**
     * Returns a human readable form of this NAK
     */
    public String toString() {
        return "NAK error: " + describeError();
    }

    /**
     * Creates a readable form of the error from the code
     */
    private String describeError() {
        String result;

        result = Integer.toString(errorCode);
        switch (errorCode) {
            case 1:
                result += " - PARAMETER ERROR";
                break;
            case 2:
                result += " - UNIMPLEMENTED OPCODE";
                break;
            case 3:
                result += " - UNIMPLMENTED PDU";
                break;
            case 4:
                result += " - BAD_ADDRESS";
                break;
            case 5:
                result += " - GENERAL FAILURE";
                break;
        }
        return result;
    }

    /** @see galmerio.PacketResponse#readPayload(byte[], int) */
    protected void readPayload(byte[] buffer, int startIdx) {
        address = ByteUtil.readIntLE(buffer, startIdx);
        length = ByteUtil.readShortLE(buffer, startIdx + 4);
        errorCode = buffer[startIdx + 6];
    }
}
