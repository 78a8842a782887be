/*
 * Enumeration of three zone kinds, each constructed with an integer code.
 */
package galmerio;

public enum ZoneKind {
    UTC(0),
    HLT(1),
    BLT(2);
    
    private static ZoneKind[] valuesCache = null;
    private final int code;

    ZoneKind(int code) {
        this.code = code;
    }
}
