/*
 * Reply of type 129 that carries no payload, so readPayload reads nothing.
 */
package galmerio;

public class AckReply extends Reply {

    protected AckReply() {
        super(129);
    }

    @Override
    protected void readPayload(byte[] b, int offset) {
    }
}
