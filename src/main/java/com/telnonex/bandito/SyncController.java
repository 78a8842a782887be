/*
 * Runs the handshake that finds a working modem configuration for a band over an audio modem
 * session, and fetches the band's revision and maximum modem mode. runSync steps through settings
 * indices and levels, opening a session for each pass and calling fetchSettings, which calls
 * performExchange, which sends one parameter request through transact. runSync and transact block
 * on a shared lock. Meanwhile the modem callbacks (onStatus, onWarning, onCommand, onError) and
 * cancel() set flags such as responseReady, hasError, stopRequested, failed and cancelled, and the
 * waiters read those flags after each wake or timeout. Byte, error and timing counters for a sync
 * build up in one BandStats object.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.BandStats;
import com.telnonex.modem.ModemAudioSession;
import com.telnonex.modem.ModemEventListener;
import com.telnonex.modem.ModemSettings;
import com.telnonex.modem.ModemTypes.ErrorCode;
import com.telnonex.modem.ModemTypes.ModemMode;
import com.telnonex.modem.Revision;
import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.ResultCode;

import galmerio.ParamRequest;
import galmerio.RawRecord;
import galmerio.Record;

import java.util.Arrays;

/**
 * Only one instance is created, through getInstance, and its constructor registers it as the
 * modem's event listener, so the modem's callbacks arrive at this object's flags.
 */
public class SyncController implements ModemEventListener
{
    private static final Logger log = Logger.forClass(SyncController.class);

    /** Global static instance of the class.
     * There can only be one of these instantiated.
     */
    private static SyncController instance;

    /**
     * Accesses the global sync controller singleton.
     *
     * @return the sync controller singleton.
     */
    public static synchronized SyncController getInstance()
    {
        // The instance is created lazily under the class lock, so concurrent first calls get the
        // same instance and the listener is registered once.
        if (instance == null)
        {
            instance = new SyncController();
        }
        return instance;
    }

    /**
     * Exchanges generic parameters with the band.
     *
     * @param  data  receives the raw response record.
     * @param  status receives the band's revision.
     * @param  maxMode receives the band's modem mode.
     *
     * @return result code
     */
    ResultCode performExchange(RawRecord[] data,
                               Revision[] status,
                               ModemMode[] maxMode)
    {
        ResultCode result = ResultCode.NOERR;
        ModemSettings settings = ModemSettings.getInstance();
        ParamRequest msg = new ParamRequest();

        Record[] responses = new Record[1];
        boolean hasError = false;

        // update the request
        byte[] body = msg.body;
        // The body is a run of parameters, each a one-byte id followed by its value: id 1 with
        // value 1, id 2 with the two bytes 16 and 0, and id 3 with the current mode code, seven
        // bytes in all.
        int index = 0;
        // version parameter
        body[index++] = (byte) 1;
        body[index++] = (byte) 1;
        // revision parameter
        body[index++] = (byte) 2;
        body[index++] = (byte) 16;
        body[index++] = (byte) 0;
        // mode parameter
        body[index++] = (byte) 3;
        body[index++] = (byte) settings.mode.getCode();
        // The header length is taken from the write position, so it counts only the seven body
        // bytes.
        msg.header.length = index;

        // transact
        txMode = 5;
        // txMode 5 applies to the first send only, because transact puts it back to 2 after each
        // sendAudio. The reset on the next line covers the case where transact sends nothing
        // because a flag was already set.
        result = transact(msg, responses, 1);
        txMode = 2;

        // A type of -1 is taken as a NAK. Otherwise the 0x80 bit is cleared from the response type
        // in place before it is compared with the request type, so a reply type of 0x85 matches a
        // request of 0x05 and the stored record keeps 0x05. An empty body is a protocol error.
        if (result == ResultCode.NOERR)
        {
            // check response
            if (responses[0].header.type == -1)
            {
                // return status error
                result = ResultCode.NAK;
                hasError = true;
            }
            else if ((responses[0].header.type &= ~0x80) != msg.header.type ||
                    responses[0].header.length <= 0)
            {
                // return response error
                result = ResultCode.BAD_CHANPROT;
                hasError = true;
            }
            // The reply body is read as id/value parameters up to header.length. Each error path
            // jumps index to the end to stop the loop.
            if (!hasError)
            {
                // return results
                data[0] = (RawRecord) responses[0];

                // found records whether parameter 1 carried the value 1. Without it the exchange
                // fails with BAD_CHAN_IO even when revision and mode were parsed, and this also
                // overrides a BAD_CHANPROT set by an unknown id.
                boolean found = false;
                body = data[0].data;
                index = 0;
                while (index < data[0].header.length)
                {
                    switch (body[index])
                    {
                        // Parameter 1 must carry the value 1; any other value ends parsing with
                        // BAD_CHAN_IO.
                        case 1:
                            index++;
                            if (body[index] == 1)
                            {
                                found = true;
                                index++;
                            }
                            else
                            {
                                result = ResultCode.BAD_CHAN_IO;
                                index = data[0].header.length;
                            }
                            break;

                        // The revision is a two-byte big-endian code. Masking each byte with 0xFF
                        // stops sign extension, so the bytes 0x01 and 0x90 give 0x0190 = 400
                        // rather than a negative value.
                        case 2:
                            index++;
                            status[0] = Revision.fromCode( ((body[index]&0xFF) << 8) |
                                    (body[index+1]&0xFF) );
                            index += 2;
                            break;

                        case 3:
                            index++;
                            // The mode is a single byte, passed to fromCode as a signed byte.
                            maxMode[0] =ModemMode.fromCode(body[index]);
                            index++;
                            break;

                        // An unknown id stops parsing, since the parser has no value length for
                        // it.
                        default:
                            // unknown parameter, abort
                            result = ResultCode.BAD_CHANPROT;
                            index = data[0].header.length;
                    }
                }
                if (!found)
                {
                    result = ResultCode.BAD_CHAN_IO;
                }
            }
        }
        return result;
    }

