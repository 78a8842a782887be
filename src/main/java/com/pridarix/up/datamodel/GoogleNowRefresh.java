package com.pridarix.up.datamodel;

public class GoogleNowRefresh {
    /**
     * Boxed, so a value missing from the response stays null and does not become false.
     */
    public Boolean is_valid;
}
