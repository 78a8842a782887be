/*
 * Keeps an activity engine's calibration in step between the band and the local store: the engine
 * is built from the stored user profile or from a stored calibration blob, filled from band slots
 * or from pending recordings, then sent to the band and written back with a stamp. runSync reads
 * the stored stamp, the band's stamp and the count of pending recordings. It picks a step string
 * from stateNames by way of selectCode or selectCompareCode and then runs its letters in order.
 * The steps share the builder field and pass a stamp from one step to the next in a local
 * variable. Profile checksums from 'A' are stamps that pass fitsIn16Bits, while stamps from 'N'
 * are epoch seconds that do not, and selectCode branches on that difference.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.Version;
import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;

import galmerio.ActivityEngine;
import galmerio.CalibrationUploader;
import galmerio.RecordingCursor;
import galmerio.SleepDatabase;
import galmerio.StepHistogram;
import galmerio.TimedRecording;
import galmerio.TimelineManager;
import galmerio.UserProfile;
import galmerio.UserState;

import java.util.ArrayList;

/**
 * Synchronizes the calibration state of the activity engine between the band and the store.
 */
public class BandSync {
  private final static Logger log = Logger.forClass(BandSync.class);


  /**
   * Step sequences run by runSync, chosen by selectCode and selectCompareCode.
   */
  private static final String[] stateNames = new String[]{
    "DASW",
    "DAsW",
    "GW",
    "DCNSW",
    "DCNSW",
    "GCNSW",

    "HS",
    "Hs",
    "GW",
    "HCNSW",
    "HCNSW",
    "GCNSW",

    "HS",
    "HS",
    "2",
    "HCNSW",
    "HCNSW",
    "2",

    "H",
    "HS",
    "GW",
    "HCNSW",
    "HCNSW",
    "GCNSW"
  };

  /**
   * Shared engine that every step mutates in place: loadFromStore resets it, verifyStored imports
   * into it, sendBuffer and uploadHistory feed it, and saveToStore and pushBuilder read it.
   */
  private final ActivityEngine builder;
  private final long sessionId;
  private final BandCommander device;
  private final SleepDatabase store;
  private final long userId;
  private final TimelineManager writer;
  /**
   * Taken from the first varargs element only; any further elements are ignored.
   */
  private final BandCommander.Timeout callback;


  /**
   * Creates a BandSync without a device.
   */
  public BandSync(SleepDatabase store) {
    // The default user id becomes sessionId, with no device and userId 0, so isValid is false for
    // such an instance and device steps cannot be used.
    this(store.getDefaultUserId(), null, store, 0);
  }


  /**
   * Creates a new BandSync object.
   */
  public BandSync(long sessionId, BandCommander device,
                  SleepDatabase store, long userId, BandCommander.Timeout... callbacks) {

    builder = new ActivityEngine();
    this.sessionId = sessionId;
    this.device = device;
    this.store = store;
    this.userId = userId;
    writer = new TimelineManager(store);
    if (callbacks.length > 0) {
      callback = callbacks[0];
    } else {
      callback = new BandCommander.Timeout();
    }

    // Resets the builder from the stored profile at once, so a new instance starts from a
    // profile-only state.
    ResultCode result = loadSnapshot();

    if (result != ResultCode.NOERR) {
      // error in building
    }
  }


  /**
   * Loads the builder from the stored user profile.
   */
  ResultCode loadSnapshot() {
    return loadFromStore();
  }


  public boolean isValid() {
    // All three must be set before runSync, whose device and recording steps use device, sessionId
    // and userId.
    return ((null != device) && (0 != sessionId) && (0 != userId));
  }


  public double computeRatio(double xm, double vm) {
    return builder.energyForPace(xm, vm);
  }


