/*
 * Singleton front end for the band. initialize creates the response sink, then starts the storage,
 * register, clock, motion, mode, data-com and device services. connect and disconnect post queue
 * events. processRequest routes a request record through DataComHandler and returns what the sink
 * stored. sendStat hands outgoing items to the registered listener. setListener must come before
 * initialize or terminate, since both call the listener directly.
 */
package galmerio;

import com.telnonex.support.Logger;

public class LocalBand
{
    private static final Logger log = Logger.forClass(LocalBand.class);

    private static LocalBand instance;

	private DataComHandler.ResponseSink responseHandler;
    Record response;
    private LocalBandListener bandListener;

	private boolean initialized;
	private TaggedItem pendingConfig;

    private LocalBand() {}

    public void initialize(boolean forceInit) {
        createResponseHandler();
        // processRequest passes the sink created here on, so initialize must run before it.
        initBand(forceInit);
    }

	private void initBand(boolean forceInit)
    {
        log.debug("BORIS DEBUG LocalBand::init()");
        // A repeat call does nothing unless forceInit is set; with it, every service is started
        // again.
        if ( !isInitialized() || forceInit ) {
            // Set up necessary resources for the abl
            PStore.init();
            Notifications.init();
            Registers.init();
            MinuteClock.start();

            MotionTask.getInstance().start();
            ModeController.getInstance().start();

            DataComHandler.init();
            Device.start();

            initialized = true;
            log.debug("BORIS DEBUG LocalBand::init() DONE");
            bandListener.onInit();
        }
	}

	public static synchronized LocalBand getInstance() {
        if (instance == null) {
            instance = new LocalBand();
        }
        return instance;
    }

	boolean isInitialized()
	{
		return this.initialized;
	}

    void terminate() {
        log.debug("BORIS DEBUG LocalBand::terminate()");
        disconnect();
        bandListener.onTerminate();
    }

    public ErrorCode connect() {
        ErrorCode result = ErrorCode.NOERR;
        log.debug("BORIS DEBUG LB::connect");
        EventQueue.post(EventType2.CONNECT);
        // Null keeps and resends the last stored config, if any, right after the CONNECT event.
        sendConfig(null);
        return result;
    }

    public void disconnect() {
        log.debug("BORIS DEBUG LB::disconnect");
        EventQueue.post(EventType2.DISCONNECT);
    }

    void terminateQuiet() {
        terminate();
    }

    public void eraseBand()
    {
        log.debug("BORIS DEBUG LB::eraseBand");
        RecordStorage.getInstance().clear();
        PStore.getStore().clear();
        // terminate posts DISCONNECT and then calls the listener's onTerminate.
        terminateQuiet();
    }


    public boolean sendStat(int header, TaggedItem item) {
        boolean isSent = true;
        PayloadWrapper response = new PayloadWrapper();
        response.header = header;
        response.item = item;
        if (bandListener != null) {
            // item must be non-null once a listener is set, since its tag is logged.
            log.info("LB : SendStat id:0x%x, type:%d", response.header, response.item.getTag());
            bandListener.onStat(response);
        } else {
            isSent = false;
        }
        return isSent;
    }

	public boolean sendConfig(TaggedItem configData)
	{
        // A non-null argument replaces the stored config and null keeps it; the result is false
        // when no config is stored or no listener is set.
        boolean isSent = false;
        if (configData != null) {
            pendingConfig = configData;
            log.debug("BORIS DEBUG LB.sendConfig configData = " + configData);
        }
        if (pendingConfig != null) {
            log.debug("BORIS DEBUG LB.sendConfig configData = " + pendingConfig);
            isSent = sendStat(0x2012, pendingConfig);
        }
        return isSent;
	}

	public synchronized Record processRequest(Record request)
	{
        // The sink passed here writes into response, which is read after processPdu returns.
        DataComHandler.getInstance().processPdu(request, responseHandler);
        log.debug("BORIS DEBUG LB.processRequest done, response = " + response);
		return response;
	}

    private void createResponseHandler() {
        responseHandler = new BandResponseHandler(this);
    }

    public void setListener(LocalBandListener listener) {
        log.info("LocalBand.setListener " + listener);
        this.bandListener = listener;
    }

}
