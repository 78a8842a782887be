package galmerio;

import com.telnonex.support.Logger;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

class MinuteClock
{
  private static int minute = -1;
  private static int hour = -1;
  private static int tzOffset = -1;
  
  private static boolean active;
  private static final Logger log = Logger.forClass(MinuteClock.class);
  
  private static Timer timer;
  
  public static void start()
  {
    setState(ClockUtil.timeZoneOffset(), false);
    
    // A daemon timer does not keep the JVM alive.
    timer = new Timer(true);
    
    // First tick on the next minute boundary, pushed one minute on if it is under 200 ms away
    long delay = 60000L - System.currentTimeMillis() % 60000L;
    // At 12:00:59.900 the delay is 100 ms, so the first tick moves to 60100 ms. That puts it at
    // 12:02:00 rather than almost at once.
    if (delay < 200L) {
      delay += 60000L;
    }
    timer.scheduleAtFixedRate(new MinuteTickTask(), delay, 60000L);
  }
  

  public static int minuteOfDay()
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());
    // 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE, so the result runs 0..1439 in local
    // time. At 13:45 it is 825.
    return calendar.get(11) * 60 + calendar.get(12);
  }
  

  private static void setState(int offset, boolean active)
  {
    MinuteClock.active = active;
    // A GmtOffsetRecord is saved only when the offset changes. tzOffset starts at -1, so the
    // first offset is always saved at start.
    if (tzOffset != offset) {
      tzOffset = offset;
      GmtOffsetRecord gmtOffsetRecord = new GmtOffsetRecord();
      tzOffset = offset;
      gmtOffsetRecord.offset = offset;
      RecordStorage.getInstance().save(gmtOffsetRecord);
    }
    
    // Listeners on trigger bit 32 get code 128 on every call, whether or not the offset changed.
    Notifications.dispatch(32, 128);
  }
  

  public static int getSeconds()
  {
    return ClockUtil.nowSeconds();
  }
  
  public static int getEpoch() {
    return ClockUtil.dayOfWeek();
  }
  
  public static int getLastSample()
  {
    return tzOffset;
  }
  

  public static boolean hasSample()
  {
    // False only while the stored offset is -1.
    return tzOffset != -1;
  }
  

  public static boolean isActive()
  {
    return active;
  }
  

  private static class MinuteTickTask
    extends TimerTask
  {
    // Flags: 0x1 every minute, 0x4 on the hour, 0x2 on the half hour, 0x8 at midnight
    @Override
    public void run()
    {
      MinuteClock.minute = (MinuteClock.minuteOfDay() % 60);
      MinuteClock.hour = (MinuteClock.minuteOfDay() / 60);
      int flag = 1;
      
      if (MinuteClock.minute == 0) {
        flag |= 0x4;
      }
      if ((MinuteClock.minute == 0) || (MinuteClock.minute == 30)) {
        flag |= 0x2;
      }
      // At midnight the flags are 0xF, at 14:00 they are 0x7, and at 14:30 they are 0x3.
      if ((MinuteClock.hour == 0) && (MinuteClock.minute == 0)) {
        flag |= 0x8;
      }
      
      MinuteClock.log.info("RTC: Minute Tick @ %02d:%02d Flags:0x%x", Integer.valueOf(MinuteClock.hour), Integer.valueOf(MinuteClock.minute), Integer.valueOf(flag));
      

      if (flag != 0) {

        Notifications.dispatch(32, flag);
      }
    }
  }
}
