/*
 * An empty public final class that declares no fields, methods or constructors.
 */
package com.renvarel.deadcells.mobile;

public final class ThirdPartySDK$$ExternalSyntheticBackport0 {}
