package com.obratix.android.uo.model;

/**
 * A paid order of the user's history.
 */
public class HistoryOrderModel {
	public String product_id;
	public String order_no;
}
