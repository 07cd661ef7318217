/*
 * Holds the SDK version string as a compile-time constant.
 */
package com.dallero.deeplink.sdk;

public class SdkConfig {

    public static final String VERSION = "1.3.6";
}
