/*
 * Recording states, each with a fixed integer code; fromCode maps a stored code back to its state
 * by linear search.
 */
package galmerio;

public enum RecordingState
{
    UNDEFINED              (0),
    IN_PROGRESS            (150),
    AUTO_PAUSED            (141),
    PAUSED                 (140),
    FINISHED               (130),
    INVALID                (120);
    
    private final int code;
    
    /**
     * caching of enumeration state in order to improve performance 
     * (immutable throughout instance)
    */
    private static RecordingState[] cachedValues = null;
    
    private RecordingState(int v) { code = v; }
    public int getCode() { return code; }
    
    static public RecordingState fromCode(int code)
    {
        if (cachedValues == null)
        {
            // values() builds a new array on every call, so the first lookup keeps one and later
            // lookups reuse it.
            cachedValues = RecordingState.values();
        }

        for (int i=0; i<cachedValues.length; i++)
        {
            if (cachedValues[i].getCode() == code)
            {
                return cachedValues[i];
            }
        }
        
        // A code that matches no state gives null, so callers must check the result.
        return null;
    }
}
