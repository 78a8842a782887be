/*
 * A BandConnection that forwards requests to a ServiceClient delegate instead of a GATT link. A
 * command status with header 8210 completes setup and is buffered. connect then replays it once
 * the band is connected and a listener is set.
 */
package galmerio;

import com.telnonex.support.Logger;

public class LocalWirelessBand extends BandConnection implements BandCallback {

	private ServiceClient bandDelegate;
	private PayloadWrapper pendingStatus;
	private Logger log4;
	
	@Override
	public synchronized ErrorCode sendPdu(Pdu pdu, Record[] out, int numRecords) {
		ErrorCode retval = ErrorCode.OK;
		out[0] = bandDelegate.request(pdu);
		if(out[0] == null) {
			retval = ErrorCode.COMM_FAILED;
		}
		return retval;
	}

	@Override
	public void sendPendingData() {
		signalResponse();
	}

	public void setConnected() {
		bandDelegate.connect();
	}

	@Override
	public void connect() {
		// When connected with a listener, it signals ready and replays the buffered status once.
		// When not connected, it asks the delegate to connect.
		if(this.connectionState == ConnectionState.CONNECTED && this.listener != null) {
			listener.onBandReady(this);
			if(pendingStatus != null) {
				handlePacket(pendingStatus);
				pendingStatus = null;
			}
		}
		else if(this.connectionState != ConnectionState.CONNECTED) {
			setConnected();
		}
	}
	
	@Override
	public void onCommandStatus(PayloadWrapper packet) {
		if(log4 != null) {
			log4.debug("LocalWirelessBand.notifyCommandStatusReceived");
		}
		// The packet is handled now as well as buffered, so a later connect can deliver it again.
		if(packet.header == 8210) {
			completeSetup();
			pendingStatus = packet;
		}
		handlePacket(packet);
		if(log4 != null) {
			log4.debug("LocalWirelessBand.notifyCommandStatusReceived : submitted");
		}
	}
	

	protected LocalWirelessBand() {
		super(null);
	}
}
