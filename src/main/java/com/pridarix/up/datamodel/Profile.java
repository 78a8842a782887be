package com.pridarix.up.datamodel;

/**
 * Profile response: the user plus friends, plans and mutual friends.
 */
public class Profile {

	public User user;
	public Friendship.Users friends;
	public UpArray<Plan> plans;
	public Friendship.Friends mutual_friends;
	public String xid;
}
