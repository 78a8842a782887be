/*
 * Feed event that adds no fields and is tagged with type "plan_joined".
 */
package com.pridarix.up.datamodel.feed;

public class PlanJoined extends Event {
    
    public PlanJoined() {
        super();
        this.type = "plan_joined";
    }
}
