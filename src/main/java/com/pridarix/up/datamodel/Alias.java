/*
 * Alias record of an xid, numeric type and alias text, with a list wrapper.
 */
package com.pridarix.up.datamodel;

public class Alias {

    public static class Aliases extends UpArray<Alias> {
        // JSON parsing object.
    }

    public static final int GCM_TYPE = 16;

    public String xid;
    public int type;
    public String alias;
}