  /**
   * Runs the sync steps selected from the stored, device and recording states.
   */
  ResultCode runSync(boolean incremental) {


    ResultCode r = ResultCode.NOERR;

    BandCommander.DeviceInfo info = new BandCommander.DeviceInfo();

    int localCal = 0;
    int cloudCal = 0;

    int[] syncChk = new int[1];
    syncChk[0] = 0;

    int bufLen = 0;

    // The stored stamp stays 0 when there is no calibration blob, which selectCode treats as
    // "nothing stored".
    if (0 != store.getCalibrationDataLength(sessionId)) {
      syncChk[0] = (int) store.getCalibrationTimestamp(sessionId);
    }

    // In incremental mode the band is not queried, so cloudCal stays 0 and selectCode takes its
    // device-stamp-zero branches.
    if (!incremental) {
      r = device.loadDeviceInfo(info, callback);

      if (r != ResultCode.NOERR) {
        // error reading the device info
        return r;
      }

      cloudCal = info.calibrationTimestamp;
    }

    bufLen = store.getRecordingDao().countCalibrationPending(userId);

    String transition;

    // The letters mean: G reads band slots, N takes the clock as the stamp, S sends the builder, D
    // resets from the profile, W saves, H verifies the stored blob, s sends conditionally, A
    // stamps with the profile checksum, C uploads history, and 2 reselects by comparison.
    transition = selectCode(syncChk[0], cloudCal, bufLen);

    int stateIdx = 0;

    while (true) {

      switch (transition.charAt(stateIdx++)) {
        case 'G':
          int[] upDwnChk = new int[1];
          upDwnChk[0] = 0;

          r = readDevice(upDwnChk);
          localCal = upDwnChk[0];
          break;

        case 'N':
          localCal = (int) (System.currentTimeMillis() / 1000); // Use System time as the timestamp
          break;

        case 'S':
          r = pushBuilder(localCal);
          break;

        // Swaps in the comparison sequence and restarts at its first letter; no comparison string
        // contains '2', so this happens at most once.
        case '2':
          transition = selectCompareCode(syncChk[0], cloudCal, bufLen);
          stateIdx = 0;
          break;

        case 'D':
          r = loadFromStore();
          break;

        case 'W':
          r = saveToStore(localCal);
          break;

        // On success the stored or recomputed stamp becomes the stamp for the later S or W steps;
        // on failure the loop ends below.
        case 'H':
          r = verifyStored(syncChk);

          if (r != ResultCode.NOERR) {
            break;
          }

          localCal = syncChk[0];
          break;

        // Sends only when both stamps are nonzero 16-bit checksums and they differ, e.g. local
        // 0x1234 and band 0x1235; an equal or a time-based band stamp skips the send.
        case 's':

          if (fitsIn16Bits((long) localCal)) {
            if ((fitsIn16Bits((long) cloudCal)) && (localCal != cloudCal)) {
              r = pushBuilder(localCal);
            }
          }

          break;

        case 'A':

          Checksum crumb = new Checksum(builder);
          localCal = crumb.getChecksum();
          break;

        case 'C':
          r = uploadHistory();
          break;

        case (char) 0:
          break;

        default:
          break;

      }

      // Ends after the last letter or at the first step that returns an error, so a failed step
      // leaves the following steps unrun.
      if ((stateIdx == transition.length()) || (r != ResultCode.NOERR)) {
        break;
      }
    }

    if (r == ResultCode.NOERR) {
    }

    return r;
  }


  /**
   * Fits a fresh engine to the recording (its measured distance and per-slot cadence) and returns
   * the distance the fitted strides give: per slot, (stride(cadence) * steps + 50) / 100 metres, as
   * ActivityWriter computes it. When the user's calibration or profile cannot be loaded, or the fit
   * fails, the recording's own distance is returned.
   */
  double verifyRecord(SleepDatabase store, long id, TimedRecording recording) {

    // A separate engine is used, so the builder field is left untouched.
    ActivityEngine hmmAS = new ActivityEngine();

    if (0 != this.store.getCalibrationDataLength(id)) {
      byte[] data = this.store.getCalibrationBlob(id);

      if (data == null) {
        return recording.getDistanceM();
      }

      if (!hmmAS.importState(data)) {
        return recording.getDistanceM();
      }
    } else {
      UserState userState = new UserState();

      if (!this.store.loadUser(id, userState)) {
        return recording.getDistanceM();
      }

      hmmAS.reset();
      hmmAS.setProfile(userState.profile.heightInches, userState.profile.weightLbs, userState.profile.age, userState.profile.isFemale);
    }


    // Distance goes in as centimetres, e.g. 1.5 m becomes 150.
    hmmAS.start((int) (recording.getDistanceM() * 100.0), true);

    ArrayList<StepHistogram> slots = recording.loadSlots(this.store);
    for (StepHistogram slot : slots) {
      if (0 < slot.getStepCount()) {
        hmmAS.correct(slot.getCadenceMs(), slot.getStepCount());
      }
    }

    if (!hmmAS.finish()) {
      return recording.getDistanceM();
    }

    double distance = 0.0;
    for (StepHistogram slot : slots) {
      if (0 < slot.getStepCount()) {
        distance += (hmmAS.energyAt(slot.getCadenceMs()) * slot.getStepCount() + 50.0) / 100.0;
      }
    }
    return distance;
  }


