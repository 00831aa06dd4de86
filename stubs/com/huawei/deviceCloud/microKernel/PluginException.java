package com.huawei.deviceCloud.microKernel;

/** Stand-in for the push SDK's plug-in error (only what PluginManager uses). */
public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }
}
