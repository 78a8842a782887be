/*
 * Writes fixed placeholder bytes into a caller's buffer for each InfoField, whose value() returns
 * the number given with its constant.
 */
package galmerio;

import java.util.Arrays;

class FixedDeviceInfo
{
  /**
   * Writes from index 0 of out, so out needs at least 8 bytes for SN, 6 for DATE and 2 for HW_REV,
   * TEST and OTHER; bytes past those stay untouched.
   */
  public static void fillInfo(InfoField parameter, byte[] out, int forLength)
  {
    byte[] value;
    switch (parameter) {
    case SN:  
      Arrays.fill(out, 0, 8, (byte)48);
      break;
    case CONFIG: 
      out[0] = 0;
      break;
    case HW_REV:  
      out[1] = 0;
      out[0] = 0;
      break;
    case DATE: 
      value = "102413".getBytes();
      System.arraycopy(value, 0, out, 0, 6);
      break;
    case TEST: 
      value = "22".getBytes();
      System.arraycopy(value, 0, out, 0, 2);
      break;
    case OTHER: 
      value = "aa".getBytes();
      System.arraycopy(value, 0, out, 0, 2);
      break;
    default:
      break;
    }
  }
  
  public static enum InfoField implements ValueCarrier
  {
    SN(0),  CONFIG(1),  HW_REV(2),  DATE(3),  TEST(4),  OTHER(5);
    


    private static InfoField[] cachedValues = null;
    private final int code;
    
    private InfoField(int code) { this.code = code; }
    

    @Override
    public int value() { return code; }
  }
}
