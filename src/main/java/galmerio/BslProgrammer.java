/*
 * Drives a device bootloader over a DeviceLink: it unlocks it with two password frames, sends
 * firmware segments block by block in one of three frame layouts, checks each segment and maps
 * device replies to ResultCode values. Most commands build a frame in the shared 64-byte buffer
 * and pass it to exchange, which limits a ByteBuffer view to the frame length and calls
 * transport.transfer. selectDevice must succeed before readHwVersion, connectAndUnlock or
 * unlockFp, since those read the stored ImageSet. Error and version replies store their fields in
 * the three public version fields, which sendBlock zeroes before each block.
 */
package galmerio;

import static com.telnonex.synchromesh.ResultCode.*;

import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.DeviceLink;
import com.telnonex.synchromesh.ProgressTracker;
import com.telnonex.synchromesh.ResultCode;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class BslProgrammer
{
    private static final Logger log = Logger.forClass( BslProgrammer.class );

    /**
     * Set only by selectDevice; the methods that read it assume it is non-null.
     */
    private ImageSet deviceInfo;
    private DeviceLink transport;

    /**
     * Filled by loadVersionInfo from NAK replies and by parseStatusPacket from error replies;
     * sendBlock resets all three to zero.
     */
    public int versionMajor;
    public int versionMinor;
    public int versionBuild;

    /**
     * One frame buffer shared by the password, address, CRC, info and TI block commands for both
     * sending and receiving, so a reply overwrites its request and calls must not overlap.
     */
    private byte[] buffer;

    public BslProgrammer( DeviceLink transport )
    {
        this.buffer = new byte[64];
        this.transport = transport;
    }

    /**
     * Lets go of the link once the device has left the bootloader.
     */
    void release()
    {
        if ( transport != null ) transport.release();
    }

    /**
     * Returns the link's current status mapped through fromCode, or CHAN_OPEN_FAIL when no link
     * was given.
     */
    ResultCode readDeviceVersion()
    {
        ResultCode rc = CHAN_OPEN_FAIL;

        if ( transport != null )
        {
            rc = fromCode( transport.getStatus().getCode() );
        }

        return rc;
    }

    /**
     * Opens the link with connect and maps the resulting status; GENERAL_ERR when there is no
     * link.
     */
    ResultCode readAppVersion()
    {
        ResultCode rc = GENERAL_ERR;

        if ( transport != null )
        {
            rc = fromCode( transport.connect().getCode() );
        }

        return rc;
    }

    /**
     * Sends the pair 0xc9/0x0 on the link and maps the status; GENERAL_ERR when there is no link.
     */
    ResultCode readBslVersion()
    {
        ResultCode rc = GENERAL_ERR;
        if ( transport != null )
        {
            rc = fromCode( transport.sendPair( 0xc9, 0x0 ).getCode() );
        }

        return rc;
    }

    /**
     * A null or incomplete image set is rejected with DFU_FP_PACKAGE_INCOMPLETE and the earlier
     * selection is kept.
     */
    ResultCode selectDevice( ImageSet deviceInfo )
    {
        ResultCode rc;
        if ( deviceInfo == null || !deviceInfo.isComplete() )
        {
            rc = DFU_FP_PACKAGE_INCOMPLETE;
        }
        else
        {
            this.deviceInfo = deviceInfo;
            rc = NOERR;
        }

        return rc;
    }

    /**
     * Stores the selected image set's HW_VER integer in hw; a null holder gives PARAM_ERR and is
     * checked before the image set.
     */
    ResultCode readHwVersion( ValueHolder hw )
    {
        ResultCode rc;
        if ( hw == null )
        {
            rc = PARAM_ERR;
        }
        else if ( !this.deviceInfo.isComplete() )
        {
            rc = DFU_FP_PACKAGE_INCOMPLETE;
        }
        else
        {
            int hwver = this.deviceInfo.getIntValue( "HW_VER" );
            hw.setValue( hwver );
            rc = NOERR;
        }

        return rc;
    }

    /**
     * Steps run in order: TI password, blank password, BSL entry segments in TI_BSL mode with
     * 48-byte (0x30) blocks, then the address command for 0x2504 sent without reading a reply. The
     * first failing step's code is returned and the later steps are skipped.
     */
    ResultCode connectAndUnlock()
    {
        ResultCode rc;
        if ( !this.deviceInfo.isComplete() )
        {
        }

        rc = sendTiPassword();
        if ( rc == NOERR )
        {
            rc = sendBlankPassword();
            if ( rc == NOERR )
            {
                ArrayList segments = this.deviceInfo.getBslEntry().getSegments();

                rc = programSegments( segments, BslMode.TI_BSL, 0x30, null );
                if ( rc == NOERR )
                {
                    rc = sendAddressCommand( 0x2504, false );
                }
            }
        }

        return rc;
    }

    /**
     * Sends the application entry's segments in FP_BSL mode with 57-byte (0x39) blocks and
     * progress reporting, then reads the CRC status; acknowledge returns NOERR in every case, so
     * the result comes from programming and readCrc.
     */
    ResultCode unlockFp( ProgressTracker progress )
    {
        ResultCode rc;
        if ( !this.deviceInfo.isComplete() )
        {
        }

        rc = acknowledge( 0x4 );
        if ( rc == NOERR )
        {
            ArrayList segments = this.deviceInfo.getAppEntry().getSegments();
            rc = programSegments( segments, BslMode.FP_BSL, 0x39, progress );
            if ( rc == NOERR )
            {
                rc = acknowledge( 0x5 );
                if ( rc == NOERR ) rc = readCrc();
            }

        }

        return rc;
    }

    /**
     * Segments are sent in list order and the loop ends at the first code other than NOERR, which
     * is returned; an empty list gives NOERR.
     */
    ResultCode programSegments( ArrayList segments, BslMode mode, int txbufsize, ProgressTracker progress )
    {
        ResultCode rc = NOERR;

        for ( int i = 0, size = segments.size();
              rc == NOERR && i < size;
              i++ )
        {
            DataBlock segment = (DataBlock) segments.get( i );
            rc = sendSegment( segment, mode, txbufsize, progress );
        }

        return rc;
    }

    /**
     * Frame of 34 bytes: length byte 0x21 (33), command 0x11, then 32 password bytes of 0xff with
     * the last two zero.
     */
    ResultCode sendTiPassword()
    {
        byte[] pw = new byte[32];
        Arrays.fill( pw, (byte) 0xff );
        pw[30] = 0;
        pw[31] = 0;

        ValueHolder size = new ValueHolder();
        size.setValue( 34 );

        buffer[0] = (byte)0x21;
        buffer[1] = 0x11;
        System.arraycopy( pw, 0, buffer, 2, 32 );

        ResultCode rc = checkResponse( buffer, size );

        // A rejected password is turned into NOERR so connectAndUnlock still goes on to try the
        // blank password.
        if ( rc == DFU_TI_PASSWORD_ERROR )
        {
            rc = NOERR;
        }

        return rc;
    }

    /**
     * Same 34-byte frame as sendTiPassword but with all 32 password bytes 0xff; every code from
     * checkResponse is returned unchanged.
     */
    ResultCode sendBlankPassword()
    {
        byte[] pw = new byte[32];
        Arrays.fill( pw, (byte) 0xff );

        ValueHolder size = new ValueHolder();
        size.setValue( 34 );

        buffer[0] = 0x21;
        buffer[1] = 0x11;
        System.arraycopy( pw, 0, buffer, 2, 32 );

        ResultCode rc = checkResponse( buffer, size );

        return rc;
    }

    /**
     * Frame of 5 bytes: length 4, command 0x17, then the address as three little-endian bytes, so
     * bits above 23 are dropped; 0x2504 gives 04 17 04 25 00.
     */
    ResultCode sendAddressCommand( int address, boolean useBsl )
    {
        ValueHolder size = new ValueHolder();
        size.setValue( 5 );

        this.buffer[0] = 4;
        this.buffer[1] = 0x17;
        this.buffer[2] = (byte) ( address & 0xff );
        this.buffer[3] = (byte) ( ( address >> 8 ) & 0xff );
        this.buffer[4] = (byte) ( ( address >> 16 ) & 0xff );

        ResultCode rc;

        // With useBsl the reply is read and checked; otherwise the frame is only sent, with no
        // receive buffer.
        if ( useBsl ) rc = checkResponse( buffer, size );
        else rc = exchange( buffer, 5, null, null, 0 );

        return rc;
    }

    /**
     * Sends the pair 0x64/0x1, then a one-byte header packet of type 0x2, reads the reply back
     * into the shared buffer and decodes it with parseStatusPacket.
     */
    ResultCode readCrc()
    {
        ValueHolder rxlen = new ValueHolder();

        if ( transport != null ) transport.sendPair( 0x64, 0x1 );

        HeaderPacket pkt = new HeaderPacket( 0x2 );
        pkt.writeTo( buffer, 0 );

        ResultCode rc = exchange( buffer, 1, buffer, rxlen, 1 );

        if ( rc == NOERR )
        {
            rc = parseStatusPacket( buffer );
        }

        return rc;
    }

    /**
     * Same request as readCrc with type 0x1; on success the value parsed from offset 1 of the
     * reply goes to info_out, on any failure info_out gets 0xff. A null info_out skips the
     * exchange and returns NOERR.
     */
    ResultCode readBslInfo( ValueHolder info_out )
    {
        ResultCode rc = NOERR;
        ValueHolder rxlen = new ValueHolder();

        if ( info_out != null )
        {
            if ( transport != null ) transport.sendPair( 0x64, 0x1 );

            HeaderPacket pkt = new HeaderPacket( 0x1 );
            pkt.writeTo( buffer, 0 );
            rc = exchange( buffer, 1, buffer, rxlen, 1 );

            if ( rc == NOERR ) rc = parseStatusPacket( buffer );

            if ( rc != NOERR )
            {
                info_out.setValue( 0xff );
            }
            else
            {
                ValueReply rep = (ValueReply) Reply.parseAt( buffer, 1 );
                info_out.setValue( rep.value );
            }
        }

        return rc;
    }

    /**
     * A DeviceInfoResponse reply is loaded into info; any other reply type leaves info unchanged
     * but still returns NOERR.
     */
    ResultCode readBslConfig( DeviceInfo info )
    {
        ResultCode rc;

        if ( info == null )
        {
            rc = PARAM_ERR;
        }
        else
        {
            HeaderOnlyPacket pkt = HeaderOnlyPacket.create( 0x1 );
            rc = NOERR;

            ValueHolder holder = new ValueHolder();
            rc = sendAndReceive( pkt, holder );
            if ( rc == NOERR )
            {
                PacketResponse rsp = PacketResponse.parse( (byte[])holder.getValue() );
                if ( rsp instanceof DeviceInfoResponse )
                {
                    DeviceInfoResponse dirsp = (DeviceInfoResponse)rsp;
                    info.load( dirsp );
                }
            }
        }

        return rc;
    }

    /**
     * Puts timeout in the request's address field and interval in its value field; the reply bytes
     * are dropped and only the code is returned.
     */
    public ResultCode sendPacket( int timeout, int interval )
    {
        IntWriteRequest req = new IntWriteRequest();
        req.address = timeout;
        req.value = interval;

        ValueHolder holder = new ValueHolder();

        return sendAndReceive( req, holder );
    }

    /**
     * Sends a kind-4 ConfigRequest with address and size in its interval and timeout fields; a
     * SecurityResponse reply's sequence goes to value, which sendSegment compares with the segment
     * checksum.
     */
    ResultCode readFlashValue( int address, int size, ValueHolder value )
    {
        ConfigRequest req = new ConfigRequest();
        req.kind = 4;
        req.interval = address;
        req.timeout = size;

        ValueHolder holder = new ValueHolder();
        ResultCode rc = sendAndReceive( req, holder );
        if ( rc == NOERR )
        {
            PacketResponse rsp = PacketResponse.parse( (byte[])holder.getValue() );
            if ( rsp instanceof SecurityResponse )
            {
                SecurityResponse keyrsp = (SecurityResponse)rsp;
                if ( value != null )
                {
                    value.setValue( keyrsp.sequence );
                }
            }
        }

        return rc;
    }

    /**
     * Only commands 0x10 and 0x12 are accepted, and both send the same ByteWriteRequest with value
     * 1, so the command number itself is not sent; other values give UNSUPPORTED_DEVICE.
     */
    ResultCode sendControlCommand( int command )
    {
        ResultCode rc = NOERR;
        ByteWriteRequest req = new ByteWriteRequest();

        if ( command == 0x10 || command == 0x12 )
        {
            req.value = 1;

            ValueHolder holder = new ValueHolder();

            rc = sendAndReceive( req, holder );
        }
        else
        {
            rc = UNSUPPORTED_DEVICE;
        }

        return rc;
    }

    /**
     * True when the bytes parse as a NakResponse, whose errorCode, address and length are copied
     * into the version fields; false for other replies; true for null input.
     */
    public boolean loadVersionInfo( byte[] bytes )
    {
        boolean rc = true;

        if ( bytes != null )
        {
            PacketResponse rsp = PacketResponse.parse( bytes );
            if ( rsp != null && rsp instanceof NakResponse )
            {
                NakResponse nak = (NakResponse)rsp;
                versionMajor = nak.errorCode;
                versionMinor = nak.address;
                versionBuild = nak.length;
                rc = true;
            }
            else
            {
                rc = false;
            }
        }

        return rc;
    }

    /**
     * Two reads: after the packet is sent exactly 4 bytes must come back, read as a little-endian
     * payload length, then that many bytes are read with nothing sent. A prefix of 10 00 00 00
     * gives a 14-byte array holding the prefix and the 10 payload bytes.
     */
    private ResultCode sendAndReceive( HeaderOnlyPacket pkt, ValueHolder bytes_out )
    {
        ValueHolder holder = new ValueHolder();
        holder.setValue( 4 );

        byte[] prefix = new byte[4];

        int toSend = pkt.getSize();

        ResultCode rc = exchange( pkt.toBytes(), toSend, prefix, holder, 0x2 );

        if ( NOERR == rc )
        {
            int size = ((Integer)holder.getValue()).intValue();
            if ( size != 4 )
            {
                rc = NO_DATA;
            }
            else
            {
                int arraySize = ByteUtil.readIntLE( prefix, 0 );
                // A negative length, or one that would overflow the array size once 4 is added,
                // gives NO_DATA before anything is allocated.
                if ( arraySize < 0 || arraySize > Integer.MAX_VALUE - 4 )
                {
                    return NO_DATA;
                }

                byte[] array = new byte[arraySize + 4];

                holder.setValue( arraySize );

                rc = exchange( null, 0, array, holder, 0x1 );

                // The payload was read starting at index 0, so it is shifted up 4 bytes before the
                // prefix is copied in front; arraycopy handles the overlap as if through a
                // temporary copy.
                System.arraycopy( array, 0, array, 4, arraySize );
                System.arraycopy( prefix, 0, array, 0, 4 );

                if ( NOERR == rc )
                {
                    size = ((Integer)holder.getValue()).intValue();
                    if ( size != arraySize )
                    {
                        rc = NO_DATA;
                    }
                    else
                    {
                        // A NAK reply is reported as NAK after its fields are stored; only other
                        // replies reach bytes_out.
                        boolean isVersionInfo = loadVersionInfo( array );
                        if ( isVersionInfo )
                        {
                            rc = NAK;
                        }
                        else
                        {
                            bytes_out.setValue( array );
                        }
                    }
                }
            }
        }

        return rc;
    }

    private ResultCode acknowledge( int error )
    {
        return NOERR;
    }

    /**
     * First byte 0x81 means success. 0xff means an error reply, whose fields are stored in the
     * version fields and whose status is mapped to a code. Anything else is BAD_RSP.
     */
    private ResultCode parseStatusPacket( byte[] bytes )
    {
        int act = bytes[0] & 0xff;

        if ( act == 0x81 ) return NOERR;

        if ( act != 0xff )
        {
            return ResultCode.BAD_RSP;
        }

        DataReply rep = (DataReply) Reply.parse( bytes );
        // The error reply's status, duration and interval are kept in the version fields so
        // callers can read them after the failure.
        versionMajor = rep.status;
        versionMinor = rep.duration;
        versionBuild = rep.interval;

        ResultCode rc;

        // Status 1 to 4 map to FP codes; any other value, 0 included, gives BAD_RSP.
        switch ( rep.status )
        {
            case 0x1:
                rc = DFU_FP_BAD_RESET_VECTOR;
                break;

            case 0x2:
                rc = DFU_FP_CRC_FAIL;
                break;

            case 0x3:
                rc = DFU_FP_MEMCMP_FAIL;
                break;

            case 0x4:
                rc = DFU_FP_UNKNOWN_COMMAND;
                break;

            default:
                rc = ResultCode.BAD_RSP;
                break;
        }

        return rc;
    }

    /**
     * Every mode first sends the pair 0x64/0x3f on the link, then frames one block by bslMode; a
     * mode not handled below gives PARAM_ERR.
     */
    ResultCode sendBlock( int address, int size, byte[] bytes, int offset, BslMode bslMode )
    {
        this.versionMajor = 0;
        this.versionMinor = 0;
        this.versionBuild = 0;

        if ( transport != null ) transport.sendPair( 0x64, 0x3f );

        ResultCode rc;
        if ( bslMode == BslMode.TI_BSL )
        {
            // TI layout: length byte size+4, command 0x1b, 24-bit little-endian address, data; 48
            // data bytes give length 52 and a 53-byte transfer, with no reply read.
            int txsize = size + 4;
            buffer[0] = (byte) txsize;
            buffer[1] = 0x1b;
            ByteUtil.writeInt24LE( buffer, 2, address );
            System.arraycopy( bytes, offset, buffer, 5, size );

            rc = exchange( buffer, txsize + 1, null, null, 0 );
        }
        else if ( bslMode == BslMode.FP_BSL )
        {
            // FP layout: the payload is padded to at least 57 bytes and the reply goes to a
            // separate 64-byte buffer decoded by parseStatusPacket.
            LengthPacket pkt = new LengthPacket();
            pkt.timestamp = address;
            pkt.length = size;
            pkt.payload = new byte[Math.max( size, 57 )];
            System.arraycopy( bytes, offset, pkt.payload, 0, size );
            pkt.writeTo( buffer, 0 );

            byte[] rxbuf = new byte[64];
            ValueHolder rxlen = new ValueHolder();

            rc = exchange( buffer, pkt.size(), rxbuf, rxlen, 0x2 );
            if ( rc == NOERR ) rc = parseStatusPacket( rxbuf );
        }
        else if ( bslMode == BslMode.FP_NEW_DFU )
        {
            // New DFU layout: header length is size+12 and the request goes through
            // sendAndReceive, whose reply bytes are dropped.
            byte[] txbuf = new byte[size + 16];
            DataRequest req = new DataRequest();
            req.header.length = size + 12;
            req.address = address;
            req.offset = size;
            req.data = new byte[size];
            System.arraycopy( bytes, offset, req.data, 0, size );

            rc = sendAndReceive( req, new ValueHolder() );
        }
        else
        {
            rc = PARAM_ERR;
        }

        return rc;
    }

    /**
     * Splits bytes into blocks of txbufsize, or txbufsize-16 in FP_NEW_DFU, moving offset and
     * address on by each block; 130 bytes with txbufsize 48 give blocks of 48, 48 and 34. Empty
     * data sends nothing and returns NOERR.
     */
    ResultCode sendData( int address, byte[] bytes, BslMode bslMode, int txbufsize, ProgressTracker progress )
    {
        int address_used = address;
        ResultCode rc = NOERR;
        int offset = 0;
        int remaining = bytes.length;
        int block_len = 0;

        while ( remaining != 0 && rc == NOERR )
        {
            if ( bslMode != BslMode.FP_NEW_DFU )
            {
                block_len = Math.min( remaining, txbufsize );
            }
            else
            {
                // leave room for the request overhead
                block_len = Math.min( remaining, txbufsize - 16 );
            }

            rc = sendBlock( address_used, block_len, bytes, offset, bslMode );

            offset += block_len;
            remaining -= block_len;
            address_used += block_len;

            // The loop ends after a failed block, but that block's length has already been added
            // to progress.
            if ( progress != null )
            {
                progress.addProgress( block_len );
            }

        }

        return rc;
    }

    /**
     * Once all blocks are accepted, FP_BSL sends a TimedPacket holding length, address and
     * checksum and decodes the status reply, while FP_NEW_DFU reads the device CRC with
     * readFlashValue and gives DFU_FP_CRC_FAIL on a mismatch; TI_BSL has no check step.
     */
    ResultCode sendSegment( DataBlock segment, BslMode bslMode, int txbufsize, ProgressTracker progress )
    {
        ResultCode rc = sendData( segment.address, segment.data, bslMode, txbufsize, progress );

        if ( rc == NOERR )
        {
            if ( transport != null ) transport.sendPair( 0x64, 0x3f );

            if ( bslMode == BslMode.FP_BSL )
            {
                ValueHolder holder = new ValueHolder();

                TimedPacket pkt = new TimedPacket();
                pkt.startValue = segment.data.length;
                pkt.endValue = segment.address;
                pkt.flags = segment.checksum;
                pkt.writeTo( buffer, 0 );

                rc = exchange( buffer, pkt.size(), buffer, holder, 0x1 );
                if ( rc == NOERR ) rc = parseStatusPacket( buffer );
            }
            else if ( bslMode == BslMode.FP_NEW_DFU )
            {
                ValueHolder crc = new ValueHolder();

                rc = readFlashValue( segment.address, segment.data.length, crc );
                if ( NOERR == rc )
                {
                    int resultCrc = ((Integer)crc.getValue()).intValue();
                    if ( resultCrc != segment.checksum )
                    {
                        rc = DFU_FP_CRC_FAIL;
                    }
                }
            }
        }

        return rc;
    }

    /**
     * value carries the frame length in and the received length out. The reply overwrites bytes:
     * when byte 1 is 0x3b, byte 2 is a status mapped to a DFU_TI code, with NoErr keeping NOERR;
     * any other byte 1 gives BAD_RSP.
     */
    ResultCode checkResponse( byte[] bytes, ValueHolder value )
    {
        ResultCode rc = NOERR;

        if ( transport != null ) transport.sendPair( 0x64, 0x3f );

        ValueHolder holder = new ValueHolder();

        rc = exchange( bytes, ( (Integer) value.getValue() ).intValue(), bytes, holder, 0x1 );

        if ( rc == NOERR )
        {
            if ( value != null ) value.setValue( holder.getValue() );

            if ( bytes[1] == 0x3b )
            {
                BslStatus status = BslStatus.fromCode( bytes[2] );

                switch ( status )
                {
                    case TooBigForBuff:
                        rc = DFU_TI_TOO_BIG_FOR_BUFF;
                        break;

                    case UnknownCommand:
                        rc = DFU_TI_UNKNOWN_COMMAND;
                        break;

                    case WriteForbidden:
                        rc = DFU_TI_WRITE_FORBIDDEN;
                        break;

                    case PasswordError:
                        rc = DFU_TI_PASSWORD_ERROR;
                        break;

                    case BslLocked:
                        rc = DFU_TI_BSL_LOCKED;
                        break;

                    case VoltageChangeDuringProgram:
                        rc = DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM;
                        break;

                    case FlashFailBitSet:
                        rc = DFU_TI_FLASH_FAIL_BIT_SET;
                        break;

                    case FlashWriteCheckFail:
                        rc = DFU_TI_FLASH_WRITE_CHECK_FAIL;
                        break;

                    case NoErr:
                        break;

                    default:
                        break;
                }
            }
            else if ( bytes[1] == 0x3a )
            {
                rc = ResultCode.BAD_RSP;
            }
            else
            {
                rc = ResultCode.BAD_RSP;
            }
        }

        return rc;
    }

    /**
     * Only the first buf_size bytes of buf are sent, or nothing when buf is null; rxbuf and
     * rxbuf_size go to transfer unchanged. NOCOMM when there is no link.
     */
    ResultCode exchange( byte[] buf, int buf_size, byte[] rxbuf, ValueHolder rxbuf_size, int response_type )
    {
        ResultCode rc = NOCOMM;

        ByteBuffer bb = null;

        if ( buf != null )
        {
            bb = ByteBuffer.wrap( buf );
            ((Buffer) bb).limit( buf_size );
        }

        if ( transport != null )
        {
            rc = fromCode( transport.transfer( bb,
                                               rxbuf,
                                               rxbuf_size,
                                               response_type ).getCode() );
        }

        return rc;
    }

    /**
     * Status values found in byte 2 of a 0x3b reply; fromCode caches values() on first use and
     * looks the code up by value().
     */
    enum BslStatus implements ValueCarrier
    {
        TooBigForBuff( 0x8 ),
        UnknownCommand( 0x7 ),
        WriteForbidden( 0x6 ),
        PasswordError( 0x5 ),
        BslLocked( 0x4 ),
        VoltageChangeDuringProgram( 0x3 ),
        FlashFailBitSet( 0x2 ),
        FlashWriteCheckFail( 0x1 ),
        NoErr( 0x0 );

        private BslStatus( int native_code )
        {
            this.code = native_code;
        }

        @Override
        public int value()
        {
            return code;
        }

        private final int code;

        private static BslStatus[] vals = null;

        static BslStatus fromCode( int byte_code )
        {
            if ( vals == null )
            {
                vals = values();
            }

            return (BslStatus) ValueLookup.findByValue( vals, byte_code );
        }
    }

    /**
     * Chooses the block frame layout in sendBlock and the check step in sendSegment.
     */
    public enum BslMode
    {
        TI_BSL,
        FP_BSL,
        FP_NEW_DFU
    }
}
