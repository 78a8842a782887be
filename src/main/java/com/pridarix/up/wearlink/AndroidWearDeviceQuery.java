/*
 * Asks one wear node for its settings and waits for the reply. requestSettings registers a data
 * receiver, marks the query active, sends an empty message to the node on
 * /WEAR/wearableInfoRequest and pushes the app's own WearableSettings through sendData. It then
 * blocks the calling thread on a one-count latch for up to five seconds. The receiver stores the
 * settings it gets on that path and releases the latch, and the receiver is unregistered
 * afterwards in every case. queryDevice builds an AndroidWearDevice from those settings on success
 * and returns null otherwise.
 */
package com.pridarix.up.wearlink;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.wearlink.DataLinkManager;
import com.pridarix.framework.wearlink.DataMappable;
import com.pridarix.framework.wearlink.wearmodel.WearableSettings;
import com.pridarix.up.ArmstrongApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AndroidWearDeviceQuery {

  private static final String logTag = AndroidWearDeviceQuery.class.getSimpleName();
  private final DataLinkManager dataLinkManager;
  /**
   * Counts down once and is never reset, so after one reply any later await returns true at once;
   * one query object serves one request.
   */
  private final CountDownLatch settingsLatch = new CountDownLatch(1);
  private final Node node;
  private boolean querying = false;
  private final DataLinkManager.DataReceiver dataReceiver = new DataLinkManager.DataReceiver() {
    @Override
    public WearableSettings createDataMappable() {
      return new WearableSettings();
    }

    @Override
    public String getPath() {
      return "/WEAR/wearableInfoRequest";
    }

    @Override
    public void onDataReceived(DataMappable dataMappedObject, String path) {

      // Data arriving before requestSettings sets querying is ignored, since the receiver is
      // registered first.
      if (querying) {

        WearableSettings settings = (WearableSettings) dataMappedObject;
        JBLog.debug(logTag, "Received info from the wear device: " + settings);

        // Written on the receiver's thread; the countDown that follows makes this write visible to
        // the thread returning from await.
        AndroidWearDeviceQuery.this.settings = settings;

        settingsLatch.countDown();
      }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

    }
  };
  private WearableSettings settings;

  public AndroidWearDeviceQuery(DataLinkManager dataLinkManager, Node node) {
    this.dataLinkManager = dataLinkManager;
    this.node = node;
  }

  public AndroidWearDevice queryDevice() {
    JBLog.debug(logTag, "Querying node " + node.getId() + " for device information.");
    AndroidWearDevice wearDevice = null;
    if (requestSettings()) {
      wearDevice = new AndroidWearDevice(node.getId(), settings);
    } else {
      JBLog.debug(logTag, "Failed to read device settings from the watch.");
    }
    return wearDevice;
  }

  private boolean requestSettings() {
    boolean reading = false;
    dataLinkManager.registerDataReceiver(dataReceiver);

    try {
      querying = true;
      String nodeId = node.getId();
      dataLinkManager.sendMessage(nodeId,
                                  "/WEAR/wearableInfoRequest",
                                  new byte[0]);
      dataLinkManager.sendData(WearableSettings.getInstance(ArmstrongApplication.getInstance()),
                               new ResultCallback<DataApi.DataItemResult>() {
                                 @Override
                                 public void onResult(DataApi.DataItemResult dataItemResult) {
                                   JBLog.debug("JBWear",
                                               "sendSettings result " + dataItemResult);
                                 }
                               });
      // await returns false when the five seconds pass with no reply; an interrupt or any other
      // exception also leaves reading false.
      reading = settingsLatch.await(5, TimeUnit.SECONDS);

    } catch (InterruptedException e) {
      JBLog.warn(logTag, "Interrupted waiting to read information from the wearable device.", e);
    } catch (Exception e) {
      JBLog.error(logTag,
                  "Unexpected exception occurred reading information from the wearable device.",
                  e);
    } finally {
      dataLinkManager.unregisterDataReceiver(dataReceiver);
    }

    return reading;
  }

}
