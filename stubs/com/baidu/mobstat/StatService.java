package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the analytics SDK (the SDK is not in the tree or any registry). It sends nothing:
 * it only keeps the settings App gives it. Only the members App calls.
 */
public class StatService {
    private static int logSenderDelay;
    private static SendStrategyEnum sendStrategy;
    private static int sendInterval;

    public static void setLogSenderDelayed(int delay) {
        logSenderDelay = delay;
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval) {
        sendStrategy = strategy;
        sendInterval = interval;
    }
}
