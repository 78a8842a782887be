/*
 * Drives the device's control GATT service: it writes one-byte start commands and the current time
 * to two characteristics, and reads the command characteristic once the service is ready. Each
 * write first fills the byte field annotated with the target characteristic's UUID, then calls
 * writeCharacteristic with that same UUID, so the field must be set before the call.
 */
package com.pridarix.ble.sparta;

import com.pridarix.ble.common.GattService;
import com.pridarix.ble.common.protocol.Characteristic;
import com.pridarix.ble.common.protocol.CharacteristicMeta;
import com.pridarix.ble.sparta.protocol.LemondLink;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

class ControlService extends GattService {

    public static final String SERVICE_UUID = "151c0000-4580-4111-9ca1-5056f3454fbc";
    public static final String WRITE_CHARACTERISTIC_UUID = "151c0002-4580-4111-9ca1-5056f3454fbc";
    public static final String TIME_CHARACTERISTIC_UUID = "151c0001-4580-4111-9ca1-5056f3454fbc";


    /**
     * Command codes sent as the single byte of commandBytes by writeCommand; start sends
     * COMMAND_START.
     */
    public static final int COMMAND_START = 1;
    public static final int COMMAND_STOP = 2;

    @Characteristic(uuid = WRITE_CHARACTERISTIC_UUID)
    byte[] commandBytes;

    @Characteristic(uuid = TIME_CHARACTERISTIC_UUID)
    byte[] timeBytes;

    private final SpartaDevice device;

    ControlService(SpartaDevice device) {
        super(ControlService.class, SERVICE_UUID, device);

        this.device = device;
    }

    // write the current time to the device
    void syncTime() {
        LemondLink.DateTime dt = buildDateTime();
        // The buffer is sized from the DateTime itself, so encode fills it exactly.
        timeBytes = new byte[dt.getLength()];
        dt.encode(timeBytes);

        writeCharacteristic(TIME_CHARACTERISTIC_UUID, true);

    }

    private LemondLink.DateTime buildDateTime() {
        LemondLink.DateTime dt = new LemondLink.DateTime();
        // Date and time fields are taken in UTC. The local offset is sent separately, in the
        // four-byte field at offset 8 (named unixTime in LemondLink.DateTime); the year is a
        // single byte counted from 2000.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        TimeZone defaultTimeZone = TimeZone.getDefault();

        dt.hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
        dt.minute = (byte) cal.get(Calendar.MINUTE);
        dt.second = (byte) cal.get(Calendar.SECOND);
        // Calendar months are zero-based, so January (0) is sent as 1.
        dt.month = (byte) (cal.get(Calendar.MONTH) + 1);
        dt.day = (byte) cal.get(Calendar.DAY_OF_MONTH);
        // A year of 2000 + n is sent as n.
        dt.year = (byte) (cal.get(Calendar.YEAR) - 2000);
        // getOffset returns milliseconds, including any daylight saving in effect at that instant;
        // dividing by 1000 gives seconds, so UTC+2 yields 7200000 / 1000 = 7200.
        dt.unixTime = defaultTimeZone.getOffset(cal.getTimeInMillis()) / 1000;
        return dt;
    }

    boolean writeCommand(int value) {

        // Only the low eight bits of value survive the cast, so 257 is sent as 0x01.
        commandBytes = new byte[1];
        // Fill with zeros
        Arrays.fill(commandBytes, (byte) 0x00);
        // set value to first byte
        commandBytes[0] = (byte) value;

        return writeCharacteristic(WRITE_CHARACTERISTIC_UUID, false);
    }

    @Override
    protected void onServiceReady() {
        readCharacteristic(WRITE_CHARACTERISTIC_UUID);
    }

    @Override
    protected void onValueReceived(CharacteristicMeta characteristicMeta, int status) {
    }

    @Override
    protected void onWriteComplete(CharacteristicMeta characteristicMeta, int status) {
    }

    boolean start() {
        return writeCommand(COMMAND_START);
    }
}
