package com.obratix.android.uo.model;

/**
 * A user with the token of its session: the channel's session id until the game server answers,
 * then the server's access key.
 */
public class UserParam extends User {
	public String token;
	public String channel;

	public UserParam(String userID, String channelUName, String token, String channel) {
		this.userID = userID;
		this.channelUName = channelUName;
		this.token = token;
		this.channel = channel;
	}
}
