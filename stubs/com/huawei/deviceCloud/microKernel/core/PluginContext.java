package com.huawei.deviceCloud.microKernel.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the plug-in context of the push SDK's host: holds the framework listeners. */
public class PluginContext {
    static final String INSTALLED = "INSTALLED";
    static final String STARTED = "STARTED";

    /** Told of each bundle the framework installs or starts. */
    public interface FrameworkListener {
        void frameworkEvent(String event, PluginBundle bundle);
    }

    private final List<FrameworkListener> listeners = new CopyOnWriteArrayList<FrameworkListener>();

    public void addFrameworkListener(FrameworkListener listener) {
        listeners.add(listener);
    }

    void fire(String event, PluginBundle bundle) {
        for (FrameworkListener listener : listeners) {
            listener.frameworkEvent(event, bundle);
        }
    }
}