    /**
     * Fetches the band's revision and max modem mode.
     * Values are stored in the global ModemSettings object.
     *
     * @return status code.
     */
    ResultCode fetchSettings()
    {
        ResultCode result = ResultCode.NOERR;
        RawRecord[] data = new RawRecord[1];
        Revision[] status  = new Revision[1];
        ModemMode[] maxMode = new ModemMode[1];

        ModemSettings settings = ModemSettings.getInstance();
        // These defaults stay in place when the reply omits parameter 2 or 3, so a band that
        // reports neither gets revision UNDEF and mode MODE_2_ARY_FSK_1470.
        status[0] = Revision.UNDEF;
        maxMode[0] = ModemMode.MODE_2_ARY_FSK_1470;
        result = performExchange(data, status, maxMode);
        if (result != ResultCode.NOERR)
        {
            // convert error code
            switch (result.getCode())
            {
                // Result codes -100, 102 and 103 are folded into BAD_PROTOCOL. Any other failure
                // is returned unchanged, and in every failure case nothing is stored in settings.
                case -100:
                case 102:
                case 103:
                    result = ResultCode.BAD_PROTOCOL;
                    break;
            }
        }
        else
        {
            if (status[0] == Revision.UNDEF)
            {
            }
            // Settings are written only on NOERR, even when the revision is still UNDEF.
            settings.setStatus(status[0]);
            settings.setMaxMode(maxMode[0]);
        }
        return result;
    }

    /**
     * These flags are written by the modem callbacks and cancel(), and read by runSync and
     * transact. The waiters test them before waiting, so an event already raised skips the wait,
     * and test them again after the wait returns.
     */
    private boolean responseReady;
    private boolean hasError;
    private boolean stopRequested;
    private boolean statusReceived;
    private boolean cancelled;
    /**
     * This is the monitor for the waits in runSync and transact. onWarning, onStatus and onCommand
     * notify it to end a wait early.
     */
    private final Object lock = new Object();
    /**
     * This is the number of send attempts per transact call. setMaxRetries maps 0 to 1 and
     * negative values to 3.
     */
    int maxRetries;
    /**
     * The receive buffer is handed to sendAudio for the reply and zeroed before every attempt, so
     * a short reply doesn't leave bytes from an earlier one. Record.parse then reads it.
     */
    private final byte[] responseBuffer;
    /**
     * This is the transmit mode passed to sendAudio. It is normally 2; performExchange raises it
     * to 5 for a single send.
     */
    private int txMode;
    private boolean failed;
    private boolean pending;

