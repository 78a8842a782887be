/*
 * Turns step events from MotionTracker into counters and saved records. The constructor registers
 * the tracker as a value and step listener. recordStep then updates per-minute recording sums,
 * workout and sleep or nap counts and alert progress according to the MotionTask status bits.
 * start runs sendRecordingSteps at once and then every 10 s on the tracker's Timer, saving and
 * resetting the recording sums. That method and recordStep are synchronized on this tracker, so
 * the shared sums are not reset halfway through an update.
 */
package galmerio;

import java.util.Timer;

class StepTracker
  implements TotalsDevice, ValueListener
{
  int ticks;
  private final MotionTask device;
  private final Timer timer;
  private int recordedSteps;
  private int distanceCm;
  private int cadenceSum;
  private int strideSum;
  private int sessionSteps;
  private int idleSince;
  private MethodInvokeTask saveTask;
  private int workoutStride;
  private int workoutSteps;
  private int workoutDistSum;
  private int workoutCadenceSum;
  private int workoutDistance;
  private int workoutCadence;
  private int sleepStride;
  
  public StepTracker(MotionTask device)
  {
    this.device = device;
    timer = new Timer();
    MotionTracker.getInstance().addListener(this);
    MotionTracker.getInstance().addStepListener(this);
  }
  

  void start()
  {
    // The task receives the method name as a string, so it must keep matching sendRecordingSteps.
    saveTask = new MethodInvokeTask(this, "sendRecordingSteps");
    timer.scheduleAtFixedRate(saveTask, 0L, 10000L);
  }
  

  /**
   * Requires an earlier start, since saveTask is null until then.
   */
  void stop()
  {
    flushWorkout();
    saveTask.cancel();
    timer.purge();
  }
  
  @Override
  public String getName()
  {
    return "MotionTask StepClient";
  }
  

  @Override
  public void onValue(int valueCode, double someTime)
  {
    // The double is truncated toward zero; only code 0 uses it, as idleSince.
    int value = (int)someTime;
    switch (valueCode) {
    // Codes 1 and 0 set and clear motionReady, which gates workout notifications in recordStep;
    // codes outside 0 to 3 are ignored.
    case 1: 
      EventQueue.post(EventType2.STEP_MODE_ACTIVE);
      device.motionReady = true;
      LocalBand.getInstance().sendStat(8211, 
        new TaggedValueRecord(9));
      
      break;
    
    case 0: 
      EventQueue.post(EventType2.STEP_MODE_IDLE);
      idleSince = value;
      device.motionReady = false;
      LocalBand.getInstance().sendStat(8211, 
        new TaggedValueRecord(8));
      
      break;
    
    case 2: 
      LocalBand.getInstance().sendStat(8211, 
        new TaggedValueRecord(10));
      
      break;
    
    case 3: 
      EventQueue.post(EventType2.STEP_DETECTED);
    }
    
  }
  
  @Override
  public void setTotalsHandler(Totals totals)
  {
    recordStep(totals.getFirstTotal(), totals.getSecondTotal(), 
      totals.getThirdTotal(), totals.getFourthTotal());
  }
  

  int getSessionSteps()
  {
    return sessionSteps;
  }
  

  synchronized void recordStep(int distCm, int stride, int cadence, int stepTime)
  {
    // Rounded division by 1000: 1499 gives 1 and 1500 gives 2.
    cadence = (int)((cadence + 500L) / 1000L);
    device.log.debug("MT: STEP @%d, distCm = %d, cad = %d ms", 
      Integer.valueOf(stepTime), Integer.valueOf(distCm), Integer.valueOf(cadence));
    
    // Counted for every step, whatever the status bits.
    sessionSteps += 1;


    if ((device.statusBits 
      & MotionTask.RecordFlag.RECORD_STEPS.bit) != 0) {
      recordedSteps += 1;
      distanceCm += distCm;
      cadenceSum += cadence;
      strideSum += stride;
      ExtendedTimeRecord sSteps = new ExtendedTimeRecord();
      sSteps.first = recordedSteps;
      // Rounded division by 100: 149 gives 1 and 150 gives 2; stride is rounded the same way by
      // 1000.
      sSteps.second = ((distanceCm + 50) / 100);
      sSteps.third = ((strideSum + 500) / 1000);
      sSteps.fourth = cadenceSum;
      LocalBand.getInstance().sendStat(8212, sSteps);
    }
    
    // Sleep or nap recording takes precedence; workout sums grow only when neither bit is set.
    if ((device.statusBits & 
      MotionTask.RecordFlag.RECORD_SLEEP.bit) != 0 || (device.statusBits & 
      MotionTask.RecordFlag.RECORD_FULLPOWER_NAP.bit) != 0) {
      ticks += 1;
      
      // ticks is not reset here, so every later step past the limit repeats the stop checks.
      if (ticks >= 1000000)
      {
        if (device.isSleepActive()) {
          device.stopSleepMode();
        }
        if (device.isNapActive()) {
          device.stopNap();
        }
      }
    } else if ((device.statusBits 
      & MotionTask.RecordFlag.RECORD_WORKOUT.bit) != 0) {
      ticks += 1;
      workoutDistance += distCm;
      sleepStride += stride;
      workoutCadence += cadence;
      workoutSteps += 1;
      workoutDistSum += distCm;
      workoutStride += stride;
      workoutCadenceSum += cadence;
      
      if (device.motionReady) {
        sendWorkoutSteps();
      }
    }
    
    if (device.alertMinutesRemaining > 0) {
      // Metric 1 counts steps, 2 adds stride and 3 adds distance; any other metric adds nothing.
      switch (device.alertConfig.metric) {
      case 1: 
        device.alertTriggeredCount += 1;
        break;
      case 2: 
        device.alertTriggeredCount += stride;
        break;
      case 3: 
        device.alertTriggeredCount += distCm;
      }
      
    }
  }
  
  void sendWorkoutSteps()
  {
    // Needs bit 0x20 of register 35; readOr returns 0 if the read fails, which leaves the
    // notification off.
    if ((Device.isReady()) && (
      (Registers.readOr(35, 0) & 0x20) != 0)) {
      ThreeByteRecord wSteps = new ThreeByteRecord();
      wSteps.first = workoutSteps;
      wSteps.second = ((workoutDistSum + 50) / 100);
      wSteps.third = ((workoutStride + 500) / 1000);
      wSteps.fourth = ((workoutCadenceSum + 500) / 1000);
      LocalBand.getInstance().sendStat(8200, wSteps);
      device.log.debug("StepListener::trySendingStepNotification: sending WORKOUT_STEPS notification");
    }
  }
  

  public synchronized void sendRecordingSteps()
  {
    if ((recordedSteps > 0) || (device.dataSinkEnabled)) {
      StepRecord record = new StepRecord();
      record.steps = recordedSteps;
      record.distanceM = ((distanceCm + 50) / 100);
      // Capped at 60 after rounding.
      record.timeS = Math.min((int)((cadenceSum + 500L) / 1000L), 60);
      record.stepType = 0;
      int now = ClockUtil.nowSeconds();
      // Round down to the start of the minute
      now -= now % 60;
      record.seconds = now;
      record.tzOffset = ClockUtil.timeZoneOffset();
      
      int delta = now - device.startTime;
      // A zero-step record is saved only when the last save was at most 62 s ago, for example
      // startTime 120 and now 180; after a longer gap only records with steps are saved.
      if ((delta <= 62) || (recordedSteps > 0)) {
        device.log.info("MT: @%d, Recording steps:%d, distM:%d, time since last save: %d s", now, 
          Integer.valueOf(recordedSteps), Integer.valueOf(distanceCm / 100), delta);
        device.dataSink.save(record);
      }
      

      // The sums reset and startTime advances even when nothing was saved.
      device.startTime = now;
      recordedSteps = 0;
      distanceCm = 0;
      cadenceSum = 0;
      strideSum = 0;
    }
  }
  

  void resetSession()
  {
    sessionSteps = 0;
    idleSince = ClockUtil.nowSeconds();
    recordedSteps = 0;
    distanceCm = 0;
    cadenceSum = 0;
    strideSum = 0;
    ticks = 0;
    workoutDistance = 0;
    sleepStride = 0;
    workoutCadence = 0;
    workoutSteps = 0;
    workoutDistSum = 0;
    workoutStride = 0;
    workoutCadenceSum = 0;
  }
  
  void clearSession() {
    sessionSteps = 0;
  }
  

  /**
   * Clears only the four workout sums; ticks, workoutDistance, workoutCadence and sleepStride stay
   * for fillStepStatus until resetSession.
   */
  void flushWorkout()
  {
    if (workoutSteps > 0)
    {
      StepRecord record = new StepRecord();
      record.steps = workoutSteps;
      record.distanceM = ((workoutDistSum + 50) / 100);
      record.timeS = ((workoutCadenceSum + 500) / 1000);
      record.stepType = 1;
      record.seconds = ClockUtil.nowSeconds();
      record.tzOffset = ClockUtil.timeZoneOffset();
      device.dataSink.save(record);
      
      workoutStride = 0;
      workoutSteps = 0;
      workoutDistSum = 0;
      workoutCadenceSum = 0;
    }
  }
  
  void fillStepStatus(SummaryRecord status) {
    status.seconds = ClockUtil.nowSeconds();
    status.tzOffset = ClockUtil.timeZoneOffset();
    status.distM = ((workoutDistance + 50) / 100);
    status.timeS = 
      ((int)((workoutCadence + 500) / 1000L));
    // steps comes from ticks and calories from sleepStride, both counters filled by recordStep.
    status.steps = ticks;
    status.calories = 
      ((int)((sleepStride + 500L) / 1000L));
    status.elapsedTime = (ClockUtil.nowSeconds() - device.workoutStart);
  }
}
