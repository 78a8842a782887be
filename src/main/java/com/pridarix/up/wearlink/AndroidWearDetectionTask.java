/*
 * Finds a connected Android Wear watch off the main thread and reports the outcome to a listener.
 * doInBackground runs findWatch, which takes the first connected node from the DataLinkManager and
 * asks AndroidWearDeviceQuery for its settings, a blocking wait of up to five seconds.
 * onPostExecute then passes the device, or null, to reportResult. reportResult calls exactly one
 * listener method and releases both references.
 */
package com.pridarix.up.wearlink;

import android.os.AsyncTask;

import com.google.android.gms.wearable.Node;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.wearlink.DataLinkManager;

import java.util.List;

/**
 * A mechanism for detecting and querying the details of an AndroidWear device.
 */
public class AndroidWearDetectionTask extends AsyncTask<Void, Void, AndroidWearDevice> {
  private static final String logTag = AndroidWearDetectionTask.class.getSimpleName();

  private DataLinkManager dataLinkManager;
  private AndroidWearDetectedListener listener;

  public AndroidWearDetectionTask(DataLinkManager dataLinkManager, AndroidWearDetectedListener listener) {
    this.dataLinkManager = dataLinkManager;
    this.listener = listener;

    // Checked after assignment, so a null listener fails at construction rather than when the
    // result arrives; a null DataLinkManager is allowed and simply yields no device.
    if (this.listener == null) {
      throw new RuntimeException("You must supply a listener for handling the result of this task.");
    }
  }


  @Override
  protected AndroidWearDevice doInBackground(Void... params) {
    return findWatch(params);
  }

  @Override
  protected void onPostExecute(AndroidWearDevice result) {
    reportResult(result);
  }

  protected AndroidWearDevice findWatch(Void... params) {
    JBLog.debug(logTag, "Looking for a watch");
    AndroidWearDevice wearDevice = null;
    if (dataLinkManager != null && dataLinkManager.isConnected()) {
      List<Node> connectedNodes = dataLinkManager.getConnectedNodes();
      if (connectedNodes != null && !connectedNodes.isEmpty()) {
        // Only the first node in the list is queried, even if several are connected.
        Node node = connectedNodes.iterator()
                                  .next();
        AndroidWearDeviceQuery query = new AndroidWearDeviceQuery(dataLinkManager, node);
        wearDevice = query.queryDevice();
      }
    }
    return wearDevice;
  }

  protected void reportResult(AndroidWearDevice result) {
    try {
      boolean wearDetected;
      wearDetected = result != null;

      String msg = wearDetected + (wearDetected ? ", id = " + result.getUuid() : "");
      JBLog.debug(logTag, "Was AndroidWear detected: " + msg);
      if (wearDetected) {
        listener.onWearDetected(result);
      } else {
        listener.onWearNotDetected();
      }
    } catch (Throwable e) {
      JBLog.error(logTag, "Problem occurred detecting AndroidWear device.");
    } finally {
      // The references are cleared whether or not the listener threw, so a second call would find
      // no listener.
      dataLinkManager = null;
      listener = null;
    }
  }

  public interface AndroidWearDetectedListener {
    void onWearNotDetected();

    void onWearDetected(AndroidWearDevice wearDevice);
  }
}
