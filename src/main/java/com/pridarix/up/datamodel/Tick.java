/*
 * Base for tick rows, linking each to a user and an event by xid and a time; of these three,
 * Jackson serializes only time.
 */
package com.pridarix.up.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridarix.framework.orm.DatabaseField;

public abstract class Tick extends Table
{
  /**
   * Column name SleepSession's tick queries use to select one sleep's ticks.
   */
  public static final String EVENT_XID = "event_xid";

  @JsonIgnore
  @DatabaseField
  public String              user_xid;

  @JsonIgnore
  @DatabaseField
  public String              event_xid;

  @JsonProperty
  @DatabaseField
  public long                time;
}
