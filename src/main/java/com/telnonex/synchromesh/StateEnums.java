/*
 * Groups four package-private enums for activity mode, connection events, foreground state and
 * protocol version; only ProtocolVersion carries a number, exposed through ValueCarrier.
 */
package com.telnonex.synchromesh;

import galmerio.ValueCarrier;

class StateEnums {
  enum ActivityMode {
    BIGFAST,
    FG,
    BG
  }

  enum ConnectionEvent {
    NOW_CONNECTED,
    NOW_NO_BLE,
    NOW_DISABLED,
    NOW_BIGFAST,
    NOW_HAVE_WB,
    NOW_IN_FOREGROUND,
    NOW_IN_BACKGROUND,
    NOW_IN_BG_SUSPEND,
    FW_FULL,
    BLE_JUST_STARTED,
    NEEDS_MORE_DELAY
  }

  enum ForegroundState {
    IFAST,
    IFG,
    IBG,
    IFASTER_THAN_FAST
  }

  enum ProtocolVersion implements ValueCarrier {
    V1(1), V2(2);
    private static ProtocolVersion[] VALUES = null;
    private final int code;
    /**
     * value() returns 1 for V1 and 2 for V2.
     */
    ProtocolVersion(int value) { this.code = value; }
    @Override
    public int value() { return code; }
  }
}
