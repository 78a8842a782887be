/*
 * Pairs an app xid with a flag saying whether it is shared.
 */
package com.pridarix.up.datamodel;

public class AppShareUnShare {

    public String app_xid;
    public boolean share;
}
