/*
 * Lists wear positions with integer codes. fromCode maps a code back to its constant by linear
 * search over values(), which are cached on first use, and returns null for an unknown code.
 */
package galmerio;

public enum WearPosition {
    UNSUPPORTED(0),
    WRIST(1),
    MATTRESS(2),
    CHEST(3),
    POCKET(4),
    PAJAMA_CLIP(5),
    PILLOW_CLIP(6),
    REMOTE(7),
    /**
     * NOT_SET uses 1024, apart from the 0 to 7 run.
     */
    NOT_SET(1024);
    
    private static WearPosition[] valueArray;
    private final int code;

    private WearPosition(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public static WearPosition fromCode(int code) {
        if (valueArray == null) {
            valueArray = values();
        }
        for (int index = 0; index < valueArray.length; index++) {
            if (valueArray[index].getCode() == code) {
                return valueArray[index];
            }
        }
        return null;
    }
}