  public static ActivityEngine loadBuilder(SleepDatabase store) {
    // Uses user id 1 when no id is given.
    return loadBuilder(store, 1L);
  }


  /**
   * Loads an activity engine from the stored calibration data, or from the user profile if there is none.
   *
   * @return the engine, or null on failure
   */
  public static ActivityEngine loadBuilder(SleepDatabase store, long id) {

    ActivityEngine r = null;

    ActivityEngine hmmAS = new ActivityEngine();

    // A nonzero calibration length means the blob takes precedence over the profile; a null blob
    // or a failed import gives null without falling back to the profile.
    if (0 != store.getCalibrationDataLength(id)) {
      byte[] data = store.getCalibrationBlob(id);

      if (data == null) {
        return r;
      }

      if (!hmmAS.importState(data)) {
        return r;
      }
    } else {
      UserState userState = new UserState();

      if (!store.loadUser(id, userState)) {
        return r;
      }

      hmmAS.reset();
      hmmAS.setProfile(userState.profile.heightInches, userState.profile.weightLbs, userState.profile.age, userState.profile.isFemale);
    }

    r = hmmAS;

    return r;
  }


  public boolean isSynced() {

    int calCode = 0;
    ResultCode fetchCode;
    int recordCode = 0;

    boolean syncResult = false;

    if (0 != store.getCalibrationDataLength(sessionId)) {
      calCode = (int) store.getCalibrationTimestamp(sessionId);
    }

    // Only a nonzero stored stamp that fits 16 bits counts; it then rebuilds the engine from the
    // profile and stores it with the profile checksum as its stamp, returning true only if the
    // load and the save both succeed.
    if (fitsIn16Bits((long) calCode)) {
      fetchCode = loadFromStore();

      if (fetchCode == ResultCode.NOERR) {
        Checksum checkSum = new Checksum(builder);
        recordCode = checkSum.getChecksum();

        if (saveToStore(recordCode) == ResultCode.NOERR) {
          syncResult = true;
        }
      }
    }

    return syncResult;
  }


  /**
   * Resets the builder and sets the profile of the stored user.
   */
  ResultCode loadFromStore() {

    ResultCode r = ResultCode.NOERR;

    UserState userState = new UserState();

    // On failure the builder is not reset and keeps its previous state.
    if (!store.loadUser(sessionId, userState)) {
      r = ResultCode.DB_ERROR;
    } else {

      builder.reset();       // clear old data
      builder.setProfile(
        userState.profile.heightInches,
        userState.profile.weightLbs,
        userState.profile.age,
        userState.profile.isFemale);
    }

    return r;
  }


  /**
   * Feeds the recordings of the user into the builder and uploads the resulting calibration data.
   */
  private ResultCode uploadHistory() {
    ResultCode r = ResultCode.NOERR;

    RecordingCursor cursor = store.getRecordingDao().queryTimedCalibration(userId);

    if (cursor == null) {
      r = ResultCode.DB_ERROR;
      return r;
    }

    // Each recording starts a new fit on the shared builder, and the exported state is uploaded
    // once per recording, not once at the end.
    if (cursor.moveToFirst()) {

      do {

        TimedRecording recording = (TimedRecording) cursor.getRecording();

        ArrayList<StepHistogram> slots = recording.getSlots();

        // Inside a do-while, continue jumps to moveToNext, so a recording without slots is
        // skipped, not retried.
        if (0 == slots.size()) {
          continue;
        }

        builder.start((int) (recording.getCalibratedDistanceM() * 100.0), true);

        for (StepHistogram slot : slots) {
          if (0 < slot.getStepCount()) {
            builder.correct(slot.getCadenceMs(), slot.getStepCount());
          }
        }

        builder.finish();
        byte[] blar = builder.exportState();

        CalibrationUploader.upload(Version.getVersionString(), CalibrationUploader.CalibrationType.INDOOR_CAL, blar);
      } while (cursor.moveToNext());

      cursor.close();

      // Runs only after every row has been processed, and marks the user's pending recordings as
      // done.
      boolean dbOK = writer.finishTimedRecordings(userId);

      if (!dbOK) {
        r = ResultCode.DB_ERROR;
      }
    } else {
      // 'C' appears only in sequences chosen with a nonzero pending count, so an empty cursor here
      // is reported as a database error.
      cursor.close();
      r = ResultCode.DB_ERROR;
    }

    return r;
  }


