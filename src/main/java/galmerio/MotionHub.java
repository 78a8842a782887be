/*
 * getInstance() builds the hub once. Its constructor binds MotionTracker2's singleton to it with
 * init("local", this) and sets the static running flag. The send and flush methods forward to that
 * tracker and return 0, or return 5 when no tracker is held; their handler argument is not read.
 * process() drops any queued item that is not a Message.
 */
package galmerio;

import com.telnonex.support.ConsumerThread;

/**
 * Singleton consumer thread: queued Message items go to the listener, and the configuration calls
 * go to MotionTracker2.
 */
public class MotionHub extends ConsumerThread {

	private static boolean running = false;
	public static final Object LOCK = new Object();

	// strict singleton
	private static MotionHub instance;
	private final byte byteF5 = (byte) 0xf5;
	private final byte byteFA = (byte) 0xfa;
	private MessageListener listener;
	private final byte byte81 = (byte) 0x81;
	private final byte byte82 = (byte) 0x82;
	private final int channel = 1;
	private MotionTracker2 sink;

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized MotionHub getInstance() {
		if (instance == null) {
			instance = new MotionHub();
		}
		return instance;
	}

	private MotionHub() {
		super(false, 128, null);
		this.sink = MotionTracker2.getInstance();
		this.sink.init("local", this);
		// running is set only here; nothing in this class clears it.
		running = true;
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	public int sendMessage(RecordingControl oscControl, int handler) {
		int result = 5;
		if (this.sink != null) {
			this.sink.configure(oscControl);
			result = 0;
		}
		return result;
	}

	public int sendByte(byte oscFlags, int handler) {
		int result = 5;
		if (this.sink != null) {
			this.sink.setFlags(oscFlags);
			result = 0;
		}

		return result;
	}

	/**
	 * The channel parameter shadows the field of the same name; the argument, not the field's 1,
	 * reaches setOption.
	 */
	public int sendTriple(int frame, int channel, int handler) {
		int result = 5;
		if (this.sink != null) {
			this.sink.setOption(frame, channel);
			result = 0;
		}
		return result;
	}

	void dispatch(Message in) {

		// setListener must be called before any Message is processed; listener is not
		// null-checked.
		listener.onMessage(in);
	}

	@Override
	protected void process(Object item, int option) {

		if (item instanceof Message) {
			dispatch((Message) item);
		}

	}

	public int flushSink() {
		int result = 5;
		if (sink != null) {
			this.sink.reset();
			result = 0;
		}
		return result;
	}

	public boolean isConnected() {
		// Reports false when no tracker is held; otherwise the tracker's isActive() decides.
		return (this.sink != null) && this.sink.isActive();
	}
}
