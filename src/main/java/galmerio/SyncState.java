/*
 * Plain holder that pairs a dirty flag with a timestamp.
 */
package galmerio;

public class SyncState
{
    public boolean dirty;
    public long timestamp;
}
