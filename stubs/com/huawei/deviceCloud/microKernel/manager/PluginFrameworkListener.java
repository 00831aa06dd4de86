package com.huawei.deviceCloud.microKernel.manager;

import com.huawei.deviceCloud.microKernel.core.PluginBundle;
import com.huawei.deviceCloud.microKernel.core.PluginContext;

/** Stand-in (push SDK): logs the framework's events for the plug-in manager. */
final class PluginFrameworkListener implements PluginContext.FrameworkListener {
    PluginFrameworkListener(PluginManager manager) {
    }

    @Override
    public void frameworkEvent(String event, PluginBundle bundle) {
        PluginManager.logger.i("Plugin ", event, ": ", bundle.getLocation());
    }
}
