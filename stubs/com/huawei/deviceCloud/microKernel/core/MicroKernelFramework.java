package com.huawei.deviceCloud.microKernel.core;

/**
 * Stand-in for the push SDK's plug-in host: tells the listeners of its plug-in context of the
 * bundles it installs and starts. It runs no plug-in code.
 */
public class MicroKernelFramework {
    private final PluginContext context = new PluginContext();

    public PluginContext getPluginContext() {
        return context;
    }

    public void installPlugin(PluginBundle bundle) {
        context.fire(PluginContext.INSTALLED, bundle);
    }

    public void startPlugin(PluginBundle bundle) {
        context.fire(PluginContext.STARTED, bundle);
    }
}
