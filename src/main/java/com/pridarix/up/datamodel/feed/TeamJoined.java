/*
 * Feed event that adds no fields and is tagged with type "team_joined".
 */
package com.pridarix.up.datamodel.feed;

public class TeamJoined extends Event {
    
    public TeamJoined() {
        super();
        this.type = "team_joined";
    }
}
