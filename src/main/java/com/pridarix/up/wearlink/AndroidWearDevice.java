/*
 * Holds what was learned about a wear device: an id fixed at construction, a step-tracking flag
 * copied from WearableSettings when those are given, and a device type that stays 0 until
 * setDeviceType is called. getDeviceTypeName returns the same fixed text for every instance.
 */
package com.pridarix.up.wearlink;

import com.pridarix.framework.wearlink.wearmodel.WearableSettings;

public class AndroidWearDevice {
  private final String uuid;
  private boolean stepTrackingEnabled;
  private int deviceType;

  public AndroidWearDevice(String uuid) {
    this.uuid = uuid;
  }

  public AndroidWearDevice(String uuid, WearableSettings settings) {
    this(uuid);
    stepTrackingEnabled = settings.isStepsEnabled();
  }

  public String getUuid() {
    return uuid;
  }

  public int getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(int deviceType) {
    this.deviceType = deviceType;
  }

  public boolean isStepTrackingEnabled() {
    return stepTrackingEnabled;
  }

  public void setStepTrackingEnabled(boolean enabled) {
    this.stepTrackingEnabled = enabled;
  }

  public String getDeviceTypeName() {
    return "Android Wear";
  }

  @Override
  public String toString() {

    return "AndroidWearDevice{" + "uuid='" + uuid + '\'' + ", stepTrackingEnabled="
        + stepTrackingEnabled + ", deviceType=" + deviceType + '}';
  }
}
