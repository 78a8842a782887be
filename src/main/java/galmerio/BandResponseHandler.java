/*
 * Response sink that stores each record in its LocalBand's response field and reports success.
 */
package galmerio;

class BandResponseHandler implements DataComHandler.ResponseSink
{
    final LocalBand owner;

    BandResponseHandler(LocalBand band) { owner = band; }

    @Override
    public boolean send(Record response)
    {
        owner.response = response;
        return true;
    }
}
