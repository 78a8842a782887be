/*
 * Base for packets and replies, holding the numeric type code each subclass passes in.
 */
package galmerio;

public class Packet2 {

    public int type;

    protected Packet2(int type) {
        this.type = type;
    }
}
