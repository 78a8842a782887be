package com.pridarix.up.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pridarix.framework.orm.DatabaseField;

/**
 * Band-sourced events: bid, band_type and battery are stored in the database but left out of JSON.
 */
public abstract class BandUserEvent extends UserEvent
{
    /** Id of the band the event came from. */
    @DatabaseField @JsonIgnore
    public String bid;

    @DatabaseField @JsonIgnore
    public int band_type;

    @DatabaseField @JsonIgnore
    public int battery;
}
