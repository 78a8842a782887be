/*
 * Streams a firmware image file to a device over BLE, one 18-byte block at a time, and stages it
 * there. startImageUpload reads the file and its MD5 digest, takes a wake lock and starts a
 * background thread that runs stagingTask. That thread compares the digest with the device's stage
 * info, decides whether to resume or erase, and then writes blocks in a loop. The device steers
 * the loop through indications on the control characteristic, handled in onValueReceived, which
 * can request a block, pause, resume or mark completion. Write completions and those handlers
 * notify the shared lock to wake the loop, and the thread always ends by returning to Idle and
 * releasing the wake lock.
 */
package com.pridarix.ble.sparta;

import android.content.Context;
import android.os.PowerManager;

import com.pridarix.ble.common.DeviceManager.DeviceEvent;
import com.pridarix.ble.common.FabricLog.DisconnectReason;
import com.pridarix.ble.common.GattService;
import com.pridarix.ble.common.protocol.Characteristic;
import com.pridarix.ble.common.protocol.CharacteristicMeta;
import com.pridarix.ble.common.utils.HexBin;
import com.pridarix.ble.sparta.protocol.BtleLink.OtaPacket;
import com.pridarix.ble.sparta.protocol.BtleLink.Response;
import com.pridarix.ble.sparta.protocol.BtleLink.ResponseStatus;
import com.pridarix.ble.sparta.protocol.Ota.GetStageFirmwareInfoResponse;
import com.pridarix.ble.sparta.protocol.Ota.OtaProgressResponse;
import com.pridarix.ble.sparta.protocol.Ota.OtaWriteIndication;
import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class OtaService extends GattService
{
    public static final String TAG=OtaService.class.getSimpleName();
    public static final String TAG_ALT=OtaService.TAG + "Alt";

    public static final String SERVICE_UUID="151c3000-4580-4111-9ca1-5056f3454fbc";
    public static final String PACKET_CHARACTERISTIC_UUID="151c3001-4580-4111-9ca1-5056f3454fbc";
    public static final String CONTROL_CHARACTERISTIC_UUID="151c3002-4580-4111-9ca1-5056f3454fbc";

    /* Image bytes carried by each OTA packet */
    public static final int PACKET_SIZE=18;
    /**
     * Starting minimum gap in milliseconds between packet writes. It is also the first wait used
     * before setWindow changes window.
     */
    public static final int DEFAULT_WINDOW=48;
    /**
     * Floor for window after setWindow scales its input.
     */
    public static final int MIN_WINDOW=20;
    /**
     * Longest time in milliseconds the loop waits for a wake-up after a write. It is also the
     * pause budget, counted in 1000 ms passes.
     */
    public static final int TIMEOUT_MS=60000;

    /**
     * Pending covers the setup queries before any block is sent. Only Downloading and Paused keep
     * the write loop running. Completed is set by the completion indication, and Idle means no
     * upload, so startImageUpload accepts a new one.
     */
    enum OtaState
    {
        Idle,
        Downloading,
        Paused,
        Completed,
        Pending;
    };

    /**
     * Rebuilt by writePacket for each block and then written to the packet characteristic named in
     * the annotation.
     */
    @Characteristic(uuid=OtaService.PACKET_CHARACTERISTIC_UUID)
    byte[] packetBuffer;
    /**
     * Holds the latest control characteristic value, which onValueReceived decodes as an
     * OtaWriteIndication.
     */
    @Characteristic(uuid=OtaService.CONTROL_CHARACTERISTIC_UUID)
    byte[] indicationBuffer;

    /**
     * Guards state and the image fields, and is the monitor the write loop waits on and the
     * callbacks notify.
     */
    private Object lock=new Object();

    private File imageFile;
    private byte[] imageBytes;
    private String imageHash;
    private OtaState state=OtaState.Idle;
    private Thread stagingThread;
    /**
     * Next block the loop will write. It is set from device progress on resume, reset to 0 after
     * an erase, and moved by resumeAt.
     */
    private int blockIndex;
    /**
     * Accumulated pause time in 1000 ms steps, reset to 0 on every non-paused pass.
     */
    private int pauseElapsed=0;
    private int window=DEFAULT_WINDOW;
    /**
     * Only used for logging how many acquires are outstanding.
     */
    private int wakeLockCount = 0;
    private PowerManager.WakeLock wakeLock;

    /* Cached stage firmware info; fetched from the device when not set */
    private GetStageFirmwareInfoResponse stageInfo=null;

    private final SpartaDevice device;

    protected OtaService(SpartaDevice device)
    {
        super(OtaService.class, SERVICE_UUID, device);
        this.device=device;
        // API 17 and later get a partial wake lock, which keeps the CPU running. Older versions
        // use a full wake lock.
        PowerManager powMgr = (PowerManager) SpartaManager.getInstance().getContext().getSystemService(Context.POWER_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            this.wakeLock = powMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        } else {
            this.wakeLock = powMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
        }
    }

    @Override
    protected void onServiceReady()
    {
    }

    void enableControlNotifications()
    {
        // Posted to the manager rather than called directly, so it runs on whatever thread
        // SpartaManager.post uses.
        SpartaManager.getInstance().post(new Runnable(){public void run(){enableIndication(CONTROL_CHARACTERISTIC_UUID, true);}});
    }

    void setStageInfo(GetStageFirmwareInfoResponse stageInfo)
    {
        synchronized(lock)
        {
            this.stageInfo=stageInfo;
        }
    }

    GetStageFirmwareInfoResponse getStageInfo()
    {
        return this.stageInfo;
    }

    void setWindow(int window)
    {
        // Scales the given window by 1.25 and truncates. For example, 40 gives floor(50.0) = 50.
        // An input of 10 gives 12, which the next line raises to MIN_WINDOW, 20.
        this.window=(int)Math.floor(window*1.25);
        if(this.window<MIN_WINDOW){this.window=MIN_WINDOW;}
    }

    boolean startImageUpload(File imageFile) throws IOException
    {
        boolean started=false;
        synchronized(lock)
        {
            // Only an Idle service accepts an image; in any other state nothing is read and false
            // is returned.
            if(state==OtaState.Idle)
            {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // The returned digest is hex text that stagingTask later parses with
                // HexBin.fromHexString. The stream passed in supplies the bytes that become
                // imageBytes.
                this.imageHash = MD5.computeDigest(imageFile, buf);

                this.imageFile=imageFile;
                this.imageBytes = buf.toByteArray();
                this.blockIndex=0;
                JBLog.debug(TAG, "startImageUpload filepath = " + imageFile.getAbsolutePath() + " file length = " + imageFile.length() + " dfuImage length = " + this.imageBytes.length);
                state=OtaState.Pending;
                // Released in stagingTask's finally block, so each successful start pairs one
                // acquire with one release.
                acquireWakeLock();
                stagingThread=new Thread(stagingTask);
                stagingThread.start();
                started=true;
            }
        }
        return started;
    }

    void cancelStaging()
    {
        synchronized(lock)
        {
            state=OtaState.Idle;
            imageFile=null;
            imageBytes=null;
            blockIndex=0;
            // The interrupt makes a waiting staging thread leave through the InterruptedException
            // path. Idle ends the loop on its next check.
            if(stagingThread!=null){stagingThread.interrupt();}
            stagingThread=null;
            lock.notify();
        }
    }

    void pauseStaging()
    {
        synchronized(lock)
        {
            state=OtaState.Paused;
            // Wakes the loop so it moves straight to its 1000 ms paused polling instead of
            // finishing a full TIMEOUT_MS wait.
            lock.notify();
            AnalyticsEvent.didPauseFirmwareStaging(getProgress());
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_PAUSED, device);
        }
    }

    void resumeStaging()
    {
        // Continues from the block the loop last reached, unlike the device's resume indication,
        // which supplies its own index.
        resumeAt(blockIndex);
    }

    private void resumeAt(int blockIndex)
    {
        synchronized(lock)
        {
            state=OtaState.Downloading;
            this.blockIndex=blockIndex;
            lock.notify();
            AnalyticsEvent.didResumeFirmwareStaging(getProgress());
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_RESUMED, device);
        }
    }

    /**
     * Runs on stagingThread. It fails early if the image has no digest or the stage info can't be
     * read, then resumes or erases, then writes blocks until completion, cancel, failure or
     * timeout. Every exit passes through the finally block.
     */
    private final Runnable stagingTask=new Runnable()
    {
        @Override
        public void run()
        {
            int lastProgressReported=0;
            long startTime = System.currentTimeMillis();
            try
            {
                AnalyticsEvent.didStartFirmwareStaging();
                SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_START, device);
                // Already Pending from startImageUpload. It is set again so the state is known
                // even if a cancel reset it after the thread started.
                synchronized(lock){state=OtaState.Pending;}
                byte[] digest = HexBin.fromHexString(imageHash);

                if(digest==null||digest.length==0)
                {
                    /* We weren't able to determine a hash for the image */
                    OtaService.reportFailure("local_fw_info", null, getProgress());
                    SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_FAILED, device);
                    return;
                }

                // A cached stage info set through setStageInfo is used as is; otherwise the device
                // is queried.
                GetStageFirmwareInfoResponse stageInfo=OtaService.this.stageInfo==null?
                    device.getStageFirmwareInfo():OtaService.this.stageInfo;

                if(stageInfo==null || stageInfo.status!=ResponseStatus.STATUS_OK)
                {
                    /* Something went wrong retrieving the stage info from the device */
                    OtaService.reportFailure("get_fw_info", stageInfo, getProgress());
                    SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_FAILED, device);
                    return;
                }

                // Only the first 16 bytes of the device digest are compared, the length of an MD5
                // digest. A mismatch means the device holds a different image, so blockIndex stays
                // 0 from startImageUpload and the erase step below runs.
                if(!Arrays.equals(digest, Arrays.copyOfRange(stageInfo.digest, 0, 16)))
                {
                    Response r;

                    try
                    {
                        r = device.setStageFirmwareInfo(digest, imageBytes);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        OtaService.reportFailure("io_exception", null, getProgress());
                        device.disconnect(DisconnectReason.OTA_IO_EXCEPTION_1);
                        SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_FAILED, device);
                        return;
                    }
                    // A good response needs no action here: blockIndex is still 0, which routes
                    // into the erase step.
                    if(r!=null&&r.status==ResponseStatus.STATUS_OK)
                    {
              /* this means you should start from zero with image erasure */
                    }
                    else
                    {
                        OtaService.reportFailure("set_fw_info", r, getProgress());
                        device.disconnect(DisconnectReason.OTA_SET_FW_INFO_1);
                        SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_FAILED, device);
                        // other error, set state to Idle and error out
                        return;
                    }
                }
                else
                {
              /* This means you should start from blockIndex = <current_block_index> */
                    Response r;
                    try
                    {
                        r = device.setStageFirmwareInfo(digest, imageBytes);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        OtaService.reportFailure("io_exception", null, getProgress());
                        device.disconnect(DisconnectReason.OTA_IO_EXCEPTION_2);
                        SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_FAILED, device);
                        return;
                    }
                    if(r!=null&&r.status==ResponseStatus.STATUS_OK)
                    {
                        // The device already holds this image, so its reported block index becomes
                        // the resume point.
                        OtaProgressResponse progressResponse = device.getOtaProgress();
                        if(progressResponse!=null&&progressResponse.status==ResponseStatus.STATUS_OK)
                        {
                            blockIndex = progressResponse.blockIndex;
                        }
                        else
                        {
                            OtaService.reportFailure("get_progress", progressResponse, getProgress());
                            device.disconnect(DisconnectReason.OTA_GET_PROGRESS);
                            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_FAILED, device);
                            return;
                        }
                    }
                    else
                    {
                        OtaService.reportFailure("set_fw_info", r, getProgress());
                        device.disconnect(DisconnectReason.OTA_SET_FW_INFO_2);
                        SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_FAILED, device);
                        return;
                    }
                }

                // A cancel during the queries above leaves no image: bail out before erasing
                synchronized(lock){if(state==OtaState.Idle){return;}}
                /* Without a usable resume position, erase the staged image and start from block zero */
                if(blockIndex<=0|| blockIndex>=getBlockCount())
                {
                    // A resume point at or past the block count is logged before the erase. A
                    // value of 0 or below erases without logging.
                    if(blockIndex>=getBlockCount())
                        JBLog.error(TAG, String.format("blockIndex is out of range. Expected:%d Actual:%d", getBlockCount(), blockIndex));
                    Response response=device.eraseStagedFirmware();
                    if(response!=null&&response.status==ResponseStatus.STATUS_OK)
                    {
                        blockIndex=0;
                    }
                    else
                    {
                        OtaService.reportFailure("erase_firmware", response, getProgress());
                        device.disconnect(DisconnectReason.OTA_ERASE_FW);
                        SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_FAILED, device);
                        return;
                    }
                }

                synchronized(lock)
                {
                    // if canceled here, bail out immediately
                    if(state==OtaState.Idle){return;}
                    state=OtaState.Downloading;
                }
                // Reported once before any block is written, so listeners see the transfer begin
                // at its current progress.
                SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_PROGRESS, device);

                // Gap before the first pass. After each pass it becomes window, or 15000 once the
                // final block has been sent.
                int waitTime=DEFAULT_WINDOW;
                while(isStaging())
                {
                    synchronized(lock)
                    {
                        if(state==OtaState.Paused)
                        {
                            // Each paused pass adds 1000 to pauseElapsed, so 60 passes while
                            // paused reach TIMEOUT_MS and end the transfer.
                            if(pauseElapsed>=TIMEOUT_MS)
                            {
                                OtaService.reportFailure("pause_timeout", null, getProgress());
                                device.disconnect(DisconnectReason.OTA_PAUSE_TIMEOUT);
                                SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_TIMEOUT, device);
                                break;
                            }
                            waitTime=1000;
                            pauseElapsed+=waitTime;
                        }
                        else
                        {
                            pauseElapsed=0;
                            // Writes while holding lock, so callbacks that need lock wait until
                            // this pass's wait call releases it.
                            if(!writePacket(blockIndex))
                            {
                                OtaService.reportFailure("write_failure", null, getProgress());
                                SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_FAILED, device);
                                break;
                            }
                            else
                            {
                                blockIndex++;
                                // Progress is an integer percentage, so the event fires only when
                                // the percentage rises, not on every block.
                                if(lastProgressReported < getProgress())
                                {
                                    SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_PROGRESS, device);
                                    lastProgressReported = getProgress();
                                }
                                // Past the end, the index is held at the last block and the gap
                                // stretches to 15 s. The last block is then resent each pass until
                                // the completion indication makes state Completed, or a timeout
                                // ends the loop.
                                if(blockIndex>getLastBlockIndex())
                                {
                                    blockIndex=getLastBlockIndex();
                                    waitTime=15000;
                                }
                            }
                        }
                        try{
                            long start=System.currentTimeMillis();
                            // onNotified and the indication handlers call notify, which ends this
                            // wait early. If nothing wakes the thread within TIMEOUT_MS, the
                            // transfer fails as write_timeout. While paused the wait lasts only
                            // waitTime.
                            lock.wait(state==OtaState.Paused?waitTime:TIMEOUT_MS);
                            long elapsed=System.currentTimeMillis()-start;
                            if(elapsed>=TIMEOUT_MS)
                            {
                                OtaService.reportFailure("write_timeout", null, getProgress());
                                device.disconnect(DisconnectReason.OTA_WRITE_TIMEOUT);
                                SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_TIMEOUT, device);
                                JBLog.debug(TAG, String.format("Staging timed out after :%d seconds", (TIMEOUT_MS/1000)));
                                break;
                            }
                            // A notify can end the first wait early. This second wait pads toward
                            // waitTime, though another notify can cut it short too.
                            if(elapsed<waitTime)
                            {
                                JBLog.debug(TAG_ALT, "Waiting more: " + (waitTime-elapsed));
                                lock.wait(waitTime-elapsed);
                            }
                        }catch(InterruptedException e)
                        {
                            e.printStackTrace();
                            OtaService.reportFailure("wait_exception", null, getProgress());
                            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_FAILED, device);
                            break;
                        }
                        // The 15000 ms end-of-image gap lasts only one pass here, but the clamp
                        // above sets it again after each resend of the last block.
                        waitTime=window;
                    }
                }
            }
            finally
            {
                // Reached on every exit, including early returns and breaks, so state always
                // returns to Idle and the wake lock from startImageUpload is released.
                synchronized(lock)
                {state=OtaState.Idle;}
                OtaService.this.releaseWakeLock();
                JBLog.debug(TAG, "OTA duration = " + (System.currentTimeMillis() - startTime));
            }
        }
    };

    @Override
    protected void onValueReceived(CharacteristicMeta meta, int status)
    {
        // Does nothing until the control characteristic has delivered a value.
        if(indicationBuffer!=null)
        {
            OtaWriteIndication response=new OtaWriteIndication();
            response.decode(indicationBuffer);

            switch(response.type)
            {
                // The device asks for a specific block. It is written at once, outside lock and
                // without changing blockIndex.
                case -118:
                    /* The payload carries the little-endian index of the block to write */
                    writePacket((0xff&(int)response.payload[0])|((0xff00&((int)response.payload[1])<<8)));
                break;
                // Completed stops the loop at its next isStaging check. The notify wakes it so
                // that check happens without waiting out the timeout.
                case -117:
                    synchronized(lock)
                    {
                        state=OtaState.Completed;
                        lock.notify();
                        device.onFirmwareStaged(stageInfo);

                        AnalyticsEvent.didCompleteFirmwareStaging();

                        SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_PUSH_COMPLETED, device);
                    }
                break;
                case -115:
                    pauseStaging();
                break;
                case -114:
                    // Same two-byte index as a block request. For example, payload bytes 0x2C,
                    // 0x01 give 0x012C = 300, which becomes blockIndex before the loop wakes.
                    resumeAt((0xff&(int)response.payload[0])|((0xff00&((int)response.payload[1])<<8)));
                break;
                default:
                break;
            }
        }
    }

    @Override
    protected void onWriteComplete(CharacteristicMeta meta, int status)
    {
        // Each finished GATT write wakes the write loop, which is how a block is sent as soon as
        // the previous one completes.
        synchronized(lock){lock.notify();}
    }

    int getProgress()
    {
        if ((blockIndex == 0) || (imageBytes==null || imageBytes.length==0))
        {
            return 0;
        }
        // Fraction of the last block index reached, truncated to an integer. For example, a
        // 100-byte image has last index 5, so blockIndex 3 gives (3/5)*100 = 60.
        return (int)((blockIndex/(float)getLastBlockIndex())*100f);
    }

    private boolean writePacket(int blockIndex)
    {
        boolean result=false;
        // Null when there is no image or the index is past the last block. In that case nothing is
        // written and false is returned.
        byte[] packetBytes = getPacketBytes(blockIndex);

        if(packetBytes!=null)
        {
            JBLog.debug(TAG, String.format("Writing OTA packet %d of %d", blockIndex, getLastBlockIndex()));
            OtaPacket p=new OtaPacket((short)blockIndex, packetBytes);
            packetBuffer=new byte[p.getLength()];
            p.encode(packetBuffer);
            final boolean force = true;
            // The return value of writeCharacteristic is the result. The loop treats false as a
            // write failure and stops.
            result=writeCharacteristic(PACKET_CHARACTERISTIC_UUID, force);
        }

        return result;
    }

    private byte[] getPacketBytes(int blockIndex)
    {
        // Every packet is a full PACKET_SIZE array; only the last block may copy fewer bytes,
        // leaving its tail zero.
        if(imageBytes==null || imageBytes.length==0|| blockIndex>getLastBlockIndex()){return null;}
        int skip=blockIndex*PACKET_SIZE;
        int copy=PACKET_SIZE;
        // For a 100-byte image, block 5 has skip 90, completedBytes 108 and deficit 8, so 10 image
        // bytes are copied and 8 zero bytes pad the packet. A 108-byte image gives deficit 0 and a
        // full copy.
        if(getLastBlockIndex()==blockIndex)
        {
            int completedBytes=(blockIndex+1)*PACKET_SIZE;
            int deficit = completedBytes-imageBytes.length;
            copy=PACKET_SIZE-deficit;
        }
        byte[] packet=new byte[PACKET_SIZE];
        System.arraycopy(imageBytes, skip, packet, 0, copy);
        return packet;
    }

    int getLastBlockIndex()
    {
        // An empty or absent image reports 0, the same as a one-block image.
        return imageBytes==null || imageBytes.length==0?0:getBlockCount()-1;
    }

    int getBlockCount()
    {
        byte[] bytes=this.imageBytes;
        // Rounds up so a partial final block counts. For example, 100 bytes gives ceil(100/18) = 6
        // blocks.
        return bytes==null?0:(int)Math.ceil(1.0*bytes.length/PACKET_SIZE);
    }

    private boolean isStaging()
    {
        // Read without lock by the loop's while condition. Changes made under lock are picked up
        // at the next check.
        return state==OtaState.Downloading|| state==OtaState.Paused;
    }

    protected void acquireWakeLock()
    {
        wakeLockCount++;
        wakeLock.acquire();
        try
        {
            // Logs a frame from the calling stack; any exception from indexing it is caught, so
            // logging can't stop the lock being held.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            JBLog.info(TAG, "acquireWakeLock >>> (" + wakeLockCount + ") > " + stackTrace[3].toString());
        }
        catch (Exception e)
        {
            JBLog.error(TAG, "acquireWakeLock >>> Exception: " + e.getMessage());
        }
    }

    protected void releaseWakeLock()
    {
        try
        {
            // If release throws, the count is left unchanged and the error is only logged.
            wakeLock.release();
            wakeLockCount--;
        }
        catch (Exception e)
        {
            JBLog.error(TAG, "releaseWakeLock >>> Exception: " + e.getMessage());
        }

        try
        {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            JBLog.info(TAG, "releaseWakeLock >>> (" + wakeLockCount + ") > " + stackTrace[3].toString());
        }
        catch (Exception e)
        {
            JBLog.error(TAG, "releaseWakeLock >>> Exception: " + e.getMessage());
        }
    }

    private static void reportFailure(String error, Response response, int progress)
    {
        // -1 stands for failures with no device response, such as I/O errors and timeouts.
        int status=-1;
        if(response!=null){status=response.status;}
        AnalyticsEvent.didFailFirmwareTransfer(error, status, progress);
    }
}
