/*
 * Stand-in for the UC channel SDK (a sign-in and billing service that can't run here): the base
 * of the receivers that UCGameSdk delivers its events to.
 */
package cn.gundam.sdk.shell.even;

public class SDKEventReceiver {
}
