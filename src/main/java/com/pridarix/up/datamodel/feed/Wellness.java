/*
 * Feed event tagged with type "wellness_communication" that carries sponsor and program names, ids
 * and a url, plus a logo, a note and a verb string.
 */
package com.pridarix.up.datamodel.feed;

public class Wellness extends Event {
    
    public String sponsor_url;
    public String sponsor_name;
    public String program_xid;
    public String program_name;
    public String logo;
    public String sponsor_xid;
    public String note;
    public String verb;
    
    
    public Wellness() {
        super();
        this.type = "wellness_communication";
    }
}