    final ModemAudioSession modem = ModemAudioSession.getInstance();
    /**
     * This reply length comes from onStatus code 0 and is passed to the checksum check as
     * expectedLength - 1.
     */
    private int expectedLength;
    /**
     * This holds the result mapped from the last onWarning. runSync returns it, or transact
     * returns it and then resets it to NOERR.
     */
    private ResultCode pendingResult;
    private SyncControllerListener listener;
    /**
     * These counters are cleared at the start of runSync and updated by transact; getStats returns
     * this same object.
     */
    private final BandStats stats;

    /**
     * Creates a sync controller instance.
     *
     */
    private SyncController()
    {
        // Registering here means callbacks can arrive as soon as the singleton exists, before any
        // sync runs.
        modem.setEventListener(this);
        maxRetries = 3;
        responseBuffer = new byte[256];
        // This is the default transmit mode, restored after every send.
        txMode = 2;
        pendingResult = ResultCode.NOERR;

        // init stats
        stats = new BandStats();
    }

    /**
     * Runs a sync operation.
     *
     * @return result code
     */
    public ResultCode runSync(boolean autoStart)
    {
        ResultCode result = ResultCode.NOERR;

        // clear stats
        stats.clear();

        // reset modem
        ModemSettings settings = ModemSettings.getInstance();
        settings.reset();
        modem.setModulationMode(settings.getEffectiveMode());

        // When settings are already active the loop runs once. Otherwise it walks indices from
        // findIndex up to getIndexCount, stepping down levels within each index.
        boolean active = settings.isActive();
        int index = settings.findIndex();
        int level = settings.getLevel();
        do
        {
            // Each pass applies the current index and its effective mode again before opening a
            // new session.
            settings.reset();
            settings.setIndex(index);
            modem.setModulationMode(settings.getEffectiveMode());

            // start modem session
            result = ResultCode.NOERR;
            // The completion flags tested below are cleared before startSession, so events from a
            // previous pass can't end this wait.
            failed = false;
            hasError = false;
            pendingResult = ResultCode.NOERR;
            stopRequested = false;
            cancelled = false;
            modem.startSession(autoStart);

            // wait until completion
            synchronized (lock)
            {
                // The wait lasts at most 10 seconds. onError and cancel() set their flags without
                // notifying, so those are noticed only at the timeout or on another event's
                // notify.
                if (!hasError && !stopRequested && !failed && !cancelled)
                {
                    try
                    {
                        lock.wait(10000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            // The outcome is chosen in this order: a warning's mapped result, then a stop command
            // (CHAN_OPEN_FAIL), then a cancel (CANCEL, with the flag cleared). With none of these,
            // the result stays NOERR only if onError set failed, and becomes CHAN_OPEN_FAIL
            // otherwise.
            if (hasError)
            {
                result = pendingResult;
            }
            else if (stopRequested)
            {
                result = ResultCode.CHAN_OPEN_FAIL;
            }
            else if (cancelled)
            {
                cancelled = false;
                result = ResultCode.CANCEL;
            }
            else if (!failed)
            {
                result = ResultCode.CHAN_OPEN_FAIL;
            }
            if (result == ResultCode.NOERR)
            {
                try
                {
                    // On NOERR, settings that were inactive are enabled and the search ends.
                    // CANCEL and NOAUDIO also end it, without calling reset.
                    result = fetchSettings();
                    if (result == ResultCode.NOERR)
                    {
                        if (result == ResultCode.NOERR && !active)
                        {
                            settings.enable();
                        }
                        break;
                    }
                    if (result == ResultCode.CANCEL)
                    {
                        break;
                    }
                    if (result == ResultCode.NOAUDIO)
                    {
                        break;
                    }
                    // Any other failure stops the modem session and clears the flags before
                    // VOLUME_OVERRIDE ends the search or the next level is tried.
                    reset();
                    if (result == ResultCode.VOLUME_OVERRIDE)
                    {
                        // improper handshake
                        break;
                    }
                    // try a lower rate and repeat
                    level--;
                    // Stepping below getMaxLevel wraps to the default level on the next index. For
                    // example, with max level 1 and default level 3, the level values run 3, 2, 1
                    // and then wrap to 3 with index advanced.
                    if (level < settings.getMaxLevel())
                    {
                        level = settings.getDefaultLevel();
                        index++;
                    }
                    // The new level is stored only when settings were inactive; an active run
                    // leaves the loop after this pass anyway.
                    if (!active)
                    {
                        settings.setLevel(level);
                    }
                }
                catch (Exception e)
                {
                    // Any exception during the exchange ends the search with CHAN_OPEN_FAIL.
                    e.printStackTrace();
                    result = ResultCode.CHAN_OPEN_FAIL;
                    break;
                }
            }
            else
            {
                // A session that failed to open ends the search at once, without trying other
                // indices.
                break;
            }
        } while (!active && index < settings.getIndexCount());

        // set start time
        stats.syncStartTime = System.currentTimeMillis() / 1000.0;

        // For an inactive search, any failure other than CANCEL, NOAUDIO and VOLUME_OVERRIDE is
        // reported as NO_BANDS_FOUND instead of the last pass's code. An active run returns its
        // code unchanged.
        if (!active && result != ResultCode.NOERR &&
                result != ResultCode.CANCEL &&
                result != ResultCode.NOAUDIO &&
                result != ResultCode.VOLUME_OVERRIDE)
        {
            // couldn't synch
            result = ResultCode.NO_BANDS_FOUND;
        }
        return result;
    }

    /**
     * Restarts the current sync operation.
     *
     * @return boolean true on successful restart of the current sync operation.
     */
    public boolean restart()
    {
        // The elapsed time since syncStartTime is recorded before the session is stopped and the
        // state cleared.
        updateSyncDuration();
        return reset();
    }

    /**
     * Cancels the current sync operation.
     *
     * @return boolean true on successful cancellation.
     */
    public boolean cancel()
    {
        // This only sets the flag, without a notify, so a thread in lock.wait sees it after its
        // timeout or the next notify. runSync clears the flag at the start of each pass.
        cancelled = true;
        return true;
    }

    /**
     * Sends a request and waits for the response, retrying up to
     * the maximum retry count.
     *
     * @return a result code.
     */
    public ResultCode transact(Record request,
                           Record[] response,
                           int responseLength)
    {
        ResultCode result;
        ModemSettings settings = ModemSettings.getInstance();
        int attempts = 0;
        boolean success = false;
        // The start time, in seconds, feeds cumTransactionTime on success, so it spans every
        // retry.
        double start = System.currentTimeMillis() / 1000.0;

        // txTimeout goes to sendAudio as the turnaround time and also counts toward the thread's
        // own wait.
        double turnaround = settings.txTimeout;

        // time allowed for the response
        double waitTime = settings.rxTimeout + responseLength;
        // With txTimeout 3.0, rxTimeout 4.0 and responseLength 1, the modem gets 5.0 s and the
        // thread waits up to 8.0 s, which is 8000 ms.
        double maxWaitTime = turnaround + waitTime;

        // Attempts stop early once hasError, stopRequested or cancelled is set. Every path except
        // a status-0 send without a usable reply returns from inside the loop, so only that case
        // retries.
        while (attempts < maxRetries && !hasError && !stopRequested && !cancelled)
        {
            // msgSequence holds the attempt number and is copied back into attempts before a
            // retry, which leaves the count unchanged.
            byte msgSequence =(byte) ++attempts;

            // set up wait for response
            Arrays.fill(responseBuffer, (byte) 0);
            // These are cleared before sending so that a flag left from the previous attempt can't
            // end this wait.
            responseReady = false;
            statusReceived = false;

            // notify listener of the attempt
            if (listener != null)
            {
                listener.onAttempt();
            }

            // transmit message
            ErrorCode status = modem.sendAudio(request.toBytes(),
                    txMode,
                    turnaround,
                    responseBuffer,
                    waitTime);
            // Any raised txMode applies to this one send only.
            txMode = 2;

            if (status != ErrorCode.NOERR);
            // Send status 0 means the request went out. Statuses 2, 1 and 21 map to LOW_AUDIO,
            // NOAUDIO and VOLUME_OVERRIDE, and any other status maps to IOERR; all of these return
            // without a retry.
            switch (status.getCode())
            {
                case 0:
                    // The request body is counted plus a fixed 6 bytes, so a 7-byte body adds 13.
                    stats.txBytes += (request.header.length + 2 + 1 + 3);

                    // set up to wait for turnaround time
                    synchronized (lock)
                    {
                        // The wait is skipped if a reply, warning, stop, status or cancel arrived
                        // between sendAudio and this point.
                        if (!responseReady && !hasError && !stopRequested && !statusReceived && !cancelled)
                        {
                            try
                            {
                                // The timeout is maxWaitTime in milliseconds; a notify from
                                // onStatus, onWarning or onCommand ends it early.
                                lock.wait((long) (maxWaitTime * 1000));
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    }

                    // check for cancellation
                    if (cancelled)
                    {
                        // A cancel wins over a reply that may also be ready; the break below
                        // leaves the switch and the result is returned.
                        result = ResultCode.CANCEL;
                    }
                    else
                    {
                        // A ready reply is parsed into response[0] and its checksum checked using
                        // expectedLength from onStatus. A failed checksum counts as a transaction
                        // error and falls through to the flag checks and a retry.
                        if (responseReady)
                        {
                            // parse response buffer
                            response[0] = Record.parse(responseBuffer);

                            // verify checksum
                            success = ByteUtil.verifyChecksum(responseBuffer, (expectedLength - 1));

                            // calculate rx bytes
                            if (stats != null)
                            {
                                // Received bytes use the same body-plus-6 count as sent bytes, and
                                // they are added even when the checksum fails.
                                stats.rxBytes += ((response[0] != null) ? (response[0].header.length + 2 + 1 + 3) : 0);
                            }
                            if (success)
                            {
                                if (listener != null)
                                {
                                    listener.onSuccess();
                                }
                                if (stats != null)
                                {
                                    stats.cumTransactionTime += (System.currentTimeMillis() / 1000.0 - start);
                                    stats.totalTransactions++;
                                }
                                result = ResultCode.NOERR;
                                break;
                            }
                            else
                            {
                                // bad checksum
                                stats.transactionErrors++;
                            }
                        }
                        // A warning during the wait ends the transaction with its mapped result.
                        // hasError, stopRequested and pendingResult are reset so they don't stop
                        // the next call.
                        if (hasError)
                        {
                            stats.transactionErrors++;
                            stopRequested = false;
                            hasError = false;
                            result = pendingResult;
                            pendingResult = ResultCode.NOERR;
                            break;
                        }
                        // A stop command ends the transaction as INTERRUPT and clears the flag.
                        if (stopRequested)
                        {
                            stopRequested = false;
                            result = ResultCode.INTERRUPT;
                            break;
                        }
                        if (statusReceived)
                        {
                        }
                        // no valid response, try again
                        attempts = msgSequence;
                        continue;
                    }
                    break;

                case 2:
                    result = ResultCode.LOW_AUDIO;
                    break;

                case 1:
                    result = ResultCode.NOAUDIO;
                    break;

                case 21:
                    result = ResultCode.VOLUME_OVERRIDE;
                    break;

                default:
                    result = ResultCode.IOERR;
                    break;
            }
            return result;
        }
        // This is reached when attempts run out or a flag was already set before an attempt. The
        // flags are handled in the same order as inside the loop, with TIMEOUT when none is set;
        // cancelled is left set.
        if (hasError)
        {
            stats.transactionErrors++;
            stopRequested = false;
            hasError = false;
            result = pendingResult;
            pendingResult = ResultCode.NOERR;
        }
        else if (stopRequested)
        {
            stopRequested = false;
            result = ResultCode.INTERRUPT;
        }
        else
        {
            result = cancelled ? ResultCode.CANCEL : ResultCode.TIMEOUT;
        }
        return result;
    }

    /**
     * Values above zero are kept as given, so 5 allows five attempts per transact call.
     */
    public void setMaxRetries(int update)
    {
        maxRetries = update;
        if (update == 0)
        {
            // at least one transaction will be tried
            maxRetries = 1;
        }
        else if (update < 0)
        {
            // default higher-level retry count
            maxRetries = 3;
        }
    }

    @Override
    public void onWarning(ErrorCode status, String message)
    {
        // The mapped result is stored before hasError under the lock, and the waiting runSync or
        // transact is woken to read both.
        synchronized (lock)
        {
            pendingResult = mapResult(status);
            hasError = true;
            lock.notify();
        }
    }

    @Override
    public void onError(ErrorCode status, String message)
    {
        // This only marks the flag, without waking the waiter. runSync reads failed after its wait
        // to choose between NOERR and CHAN_OPEN_FAIL.
        failed = true;
    }

    @Override
    public void onStatus(ErrorCode status, String message, int value)
    {
        switch (status.getCode())
        {
            // Code 0 stores the reply length from value, then marks the reply ready and wakes the
            // waiter.
            case 0:
                // wake up the sync thread
                expectedLength = value;
                responseReady = true;
                synchronized (lock)
                {
                    lock.notify();
                }
                break;

            // Codes 7, 9, 10 and 11 wake transact without a reply, and transact then starts
            // another attempt. All other codes are ignored.
            case 7:
            case 9:
            case 10:
            case 11:
                statusReceived = true;
                synchronized (lock)
                {
                    lock.notify();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCommand(int command)
    {
        // Command 37 requests a stop and wakes any waiter, and 38 is accepted with no action. Any
        // other command throws Error before the listener is told.
        switch (command)
        {
            case 38:
                break;

            case 37:
                stopRequested = true;
                synchronized (lock)
                {
                    lock.notify();
                }
                break;

            default:
                throw new Error();
        }
        // The listener hears about both accepted commands.
        if (listener != null)
        {
            listener.onEvent(command);
        }
    }

    /**
     * Updates the elapsed time for the current sync operation.
     */
    void updateSyncDuration()
    {
        // The value is the number of seconds since runSync set syncStartTime.
        stats.deltaSyncTime = (System.currentTimeMillis() / 1000.0 - stats.syncStartTime);
    }

    /**
     * Resets the controller's session state.
     *
     * @return boolean true on successful reset.
     */
    boolean reset()
    {
        // Any exception from stopSession is ignored, so the flags below are cleared and true is
        // returned in every case. cancelled and statusReceived are left unchanged.
        try
        {
            // stop the modem session
            modem.stopSession();
        }
        catch (Exception e)
        {
        }
        failed = false;
        pending = false;
        responseReady = false;
        hasError = false;
        pendingResult = ResultCode.NOERR;
        stopRequested = false;
        return true;
    }

    /**
     * Maps a warning's modem code: 0, 2, 1 and 5 become NOERR, LOW_AUDIO, NOAUDIO and INTERRUPT,
     * and any other code becomes IOERR. For example, 21 maps to IOERR here, while transact maps a
     * send status of 21 to VOLUME_OVERRIDE.
     */
    private ResultCode mapResult(ErrorCode status)
    {
        ResultCode result;
        switch (status.getCode())
        {
            case 0:
                result = ResultCode.NOERR;
                break;

            case 2:
                result = ResultCode.LOW_AUDIO;
                break;

            case 1:
                result = ResultCode.NOAUDIO;
                break;

            case 5:
                result = ResultCode.INTERRUPT;
                break;

            default:
                result = ResultCode.IOERR;
                break;
        }
        return result;
    }

    /**
     * Returns the counters object itself, which the next runSync clears.
     */
    BandStats getStats()
    {
        return stats;
    }
}
