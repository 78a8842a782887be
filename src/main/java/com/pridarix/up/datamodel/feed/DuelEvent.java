/*
 * Feed event tagged with type "duel" whose details field holds the Duel it reports.
 */
package com.pridarix.up.datamodel.feed;

import com.pridarix.up.datamodel.duel.Duel;

public class DuelEvent extends Event
{
    public Duel details;

    public DuelEvent()
    {
        super();
        type = "duel";
    }
}
