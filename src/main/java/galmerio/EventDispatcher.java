/*
 * Singleton that takes Packets from MotionHub, queues them on its consumer thread and fans them
 * out to registered listeners. A client first registers a Named object with setDeviceName, then
 * attaches it to one of 48 slot lists. attachTotalsDevice uses slot 0, attachStatusDevice slots 1
 * to 37, configure channel+38 and attachStateDevice slot 47. Each slot is a singly linked list
 * ordered by priority, and delivery stops after an exclusive node. Successful attachments send
 * configuration triples over the link, which replayPending sends again when a packet with flags 33
 * arrives. A StartupWaiter thread calls signalReady once the hub runs, which releases any caller
 * blocked in reset.
 */
package galmerio;

import com.telnonex.support.ConsumerThread;
import com.telnonex.support.Logger;

import java.util.Hashtable;

public class EventDispatcher extends ConsumerThread implements MessageListener, DeviceOps, RecordingControl {
	
    private static final Logger LOG = Logger.forClass(EventDispatcher.class);
    /**
     * lock and ready are static and shared by every caller of reset. ready is set once and never
     * cleared.
     */
    private static final Object lock = new Object();
    private static DeviceOps instance;
    private static boolean ready;
    /**
     * registry maps a listener's name to its single Registration and rejects duplicate names.
     */
    private final Hashtable registry;
    private final ListenerNode[] slots;
    private final MotionHub link;
    private int startMaxDuration;
    private int pauseDuration;
    private int stopDuration;
    private int pendingMask;
    private int pendingValue;
    
    private EventDispatcher() {
        super(false, 64, null);
        this.link = MotionHub.getInstance();
        this.link.setListener(this);
        this.registry = new Hashtable();
        this.slots = new ListenerNode[48];
        // The waiter is started from the constructor, so signalReady may run before getInstance
        // has returned.
        new StartupWaiter(this).start();
    }
    
    /**
     * Synchronised lazy creation keeps a single dispatcher even when the first calls race.
     */
    public static synchronized DeviceOps getInstance() {
        if (EventDispatcher.instance == null) {
            EventDispatcher.instance = new EventDispatcher();
        }
        return EventDispatcher.instance;
    }
    
    final void signalReady() {
        // The handshake (registering this object, then the current Unix time in seconds under code
        // 65) is sent only when the probe byte returns 0. ready is set either way, so threads
        // waiting in reset are released even when the handshake is skipped.
        if (this.link.sendByte((byte)(-1), 2000) == 0) {
            this.link.sendMessage(this, 2000);
            final long seconds = System.currentTimeMillis() / 1000L;
            this.link.sendTriple(65, (int)seconds, 2000);
        }
        synchronized (EventDispatcher.lock) {
            EventDispatcher.ready = true;
            EventDispatcher.lock.notifyAll();
        }
    }
    
    @Override
    public void onMessage(final Packet packet) {
        // Only queues the packet. Dispatch happens later, on the consumer thread, in process.
        deposit(packet);
    }
    
    @Override
    protected void process(final Object item, final int code) {
        final Packet packet = (Packet)item;
        final int flags = packet.getFlags();
        final int type = packet.getType();
        // Flags 33 triggers a resend of the configuration, and flags 91 and 5 are dropped. Any
        // other packet is routed by type, and types without a case are ignored.
        if (flags == 33) {
            this.replayPending();
        }
        else if (flags != 91 && flags != 5) {
            switch (type) {
                case 1: {
                    this.dispatchTimeline((StepPacket)packet);
                    break;
                }
                case 2: {
                    this.dispatchBatch((SampleMessage)packet);
                    break;
                }
                case 3: {
                    this.dispatchNotice((SensorPacket)packet);
                    break;
                }
                case 4: {
                    this.dispatchStatus((EventPacket)packet);
                    break;
                }
                case 6: {
                    this.dispatchAlert((PingMessage)packet);
                    break;
                }
                case 7: {
                    this.dispatchMessage((StateMessage)packet);
                    break;
                }
            }
        }
    }
    
    @Override
    public int setDeviceName(final Named named, final String s) {
        int result;
        // The second argument must match a fixed key string. A mismatch or a null listener returns
        // 2, and a name that is already registered returns 3.
        if (!"r330d11cF".equals(s) || named == null) {
            result = 2;
        }
        else {
            final String name = named.getName();
            if (this.registry.containsKey(name)) {
                result = 3;
            }
            else {
                this.registry.put(name, new Registration(named));
                result = 0;
            }
        }
        return result;
    }
    
