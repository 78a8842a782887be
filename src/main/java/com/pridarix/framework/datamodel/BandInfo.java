/*
 * Holds a bid and key bytes; BandInfoArray specializes UpArray.
 */
package com.pridarix.framework.datamodel;

public class BandInfo {

    public String bid;
    public byte[] encryption_key;

    public static class BandInfoArray extends UpArray<BandInfo> {

    }

}
