package galmerio;

import com.telnonex.support.Logger;

/**
 * This is the base class of all the responses. It is also used for
 * responses that carry no payload of interest.
 */

public class PacketResponse extends Packet {

    private static final Logger LOG = Logger.forClass(PacketResponse.class);

    /**
     * Creates the response packet object.
     *
     * @param header
     *      This header is used to construct this packet.
     */
    protected PacketResponse(PacketHeader header) {
        super(header.length);
        this.header = header;
    }


    /**
     * Parses a response packet from the given bytes. The packet header
     * decides which kind of response object is created; null is returned
     * for an unknown opcode.
     */
    public static PacketResponse parse(byte[] data) {
        PacketResponse response;
        PacketHeader header;

        response = null;
        header = new PacketHeader();
        header.read(data);
        response = createFor(header);
        if (response != null) {
            response.readPayload(data, 6);
        }
        return response;
    }

    /**
     * This method createst a Response from this header.
     */
    private static PacketResponse createFor(PacketHeader header) {
        PacketResponse response;

        response = null;
        if (header.opcode == 255) {
            response = new NakResponse(header);
        } else {
            // the top bit of the opcode is ignored here
            switch (header.opcode & 0x7f) {
                case 1:
                    response = new DeviceInfoResponse(header);
                    break;
                case 2:
                    response = new PacketResponse(header);  // trivial
                    break;
                case 3:
                    response = new SecurityResponse(header);
                    break;
                case 4:
                    response = new PacketResponse(header);  // trivial
                    break;
                case 5:
                    response = new RawResponse(header);
                    break;
                case 6:
                    response = new PacketResponse(header);
                    break;
                default:
                    break;
            }
        }
        return response;
    }


    void readPayload(byte[] data, int startIdx) {
    }

    @Override
    public void writePayload(byte[] buffer, int startIdx) {
    }

}
