/*
 * Feed event that adds no fields and is tagged with type "user_joined".
 */
package com.pridarix.up.datamodel.feed;

public class UserJoined extends Event {

    public UserJoined()
    {
        super();
        this.type = "user_joined";
    }
}
