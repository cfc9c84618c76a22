/*
 * Carries one order as plain public fields, with amounts in fen as the field comment marks. The
 * two constructors fill different subsets. The first takes a priced order: amount, count, the
 * game's trade number, subject and extension info. The second takes the player, the role, the
 * server and a product id. Fields neither constructor sets, such as channel_sign, notify_url and
 * bs_trade_no, stay null until assigned directly.
 */
package com.obratix.android.uo.model;

/**
 * An order as sent to the game server, completed by its answer (bs_trade_no, notify_url).
 */
public class OrderModel {
	public String uid;
	public String uname;
	public String role_id;
	public String role_name;
	public String server_id;
	public int total_fee; // 分
	/**
	 * Starts at 1, so an order built by the second constructor, which takes no count, has a count
	 * of one; the first constructor overwrites it.
	 */
	public int product_count = 1;
	public String cp_out_trade_no;
	public String subject;
	public String extension_info;
	public String productName;
	public String uo_product_id;
	public String channel_sign;
	public String notify_url;
	public String bs_trade_no;

	public OrderModel(String uid, String roleId, String roleName, String serverId, int totalFee,
			int productCount, String cpOutTradeNo, String subject, String extensionInfo) {
		this.uid = uid;
		this.role_id = roleId;
		this.role_name = roleName;
		this.server_id = serverId;
		this.total_fee = totalFee;
		this.product_count = productCount;
		this.cp_out_trade_no = cpOutTradeNo;
		this.subject = subject;
		this.extension_info = extensionInfo;
	}

	public OrderModel(String uid, String uname, String roleId, String roleName, String serverId,
			String uoProductId) {
		this.uid = uid;
		this.uname = uname;
		this.role_id = roleId;
		this.role_name = roleName;
		this.server_id = serverId;
		this.uo_product_id = uoProductId;
	}
}
