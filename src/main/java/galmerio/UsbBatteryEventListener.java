package galmerio;

import com.telnonex.support.Logger;

/**
 * Turns notification category/code pairs into EventQueue events and keeps the BandState USB and
 * battery flags up to date. Unknown categories and codes are ignored.
 */
final class UsbBatteryEventListener implements Notifications.Listener {

	@Override
	public void onNotify(int category, int notificationCode) {

		Logger log = BandState.getInstance().log;

		if (category == 8) {

			// Ensure the correct notification type

			switch (notificationCode) {

			// Handle LEDs done event

			case 1:

				EventQueue.post(EventType2.LEDS_DONE);
				break;

			// Handle USB Plugged event

			case 2:
			
				log.info("USB: PLUGGED");
				BandState.usbPlugged = true;
				
				EventQueue.post(EventType2.USB_PLUGGED);

				break;
			
			// Handle USB Unplugged event

			case 3:

				log.info("USB: UNPLUGGED");
				BandState.usbPlugged = false;

				EventQueue.post(EventType2.USB_UNPLUGGED);
				
				break;
			}
		}
		else if (category == 1) {
			
			// Ensure the correct notification type

			switch (notificationCode) {
			
			// Handle battery normal report

			case 16:

				log.info("UI:battery report: NORMAL");
				EventQueue.post(EventType2.BATTERY_NORMAL);
				BandState.batteryLow = false;
				
				break;

			// Handle battery low report

			case 12:

				log.info("UI:battery reports: LOW - you should charge!");
				EventQueue.post(EventType2.BATTERY_LOW);
				BandState.batteryLow = true;
				
				break;
				
			// Handle battery critical report

			case 13:

				log.info("UI:battery reports: CRITICAL - system going to sleep!");
				EventQueue.post(EventType2.BATTERY_CRITICAL);
				BandState.batteryLow = true;
				
				break;
				
			// Handle battery charging report

			case 14:

				log.info("UI:battery reports: CHARGING");
				EventQueue.post(EventType2.BATTERY_CHARGING);
				BandState.batteryLow = false;
				
				break;
				
			// Handle battery charging complete report

			case 15:

				log.info("UI:battery reports: CHARGING COMPLETE");
				// Charge complete leaves batteryLow unchanged.
				EventQueue.post(EventType2.BATTERY_CHARGE_COMPLETE);
				
				break;
			}
		}
		else if (category == 64) {
			
			switch (notificationCode) {
			
			// Handle PDU goodbye

			case 1:

				EventQueue.post(EventType2.PDU_GOODBYE);
				break;
				
			}
		}
		else if (category == 256) {
			
			// Category 256 codes are passed through as event values; codes with no matching
			// EventType2 are dropped.
			EventType2 eventType = EventType2.fromValue(notificationCode);
			
			if (eventType != null) {

				EventQueue.post(eventType);
				
			}
		}
		
		else if (category == 32) {
			
			// Only bit 128 is checked; all other bits in the code are ignored.
			if ((notificationCode & 128) != 0) {
				
				EventQueue.post(EventType2.TIME_SET);
				
			}
		}
		
	}
}
