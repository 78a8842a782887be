/*
 * Feed event tagged with type "friend_joined" that also holds the Team involved.
 */
package com.pridarix.up.datamodel.feed;

import com.pridarix.up.datamodel.Team;

public class FriendJoined extends Event 
{
    public Team team;

    public FriendJoined()
    {
        super();
        type = "friend_joined";
    }

}
