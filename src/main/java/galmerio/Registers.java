/*
 * Maps signed register numbers to device settings and actions. Most ids read or write a field of
 * one private static Settings instance; others go to PStore, MotionTask, Device, ModeController or
 * the sleep tracker. read returns the value, or throws CodedException for write-only and unknown
 * ids. write rejects read-only ids and bad keys, then clamps or truncates the value and applies
 * it. Only after a write succeeds does it dispatch a notification with trigger 2 and the register
 * number. init loads defaults and then the profile 4 block, and readOr turns any failure into a
 * default.
 */
package galmerio;

import com.telnonex.support.Logger;

abstract class Registers
{
  private static final Logger log = Logger.forClass(Registers.class);
  private static final Registers.Settings settings = new Registers.Settings();
  

  /**
   * Calls write, which dispatches through Notifications, so Notifications.init must already have
   * run; a null listener list would throw a NullPointerException that the CodedException catch
   * does not stop.
   */
  public static void init()
  {
    log.debug("EMIL DEBUG Register::init()");
    settings.stepThreshold = 40;
    settings.motionWindow = 2;
    settings.restWindow = 10;
    settings.wakeDelay = 500;
    settings.wakeLimit = 2500;
    settings.idleTimeout = 60;
    settings.useAltMode = 0;
    settings.autoPower = 0;
    settings.debugFlag = 0;
    settings.sampleInterval = 300;
    settings.nightMode = 0;
    settings.pairingMode = 0;
    settings.sensorMode = 1;
    settings.batteryMode = 0;
    settings.batteryRate = 0;
    settings.intervalT = 152;
    settings.maxValue = 1285;
    settings.alarmMinutes = 0;
    settings.flags = 0;
    settings.batchLimit = 10;
    settings.extra = 0;
    settings.mode = 3;
    
    try
    {
      // Profile 4 sets sampleWindow 30, thresholdS 10, sleepThreshold 1, offset 0 and sleepWindow
      // 10; value 4 has no throwing path, so the catch only satisfies the declared exception.
      write(101, 4);
    }
    catch (CodedException ce) {}
    settings.lastSaveMinute = 0;
  }
  

  static void resetDevice()
  {
    LocalBand.getInstance().eraseBand();
  }
  
  /**
   * Catches Throwable, not just CodedException, so invalid or write-only ids and any runtime
   * failure in the delegated calls all yield defaultValue.
   */
  public static int readOr(int register, int defaultValue) {
    try {
      return read(register);
    }
    catch (Throwable cause) {}
    return defaultValue;
  }
  

