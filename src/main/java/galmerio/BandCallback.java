/*
 * Receives each payload that ServiceClient.onMessage takes from a ClientMessage.
 */
package galmerio;

public interface BandCallback {
	public void onPayload(PayloadWrapper payload);
	
}
