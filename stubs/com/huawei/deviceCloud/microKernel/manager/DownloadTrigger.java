package com.huawei.deviceCloud.microKernel.manager;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

import java.io.File;

/**
 * Stand-in (push SDK): handed to IUpdateNotifier.thereAreNewVersion; run() starts the download of
 * the new version.
 */
final class DownloadTrigger implements Runnable {
    private final PluginManager manager;
    private final ComponentInfo info;
    private final File file;
    private final IUpdateNotifier notifier;

    DownloadTrigger(PluginManager manager, Context context, ComponentInfo info, File file, IUpdateNotifier notifier) {
        this.manager = manager;
        this.info = info;
        this.file = file;
        this.notifier = notifier;
    }

    @Override
    public void run() {
        PluginManager.downloadPlugin(manager, info, file, notifier);
    }
}
