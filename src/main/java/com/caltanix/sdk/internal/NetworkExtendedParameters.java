package com.caltanix.sdk.internal;

/**
 * The module and submodule names a request logs its answers under.
 */
public class NetworkExtendedParameters {

    public String moduleName;

    public String subModuleName;
}
