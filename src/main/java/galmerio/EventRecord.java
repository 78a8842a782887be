/*
 * Represents a record of type 6 that carries one event code byte. The package-private constructor
 * reads the byte from a stream, writeTo writes it back after the parent's header, and toString
 * maps the code to a label.
 */
package galmerio;

public class EventRecord extends DataRecord {

	public int eventCode;

	public EventRecord() {
		super( 6 );
	}

	/**
	 * The recordType argument is not used, because the type is fixed at 6. The code byte is masked
	 * with 0xff so it lies in 0..255; for example, byte 0x80 becomes 128 rather than -128 and so
	 * maps to "LOG".
	 */
	EventRecord(int recordType, int sizeCode, byte[] data, int index) {
		super( 6, sizeCode );
		this.eventCode = data[index++] & 0xff;
	}

	public int getPayloadSize() {
		return 3;
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		index = super.writeTo( data, index );
		// Only the low 8 bits of eventCode are stored, so a value of 256 would be written as 0.
		data[index++] = (byte) this.eventCode;
		return index;
	}

	public String toString()
	{
		String result;
		// Codes without a case fall to default; for example, 200 gives "Unknown - 200".
		switch (eventCode) {
			case 128:
				result = "LOG";
				break;
			case 1:
				result = "STOP_WATCH_START";
				break;
			case 2:
				result = "SLEEP_MODE_START";
				break;
			case 3:
				result = "SLEEP_MODE_STOP";
				break;
			case 4:
				result = "USB_PLUGGED";
				break;
			case 5:
				result = "USB_UNPLUGGED";
				break;
			case 6:
				result = "SMART_ALARM_TRIGGER";
				break;
			case 7:
				result = "CALIBRATION_UPDATED";
				break;
			case 8:
				result = "EXAMPLECO_NAP_MODE_START";
				break;
			case 9:
				result = "EXAMPLECO_NAP_MODE_STOP";
				break;
			case 10:
				result = "EXAMPLECO_NAP_ALARM_TRIGGER";
				break;
			case 11:
				result = "GET_ACTIVE_ALERT";
				break;
			case 12:
				result = "STOP_AND_TRASH_ACTIVE_REC";
				break;
			case 13:
				result = "DELETE_LAST_RECORDING";
				break;
			case 14:
				result = "NOP";
				break;
			case 15:
				result = "SINGLE_BUTTON";
				break;
			case 16:
				result = "DOUBLE_BUTTON";
				break;
			case 17:
				result = "SLEEP_AUTO_STOP";
				break;
			case 18:
				result = "NAP_AUTO_STOP";
				break;
			case 19:
				result = "BATTERY_CHARGE_COMPLETE";
				break;
			case 20:
				result = "TIMED_STOP";
				break;
			case 21:
				result = "TIMED_AUTO_STOP";
				break;
			case 22:
				result = "SNOOZE_ALARM_TRIGGER";
				break;
            case 23:
                result = "SLEEPTRACKER_EVENT";
                break;
			default:
				result = "Unknown - " + eventCode;
				break;
		}
		return result;
	}
}
