/*
 * Forwards each notification's source and data to MotionTask's singleton onEvent.
 */
package galmerio;

final class MotionDataListener implements Notifications.Listener {

    @Override
    public void onNotify( int source, int data ) {
        MotionTask.getInstance().onEvent( source, data );
    }

}