  /**
   * Byte-backed settings come back sign-extended: a value stored as 200 reads as -56. Ids -16 and
   * 19 are readable and always return 0.
   */
  public static int read(int register) throws CodedException
  {
    int result = 0;
    
    switch (register)
    {
    case 25: 
      // Returns 0 when no mode is active; the checks run sleep, then workout, then nap, so the
      // first active one wins.
      if (MotionTask.getInstance().isSleepActive()) {
        result = 1;
      } else if (MotionTask.getInstance().isWorkoutActive()) {
        result = 2;
      } else if (MotionTask.getInstance().isNapActive()) {
        result = 3;
      }
      

      break;
    
    case 3: 
      if ((MotionTask.getInstance().updateStatusBits(0, 0) & MotionTask.RecordFlag.RECORD_RAW_ACCEL.bit) > 0) {
        result = 1;
      }
      
      break;
    
    case 33: 
      // Register 33 writes pass -|value| to Device.setLevel, so 5 and -5 both set -5 and the sign
      // never reaches the caller here.
      result = Math.abs(Device.getLevel());
      break;
    
    case 16: 
      result = settings.useAltMode;
      break;
    
    case 20: 
      result = settings.sampleInterval;
      break;
    
    case 14: 
      result = PStore.getInt("FP_PSID_HELLO_PDU_INFO_FLAGS", 0);
      break;
    
    case 18: 
      result = settings.debugFlag;
      break;
    
    case 21: 
      result = settings.nightMode;
      break;
    
    case 22: 
      result = settings.pairingMode;
      break;
    
    case 23: 
      result = settings.lastSaveMinute;
      break;
    
    case 28: 
      result = PStore.getInt("FP_PSID_BATT_MON_RATE_CTRL", 0);
      
      break;
    
    case 29: 
      result = settings.batteryRate;
      break;
    
    case 27: 
      result = settings.batteryMode;
      break;
    
    case 26: 
      result = settings.sensorMode;
      break;
    
    // These profile fields start at 0 and get their values from the profile block applied through
    // register 101.
    case 41: 
      result = settings.sleepWindow;
      break;
    
    case 60: 
      result = PStore.getInt("FP_PSID_UI_LED_MAPPING_CONTROL", 0);
      
      break;
    
    case 17: 
      result = settings.testMode;
      break;
    
    case 100: 
      result = settings.extra;
      break;
    
    case 102: 
      result = settings.mode;
      break;
    
    case 101: 
      result = settings.profile;
      break;
    
    case 39: 
      result = settings.thresholdS;
      break;
    
    case 40: 
      result = settings.offset;
      break;
    
    case 35: 
      result = settings.flags;
      break;
    
    case 38: 
      result = settings.intervalT;
      break;
    
    case 50: 
      result = settings.batchLimit;
      break;
    
    case 32: 
      result = settings.sleepThreshold;
      break;
    
    case 34: 
      result = settings.alarmMinutes;
      break;
    
    case 24: 
      result = settings.autoPower;
      break;
    
    case 30: 
      result = settings.maxValue;
      break;
    
    case 31: 
      result = settings.sampleWindow;
      break;
    
    case 9: 
      result = MotionTracker2.getInstance().getEngine().getSleepTracker().getThreshold(SleepStageTracker.ThresholdKind.AWAKE);
      break;
    
    case 8: 
      result = MotionTracker2.getInstance().getEngine().getSleepTracker().getThreshold(SleepStageTracker.ThresholdKind.LIGHT);
      break;
    
    case 2: 
      result = settings.restWindow;
      break;
    
    case 1: 
      result = settings.motionWindow;
      break;
    
    case 10: 
      result = settings.wakeDelay;
      break;
    
    case 11: 
      result = settings.wakeLimit;
      break;
    
    case 12: 
      result = settings.idleTimeout;
      break;
    
    case 0: 
      result = settings.stepThreshold;
      break;
    
    case -1: 
      result = settings.status;
      break;
    
    case -16: 
    case 19: 
      break;
    
    case -56: 
      result = PStore.getInt("FP_PSID_FATAL_ERROR_CODE", 0);
      break;
    


    // These ids accept writes (keys, flag set and clear, commands) but have no readable value.
    case 4: 
    case 5: 
    case 6: 
    case 7: 
    case 15: 
    case 36: 
    case 37: 
    case 51: 
      throw new CodedException(ErrorCode.REGISTER_WRITE_ONLY);
      
    default: 
      throw new CodedException(ErrorCode.REGISTER_INVALID);
    }
    
    return result;
  }
  

