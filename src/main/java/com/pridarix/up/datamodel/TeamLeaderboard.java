/*
 * Friends leaderboard, each entry carrying name fields, an image and a step total; the toString
 * methods print every field.
 */
package com.pridarix.up.datamodel;

public class TeamLeaderboard
{
  public UpArray<LeaderboardEntry> friends;

  public static class LeaderboardEntry
  {
    public String     xid;
    public String     name;
    public String     first;
    public String     last;
    public String     image;
    public Aggregates aggregates;

    @Override
    public String toString()
    {
      // Nested aggregates print through Aggregates.toString, or as null when absent.
      return "LeaderboardEntry{" + "xid='" + xid + '\'' + ", name='" + name + '\'' + ", first='" + first + '\'' +
          ", last='" + last + '\'' + ", image='" + image + '\'' + ", aggregates=" + aggregates + '}';
    }
  }

  public static class Aggregates
  {
    public int step_total;

    @Override
    public String toString()
    {
      return "Aggregates{step_total=" + step_total + "}";
    }
  }
}
