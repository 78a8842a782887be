package com.pridarix.up.duel;

/**
 * 
 * This class is used for the conversion between timestamps
 * and ticks, each tick covering a fixed span of the timestamp's units.
 *
 */
public class TickUtils {
    
    /**
     * Span of one tick, in timestamp units. Every conversion here divides or multiplies by it.
     */
    private static long tickMinutes = 60; 
    
    private TickUtils(){
        
    }
    
    public static  int ticksBetween(long start, long end) {
        // Integer division truncates toward zero. For example, 0 to 150 gives 2, and a negative
        // span gives a negative count.
        return (int)( (end - start) / tickMinutes );
    }
    
    public static long timeAtTick(long referenceTimeStamp, int tick) {
        return referenceTimeStamp + (tickMinutes * tick);
    }

    public static int ticksElapsed(long referenceTimeStamp, long timeStamp) {
        return (int)( (timeStamp - referenceTimeStamp) / tickMinutes );
    }

    /**
     * Boundaries are exclusive upper limits: 239 gives 24, 240 gives 6, and 1440 or more gives 1.
     */
    public static int ticksForRange(int durationInHours) {
        if(durationInHours < 240) {
            return 24;
        }else if(durationInHours < 480) {
            return 6;
        }else if(durationInHours < 720) {
            return 3;
        }else if(durationInHours < 1440) {
            return 2;
        }
        return 1;
    }   
}
