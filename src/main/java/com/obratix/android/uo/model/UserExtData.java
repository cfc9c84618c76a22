/*
 * Bundles the player's role and server with the kind of event that caused the report. Callers
 * build a Role and a Server first, then pass both with a Type to the outer constructor.
 */
package com.obratix.android.uo.model;

/**
 * The role and the server of the player, reported to the SDK.
 */
public class UserExtData {
	public enum Type {
		EnterServer, CreateRole
	}

	public static class Role {
		public long id;
		public String id_str;
		public String name;
		public int level;

		public Role(long id, String name, int level) {
			this.id = id;
			// Fixed at construction as the decimal text of id, so 42 gives "42"; assigning id
			// later leaves id_str unchanged.
			this.id_str = String.valueOf(id);
			this.name = name;
			this.level = level;
		}
	}

	public static class Server {
		public String id;
		public String name;
		public String merchantId;
		public String area;

		public Server(String id, String name, String merchantId, String area) {
			this.id = id;
			this.name = name;
			this.merchantId = merchantId;
			this.area = area;
		}
	}

	public Type type;
	public Role roleInfo;
	public Server serverInfo;

	public UserExtData(Type type, Role roleInfo, Server serverInfo) {
		this.type = type;
		this.roleInfo = roleInfo;
		this.serverInfo = serverInfo;
	}
}
