/*
 * Stand-in for the UC channel SDK: thrown when a call comes before the SDK is initialised.
 */
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
}
