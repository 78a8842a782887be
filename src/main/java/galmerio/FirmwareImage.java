/*
 * Holds firmware as address/data segments plus key=value parameters, and serializes the segments
 * into an MX image: MD5 digest, magic 'M' 'X', each segment as 4-byte size, 4-byte address, data
 * and 2-byte checksum, then a 4-byte zero terminator. The image is built on first use and cached,
 * and the digest is cut from it. setSegments recomputes totalLength and clears both caches so the
 * length, digest and checksums match the new segments. Parameters come from setConfigLines, which
 * removes whitespace and splits each line at its first '='.
 */
package galmerio;

import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareImage
{
    private static final Logger log = Logger.forClass( FirmwareImage.class );

    /**
     * Digest size from the MD5 provider, 16 if MD5 is unavailable; it also sets where the magic
     * bytes start in the image.
     */
    public static int digestLength;
    static
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            digestLength = md5.getDigestLength();
        }
        catch( NoSuchAlgorithmException e )
        {
            digestLength = 16;
        }
    }

    /**
     * Sum of segment data lengths set by setSegments; zero makes isEmpty true.
     */
    int totalLength;

    // Overall MX format
    // digestLength  MD5 digest
    // 2     Magic number {'M', 'X'} always the same
    // n     Segments
    // 4     0x00000000
    // ----

    // Segment format
    // 32   Size of the segment (size of data + 10 bytes)
    // 32   Base address
    // (n   Data)
    // 16   Data checksum

    ArrayList configLines;
    /**
     * Filled by parseConfigLines; a later line with the same key replaces the earlier value.
     */
    Map params;

    /**
     * Both caches stay null until buildImage succeeds; setSegments clears them.
     */
    byte[] cachedImage;
    byte[] cachedDigest;
    ArrayList segments;

    public FirmwareImage()
    {
        this.configLines = new ArrayList(); // List<String>
        this.params = new HashMap( 10 );
        this.segments = new ArrayList(); // List<DataBlock>
    }

    public boolean isEmpty()
    {
        return this.totalLength == 0;
    }

    public boolean isNotEmpty()
    {
        return !isEmpty();
    }

    public boolean hasAppVersion()
    {
        return this.params.containsKey( "APP_VER" );
    }

    public boolean hasBootloader()
    {
        return this.params.containsKey( "BSL" );
    }

    public int getTotalLength()
    {
        return this.totalLength;
    }

    public int getSegmentCount()
    {
        return this.segments.size();
    }

    public void setSegments( ArrayList segments )
    {
        this.segments = segments;

        // update totalLength
        int length = 0;
        for ( int i = 0, size = segments.size(); i < size; ++i )
        {
            DataBlock block = (DataBlock) this.segments.get( i );
            int blockSize = block.data.length;
            length += blockSize;
        }

        this.totalLength = length;
        this.cachedImage = null;
        this.cachedDigest = null;
    }

    public ArrayList getSegments()
    {
        return this.segments;
    }

    /**
     * Image length is digest + 2 magic + 4 terminator + data + 10 per segment; one 100-byte
     * segment with a 16-byte digest gives 16+2+4+100+10 = 132 bytes.
     */
    public byte[] buildImage()
    {
        if ( this.cachedImage == null )
        {
            byte[] data = new byte[]{ (byte) 'M', (byte) 'X' };

            int length = 0;

            length += digestLength; // 128 bit MD5 digest
            length += data.length; // 2 magic bytes 'M' 'X'
            length += 4; // 4 byte terminator
            length += getTotalLength();
            length += getSegmentCount() * 10;

            byte[] mxBytes = new byte[length];
            int tally = digestLength;

            System.arraycopy( data, 0, mxBytes, tally, data.length );

            tally += data.length;
            try
            {
                for ( int i = 0, size = this.segments.size(); i < size; i++ )
                {
                    DataBlock block = (DataBlock) this.segments.get( i );
                    int blockSize = block.data.length;
                    // The size field counts the data plus the 10 bytes of size, address and
                    // checksum fields.
                    ByteUtil.writeIntLE( mxBytes, tally, blockSize + 10 );

                    tally += 4;
                    ByteUtil.writeIntLE( mxBytes, tally, block.address );
                    tally += 4;
                    System.arraycopy( block.data, 0, mxBytes, tally, blockSize );
                    tally += blockSize;
                    ByteUtil.writeIntLE( mxBytes, tally, block.checksum );
                    tally += 2;
                }

                ByteUtil.writeIntLE( mxBytes, tally, 0 );
                tally += 4;

                MessageDigest md5 = MessageDigest.getInstance( "MD5" );
                md5.reset();
                // The digest covers every byte after the digest field and is then written into the
                // first digestLength bytes.
                md5.update( mxBytes, digestLength, length - digestLength );
                byte[] digest = md5.digest();

                System.arraycopy( digest, 0, mxBytes, 0, digestLength );

                this.cachedImage = mxBytes;
            }
            catch( Exception e ) { }
        }

        return this.cachedImage;
    }

    /**
     * CRC16 over image bytes from start, with the length clipped to the image end; in a 132-byte
     * image, start 120 and length 20 cover 12 bytes.
     */
    public int checksumRange( int start, int length )
    {
        byte[] image = buildImage();

        int startIndex = start;
        int bytesRemaining = length;
        if ( startIndex + bytesRemaining > getImageLength() )
        {
            bytesRemaining = getImageLength() - startIndex;
        }

        byte[] scratch = new byte[bytesRemaining];

        System.arraycopy( image, startIndex, scratch, 0, bytesRemaining );

        return ByteUtil.crc16( scratch );
    }

    public int getImageLength()
    {
        byte[] image = buildImage();
        return image.length;
    }

    /**
     * The digest is the first digestLength bytes of the built image; a clone is returned so
     * callers cannot change the cached copy.
     */
    public byte[] getCachedDigest()
    {
        if ( this.cachedDigest == null )
        {
            if ( digestLength != 16 )
            {
            }
            byte[] mxIm = buildImage();
            byte[] digest = new byte[digestLength];
            System.arraycopy( mxIm, 0, digest, 0, digestLength );
            this.cachedDigest = digest;
        }

        return this.cachedDigest.clone();
    }

    public void setConfigLines( ArrayList configLines )
    {
        this.configLines = configLines;
        parseConfigLines();
    }

    public String getParam( String key )
    {
        return (String) this.params.get( key );
    }

    /**
     * Returns -1 when the key is absent; a value that is not a decimal integer makes parseInt
     * throw NumberFormatException.
     */
    public int getIntParam( String key )
    {
        String val = (String) this.params.get( key );
        return val != null ? Integer.parseInt( val ) : -1;
    }

    public boolean hasParam( String key )
    {
        return this.params.containsKey( key );
    }

    /**
     * Every whitespace run is removed, inside keys and values too, so "APP VER = 1 2" gives key
     * APPVER and value 12. params is not cleared, so keys from an earlier line list stay.
     */
    private void parseConfigLines()
    {
        for ( int i = 0, size = this.configLines.size(); i < size; ++i )
        {
            String currentLine = (String) this.configLines.get( i );

            Pattern r = Pattern.compile( "\\s+" );
            Matcher m = r.matcher( currentLine );

            currentLine = m.replaceAll( "" );

            int equalsAt = currentLine.indexOf( '=' );

            // Skip anything without an equal or with an empty value
            if ( equalsAt == -1 || equalsAt == currentLine.length() - 1 )
                continue;

            String key = currentLine.substring( 0, equalsAt );
            String value = currentLine.substring( equalsAt + 1 );

            this.params.put( key, value );
        }
    }
}
