package com.pridarix.up.datamodel;

/**
 * Profile response: the user plus friends, plans, mutual friends and the day's score.
 */
public class Profile {

	public User user;
	public Friendship.Users friends;
	public UpArray<Plan> plans;
	public Friendship.Friends mutual_friends;
	public Score score;
	public String xid;
}