  /**
   * Reads the buffer from the device and loads it into the builder.
   */
  private ResultCode readDevice(int[] stamp) {

    ResultCode r = ResultCode.NOERR;

    BufferState buffer = new BufferState();

    // sendBuffer resets the builder from the profile before loading the slots, so any state
    // imported earlier in the sequence is replaced.
    r = device.readSlots(buffer, callback);

    if (r == ResultCode.NOERR) {
      r = sendBuffer(buffer);

      if (r == ResultCode.NOERR &&
        (stamp != null)) {
        // The slot buffer's count becomes the stamp that the following S or W step uses.
        stamp[0] = buffer.count;
      }
    }

    return r;
  }


  /**
   * Imports the stored calibration data and, if the stored profile differs from it, reloads the builder and
   * recomputes the stamp.
   */
  private ResultCode verifyStored(int[] stamp) {
    ResultCode r = ResultCode.NOERR;

    if (stamp == null) {
      r = ResultCode.PARAM_ERR;
    } else {

      int calLength = store.getCalibrationDataLength(sessionId);

      // Only sequences that start with 'H' call this, and selectCode picks them only when the
      // stored stamp is nonzero, so a blob is expected to exist.
      assert (0 != calLength);

      byte[] data = store.getCalibrationBlob(sessionId);

      if (data == null) {
        r = ResultCode.DB_ERROR;
      } else {
        // import the calibration data
        if (!builder.importState(data)) {
          r = ResultCode.BAD_USER_CAL_STATE;
        } else {

          // Only a checksum-type stamp is checked against the profile; time stamps from history
          // uploads keep the imported state as it is.
          if (fitsIn16Bits((long) stamp[0])) {

            UserState userState = new UserState();

            if (!store.loadUser(sessionId, userState)) {
              return ResultCode.DB_ERROR;
            }

            UserProfile prof = new UserProfile();
            extractFields(builder, prof);

            // A profile edit beyond the tolerances discards the imported calibration and stamps
            // the result with the new profile's checksum.
            if (differs(userState.profile, prof)) {
              // reset the builder calibration data from the stored profile
              r = loadFromStore();

              if (r != ResultCode.NOERR) {
                return r;
              } else {
                Checksum revPstSum = new Checksum(userState.profile);
                stamp[0] = revPstSum.getChecksum();
              }
            }
          }

          // alles gut
          r = ResultCode.NOERR;
        }
      }
    }

    return r;
  }


  private ResultCode pushBuilder(int stamp) {

    ResultCode r = device.sendBins(stamp, builder, callback);

    return r;
  }


  /**
   * Stores the calibration data and its stamp in one transaction.
   */
  private ResultCode saveToStore(int stamp) {
    ResultCode dbResult = ResultCode.NOERR;

    store.beginTransaction();

    byte[] calData = builder.exportState();
    boolean dbOK = false;

    // The blob is written first and then the stamp; only when both writes succeed is the
    // transaction marked successful before it ends.
    if (!(dbOK = store.setCalibrationData(sessionId, calData.length, calData))) {
      dbResult = ResultCode.DB_ERROR;
      store.endTransaction();
    } else if (!(dbOK = store.setCalibrationTimestamp(sessionId, stamp))) {
      dbResult = ResultCode.DB_ERROR;
      store.endTransaction();
    } else {
      store.setTransactionSuccessful();
      store.endTransaction();
    }



    return dbResult;
  }


  private ResultCode sendBuffer(BufferState buffer) {

    ResultCode r = loadFromStore();

    if (r == ResultCode.NOERR) {

      byte mode = buffer.mode;

      // The buffer's mode field gives both the bin count and the number of slots copied, e.g. mode
      // 4 copies slots[0] to slots[3].
      builder.setBinCount(mode);

      for (int i = 0; i < mode; i++) {
        builder.setRecord(buffer.slots[i]);
      }
    }

    return r;
  }


  /**
   * Whether two profiles differ by more than the allowed tolerances.
   */
  private boolean differs(UserProfile a, UserProfile b) {
    boolean r = false;

    final int allowedHeightDiff = 2;
    final int allowedWeightDiff = 2;
    final int allowedAgeDiff = 1;


    // Weight 150 against 152 is within tolerance, while 153 differs; an age gap of 2 or a
    // different sex flag also counts as a difference.
    r = ((a.isFemale != b.isFemale)
      || (Math.abs(a.weightLbs - b.weightLbs) > allowedWeightDiff)
      || (Math.abs(a.heightInches - b.heightInches) > allowedHeightDiff)
      || (Math.abs(a.age - b.age) > allowedAgeDiff));

    return r;
  }