    @Override
    public void reset() {
        // Returns at once when already ready. Otherwise waits for signalReady, and an interrupt is
        // kept and restored on return.
        boolean interrupted = false;
        synchronized (EventDispatcher.lock) {
            while (!EventDispatcher.ready) {
                try {
                    EventDispatcher.lock.wait();
                }
                catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
    
    @Override
    public int attachStatusDevice(final StatusDevice statusDevice, final int channel, final int priority, final boolean exclusive) {
        final Registration registration = (Registration)this.registry.get(statusDevice.getName());
        int result;
        if (registration != null) {
            final ListenerNode listenerNode = new ListenerNode(registration, priority, exclusive);
            // Channel -1 inserts a separate node into each status channel from 1 to 37. result
            // keeps only the code from channel 37.
            if (channel == -1) {
                result = -1;
                for (int i = 1; i <= 37; ++i) {
                    result = this.insertNode(new ListenerNode(registration, priority, exclusive), i);
                }
            }
            else {
                result = this.insertNode(listenerNode, channel);
            }
        }
        else {
            result = -1;
        }
        // A code of 1 (placed behind an exclusive node) still sets the channel bit. toBitmask maps
        // -1 to all bits and channel n to bit n-1, so channel 3 gives 4. The whole accumulated
        // mask is resent each time.
        if (result == 0 || result == 1) {
            this.pendingMask |= this.toBitmask(SampleMessage.clampChannel(channel));
            this.link.sendTriple(2, this.pendingMask, 2000);
        }
        return result;
    }
    
    @Override
    public int configure(final SummaryDevice summaryDevice, final int channel, final int pendingValue, final int priority, final boolean exclusive) {
        int result;
        // A zero value is rejected before lookup. Any other value is stored even if the lookup or
        // the insert then fails.
        if (pendingValue == 0) {
            result = 2;
        }
        else {
            final Registration registration = (Registration)this.registry.get(summaryDevice.getName());
            this.pendingValue = pendingValue;
            if (registration != null) {
                result = this.insertNode(new ListenerNode(registration, priority, exclusive), channel + 38);
            }
            else {
                result = -1;
            }
            // The enable triple and the value are sent only for a plain insert (0), not for a
            // placement behind an exclusive node (1).
            if (result == 0) {
                this.link.sendTriple(1, 1, 2000);
                this.link.sendTriple(64, this.pendingValue, 2000);
            }
        }
        return result;
    }
    
    @Override
    public int attachTotalsDevice(final TotalsDevice totalsDevice, final int priority, final boolean exclusive) {
        final Registration registration = (Registration)this.registry.get(totalsDevice.getName());
        int result;
        if (registration != null) {
            result = this.insertNode(new ListenerNode(registration, priority, exclusive), 0);
        }
        else {
            result = -1;
        }
        if (result == 0) {
            this.link.sendTriple(4, 1, 2000);
        }
        return result;
    }
    
    @Override
    public int attachStateDevice(final StateDevice stateDevice, final int priority, final boolean exclusive) {
        final Registration registration = (Registration)this.registry.get(stateDevice.getName());
        int insertNode;
        if (registration != null) {
            insertNode = this.insertNode(new ListenerNode(registration, priority, exclusive), 47);
        }
        else {
            insertNode = -1;
        }
        return insertNode;
    }
    
    private void replayPending() {
        // Each triple is resent only if its slot has a listener. The status mask is always resent,
        // even when it is still 0.
        if (this.slots[0] != null) {
            this.link.sendTriple(4, 1, 2000);
        }
        if (this.slots[38] != null && this.pendingValue != 0) {
            this.link.sendTriple(64, this.pendingValue, 2000);
            this.link.sendTriple(1, 1, 2000);
        }
        this.link.sendTriple(2, this.pendingMask, 2000);
    }
    
    @Override
    public int getState() {
        // Returns the link's result code for the single byte 32.
        return this.link.sendByte((byte)32, 2000);
    }
    
    @Override
    public void disconnect() {
        this.link.flushSink();
    }
    
    /**
     * Every dispatch walks the slot list from its head. An inactive registration is skipped but
     * the walk goes on. An exclusive node ends delivery after itself, even when it is inactive.
     */
    private void dispatchTimeline(final StepPacket stepPacket) {
        ListenerNode listenerNode = this.slots[38];
        boolean next = listenerNode != null;
        while (next) {
            if (listenerNode.target.active) {
                ((SummaryDevice)listenerNode.target.listener).onSummary(stepPacket);
            }
            if (listenerNode.exclusive || listenerNode.next == null) {
                next = false;
            }
            else {
                listenerNode = listenerNode.next;
            }
        }
    }
    
    private void dispatchNotice(final SensorPacket sensorPacket) {
        ListenerNode listenerNode = this.slots[0];
        boolean next = listenerNode != null;
        while (next) {
            if (listenerNode.target.active) {
                ((TotalsDevice)listenerNode.target.listener).setTotalsHandler(sensorPacket);
            }
            if (listenerNode.exclusive || listenerNode.next == null) {
                next = false;
            }
            else {
                listenerNode = listenerNode.next;
            }
        }
    }
    
    private void dispatchBatch(final SampleMessage eventBatch) {
        // Each entry of the batch is used directly as a slot index, so it must lie in 0..47. A
        // fresh SampleMessage built for that channel goes to every listener reached in its list.
        for (int count = eventBatch.getCount(), i = 0; i < count; ++i) {
            final int channel = eventBatch.getSample(i);
            ListenerNode listenerNode = this.slots[channel];
            boolean next = listenerNode != null;
            final SampleMessage channelBatch = new SampleMessage(SampleMessage.clampSlot(channel));

			while (next) {
				if (listenerNode.target.active) {
					((StatusDevice) listenerNode.target.listener).setStatusHandler(channelBatch);
				}
				if (listenerNode.exclusive || listenerNode.next == null) {
					next = false;
				} else {
					listenerNode = listenerNode.next;
				}
			}
        }
    }
    
    private void dispatchStatus(final EventPacket eventPacket) {
        // Same walk as dispatchTimeline, over slot 44, for sample listeners.
        ListenerNode listenerNode = this.slots[44];
        boolean next = listenerNode != null;
        while (next) {
            if (listenerNode.target.active) {
                ((SampleDevice)listenerNode.target.listener).setSampleHandler(eventPacket);
            }
            if (listenerNode.exclusive || listenerNode.next == null) {
                next = false;
            }
            else {
                listenerNode = listenerNode.next;
            }
        }
    }
    
    private void dispatchAlert(final PingMessage pingMessage) {
        // Same walk over slot 46, for alert listeners.
        ListenerNode listenerNode = this.slots[46];
        boolean next = listenerNode != null;
        while (next) {
            if (listenerNode.target.active) {
                ((EventSink)listenerNode.target.listener).accept(pingMessage);
            }
            if (listenerNode.exclusive || listenerNode.next == null) {
                next = false;
            }
            else {
                listenerNode = listenerNode.next;
            }
        }
    }
    
    private void dispatchMessage(final StateMessage stateMessage) {
        ListenerNode listenerNode = this.slots[47];
        boolean next = listenerNode != null;
        while (next) {
            if (listenerNode.target.active) {
                ((StateDevice)listenerNode.target.listener).setStateHandler(stateMessage);
            }
            if (listenerNode.exclusive || listenerNode.next == null) {
                next = false;
            }
            else {
                listenerNode = listenerNode.next;
            }
        }
    }
    
    // inserts the node into the channel's list ordered by priority; 4 = already registered, 5 = exclusive clash
    private int insertNode(final ListenerNode listenerNode, final int channel) {
        ListenerNode current = this.slots[channel];
        // An empty slot takes the node as its head and returns 0.
        if (current == null) {
            this.slots[channel] = listenerNode;
            return 0;
        }
        final int priority = listenerNode.priority;
        ListenerNode previous = null;
        boolean atEnd = false;
        while (!atEnd) {
            if (current.target == listenerNode.target) {
                return 4;
            }
            // The new node goes ahead of the first node whose priority is equal or higher, so
            // lower numbers come first and a newcomer goes ahead of earlier nodes with the same
            // priority. If that node is exclusive, an exclusive newcomer gets 5. Otherwise it is
            // linked just after the exclusive node and gets 1, and dispatch stops before reaching
            // it. Example: priorities 1 and 5 (exclusive), inserting 3 gives 1.
            if (priority <= current.priority) {
                if (!current.exclusive) {
                    if (previous == null) {
                        listenerNode.next = current;
                        this.slots[channel] = listenerNode;
                        return 0;
                    }
                    previous.next = listenerNode;
                    listenerNode.next = current;
                    return 0;
                }
                if (listenerNode.exclusive) {
                    return 5;
                }
                listenerNode.next = current.next;
                current.next = listenerNode;
                return 1;
            }
            final ListenerNode following = current.next;
            atEnd = following == null;
            previous = current;
            current = following;
        }
        // A priority above every node's appends the node as the tail.
        previous.next = listenerNode;
        return 0;
    }
    
    private int toBitmask(final int channel) {
        int mask;
        if (channel == -1) {
            mask = -1;
        }
        else {
            mask = 1 << channel - 1;
        }
        return mask;
    }
    
    @Override
    public void startRecording(final int value) {
        this.startMaxDuration = value;
    }
    
    @Override
    public void pause(final int value) {
        this.pauseDuration = value;
    }
    
    @Override
    public void stop(final int value) {
        this.stopDuration = value;
    }
    
    @Override
    public boolean isConnected() {
        return this.link.isConnected();
    }
    
    /**
     * Each slot gets its own node, so next links never join lists together while they share one
     * Registration.
     */
    static class ListenerNode
    {
        private final Registration target;
        private final int priority;
        private final boolean exclusive;
        private ListenerNode next;
        
        ListenerNode(final Registration target, final int priority, final boolean exclusive) {
            this.target = target;
            this.priority = priority;
            this.exclusive = exclusive;
        }
    }
    
    static class Registration
    {
        private final Named listener;
        /**
         * A shared active flag: every node for this listener reads it during dispatch.
         */
        private boolean active;
        
        Registration(final Named listener) {
            this.listener = listener;
            this.active = true;
        }
    }
}
