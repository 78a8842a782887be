/*
 * handleScanResult creates one ScanResultTask per accepted advertisement and runs it on an
 * executor. A new device is kept only when scanner.scanResults is null or holds its address. The
 * band's RSSI, label, signal and battery fields are then refreshed from the record. The listener
 * hears only of a new band, or an RSSI that moved by more than 3.
 */
package galmerio;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Merges one advertisement into foundBands and notifies the listener with a sorted copy, so the
 * listener never holds the live list.
 */
class ScanResultTask implements Runnable {
		final BluetoothDevice device;
		final int rssi;
		final RecordParser scanRecord;
		final BluetoothScanner scanner;

		ScanResultTask(BluetoothScanner scnr, BluetoothDevice dvc, int x, RecordParser y) {
			scanner = scnr;
			device = dvc;
			rssi = x;
			scanRecord = y;
		}
		
		@Override
		public void run() {
			GattBand scanResult = null;
			boolean rssiChanged = false;
			boolean found = false;
			// Scans the whole list without breaking, so if a device appears twice, the last entry
			// is used.
			for(Iterator iscanResult = scanner.foundBands.iterator();iscanResult.hasNext();) {
				GattBand band = (GattBand)iscanResult.next();
				if(band.device.equals(device)) {
					scanResult = band;
					found = true;
					final int RSSI_DISTINCTNESS_DISTANCE = 3;
					// For example, a smoothed value of -60 with a reading of -64 differs by 4 and
					// triggers a notification; a reading of -62 does not.
					if(Math.abs(band.smoothedRssi-rssi) > RSSI_DISTINCTNESS_DISTANCE) {
						rssiChanged = true;
					}
				}
			}
			if(!found) {
				scanResult = scanner.createDevice(device);
				if(scanner.scanResults == null || scanner.scanResults.contains(scanResult.getAddress())) {
					scanner.foundBands.add(scanResult);
				}
				else {
					return;
				}
			}
			// Runs after the comparison, so the change is measured against the previous smoothed
			// value.
			scanResult.updateRssi(rssi);
			scanResult.label = scanRecord.getSerialNumber();
			scanResult.signalLevel = scanRecord.getMajorVersion();
			scanResult.batteryLevel = scanRecord.getMinorVersion();
			if(!found || rssiChanged) {
				Collections.sort(scanner.foundBands, scanner.signalComparator);			
				ArrayList results = (ArrayList)scanner.foundBands.clone();
				scanner.listener.onBandsFound(results);
			}
		}
	}
