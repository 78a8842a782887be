/*
 * Serves as the base record and its factory: parse reads a RecordHeader2 from the buffer,
 * fromHeader picks a subclass from the header's type, and the chosen record decodes its body
 * starting at offset 2. A record built from a header shares that header object, so a subclass that
 * resets header.length also changes the parsed header. Types with no body of their own map to a
 * bare Record, whose serialize and deserialize do nothing.
 */
package galmerio;

import com.telnonex.support.Logger;

public class Record extends RecordBase
{
   private static final Logger LOG;
   
   /**
    * Sizes the base from the received length, then stores the parsed header as this record's
    * header so its type and length carry through.
    */
   protected Record(final RecordHeader2 recordHeader) {
      super(recordHeader.length);
      this.header = recordHeader;
   }
   
   /**
    * Builds a record for sending from a type byte and a body length.
    */
   protected Record(final byte b, final int n) {
      super(b, n);
   }
   
   /**
    * Returns null when the type is unknown, and in that case nothing is deserialized; otherwise
    * the body is read from offset 2 onward.
    */
   public static Record parse(final byte[] array) {
      final RecordHeader2 recordHeader = new RecordHeader2();
      recordHeader.read(array);
      final Record fromHeader = fromHeader(recordHeader);
      if (null != fromHeader) {
         fromHeader.deserialize(array, 2);
      }
      return fromHeader;
   }
   
   /**
    * Builds an empty outgoing Record for a listed type, setting the high bit of the type byte and
    * a length of 0; for example n = 12 gives 0x8C. Any other n returns null.
    */
   public static Record createForType(final int n) {
      Record record = null;
      // The cases here are exactly the types that fromHeader maps to a bare Record, so the two
      // lists must change together.
      switch (n) {
         case 2: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 4: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 8: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 10: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 12: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 14: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 15: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 20: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 26: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 28: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 38: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 39: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 48: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         case 49: {
            record = new Record((byte)(0x80 | n), 0);
            break;
         }
         default:
            break;
      }
      return record;
   }
   
   /**
    * Type -1 gets a NakRecord before any masking. Every other type is masked, so 0x92 and 0x12
    * both select case 18. Unlisted types such as 9 or 27 return null.
    */
   public static Record fromHeader(final RecordHeader2 recordHeader) {
      Record record = null;
      if (recordHeader.type == -1) {
         record = new NakRecord(recordHeader);
      }
      else {
         // the low seven bits select the record type
         switch (recordHeader.type & 0x7f) {
            case 1: {
               record = new IdentityRecord(recordHeader);
               break;
            }
            case 2: {
               record = new Record(recordHeader);
               break;
            }
            case 3: {
               record = new PairRecord(recordHeader);
               break;
            }
            case 4: {
               record = new Record(recordHeader);
               break;
            }
            case 5: {
               record = new CalibrationRecord(recordHeader);
               break;
            }
            case 6: {
               record = new LongRecord(recordHeader);
               break;
            }
            case 7: {
               record = new PageInfoRecord(recordHeader);
               break;
            }
            case 8: {
               record = new Record(recordHeader);
               break;
            }
            case 10: {
               record = new Record(recordHeader);
               break;
            }
            case 11: {
               record = new DataBlockRecord(recordHeader);
               break;
            }
            case 12: {
               record = new Record(recordHeader);
               break;
            }
            case 13: {
               record = new RangeRecord(recordHeader);
               break;
            }
            case 14: {
               record = new Record(recordHeader);
               break;
            }
            case 15: {
               record = new Record(recordHeader);
               break;
            }
            case 16: {
               record = new ExtendedStatusRecord(recordHeader);
               break;
            }
            case 17: {
               record = new ValueRecord(recordHeader);
               break;
            }
            case 18: {
               record = new IntRecord(recordHeader);
               break;
            }
            case 19: {
               record = new BlockReadRecord(recordHeader);
               break;
            }
            case 20: {
               record = new Record(recordHeader);
               break;
            }
            case 21: {
               record = new EntryListRecord(recordHeader);
               break;
            }
            case 22: {
               record = new PayloadRecord(recordHeader);
               break;
            }
            case 23: {
               record = new PrefixedRecord(recordHeader);
               break;
            }
            case 24: {
               record = new RawRecord(recordHeader);
               break;
            }
            case 25: {
               record = new TokenRecord(recordHeader);
               break;
            }
            case 26: {
               record = new Record(recordHeader);
               break;
            }
            case 28: {
               record = new Record(recordHeader);
               break;
            }
            case 32: {
               record = new WordValueRecord(recordHeader);
               break;
            }
            case 34: {
               record = new RangeThresholdRecord(recordHeader);
               break;
            }
            case 35: {
               record = new TimestampRecord(recordHeader);
               break;
            }
            case 36: {
               record = new FlagRecord(recordHeader);
               break;
            }
            case 37: {
               record = new LargeBufferRecord(recordHeader);
               break;
            }
            case 38: {
               record = new Record(recordHeader);
               break;
            }
            case 39: {
               record = new Record(recordHeader);
               break;
            }
            case 48: {
               record = new Record(recordHeader);
               break;
            }
            case 49: {
               record = new Record(recordHeader);
               break;
            }
            default:
               break;
         }
      }
      return record;
   }
   
   /**
    * The default body decoder does nothing, so header-only types read no payload; subclasses
    * override it.
    */
   void deserialize(final byte[] array, final int n) {
   }
   
   /**
    * Writes no body bytes by default.
    */
   @Override
   protected void serialize(final byte[] array, final int n) {
   }
   
   static {
      LOG = Logger.forClass(Record.class);
   }
}
