/*
 * Stand-in for the device's HMS push service: a received message.
 */
package com.huawei.hms.push;

public class RemoteMessage {
}
