/*
 * Plain holder of links and a list of feed events.
 */
package com.pridarix.up.datamodel;

import com.pridarix.up.datamodel.feed.Event;

import java.util.ArrayList;

public class Social
{
  public Links            links;
  public ArrayList<Event> feed;
}