  public static void write(int register, int value) throws CodedException
  {
    switch (register) {
    case -56: 
    case -16: 
    case -1: 
    case 19: 
      throw new CodedException(ErrorCode.REGISTER_READ_ONLY);
    
    case 25: 
      if (!ModeController.getInstance().requestMode(value)) {
        throw new CodedException(ErrorCode.REGISTER_COMMAND_FAILED);
      }
      
      break;
    
    case 4: 
      // Only two key values are accepted; both erase the band, the second after running a
      // red-on-black flash pattern.
      if (22391 == value) {
        resetDevice();
      } else if (25669 == value) {
        LedConfig.runPatternColors(LedConfig.LedPattern.FLASH, LedConfig.LedColor.RED.value(), 
          LedConfig.LedColor.BLACK.value(), 100, 10);
        resetDevice();
      } else
        throw new CodedException(ErrorCode.REGISTER_BAD_KEY);
      break;
    
    case 3: 
      if (value > 0) {
        MotionTask.getInstance().updateStatusBits(MotionTask.RecordFlag.RECORD_RAW_ACCEL.bit, 0);
      } else {
        MotionTask.getInstance().updateStatusBits(0, MotionTask.RecordFlag.RECORD_RAW_ACCEL.bit);
      }
      
      break;
    
    case 60: 
      // Only the low 8 bits are kept, both in PStore and for the LED level.
      PStore.putInt("FP_PSID_UI_LED_MAPPING_CONTROL", value & 0xFF);
      LedConfig.setLevel((byte) (value & 0xFF));
      
      break;
    
    case 24: 
      // Math.min(1, value) caps only from above: 7 becomes 1, but -3 is stored as -3; registers
      // 16, 18, 21, 22, 26 and 27 use the same cap.
      settings.autoPower = ((byte) Math.min(1, value));
      break;
    
    case 31: 
      settings.sampleWindow = value;
      break;
    
    case 100: 
      settings.extra = value;
      break;
    
    case 33: 
      Device.setLevel(-Math.abs(value));
      
      break;
    
    // A correct key on register 15 also writes register 16
    case 15: 
      // 4919 is the only accepted key; falling into case 16 then stores Math.min(1, 4919), so
      // useAltMode becomes 1.
      if (4919 != value) {
        throw new CodedException(ErrorCode.REGISTER_BAD_KEY);
      }
      
    case 16: 
      settings.useAltMode = ((byte) Math.min(1, value));
      break;
    
    case 102: 
      settings.mode = ((byte) value);
      break;
    
    case 17: 
      // Stores the low byte, then posts enter for any positive value and leave otherwise, whether
      // or not the stored mode changed.
      settings.testMode = ((byte) (value & 0xFF));
      if (value > 0) {
        EventQueue.post(EventType2.ENTER_TEST_MODE);
      } else {
        EventQueue.post(EventType2.LEAVE_TEST_MODE);
      }
      
      break;
    
    case 18: 
      settings.debugFlag = ((byte) Math.min(1, value));
      break;
    
    case 21: 
      settings.nightMode = ((byte) Math.min(1, value));
      break;
    
    case 22: 
      settings.pairingMode = ((byte) Math.min(1, value));
      break;
    
    case 29: 
      settings.batteryRate = value;
      break;
    
    case 27: 
      settings.batteryMode = ((byte) Math.min(value, 1));
      break;
    
    case 28: 
      // Any value of 1 or more is saved as 1; smaller values are saved as their low byte.
      PStore.putInt("FP_PSID_BATT_MON_RATE_CTRL", (byte) Math.min(value, 1));
      
      break;
    
    case 41: 
      settings.sleepWindow = value;
      break;
    
    case 26: 
      settings.sensorMode = ((byte) Math.min(value, 1));
      break;
    
    case 20: 
      settings.sampleInterval = value;
      break;
    
    case 32: 
      settings.sleepThreshold = value;
      break;
    
    case 39: 
      settings.thresholdS = value;
      break;
    
    case 40: 
      settings.offset = ((byte) value);
      break;
    
    // Registers 36, 35 and 37 set bits in, replace and clear bits of the same flags word; value ^
    // 0xFFFFFFFF equals ~value, so flags 0x21 written 0x20 on 37 become 0x01.
    case 36: 
      settings.flags |= value;
      break;
    
    case 35: 
      settings.flags = value;
      break;
    
    case 37: 
      settings.flags &= (value ^ 0xFFFFFFFF);
      break;
    
    case 50: 
      // Capped at 255 and then cast, so 255 is stored and reads back as -1; registers 2, 1 and 0
      // do the same, and 8, 9 and 65 pass the same capped byte on.
      settings.batchLimit = ((byte) Math.min(value, 255));
      
      break;
    
    case 38: 
      settings.intervalT = value;
      break;
    
    case 34: 
      // Capped at 60; bit 0x1 of flags tracks whether a positive value was written, and 0xFFFFFFFE
      // clears only that bit.
      settings.alarmMinutes = ((byte) Math.min(value, 60));
      if (value > 0) {
        settings.flags |= 0x1;
      } else {
        settings.flags &= 0xFFFFFFFE;
      }
      break;
    
    case 7: 
      break;
    
    case 30: 
      settings.maxValue = value;
      break;
    
    case 2: 
      settings.restWindow = ((byte) Math.min(value, 255));
      break;
    
    case 51: 
      // Values above 1 fail; 1 enables, while 0 or any negative value disables.
      if (value > 1) {
        throw new CodedException(ErrorCode.REGISTER_COMMAND_FAILED);
      }
      ModeController.getInstance().setTestEnabled(value == 1);
      break;
    

    // No read case exists for 65, so reading it throws REGISTER_INVALID.
    case 65: 
      ModeController.getInstance().setBrightness((byte) Math.min(value, 255));
      
      break;
    
    case 8: 
      MotionTracker2.getInstance().getEngine().getSleepTracker().setThreshold(SleepStageTracker.ThresholdKind.LIGHT, (byte) Math.min(255, value));
      
      break;
    
    case 9: 
      MotionTracker2.getInstance().getEngine().getSleepTracker().setThreshold(SleepStageTracker.ThresholdKind.AWAKE, (byte) Math.min(255, value));
      
      break;
    
    case 1: 
      settings.motionWindow = ((byte) Math.min(value, 255));
      break;
    
    case 0: 
      settings.stepThreshold = ((byte) Math.min(value, 255));
      break;
    
    case 10: 
      settings.wakeDelay = value;
      break;
    
    case 11: 
      settings.wakeLimit = value;
      break;
    
    case 12: 
      settings.idleTimeout = value;
      break;
    
    case 23: 
      // Only the low byte survives: 300 is stored as 44.
      settings.lastSaveMinute = ((byte) (value & 0xFF));
      break;
    
    case 14: 
      PStore.putInt("FP_PSID_HELLO_PDU_INFO_FLAGS", value);
      break;
    
    case 5: 
      // Registers 5 and 6 only check their keys and change no state; a matching key still sends
      // the notification.
      if (17526 != value) {
        throw new CodedException(ErrorCode.REGISTER_BAD_KEY);
      }
      break;
      
    case 6: 
      if (57005 != value) {
        throw new CodedException(ErrorCode.REGISTER_BAD_KEY);
      }
      break;
    
    case 101: 
      // Each profile sets the same five fields; any other value throws before they or profile
      // change.
      switch (value) {
      case 1: 
        settings.sampleWindow = 60;
        settings.thresholdS = 10;
        settings.sleepThreshold = 600;
        settings.offset = 0;
        settings.sleepWindow = 60;
        break;
      
      case 2: 
        settings.sampleWindow = 0;
        settings.thresholdS = 0;
        settings.sleepThreshold = 1;
        settings.offset = 0;
        settings.sleepWindow = 0;
        break;
      
      case 3: 
        settings.sampleWindow = 60;
        settings.thresholdS = 10;
        settings.sleepThreshold = 0;
        settings.offset = -23;
        settings.sleepWindow = 60;
        break;
      
      case 4: 
        settings.sampleWindow = 30;
        settings.thresholdS = 10;
        settings.sleepThreshold = 1;
        settings.offset = 0;
        settings.sleepWindow = 10;
        break;
      
      default: 
        throw new CodedException(ErrorCode.REGISTER_INVALID); }
      settings.profile = ((byte) value);
      
      break;
    
    default: 
      throw new CodedException(ErrorCode.REGISTER_INVALID);
    }
    
    // Reached only by successful writes, including the no-op ids 5, 6 and 7; listeners whose flags
    // include bit 0x2 receive the register number as the code.
    Notifications.dispatch(2, register);
  }
  
  /**
   * Fields declared byte receive values cast with (byte), so they keep -128 to 127 and read
   * returns them sign-extended.
   */
  private static class Settings
  {
    int extra;
    
    byte mode;
    byte profile;
    byte testMode;
    int status;
    byte stepThreshold;
    byte motionWindow;
    byte restWindow;
    int wakeDelay;
    int wakeLimit;
    int idleTimeout;
    byte useAltMode;
    byte autoPower;
    byte debugFlag;
    int sampleInterval;
    byte nightMode;
    byte pairingMode;
    byte lastSaveMinute;
    byte sensorMode;
    byte batteryMode;
    int batteryRate;
    int thresholdS;
    int intervalT;
    int maxValue;
    int sampleWindow;
    int sleepWindow;
    byte alarmMinutes;
    byte offset;
    int flags;
    int sleepThreshold;
    byte batchLimit;
  }
}
