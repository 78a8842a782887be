/*
 * Receives Android GATT callbacks for every band and looks up the GattBand for each callback's
 * device with GattBand.forDevice. Connection changes go to the BluetoothScanner through
 * cancelTimeout, promoteToConnected and removeDevice. After service discovery,
 * setupCharacteristics takes the band's writeLock and queues one notification descriptor write per
 * descriptor. onDescriptorWrite then writes the queued descriptors one at a time until the queue
 * is empty, then releases the lock and calls onConnected. Incoming notifications go to
 * onCharacteristicData with a code chosen by the characteristic.
 */
package galmerio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.telnonex.support.Logger;

import java.util.List;
import java.util.UUID;

public class GattCallbackHandler extends BluetoothGattCallback{

	private static final Logger log = Logger.forClass(GattCallbackHandler.class);

	private final BluetoothScanner scanner;
	
	private boolean connected;
	
	/**
	 * Set by each constructor call, so it refers to the most recently built handler.
	 */
	static GattCallbackHandler instance;
	
	public GattCallbackHandler(BluetoothScanner abstractBandManager) {
		scanner = abstractBandManager;
		instance = this;
	}

	@Override
	//	Notifications received from the band
	public void onCharacteristicChanged(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic) {
		GattBand band = GattBand.forDevice(gatt.getDevice());
		if(band != null)
		{
			int uuid = 0;
			if(characteristic.equals(band.writeCharacteristic))
			{
				uuid = 9;
			}
			else if(characteristic.equals(band.indicateCharacteristic))
			{
				uuid = 19;
			}
			else if(characteristic.equals(band.readCharacteristic))
			{
				uuid = 29;
			}
			band.onCharacteristicData(uuid, characteristic.getValue());
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	}

	//	Write characteristic done
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Only a successful write on the band's write characteristic sends the next pending data.
		GattBand band = GattBand.forDevice(gatt.getDevice());
		//	Compare with write characteristic
		if(band != null && characteristic.equals(band.writeCharacteristic)) {
			if(band != null && status == BluetoothGatt.GATT_SUCCESS) {
				band.sendPendingData();
			}
		}
	}
	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		BluetoothDevice device = gatt != null ? gatt.getDevice() : null;
		GattBand band = GattBand.forDevice(device);
		if(band != null) {
			band.notifyWriteDone();
		}		
		// Statuses GATT_SUCCESS and 141 promote the band; 141 also releases writeLock. Status 133
		// closes the gatt, clears it from the band and removes the device. Other statuses only
		// mark connected and cancel the timeout.
		if(newState == BluetoothProfile.STATE_CONNECTED) {
			setConnected();
			
			scanner.cancelTimeout();
			if(status == BluetoothGatt.GATT_SUCCESS) {
				scanner.promoteToConnected(device);
			}
			else if(status == 141)	{
				scanner.cancelTimeout();
				scanner.promoteToConnected(device);
				if(band != null)
					band.writeLock.release();
			}
			else if(status == 133) {
				gatt.close();
				if(band != null)
					band.setGatt(null);
				
				scanner.removeDevice(device, false);
			}
			
		}
		else if(newState == BluetoothProfile.STATE_CONNECTING) {
			scanner.cancelTimeout();
		}
		else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
			scanner.cancelTimeout();
			if(status != 514) {
				setDisconnected();
			}
			if(status == 133) {
				gatt.close();
				if(band != null)
					band.setGatt(null);
			}
			scanner.removeDevice(device, status == BluetoothGatt.GATT_SUCCESS || status == 514);
		}
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	{	
		
	}
	
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	{
		GattBand band = GattBand.forDevice(gatt.getDevice());
		if(band == null)
			return;
		if(status == BluetoothGatt.GATT_SUCCESS) {
			band.writeQueue.remove();
			if(band.writeQueue.size() > 0)
				gatt.writeDescriptor((BluetoothGattDescriptor)band.writeQueue.element());
			else {
				band.writeLock.release();
				if(band != null)
					band.onConnected();
			}
		}
		else {
			band.writeQueue.clear();
			band.writeLock.release();
		}
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		GattBand band = GattBand.forDevice(gatt.getDevice());
		if(band != null && status == BluetoothGatt.GATT_SUCCESS) {
			band.updateRssi(rssi);
		}
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		
		
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothGattService service = null;
		if(status == BluetoothGatt.GATT_SUCCESS) {
			for(int i = 0;i < GattUuids.serviceUuids.length;i++) {
				UUID uuid = GattUuids.serviceUuids[i];
				service = gatt.getService(uuid);
				if(service != null)
					break;
			}
			if(service != null) {
				setupCharacteristics(service, gatt);
			}
		}
	}

	/**
	 * acquire blocks until onDescriptorWrite releases the lock, so a band runs one setup chain at
	 * a time. Descriptors are queued in write, read, indicate order. Local notifications are
	 * enabled only when both the write and indicate characteristics exist.
	 */
	void setupCharacteristics(BluetoothGattService service, BluetoothGatt gatt) {
		GattBand band = GattBand.forDevice(gatt.getDevice());
		try {
			band.writeLock.acquire();
		}
		catch(Exception ex) {}
		band.writeCharacteristic = service.getCharacteristic(GattUuids.writeCharUuid);
		if(band.writeCharacteristic != null) {
			List descriptors = band.writeCharacteristic.getDescriptors();
			for(java.util.Iterator i = descriptors.iterator();i.hasNext();) {
				BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)i.next();
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				band.writeQueue.add(descriptor);
			}
		}

		band.readCharacteristic = service.getCharacteristic(GattUuids.readCharUuid);
		if(band.readCharacteristic != null) {
			List descriptors = band.readCharacteristic.getDescriptors();
			for(java.util.Iterator i = descriptors.iterator();i.hasNext();) {
				BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)i.next();
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				band.writeQueue.add(descriptor);
			}
		}
		
		band.indicateCharacteristic = service.getCharacteristic(GattUuids.indicateCharUuid);
		if(band.indicateCharacteristic != null) {
			List descriptors = band.indicateCharacteristic.getDescriptors();
			for(java.util.Iterator i = descriptors.iterator();i.hasNext();) {
				BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)i.next();
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				band.writeQueue.add(descriptor);
			}
		}
		if(band.writeCharacteristic != null && band.indicateCharacteristic != null) {
			gatt.setCharacteristicNotification(band.writeCharacteristic, true);
			gatt.setCharacteristicNotification(band.indicateCharacteristic, true);
			if(band.readCharacteristic != null) {
				gatt.setCharacteristicNotification(band.readCharacteristic, true);
			}
		}
		// Only the head is written here; each successful onDescriptorWrite writes the next.
		if(band.writeQueue.size() > 0)
			gatt.writeDescriptor((BluetoothGattDescriptor)band.writeQueue.element());
	}

	synchronized void setConnected() {
		connected = true;
	}
	
	synchronized void setDisconnected() {
		connected = false;
	}
}
