/*
 * Picks the picture for each page of the band help guide from the current band held by
 * BandManager. Each method reads the current band on every call and returns one of three
 * drawables. The first is for a band that reports a wearable type, the second for any other band,
 * and the third for when no band is current. The six methods differ only in their drawables, one
 * method per page of BandAtAGlanceActivity.
 */
package com.pridarix.up.help;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;

public class HelpUtils {
    public static int getFirstPageImage(){
        // The band is read at call time rather than stored, so a change of band shows up the next
        // time a page is built.
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null){
            if(band.isWearableType())
                return R.drawable.kq;
            else
                return R.drawable.kp;
        }
        return R.drawable.ko;
    }

    public static int getSecondPageImage(){
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null){
            if(band.isWearableType())
                return R.drawable.ki;
            else
                return R.drawable.kh;
        }
        return R.drawable.kg;
    }

    public static int getThirdPageImage(){
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null){
            if(band.isWearableType())
                return R.drawable.kI;
            else
                return R.drawable.kH;
        }
        return R.drawable.kJ;
    }
    public static int getFourthPageImage(){
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null){
            if(band.isWearableType())
                return R.drawable.ld;
            else
                return R.drawable.lc;
        }
        return R.drawable.lb;
    }
    public static int getFifthPageImage(){
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null){
            if(band.isWearableType())
                return R.drawable.la;
            else
                return R.drawable.kZ;
        }
        return R.drawable.kY;
    }
    public static int getSixthPageImage(){
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null){
            if(band.isWearableType())
                return R.drawable.kl;
            else
                return R.drawable.kk;
        }
        return R.drawable.kj;
    }
}
