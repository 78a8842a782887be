/*
 * Adds a bid column, named bid in JSON, to Tick subclasses.
 */
package com.pridarix.up.datamodel;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridarix.framework.orm.DatabaseField;

public abstract class BandTick extends Tick {

    @JsonProperty("bid")
    @DatabaseField(name = "bid")
    public String bid;

}
