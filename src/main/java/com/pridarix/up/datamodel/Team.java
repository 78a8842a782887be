/*
 * Plain holder of a team's identity, privacy flags and owning user.
 */
package com.pridarix.up.datamodel;

public class Team
{
  public String  xid;
  public String  name;
  public String  type;
  public String  description;
  public String  image;
  public boolean is_private;
  public boolean is_primary;
  public boolean is_moderated;
  public boolean is_invite_only;
  public User owner;
}
