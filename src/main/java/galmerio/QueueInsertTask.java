/*
 * Runnable that, when run, puts one entry onto the given worker's blocking queue.
 */
package galmerio;

class QueueInsertTask 
    implements Runnable
{
    final QueueWorker queue;
    final QueueEntry item;
    
    QueueInsertTask(QueueWorker q, QueueEntry i)
    {
        queue = q;
        item = i;
    }
    
    @Override
    public void run()
    {
        try
        {
            // put waits while the queue is full; if the thread is interrupted, the entry is not
            // queued and run returns normally.
            queue.blockingQueue.put(item);
        }
        catch(InterruptedException e)
        {
        }
    }
}
