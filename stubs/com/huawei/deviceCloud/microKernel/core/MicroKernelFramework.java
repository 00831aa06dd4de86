package com.huawei.deviceCloud.microKernel.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the push SDK's plug-in host: records the installed and started bundles and tells
 * the listeners of its plug-in context. It runs no plug-in code.
 */
public class MicroKernelFramework {
    private final PluginContext context = new PluginContext();
    private final List<PluginBundle> installed = new ArrayList<PluginBundle>();
    private final List<PluginBundle> started = new ArrayList<PluginBundle>();

    public PluginContext getPluginContext() {
        return context;
    }

    public synchronized void installPlugin(PluginBundle bundle) {
        installed.add(bundle);
        context.fire(PluginContext.INSTALLED, bundle);
    }

    public synchronized void startPlugin(PluginBundle bundle) {
        started.add(bundle);
        context.fire(PluginContext.STARTED, bundle);
    }
}
