/*
 * Plain data holders for firmware releases: each Firmware pairs a minimum and a latest
 * FirmwareVersion (md5, version, xid), and Firmwares groups four such entries.
 */
package com.pridarix.up.datamodel;

public class FirmwareVersion {
    public String md5;
    public String version;
    public String xid;

    public static class Firmwares {
        public Firmware pele;
        public Firmware thorpe;
        public Firmware phelps;
        public Firmware spitz;
    }

    public static class Firmware {
        public FirmwareVersion minimum_firmware;
        public FirmwareVersion latest_firmware;
    }
}
