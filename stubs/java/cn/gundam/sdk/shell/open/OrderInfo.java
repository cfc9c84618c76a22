/*
 * Stand-in for the UC channel SDK: the order that the pay screen was closed on.
 */
package cn.gundam.sdk.shell.open;

public class OrderInfo {
    public String cpOrderId;
    public String orderAmount;
}
