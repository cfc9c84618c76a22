package com.obratix.android.uo.model;

public class User {
	// the open id given by the game server
	public String userID;
	public String channelUName;
	public String channelUID;

	public User() {
	}
}
