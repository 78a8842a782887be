/*
 * Forwards accelerometer samples to an optional collector that is found by reflection at run time.
 * getInstance builds one shared consumer thread, and its first construction looks up the collector
 * once. submit queues a sample only when a collector was found. The inherited consumer loop later
 * hands each queued sample to process, which copies three axis values and passes them, with the
 * sample's timestamp and duration, to the collector. Failures in the lookup or in the conversion
 * are caught and dropped.
 */
package galmerio;

import com.telnonex.support.ConsumerThread;
import com.telnonex.support.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class DataCollectorThread extends ConsumerThread
{
    /**
     * Cleared after the first construction, so loadCollector runs at most once per class load.
     */
    private static boolean loaded = true;
    
    private static DataCollectorThread instance = null;
    private static CollectorSink collector = null;
    private static final Logger log = Logger.forClass(DataCollectorThread.class);
    
    private AccelerometerSampler owner = null;

    private DataCollectorThread(AccelerometerSampler owner)
    {
        super(false, 4, null);
        this.owner = owner;
        
        if(loaded)
        {
            loadCollector();
            loaded = false;
        }
        
    }
    
    private static void loadCollector()
    {
        if(collector == null)
        {
            try
            {
                Class obj = Class.forName("com.telnonex.datacollection.DataCollector");
                Method getInst = obj.getDeclaredMethod("getInstance", (Class<?>[]) null);
                // A static getInstance is invoked with a null target. If the result does not
                // implement CollectorSink, the cast throws ClassCastException, which the final
                // catch absorbs and collector stays null.
                collector = (CollectorSink) getInst.invoke((Object[]) null, (Object[]) null);
            }
            catch (ClassNotFoundException e)
            {
                // the collector is optional; without it no samples are submitted
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * The owner argument is used only on the first call; later calls return the existing thread
     * unchanged.
     */
    public static DataCollectorThread getInstance(AccelerometerSampler owner)
    {
        if(instance == null)
        {
           instance = new DataCollectorThread(owner);
        }
        return instance;
    }

    @Override protected void process(Object data, int timeout)
    {
        Sample sample         = (Sample) data;
        double ts             = sample.timestamp;
        
        double duration       = sample.duration;
        double vals[] = new double[sample.values.length];
        
        // Only the first three entries are copied, so values must hold at least three elements;
        // any further slots in vals stay zero.
        for(int i = 0; i < 3; i++)
        {
            vals[i] = sample.values[i];
        }
        
        try
        {
        collector.convert(ts, duration, vals);
        }
        catch(Exception e)
        {
        }
        
    }
    
    public void submit(Sample sample)
    {
        if(sample != null && collector != null)
            deposit(sample);
    }
}
