/*
 * Client-side Binder callback for the band service: the service calls onMessage, which passes the
 * payload to the BandCallback, while request() and connect() call into the IHareBand service.
 */
package galmerio;

public class ServiceClient extends IHareBandClient.Stub {

    private BandCallback callback;
    private IHareBand service;

    public void onMessage(ClientMessage message) {
        PayloadWrapper payload = message.getPayload();
        callback.onPayload(payload);
    }

    public Record request(Record request) {
        Response response = null;
        Record record;
        try {
            response = service.request(new Request(request));
            // Any exception, including one from a null response, makes request() return null.
            record = response.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
            record = null;
        }

        return record;
    }

    public void connect() {
        if (service != null) {
            try {
                // Passes this binder, which the service side wraps with
                // IHareBandClient.Stub.asInterface to call onMessage.
                service.register(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