  private void extractFields(ActivityEngine ts, UserProfile prof) {
    // readSettings fills five ints and two flags; only indexes 1 to 3 and the first flag are used.
    int[] userParams = new int[5];
    boolean[] flags = new boolean[2];

    ts.readSettings(userParams, flags);

    prof.heightInches = userParams[1];
    prof.weightLbs = userParams[2];
    prof.age = userParams[3];
    prof.isFemale = flags[0];
  }


  /**
   * Selects the step sequence for the stored stamp, the device stamp and the recording count.
   */
  String selectCode(int chkM, int chkD, int chkSM) {

    // The code equals 1 + 6 times the stored-stamp class (0, 16-bit, other) + 3 when recordings
    // are pending + the device-stamp class. For example, stored 0x1234, band 0 and 2 pending give
    // 1 + 6 + 3 + 0 = 10, which selects "HCNSW". A negative stamp sign-extends and counts as
    // "other".
    int code = 0;

    if (chkD == 0) {
      if (chkM == 0) {
        if (chkSM == 0) {
          code = 1;
        } else {
          code = 4;
        }
      } else if (fitsIn16Bits((long) chkM)) {
        if (chkSM == 0) {
          code = 7;
        } else {
          code = 10;
        }
      } else {
        if (chkSM == 0) {
          code = 13;
        } else {
          code = 16;
        }
      }
    } else if (fitsIn16Bits((long) chkD)) {
      if (chkM == 0) {
        if (chkSM == 0) {
          code = 2;
        } else {
          code = 5;
        }
      } else if (fitsIn16Bits((long) chkM)) {
        if (chkSM == 0) {
          code = 8;
        } else {
          code = 11;
        }
      } else {
        if (chkSM == 0) {
          code = 14;
        } else {
          code = 17;
        }
      }
    } else if (chkM == 0) {
      if (chkSM == 0) {
        code = 3;
      } else {
        code = 6;
      }
    } else if (fitsIn16Bits((long) chkM)) {
      if (chkSM == 0) {
        code = 9;
      } else {
        code = 12;
      }
    } else {
      if (chkSM == 0) {
        code = 15;
      } else {
        code = 18;
      }
    }

    return stateNames[code - 1];
  }


  /**
   * Selects the step sequence by comparing the stored stamp with the device stamp.
   */
  String selectCompareCode(int chkM, int chkD, int chkSM) {

    int code = 0;

    // This is a signed comparison of the stored stamp with the band stamp; a stored stamp that is
    // newer gives "HS"-type sequences, and an older one reads from the band ("GW"/"GCNSW").
    if (chkM == chkD) {
      if (chkSM == 0) {
        code = 19;
      } else {
        code = 22;
      }
    } else if (chkM > chkD) {
      if (chkSM == 0) {
        code = 20;
      } else {
        code = 23;
      }
    } else {
      if (chkSM == 0) {
        code = 21;
      } else {
        code = 24;
      }
    }

    return stateNames[code - 1];
  }


  /**
   * Whether a value is non-zero and fits in 16 bits
   */
  public static boolean fitsIn16Bits(long value) {
    // For example, 0x1234 passes, while 0 and 0x10000 fail, and so does -1, because its
    // sign-extended high bits are set.
    return (0 != value) && (0 == (value & 0xFFFFFFFFFFFF0000L));
  }

  /**
   * Derives a stamp from the profile alone, either read from an engine's settings or taken from a
   * UserProfile, so the two can be compared.
   */
  private class Checksum {
    private int checksum;


    public Checksum(ActivityEngine builder) {
      UserProfile profile = new UserProfile();
      extractFields(builder, profile);
      computeChecksum(
        profile.heightInches,
        profile.weightLbs,
        profile.age,
        profile.isFemale);
    }


    public Checksum(UserProfile profile) {
      computeChecksum(
        profile.heightInches,
        profile.weightLbs,
        profile.age,
        profile.isFemale);
    }


    public int getChecksum() {
      return checksum;
    }


    private void computeChecksum(int height, int weight, int age, boolean isFemale) {
      // Only the low byte of height and of age is used, so values that differ by 256 give the same
      // bytes; weight 300, for example, becomes 0x2C then 0x01.
      byte[] presto = new byte[]{(byte) (weight & 0xff),
        (byte) ((weight >> 8) & 0xff),
        (byte) height,
        (byte) age,
        (byte) (isFemale ? 0xA5 : 0x5A)};

      checksum = ByteUtil.crc16(presto);
      int debugHook = checksum & 0xFFFF;
    }
  }


}
