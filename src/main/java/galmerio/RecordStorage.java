/*
 * A singleton opens one records file, reads it through a 1800-byte window of 100 records and
 * appends new records at the end. Records are numbered from 1 by position (offset / 18 + 1).
 * lastRecordId is the id of the last record in the file, and buffer.id is the id under the read
 * cursor, so lastRecordId + 1 - buffer.id records remain unread. seekTo, advance and readNext move
 * the cursor, and after each step skipMatching consumes records whose type bit is set in the
 * filter. Reads and writes hold the file's monitor because seek and read or write are separate
 * steps on one file pointer.
 */
package galmerio;

import android.annotation.SuppressLint;

import com.telnonex.support.AppContext;
import com.telnonex.support.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TimeZone;

// Append-only file of fixed-size 18-byte records, read back through a buffered cursor.

class RecordStorage {

	private int cursor;

	private final RandomAccessFile file;
	private int epochBase;
	private int lastRecordId;
	private static final Logger LOG = Logger.forClass(RecordStorage.class);
	private static RecordStorage instance;
	private Bucket filter;

	/**
	 * Filler written after any payload shorter than 18 bytes, so each such record takes exactly 18
	 * bytes.
	 */
	private final static byte[] PAD = {(byte) 0xCC, (byte) 0xCC, (byte) 0xCC,
			(byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC,
			(byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC,
			(byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC };

	@SuppressLint("NewApi")
	private RecordStorage(String file) {
		try {
			this.file = new RandomAccessFile(file, "rw");
		} catch (FileNotFoundException e) {
			throw new AssertionError("Couldn't open file " + file, e);
		}
	}

	private boolean ready = false;

	@SuppressLint("NewApi")
	void init() {
		this.filter = new Bucket();

		LOG.debug("OTTO DEBUG Storage::init()");

		try {
			file.length();
		} catch (IOException e) {
			throw new AssertionError("Couldn't stat memory file ", e);
		}

		cursor = 0;
		// load() must run before the two appends below, since it sets lastRecordId from the file
		// length and each append increments it. As a result every init adds an epoch record and a
		// time-zone record.
		load();
		writeTimeBase(ClockUtil.nowSeconds());
		writeTimeZone();
		ready = true;
	}

	public void clear() {
		try {
			file.getChannel().truncate(0);
			// Dropping the singleton makes the next getInstance() reopen the file and run init()
			// again. If truncate throws, this line is skipped and the instance stays.
			instance = null;

		} catch (Exception e) {
			LOG.error("Storage: error truncating memory file : " + e.toString());
		}
	}

	public static synchronized RecordStorage getInstance() {
		if (instance == null) {
			String filename = AppContext.getFilesDirectory() + "hb_records.dat";
			instance = new RecordStorage(filename);
			instance.init();
		}
		return instance;
	}

	public boolean save(DataRecord rec) {

		boolean ok = false;
		LOG.info("storage save (type: " + rec.getRecordType() + ", epochTime: " + rec.counter + ") ");

		int payloadSize = rec.getPayloadSize();
		// A record with counter 0, or with a negative payload size, is not written and save
		// returns false.
		if (rec.counter == 0) {
			LOG.debug("Record have zero timestamp, NOT SAVING: " + rec);
		} else {
			if (payloadSize < 0) {
				LOG.debug("Record of unknown type, NOT SAVING: " + rec);
			} else {
				ok = true;

			    // Time since the current epoch base decides the case. With epochBase 1000, a
			    // counter of 1300 is stored with sizeCode 300. A counter of 2000 is 1000 s past
			    // the base, over the 900-second limit, so an epoch record for 2000 is written
			    // first and the record gets sizeCode 0.
			    int offset = rec.counter - epochBase;
				int sizeCode = 0;
				
			    if (offset > 15 * 60) { 
			    	writeTimeBase(rec.counter); 
			    } else {
			    	sizeCode = offset;
			    }
				
			    rec.sizeCode = sizeCode;
				// Computed after writeTimeBase, so an inserted epoch record takes the next id
				// first. With lastRecordId 5, the epoch record becomes 6 and this record 7.
				rec.timestamp = lastRecordId + 1;
				append(rec);
			}
		}

		return ok;
	}
	
	public int getLastRecordId() {
		return lastRecordId;
	}

	public int getBufferId() {
		return buffer.id;
	}

	public boolean saveTime(int eventCode, int eventTime) {
		EventRecord rec = new EventRecord();
		rec.eventCode = eventCode;
		rec.counter = eventTime;
		return save(rec);
	}

	public Bucket setFilter(Bucket src) {
		Bucket result = filter;
		filter = src;
		return result;
	}

	public Bucket getFilter() {
		return filter;
	}

	// seek the most recent epoch where epoch base is <= time
	public void seekTo(int time, ValueHolder evenTimeStamp, ValueHolder unread) {

		int lastPos = 0;
		int lastEpochTime = 0;

		// The cursor's epoch is already past the target, so reading restarts at the file start.
		// The first record is the fallback position.
		if (buffer.timeBase > time) {

			// start all over again
			fillBuffer(0);
			DataRecord rec = peekRecord();
			// peekRecord has already moved the cursor past the record, so 18 is subtracted to get
			// the record's own file offset.
			lastPos = buffer.offset + buffer.position - 18;
			lastEpochTime = (int) rec.timestamp;
		}
		while (buffer.timeBase < time) {

			DataRecord rec = peekRecord();
			if (rec == null) {
				break;
			}
			if (rec instanceof EpochRecord) {
				// peekRecord has just set timeBase from this epoch record, so only epochs at or
				// before time are remembered.
				if (buffer.timeBase <= time) {
					lastPos = buffer.offset + buffer.position - 18;
					// readRecord stored the record's id in timestamp, so evenTimeStamp receives
					// the id of the chosen epoch record.
					lastEpochTime = (int) rec.timestamp;
				}
			}
		}
		// Refilling at lastPos leaves the cursor on the chosen epoch record, or on the file start
		// when none was remembered.
		fillBuffer(lastPos);
		evenTimeStamp.setValue(lastEpochTime);
		unread.setValue(countUnread());
	}

	private int countUnread() {
		int unread = 0;

		try {
			// For example, with lastRecordId 10 and the cursor on id 8, records 8, 9 and 10 are
			// unread, giving 3.
			unread = (lastRecordId + 1 - buffer.id);
		} catch (Exception e) {
		}
		return unread;
	}
	
	// does nothing
	public void flush() {
	}

	void writeTimeBase(int time) {
		EpochRecord rec = new EpochRecord();
		rec.epochSeconds = time;
		rec.sizeCode = 0;
		rec.timestamp = lastRecordId + 1;
		epochBase = time;
		append(rec);
	}

	public boolean advance(int dest, ValueHolder js) {

		// A destination behind the cursor forces a restart from the file start; the first record
		// is consumed by peekRecord.
		if (buffer.id > dest) {
			fillBuffer(0);
			peekRecord();
		}
		// readRecord(false) only looks, so the loop stops on the first record with id >= dest
		// without consuming it. Each record passed is consumed, followed by any filter-matching
		// ones after it.
		while ((countUnread() > 0) && (readRecord(false) != null)) {
			if (buffer.id >= dest) {
				break;
			}
			consume();
			skipMatching();
		}
		if (js != null) {
			js.setValue(countUnread());
		}
		// The result is true on every path; js carries the remaining unread count.
		return true;
	}

	public int nextRecordSize() {
		int size = 0;
		if (buffer.id > lastRecordId) {
			size = -1;
		} else {
			// The type is read directly from the buffered bytes: the low six bits of the record's
			// second byte, which DataRecord.lengthOf maps to a size.
			int type = (buffer.data[buffer.position + 1]) & 0x3F;
			size = DataRecord.lengthOf(type);
			LOG.debug("getNextRecSize id=%d type %d size %d", buffer.id, type, size);
		}
		return size;
	}

	public int[] getState() {
		int[] out = new int[3];
		out[0] = buffer.id;
		out[1] = buffer.timeBase;
		out[2] = buffer.zoneOffset;
		return out;
	}

	public DataRecord readNext() {
		DataRecord rec = null;
		// Returns null once every id up to lastRecordId has been consumed.
		if (buffer.id <= lastRecordId) {
			rec = peekRecord();
			skipMatching();
		}
		return rec;
	}

	private boolean matchesFilter(DataRecord rec) {
		boolean keep = false;

		int code = rec.getRecordType();

		/* SPECIAL CASE: step records with a zero step type set an extra flag bit */
		int extra = 0;
		if (code == 3) {
			StepRecord sr = (StepRecord) rec;
			if (sr.stepType == 0) {
				extra = 0x10000;
			}
		}

		int flag = DataRecord.bitFlag(code);

		// filter.start is a bitmask over record types; a set bit marks that type to be skipped by
		// skipMatching.
		int filterResult = filter.start & (flag | extra);
		if (filterResult != 0) {
			keep = true;
		} else {
			// A non-matching record is accepted only while filter.end is zero; otherwise an
			// AssertionError is thrown.
			if (filter.end != 0)
				throw new AssertionError();
		}
		return keep;
	}

	private void skipMatching() {
		while (true) {
			// readRecord(false) does not move the cursor, so only records that match the filter
			// are consumed and the first non-match stays current.
			DataRecord rec = readRecord(false);
			if ((rec == null) || !matchesFilter(rec)) {
				break;
			}
			LOG.debug("advanceRec fires");
			consume();
		}
	}

	private void writeTimeZone() {
		// getOffset gives milliseconds for the current instant, including daylight saving;
		// dividing by 1000 gives seconds, so UTC+2 stores 7200.
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
		GmtOffsetRecord gr = new GmtOffsetRecord();
		gr.offset = offset;
		gr.sizeCode = 0;
		append(gr);
	}

	@SuppressLint("NewApi")
	int recordCount() {
		long recordCount = 0;
		try {
			synchronized (file) {
				// Integer division drops a partial trailing record. A 36-byte file gives 3 here,
				// and load() then sets lastRecordId to 2.
				recordCount = file.length() / 18 + 1;
			}
		} catch (IOException e) {
			throw new AssertionError("Couldn't get the length of file", e);
		}
		return (int) recordCount;
	}

	@SuppressLint("NewApi")
	private void append(DataRecord record) {
		// The array is sized by the record's own payload size, and writeTo fills it.
		byte[] array = new byte[record.getPayloadSize()];

		final int bytesFilled = record.writeTo(array, 0);

		long length;
		synchronized (file) {
			try {
				length = file.length();
				// Seeking to the current length appends after all existing records, whatever the
				// read cursor's position.
				file.seek(length);
				file.write(array);

				int diff = 18 - array.length;
				if (diff > 0) {
					file.write(PAD, 0, diff);
				}

				// lastRecordId rises only after the write succeeds; a failed write throws before
				// it changes.
				lastRecordId++;
			} catch (IOException e) {
				throw new AssertionError("Couldn't seek or write to file", e);
			}
		}

		LOG.debug("wroteRecord %s: id(%d) bytesFilled(%d) lastRecordID(%d)",
                record.getClass().getName(), record.timestamp, bytesFilled, lastRecordId);
	}

	private void load() {

		if (file == null) {
			throw new AssertionError();
		}

		// The buffer is created here, so every method that reads buffer needs init() to have run.
		buffer = new RecordBuffer();

		// Reading starts at the file's beginning, and records matching the filter that init() just
		// created are consumed.
		fillBuffer(0);
		skipMatching();

		lastRecordId = recordCount() - 1;
	}

	private DataRecord peekRecord() {
		// Passes true, which consumes the record, so this call advances the cursor.
		return readRecord(true);
	}

	private DataRecord readRecord(boolean peek) {
		synchronized (file) {

			if (buffer.position >= buffer.length) {
				// When the window is used up, it is refilled from the cursor's absolute file
				// offset.
				fillBuffer(buffer.position + buffer.offset);
			}
			// Still empty means end of file; RandomAccessFile.read returns -1 there, which also
			// meets this test.
			if (buffer.position >= buffer.length) {
				return null;
			}

			final DataRecord rec = DataRecord.parse(buffer.data, buffer.position);
			// These side effects track the latest epoch and time-zone records even when the record
			// is not consumed.
			if (rec instanceof EpochRecord) {
				buffer.timeBase = ((EpochRecord) rec).epochSeconds;
			} else if (rec instanceof GmtOffsetRecord) {
				buffer.zoneOffset = ((GmtOffsetRecord) rec).offset;
			}

			rec.timestamp = buffer.id;
			if (peek) {
				consume();
			}

			return rec;
		}
	}
	
	private void consume() {
		// The cursor never moves past lastRecordId.
		if (countUnread() > 0) {
			buffer.position += 18;
			buffer.id++;
		}
	}
	
	private boolean fillBuffer(int offset) {
		LOG.debug("fillBuffer: " + offset);

		synchronized (file) {
			try {
				// The offset is expected to be a multiple of 18; offset 1800 gives id 101.
				buffer.id = offset / 18 + 1;
				buffer.position = 0;
				buffer.offset = offset;
				file.seek(offset);
				buffer.length = file.read(buffer.data);
			} catch (IOException e) {
				// After a failed read the window is empty, so readRecord returns null.
				buffer.length = 0;
			}
		}
		return true;
	}

	private RecordBuffer buffer;

	private static class RecordBuffer {

		final byte[] data = new byte[1800];
		/**
		 * Id of the record at position.
		 */
		int id;
		int timeBase;
		/**
		 * File offset of data[0].
		 */
		int offset;
		/**
		 * Number of valid bytes in data; -1 at end of file.
		 */
		int length;
		int position;
		int zoneOffset;
	}
}
