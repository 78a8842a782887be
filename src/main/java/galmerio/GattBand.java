/*
 * BLE transport for BandConnection. Each sendPendingData call cuts one frame of at most 18 payload
 * bytes from outgoingBuffer and writes it, behind a one-byte header of length, parity, start and
 * end bits, to writeCharacteristic. onCharacteristicData reassembles incoming response frames into
 * the exchange's responseBuffer and completes the handshake, or passes other data to handlePacket.
 * A static map from BluetoothDevice to band lets device-keyed code find bands through forDevice.
 * The manager must be a BluetoothScanner, since sending and release cast it.
 */
package galmerio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.telnonex.support.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class GattBand extends BandConnection
{
    private static final Logger LOG = Logger.forClass(GattBand.class);

    /**
     * Filled by the constructor, so a second GattBand for the same device replaces the first in
     * the map.
     */
    private static final HashMap bandsByDevice;
    protected BluetoothDevice device;
    private BluetoothGatt gatt;
    BluetoothGattCharacteristic indicateCharacteristic;
    BluetoothGattCharacteristic readCharacteristic;
    BluetoothGattCharacteristic writeCharacteristic;
    final Queue writeQueue;
    /**
     * sendPendingData takes and releases this permit at once, so it waits while another holder has
     * it.
     */
    final Semaphore writeLock;
    final Object gattLock;

    public GattBand(final BluetoothDevice device, final BandManager bandManager) {
        super(bandManager);
        this.writeQueue = new LinkedList();
        this.writeLock = new Semaphore(1);
        this.gattLock = new Object();
        this.device = device;
        this.outgoingBuffer = ByteBuffer.allocateDirect(1024);
        this.smoothedRssi = Double.NEGATIVE_INFINITY;
        this.deviceName = this.device.getName();
        this.deviceAddress = this.device.getAddress();
        GattBand.bandsByDevice.put(this.device, this);
    }
    
    /**
     * This does not override the private BandConnection.setConnected. It only starts service
     * discovery and leaves connectionState unchanged.
     */
    public void setConnected() {
        this.gatt.discoverServices();
    }
    
    public BluetoothDevice getDevice() {
        return this.device;
    }
    
    static {
        bandsByDevice = new HashMap();
    }
    
    @Override
    public void sendPendingData() {
        try {
            this.writeLock.acquire();
            this.writeLock.release();
        }
        catch (Exception ex) {}
        // Nothing left to send means the request is fully written, so signalResponse marks that
        // half of the handshake.
        if (this.outgoingBuffer == null || this.outgoingBuffer.remaining() == 0) {
            this.signalResponse();
        }
        else {
            if (this.connectionState == ConnectionState.CONNECTED && this.device != null) {
                // Sends only when the band is connected both here and by the platform query (state
                // 2); otherwise nothing is written.
                if (((BluetoothScanner)this.manager).bluetoothManager.getConnectionState(this.device, 7) == 2) {
                    final BandFrame bandFrame = new BandFrame();
                    final int remaining = this.outgoingBuffer.remaining();
                    // Frame payload is at most 18 bytes and the length field counts the header
                    // byte, so 40 bytes go out as 18, 18 and 4 bytes with lengths 19, 19 and 5.
                    final int min = Math.min(remaining, 18);
                    bandFrame.length = min + 1;
                    this.outgoingBuffer.get(bandFrame.payload, 0, min);
                    // The first frame of an exchange gets the start bit 0x40 and, when
                    // sequenceNumber is odd, the parity bit 0x20.
                    if (this.sendStarted) {
                        this.sendStarted = false;
                        bandFrame.length |= 0x40;
                        bandFrame.length |= (this.sequenceNumber & 0x1) != 0x0 ? 32 : 0;
                    }
                    // The end bit 0x80 marks the frame that uses up the buffer, here the 4-byte
                    // one in the 40-byte case.
                    if (remaining <= 18) {
                        bandFrame.length |= 0x80;
                    }
                    final byte[] encode = bandFrame.encode();
                    boolean writeCharacteristic = false;
                    // Up to 10 attempts until writeCharacteristic returns true; if all fail, this
                    // frame's bytes have already been taken from the buffer.
                    for (int n = 0; n < 10 && !writeCharacteristic; ++n) {
                        this.writeCharacteristic.setValue(encode);
                        writeCharacteristic = this.gatt.writeCharacteristic(this.writeCharacteristic);
                    }
                }
            }
        }
    }
    
    /**
     * Flags a response whose parity bit doesn't match the low bit of sequenceNumber: sequence 3
     * with parity 0 sets responseError, and exchange returns BAD_RSP.
     */
    protected void updateParity(final int n) {
        this.responseError = ((this.sequenceNumber & 0x1) != n);
        if (this.responseError) {}
    }
    
    public void onCharacteristicData(final int n, final byte[] array) {
        // Code 9 carries response frames, and codes 19 and 29 carry packets for handlePacket;
        // other codes are ignored.
        if (n == 9) {
            final BandFrame bandFrame = BandFrame.decode(array);
            // A start frame discards any partial response. The copy is clamped to the frame length
            // minus one, the 32-byte payload and the buffer's free space.
            if (bandFrame.isStart && this.responseBuffer != null) {
                this.responseBuffer.clear();
            }
            if (this.responseBuffer != null && this.responseBuffer.capacity() == 0) {}
            if (this.responseBuffer != null) {
                final int count = Math.max(0, Math.min(Math.min(bandFrame.length - 1, bandFrame.payload.length), this.responseBuffer.remaining()));
                this.responseBuffer.put(bandFrame.payload, 0, count);
            }
            // The end frame checks parity, flips the buffer for reading and clears
            // awaitingResponse before setting responseReady. The waiter wakes here only if
            // signalResponse has already run.
            if (bandFrame.isEnd && this.responseBuffer != null) {
                this.updateParity(bandFrame.parity);
                this.responseBuffer.flip();
                this.awaitingResponse = false;
                synchronized (this.responseLock) {
                    this.responseReady = true;
                    if (this.responseReceived) {
                        this.responseLock.notify();
                    }
                }
            }
        }
        else if (n == 19 || n == 29) {
            final PayloadWrapper payloadWrapper = new PayloadWrapper();
            // An empty array skips parsing, so handlePacket gets a wrapper with its default
            // header.
            if (array.length > 0) {
                payloadWrapper.parse(array);
            }
            this.handlePacket(payloadWrapper);
        }
    }

    void setGatt(final BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    BluetoothGatt getGatt() {
        return this.gatt;
    }
    
    @Override
    public void onReset() {
    }
    
    void notifyWriteDone() {
        synchronized (this.gattLock) {
            this.gattLock.notifyAll();
        }
    }
    
    @Override
    public void onClose() {
        // Closes the GATT only once the band is UNCONNECTED.
        if (this.gatt != null && this.connectionState == ConnectionState.UNCONNECTED) {
            this.gatt.close();
            this.gatt = null;
        }
    }
    
    @Override
    public synchronized void release() {
        super.release();
        if (GattBand.bandsByDevice.get(this.device) == this) {
            GattBand.bandsByDevice.remove(this.device);
        }
        this.device = null;
        this.outgoingBuffer = null;
        if (this.gatt != null) {
            try {
                if (((BluetoothScanner)this.manager).isBluetoothEnabled()) {
                    this.gatt.close();
                }
            }
            catch (Exception ex) {
                Thread.dumpStack();
            }
        }
        this.gatt = null;
    }
    
    /**
     * Returns null for a device with no registered GattBand.
     */
    public static GattBand forDevice(final BluetoothDevice bluetoothDevice) {
        return (GattBand)GattBand.bandsByDevice.get(bluetoothDevice);
    }
    
    /**
     * Header fields plus a 32-byte payload array; the header byte itself lives in length when
     * encoding.
     */
    public static final class BandFrame
    {
        public int length;
        public boolean isStart;
        public boolean isEnd;
        public int parity;
        public final byte[] payload;
        
        public BandFrame() {
            super();
            this.payload = new byte[32];
        }
        
        public byte[] encode() {
            // The array size is the 5-bit length, header included: length 0xD3 (end, start, 19)
            // gives 19 bytes, the header then 18 payload bytes. The low 5 bits must be at least 1.
            final int n = this.length & 0x1F;
            final byte[] data = new byte[n];
            data[0] = (byte)this.length;
            System.arraycopy(this.payload, 0, data, 1, n - 1);
            return data;
        }
        
        // Header byte: bits 0-4 frame length, bit 5 parity, bit 6 start, bit 7 end.
        public static BandFrame decode(final byte[] array) {
            // Null or empty input gives a frame with length 0 and no flags set.
            final BandFrame bandFrame = new BandFrame();
            if (array != null && array.length != 0) {
                final int n = array[0] & 0xFF;
                bandFrame.length = (n & 0x1F);
                bandFrame.parity = (((n & 0x20) != 0x0) ? 1 : 0);
                bandFrame.isEnd = ((n & 0x80) != 0x0);
                bandFrame.isStart = ((n & 0x40) != 0x0);
                // The copy is clamped to the declared length minus one, the 32-byte payload and
                // the bytes actually present. Header 0xC5 with 5 bytes copies 4; header 0x00
                // copies none.
                final int count = Math.max(0, Math.min(Math.min(bandFrame.length - 1, bandFrame.payload.length), array.length - 1));
                System.arraycopy(array, 1, bandFrame.payload, 0, count);
            }
            return bandFrame;
        }
    }
}
