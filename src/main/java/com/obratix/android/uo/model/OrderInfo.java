package com.obratix.android.uo.model;

/**
 * A priced order given by the game.
 */
public class OrderInfo {
	public int moneyAmount; // 分
	public int productCount;
	public String tradeNo;
	public String subject;
	public String extInfo;
	public String productName;
	public String order_sign;
	public String notify_url;
}
