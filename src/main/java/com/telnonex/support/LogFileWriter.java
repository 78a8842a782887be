/*
 * Commands arrive as Object arrays whose first element is a command code. process dispatches each
 * one to close the channel, format and write an entry, switch scrambling, or point at a new file
 * name in the app's files directory. An entry becomes a text line, then UTF-8 bytes (optionally
 * padded to a four-byte multiple and XORed with a key), then an append through a FileChannel that
 * is opened lazily and forced after each write. Before each write the file is rotated once it
 * reaches the size limit, and old rotated files are pruned.
 */
package com.telnonex.support;

import com.telnonex.support.Logger.LogTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
*
*         Purpose
*         The log file writer consumer thread takes log entries from multiple producer
*         threads and writes them in in order to a log file (using {@link java.nio.channels.FileChannel}).
*         Because file writing is so slow, this is done as a separate thread.
*         Each entry is prefixed with its level, a timestamp and the thread id,
*         and a newline is added at the end.
* @see ConsumerThread
*
*         TODO -- eliminate copies
*/
public class LogFileWriter extends ConsumerThread {

    /**
     * Stays null until a CMD_SET_FILE command arrives, and formatEntry drops every entry while it
     * is null.
     */
    private File logFile;

    /**
     * Command codes stored in element 0 of each deposited array; process casts that element to
     * Integer and switches on it.
     */
    private final int CMD_CLOSE = 0;
    private final int CMD_LOG = 1;
    private final int CMD_SET_SCRAMBLED = 2;
    private final int CMD_SET_FILE = 3;

    /**
     * Opened by writeBuffer in append mode and set back to null by closeChannel, so the next write
     * reopens the file.
     */
    private FileChannel channel = null;
    private boolean scrambled = false;

    private final SimpleDateFormat timestampFormat =
            new SimpleDateFormat("yyyyMMdd kk:mm:sss", Locale.US);
    /**
     * When true, every write is followed by force(true), pushing data and metadata to storage
     * before the next entry is handled.
     */
    private final boolean autoFlush = true;
    private final String charsetName = "UTF-8";
    private final byte lineTerminator = '\n';
    // scramble key, four bytes
    private final byte[] xorKey = {0x00, 0x00, 0x00, 0x00};
    /**
     * Fills the gap when a scrambled line is padded to a multiple of four bytes; 0x20 is the ASCII
     * space.
     */
    private final byte padByte = 0x20;

    /**
     * Size in bytes at which rotateIfNeeded renames the file, compared against the on-disk length
     * before each write.
     */
    private final long maxFileSize = 100000000L;

    /**
     * pruneOldLogs deletes one file once at least this many names in the files directory contain
     * "active.log".
     */
    private final int maxLogFiles = 5;

    /**
     * Both counters are reset to zero when writeBuffer creates a new file; writeCount is
     * incremented after each write to the channel.
     */
    private long fileSize = 0;
    private long writeCount = 0;

    /**
     * Reused for every entry and emptied right after its text is taken, so no content carries over
     * between lines.
     */
    private final StringBuilder sb;

