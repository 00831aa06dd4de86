package com.huawei.deviceCloud.microKernel.config;

/** Stand-in for the push SDK's settings: only the time between two update checks. */
public final class Configuration {
    private Configuration() {
    }

    /** Minimum time between two update checks, in milliseconds (one day). */
    public static long getCheckInterval() {
        return 24L * 60 * 60 * 1000;
    }
}
