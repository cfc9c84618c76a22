/*
 * Stand-in for the UC channel SDK: the screen orientation of the SDK's screens.
 */
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    LANDSCAPE, PORTRAIT
}