    /**
     * The remaining array elements are the operands, in the order that enqueueLog and the other
     * depositors build them. Any exception, including a ClassCastException from a malformed array,
     * is printed and not rethrown, and an unknown code is ignored.
     */
    @Override
    protected void process(Object arg, int flags) {
        try {
            Object[] args = (Object[]) arg;
            switch ((Integer) args[0]) {
                case CMD_CLOSE:
                    closeChannel();
                    break;
                case CMD_LOG:
                    formatEntry((String) args[1], (String) args[2], (LogTag) args[3]);
                    break;
                case CMD_SET_SCRAMBLED:
                    scrambled = (Boolean) args[1];
                    break;
                case CMD_SET_FILE:
                    setFileName((String) args[1]);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The three super arguments go to ConsumerThread unchanged, and the thread priority is set
     * three steps above the minimum.
     */
    LogFileWriter() {
        super(false, 10, null);
        setPriority(MIN_PRIORITY + 3);
        sb = new StringBuilder();
    }

    private File getLogDirectory() {
        return AppContext.getFilesDirectory();
    }

    /**
     * @param name --Name with no path, just the file name
     */
    private void setFileName(String name) {
        // A null or empty name is reported as an error entry, which reaches disk only if a file
        // was set earlier; that earlier file stays in use.
        if (name == null || name.length() == 0) {
            this.formatEntry("LogRendererCT", "setLogFileName got null or empty name", LogTag.ERROR);
        } else {
            // Closing first forces out the old file's data and makes the next write open the new
            // file.
            if (channel != null) {
                this.closeChannel();
            }
            logFile = new File(getLogDirectory(), name);
        }
    }

    /**
     * Uses the reused builder without locking, so it relies on being called from process only.
     * Thread.currentThread() is the thread running this method, not the one that called
     * enqueueLog. Example: level INFO, tag "Net", message "up" gives a line ending in " I:
     * Net-up\n".
     */
    private void formatEntry(String tag, String message, LogTag level) {
        if (logFile != null) {
            sb.append(level.toString());
            sb.append(timestampFormat.format(new Date()));
            sb.append(" ");
            sb.append(Long.toString(Thread.currentThread().getId()));
            sb.append(" ");
            sb.append(level.toString());
            sb.append(": ");
            sb.append(tag);
            sb.append("-");
            sb.append(message);
            sb.append("\n");
            String t = sb.toString();
            sb.setLength(0);

            // Stays null when encoding fails, and then nothing is written.
            ByteBuffer ba = null; //trace message
            if (scrambled) {
                ba = scrambleLine(t);
            } else {
                try {
                    ba = ByteBuffer.wrap(t.getBytes(charsetName));
                } catch (UnsupportedEncodingException ex) {
                    // entry is dropped
                }
            }
            if (ba != null) {
                writeBuffer(ba);
            }
        }
    }

    /**
     * Returns null if anything throws, and the entry is then dropped. Example: a 10-byte line
     * ending in '\n' gives extra 2 and len 12; bytes 9 to 11 become spaces, then byte 11 is set
     * back to '\n'.
     */
    private ByteBuffer scrambleLine(String line) {
        int ix = 0;
        ByteBuffer ba = null;
        try {
            byte[] b = line.getBytes(charsetName);
            int extra = b.length % 4;
            int len = 0;
            if (extra == 0) {
                len = b.length;
            } else {
                len = (4 - extra) + b.length;
            }
            byte[] padded;
            if (len == b.length) {
                padded = java.util.Arrays.copyOf(b, b.length);
            } else {
                boolean lastIsNL = (b[b.length - 1] == '\n');
                padded = java.util.Arrays.copyOf(b, len);
                int start = lastIsNL ? b.length - 1 : b.length;
                for (int i = start; i < padded.length; i++) {
                    padded[i] = padByte;
                }
                if (lastIsNL) padded[padded.length - 1] = '\n';
            }
            // ix cycles 0, 1, 2, 3, so the four-byte key repeats along the line and the padded
            // length is a whole number of key repeats.
            for (int i = 0; i < padded.length; i++) {
                padded[i] ^= xorKey[ix++];
                ix %= 4;
            }
            ba = ByteBuffer.wrap(padded);
        } catch (UnsupportedEncodingException ex) {
            // entry is dropped
        } catch (Exception ex) {
            // entry is dropped
        }
        return ba;
    }


    /**
     * Rotation is checked first, so an oversized file is renamed before this entry is appended.
     * The channel is reopened when it is missing or when the file is gone from disk, as after a
     * rename. All exceptions are swallowed, so a failed write loses only that entry.
     */
    private void writeBuffer(ByteBuffer b) {

        this.rotateIfNeeded();

        try {
            if (channel == null || !logFile.exists()) {
                if (!logFile.exists()) {
                    if (logFile.createNewFile()) {
                        fileSize = 0L;
                        writeCount = 0L;
                    } else {
                        throw new IOException("Can't create file" + logFile);
                    }
                }
                // Append mode keeps the existing content when a file that already exists is
                // reopened.
                FileOutputStream fos = new FileOutputStream(logFile, true);
                channel = fos.getChannel();
                if (channel == null) {
                }
            }
            if (channel != null && b != null) {
                channel.write(b);
                if (autoFlush) {
                    channel.force(true);
                }
                writeCount++;
            }
        } catch (NonWritableChannelException e) {
            //eat it
        } catch (ClosedChannelException e) {
            //eat it
        } catch (IOException e) {
            //eat it
        } catch (Exception e) {
            //eat it
        }
    }

    /**
     * Scans the whole files directory, counting names that contain "active.log" and tracking the
     * least recently modified one. Each call deletes at most that one file; with five matching
     * files, the oldest goes and four remain.
     */
    private void pruneOldLogs() {

        File dir = new File(AppContext.getFilesDirectory().getAbsolutePath());
        File[] fileList = dir.listFiles();
        if (fileList != null) {
            long oldest = System.currentTimeMillis();
            int oldestIndex = 0;
            int count = 0;
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].getName().indexOf("active.log") >= 0) {
                    count++;
                    long lastMod = fileList[i].lastModified();
                    if (lastMod < oldest) {
                        oldest = lastMod;
                        oldestIndex = i;
                    }
                }
            }

            if (count >= this.maxLogFiles) {
                fileList[oldestIndex].delete();
            }

        }

    }

    /**
     * Both methods only queue a command; the file work happens later in process.
     */
    public void requestClose() {
        this.deposit(new Object[]{CMD_CLOSE});
    }

    public void enqueueLog(String tag, String message, LogTag level) {
        this.deposit(new Object[]{CMD_LOG, tag, message, level});
    }

/*******************************************************************************
*
*               Terminate/close
*
*******************************************************************************/

    private void closeChannel() {
        // Forces pending data before closing; the finally clears the field even if force or close
        // fails, so writeBuffer reopens afterwards.
        if (channel != null) {
            try {
                channel.force(true);
                channel.close();
            } catch (ClosedChannelException e) {
                //casual exception
            } catch (IOException e) {
                //TODO prolly should handle this to some degree...
            } finally {
                channel = null;
            }
        }
    }

    /**
     * File.length() is 0 for a missing file, so a file not yet created is never rotated. The new
     * name is the old path plus "." and the current epoch milliseconds. Pruning runs only if the
     * rename succeeds, and the next writeBuffer call then finds the file missing and creates a
     * fresh one.
     */
    private void rotateIfNeeded() {

        String name = logFile.getAbsolutePath();
        if (logFile.length() >= this.maxFileSize) {
            this.closeChannel();
            String newName = name + "." + System.currentTimeMillis();
            File newFile = new File(newName);
            if (logFile.renameTo(newFile)) this.pruneOldLogs();
        }

    }


}
