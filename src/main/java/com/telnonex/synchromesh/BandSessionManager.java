/*
 * Keeps a process-wide singleton that owns a static list of BandSession objects, each matched by
 * its band identifier. It finds or creates sessions and, under the instance lock, fans lifecycle
 * calls out to every session: sync, calibrate, resume, pause, foreground, background and
 * device-finder state. It registers as each session's event and status listener. Band events are
 * turned into ABBandEvent objects for the ABSynchronizer's listener, and removeSession drops a
 * session from the list and wakes disposeAll. The manager subscribes to the EventBus when
 * constructed and unsubscribes in shutdown, after every session has been aborted and removed.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSynchronizer;

import com.telnonex.bandito.BandDevice;
import com.telnonex.support.Logger;

import galmerio.EventBus;
import galmerio.InternalEventType;
import galmerio.Generator;
import galmerio.MessageHandler;
import galmerio.SleepDatabase;
import galmerio.TimelineManager;

import java.util.ArrayList;
import java.util.Iterator;

public class BandSessionManager implements SynchromeshListener, MessageHandler {
    private static final Logger log = Logger.forClass(BandSessionManager.class);
    /**
     * Created lazily by getInstance and cleared by shutdown; both are static synchronized methods,
     * so access goes through the class lock.
     */
    private static BandSessionManager instance;
    /**
     * Reassigned to a new empty list whenever the constructor runs; instance methods change and
     * iterate it only while holding the instance lock.
     */
    private static ArrayList sessions;

    static {
        BandSessionManager.instance = null;
    }

    private BandSessionManager() {
        sessions = new ArrayList();
        EventBus.getInstance().addListener(this);
    }

    /**
     * A linear scan that returns the first session whose band identifier equals s, or null if none
     * does; being static, it takes no lock itself, and the callers shown invoke it inside the
     * instance lock.
     */
    public static BandSession findSession(final String s) {
        for (final BandSession session : (ArrayList<BandSession>) BandSessionManager.sessions) {
            if (session.getBandRecord().getIdentifierValue().equals(s)) {
                return session;
            }
        }

        return null;
    }

    @Override
    public void onBandEvent(final BandSession session, final ABDefs.ABBandEventCode abBandEventCode, final Object... array) {
        // When no band event listener is registered with the synchronizer, the event is dropped.
        final ABBandEventListener bandEventListener = ABSynchronizer.getSynchronizer().bandEventListener();
        if (bandEventListener != null) {
            ABBandEvent value;
            // At most two arguments are passed on: a one-element array gets null as its second
            // argument, and entries after the second are ignored; for example, [type, TRUE]
            // becomes createWithEvent(code, device, type, TRUE).
            if (array.length > 0) {
                value = ABBandEvent.createWithEvent(abBandEventCode, session.getAbDevice(), array[0], (array.length > 1) ? array[1] : null);
            }
            else {
                value = ABBandEvent.createWithEvent(abBandEventCode, session.getAbDevice(), null, null);
            }
            bandEventListener.bandEvent(value);
        }
    }

    @Override
    public void onSessionAdded(final BandSession session) {
    }

    /**
     * Lazily builds the single instance under the class lock; the constructor also subscribes it
     * to the EventBus.
     */
    public static synchronized BandSessionManager getInstance() {
        if (BandSessionManager.instance == null) {
            BandSessionManager.instance = new BandSessionManager();
        }
        return BandSessionManager.instance;
    }

    /**
     * wait() releases the instance lock so removeSession can remove the session and notify; this
     * returns only once every aborted session has been removed. An interrupt during the wait is
     * kept for the caller.
     */
    private synchronized void disposeAll() {
        boolean interrupted = false;
        while (BandSessionManager.sessions.size() != 0) {
            final BandSession session = (BandSession) BandSessionManager.sessions.get(0);
            session.requestAbort();
            // Wait until removeSession has taken the session out of the list
            while (BandSessionManager.sessions.contains(session)) {
                try {
                    this.wait();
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

    /**
     * The class lock stays held during disposeAll, because wait releases only the instance lock,
     * so getInstance and shutdown block on other threads until every session is gone.
     */
    public static synchronized void shutdown() {
        if (BandSessionManager.instance != null) {
            BandSessionManager.instance.disposeAll();
            EventBus.getInstance().removeListener(BandSessionManager.instance);
            BandSessionManager.instance = null;
        }
    }

    /**
     * The search and the add happen under one lock, so two calls with the same identifier get the
     * same session and the list never gains a duplicate for it.
     */
    public BandSession getOrCreateSession(final Generator band) {
        BandSession session;
        synchronized (this) {
            session = findSession(band.getIdentifierValue());
            if (session != null) {
                return session;
            }
            session = new BandSession(band);
            // Registering as the status listener is what lets NotifyStateTask reach removeSession
            // on this manager.
            session.registerListener(this);
            session.setStatusListener(this);
            sessions.add(session);
        }
        // A new session joins the EventBus outside this lock: the bus holds its own lock while it
        // hands events to handle() below, which takes this one.
        session.eventBus.addListener(session);
        return session;
    }

    /**
     * Always adds a new BandDevice, even if a session for this identifier exists; the loops below
     * cast every entry to BandSession.
     */
    public synchronized BandDevice createAdSession(final Generator band) {
        final BandDevice bandDevice = new BandDevice(band);
        bandDevice.registerListener(this);
        bandDevice.setStatusListener(this);
        BandSessionManager.sessions.add(bandDevice);
        return bandDevice;
    }

    /**
     * Holding the instance lock keeps getOrCreateSession, createAdSession and removeSession from
     * changing the list while the loops in this and the following methods iterate over it.
     */
    public synchronized void startAllSessions() {
        for (final BandSession next : (ArrayList<BandSession>) BandSessionManager.sessions) {
            next.runSyncCycle();
        }
    }

    /**
     * Reached from handle() for the TIMED_RECORDING_CALIBRATED and USER_RESET_CALIBRATION event
     * types.
     */
    public synchronized void calibrateAll() {
        for (final BandSession next : (ArrayList<BandSession>) BandSessionManager.sessions) {
            next.requestSync();
        }
    }

    public synchronized void resumeAll() {
        for (final BandSession next : (ArrayList<BandSession>) BandSessionManager.sessions) {
            next.onResume();
        }
    }

    public synchronized void pauseAll() {
        for (final BandSession next : (ArrayList<BandSession>) BandSessionManager.sessions) {
            next.onSuspend();
        }
    }

    public synchronized void foregroundAll() {
        for (final BandSession next : (ArrayList<BandSession>) BandSessionManager.sessions) {
            next.onForeground();
        }
    }

    public synchronized void backgroundAll() {
        for (final BandSession next : (ArrayList<BandSession>) BandSessionManager.sessions) {
            next.onBackground();
        }
    }

    /**
     * Aborts the sync of the session found by the band's identifier; the result tells the caller
     * whether such a session existed.
     */
    public synchronized boolean requestDisconnect(final Generator band) {
        final BandSession session = BandSessionManager.findSession(band.getIdentifierValue());
        if (session != null) {
            session.abortSync();
        }
        return session != null;
    }

    /**
     * READY marks BLE as started on every session; any other finder state cancels all syncs on
     * every session.
     */
    public synchronized void onDeviceFinderState(final ABDefs.ABDeviceFinderState abDeviceFinderState) {
        if (ABDefs.ABDeviceFinderState.READY == abDeviceFinderState) {
            final Iterator iterator = BandSessionManager.sessions.iterator();
            while (iterator.hasNext()) {
                ((BandSession) iterator.next()).markBleStarted();
            }
        }
        else {
            final Iterator iterator = BandSessionManager.sessions.iterator();
            while (iterator.hasNext()) {
                ((BandSession) iterator.next()).cancelAllSync();
            }
        }
    }

    public synchronized int getSessionCount() {
        return BandSessionManager.sessions.size();
    }

    /**
     * Removal and notify share the instance lock so that disposeAll, the only waiter shown, sees
     * the list change when it wakes; the timeline cleanup and the delete event then run outside
     * the lock.
     */
    public void removeSession(final BandSession session, final boolean b) {
        synchronized (this) {
            BandSessionManager.sessions.remove(session);
            this.notify();
        }
        final Generator bandRecord = session.getBandRecord();
        if (session instanceof BandDevice) {
        }
        // b is true when NotifyStateTask found bit 0x400 of stateFlags clear; only then are the
        // band's timeline tasks removed and BAND_DELETE_COMPLETE sent.
        if (b) {
            // Removes the timeline tasks tied to this band record from the current sleep database.
            if (!new TimelineManager(SleepDatabase.getCurrent()).removeGeneratorTasks(bandRecord)) {
            }
            final ABBandEventListener bandEventListener = ABSynchronizer.getSynchronizer().bandEventListener();
            if (bandEventListener != null) {
                bandEventListener.bandEvent(ABBandEvent.createWithEvent(ABDefs.ABBandEventCode.BAND_DELETE_COMPLETE));
            }
        }
    }

    @Override
    public void handle(final InternalEventType eventType, final Object o) {
        if (eventType == InternalEventType.TIMED_RECORDING_CALIBRATED || eventType == InternalEventType.USER_RESET_CALIBRATION) {
            this.calibrateAll();
        }
        else if (eventType == InternalEventType.APP_IN_FOREGROUND) {
            this.foregroundAll();
        }
        else if (eventType == InternalEventType.APP_IN_BACKGROUND) {
            this.backgroundAll();
        }
    }
}
