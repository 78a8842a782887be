/*
 * Decrypts a firmware package and fills an ImageSet from it. load builds a 16-byte RC4 key from
 * keySeed, decrypts the whole array, gunzips the result and reads it as a zip archive, keeping
 * each entry's bytes in archive order. The archive must hold exactly two entries. One named
 * META.TXT in any case becomes the Script descriptor through ScriptParser; the other is tokenized
 * by parseHexText into DataBlock segments and comment lines for a FirmwareImage. When parsing
 * fails or the set ends up incomplete, load resets the image set before returning the error code.
 */
package galmerio;

import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.ResultCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Decrypts a firmware package, unpacks its two files and parses them into an
 * {@link ImageSet}: <code>META.TXT</code> as the script descriptor and the other
 * file as hex text image data.
 */
public class FirmwareLoader {
    /**
     * Logger for progress and error information
     */
    private final static Logger log = Logger.forClass(FirmwareLoader.class);

    // 17 bytes; each adjacent pair XORed together gives one key byte
    private final static byte keySeed[] = new byte[17];

    /**
     * Returns NOERR only when both files parse and the set reports complete. Read failures give
     * IOERR and a wrong entry count gives FILE_NOT_FOUND. Descriptor errors give PARSE_ERROR, hex
     * errors SYNTAX_ERR and an image that is neither app nor bootloader NOT_FOUND. An incomplete
     * set gives DFU_FP_PACKAGE_INCOMPLETE, which replaces any earlier code.
     */
    public ResultCode load(byte[] array, ImageSet aImageSet) {
        ResultCode chain = ResultCode.NOERR;
        byte[] key = new byte[16];
        // Walks downward from i = 16, so the first pass fills key[15] from seed bytes 16 and 15
        // and the last fills key[0] from seed bytes 1 and 0.
        for (int i = 16; i > 0; i--) {
            int k = keySeed[i] ^ keySeed[i - 1];
            key[i - 1] = (byte) k;
        }
        InputStream inputStream = null;
        ZipInputStream zip = null;

        Rc4Cipher rc4Cipher = new Rc4Cipher(key);
        byte[] rawContent = rc4Cipher.apply(array);
        // The key is needed only for the single apply call, so it is overwritten with zeros right
        // after.
        Arrays.fill(key, (byte) 0);

        List<byte[]> contentBlocks = new ArrayList<byte[]>(2);
        int metaFileIndex = -1;
        try {
            // The decrypted bytes are a gzip stream whose content is itself a zip archive, so the
            // ZipInputStream reads through the GZIPInputStream.
            inputStream = new GZIPInputStream(new ByteArrayInputStream(rawContent));
            zip = new ZipInputStream(inputStream);
            int index = 0;
            for (ZipEntry ze = zip.getNextEntry(); ze != null; ze = zip.getNextEntry()) {
                long length = ze.getSize();
                // getSize returns -1 when the entry header records no size. Such entries, and any
                // above 368640 bytes, are rejected before a buffer is allocated.
                if (length < 0 || length > 368640) {
                    chain = ResultCode.IOERR;
                    return chain;
                }
                int contentSize = (int) length;
                byte[] contentBytes = new byte[contentSize];
                int ofs = 0;
                int read;
                // read may deliver fewer bytes than requested, so this loops until the buffer is
                // full or read returns -1 at the end of the entry; an entry shorter than its
                // declared size then fails the check below.
                do {
                    read = zip.read(contentBytes, ofs, contentSize - ofs);
                    if (read > 0) {
                        ofs += read;
                    }
                }
                while (read > 0 && ofs < length);

                if (ofs != length) {
                    chain = ResultCode.IOERR;
                    return chain;
                }
                // If more than one entry is named META.TXT, the index of the last one is kept.
                if (ze.getName().equalsIgnoreCase("META.TXT")) {
                    metaFileIndex = index;
                }
                contentBlocks.add(contentBytes);
                index++;
            }
            // The finally block closes zip again, which also covers the early returns above; any
            // IOException from that second close is ignored.
            zip.close();
        } catch (IOException ioEx) {
            chain = ResultCode.IOERR;
            return chain;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException closeEx) {
                    // already closed or nothing more to release
                }
            }
        }

        if (contentBlocks.size() == 2) {
            // With a descriptor, each hex image is only appended and scanIndices later finds its
            // role. Without one, the image's own parameters decide whether it becomes the app or
            // the bootloader entry.
            boolean useDescriptors = metaFileIndex != -1;
            for (int ii = 0; ii < contentBlocks.size(); ii++) {
                byte[] content = contentBlocks.get(ii);
                // Decoded with the platform default charset.
                String text = new String(content);
                if (metaFileIndex == ii) {
                    try {
                        aImageSet.setDescriptor(new ScriptParser().parse(text));
                    } catch (ParseException parseError) {
                        chain = ResultCode.PARSE_ERROR;
                        break;
                    }
                } else {
                    FirmwareImage appVersion = new FirmwareImage();
                    ArrayList<DataBlock> segments = new ArrayList<DataBlock>();
                    ArrayList<String> extra = new ArrayList<String>();
                    chain = parseHexText(text, segments, extra);
                    if (chain != ResultCode.NOERR) {
                        break;
                    }
                    appVersion.setSegments(segments);
                    appVersion.setConfigLines(extra);
                    if (useDescriptors) {
                        aImageSet.add(appVersion);
                    } else if (appVersion.hasAppVersion()) {
                        aImageSet.setAppEntry(appVersion);
                    } else if (appVersion.hasBootloader()) {
                        aImageSet.setBslEntry(appVersion);
                    } else {
                        chain = ResultCode.NOT_FOUND;
                        break;
                    }
                }
            }
            // This runs even after the loop broke on an error; the reset below then clears the set
            // again.
            if (useDescriptors) {
                aImageSet.scanIndices();
            }
            if (aImageSet.needsUpdate()) {
                chain = ResultCode.DFU_FP_PACKAGE_INCOMPLETE;
            }
            if (chain != ResultCode.NOERR) {
                aImageSet.reset();
            }
        } else {
            chain = ResultCode.FILE_NOT_FOUND;
        }
        return chain;
    }

    private ResultCode parseHexText(final String aText, ArrayList<DataBlock> aSegments, ArrayList<String> aExtra) {
        int address = 0;
        ArrayList<Byte> opening = new ArrayList<Byte>();
        ArrayList<Byte> closing = new ArrayList<Byte>();
        HexLexer lexer = new HexLexer(aText);
        HexLexer.TokenType tokenType = lexer.nextToken();
        int offset = 0;
        boolean quitLine = false;
        while (tokenType != HexLexer.TokenType.EOI && tokenType != HexLexer.TokenType.ERROR) {
            switch (tokenType) {
                case AT:        // @<hex address>
                    if (quitLine) {
                        // Setting ERROR and continuing ends the loop, because the while condition
                        // rejects ERROR, and the method returns SYNTAX_ERR.
                        tokenType = HexLexer.TokenType.ERROR;
                        continue;
                    } else if (opening.size() != 0) {
                        byte[] segData = ByteUtil.toByteArray(opening);
                        aSegments.add(new DataBlock(address, segData));
                        opening.clear();
                    }
                    if (lexer.nextToken() != HexLexer.TokenType.NUMBER) {
                        tokenType = HexLexer.TokenType.ERROR;
                        continue;
                    }
                    address = lexer.getNumber();
                    // address stays at the start of the current block, while offset tracks the
                    // address of the next byte.
                    offset = address;
                    tokenType = lexer.nextToken();
                    break;

                case NUMBER:    // <hex byte>
                    // address 0 also means that no @ has been seen yet, so data before the first
                    // address marker, or after @0, is a syntax error.
                    if (quitLine || address == 0) {
                        tokenType = HexLexer.TokenType.ERROR;
                        continue;
                    }
                    // bytes at 0xfffe and 0xffff are collected into a block of their own
                    if (offset != 0xfffe && offset != 0xffff) {
                        opening.add(lexer.getByte());
                        offset++;
                    } else {
                        closing.add(lexer.getByte());
                        if (offset == 0xfffe) {
                            if (opening.size() != 0) {
                                byte[] segData = ByteUtil.toByteArray(opening);
                                aSegments.add(new DataBlock(address, segData));
                                opening.clear();
                            }
                            offset++;
                        } else {
                            // opening was flushed at 0xfffe, so the bytes that follow form a fresh
                            // block starting at 0x10000.
                            address = 0x10000;
                            offset = 0x10000;
                        }
                    }
                    tokenType = lexer.nextToken();
                    break;

                case COMMENT:
                    aExtra.add(new String(lexer.getText()));
                    tokenType = lexer.nextToken();
                    break;

                case QUIT:      // Q ends the data
                    // After Q, comments and further Q tokens are still accepted; only @ and
                    // numbers turn into errors.
                    quitLine = true;
                    tokenType = lexer.nextToken();
                    break;
            }
        }
        ResultCode chain;
        if (tokenType == HexLexer.TokenType.EOI) {
            // The last block is flushed whenever an address has been seen, so an @ with no bytes
            // after it yields a zero-length DataBlock.
            if (address != 0) {
                byte[] segData = ByteUtil.toByteArray(opening);
                aSegments.add(new DataBlock(address, segData));
            }
            if (closing.size() != 0) {
                byte[] segData = ByteUtil.toByteArray(closing);
                aSegments.add(new DataBlock(0xfffe, segData));
            }
            chain = ResultCode.NOERR;
        } else {
            chain = ResultCode.SYNTAX_ERR;
        }
        return chain;
    }
}
