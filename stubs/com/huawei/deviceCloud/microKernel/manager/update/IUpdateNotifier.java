package com.huawei.deviceCloud.microKernel.manager.update;

import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

/** Stand-in (push SDK): what the plug-in manager tells its caller about updates and downloads. */
public interface IUpdateNotifier {
    /** A newer version exists; run {@code download} to fetch it. */
    void thereAreNewVersion(ComponentInfo info, Runnable download, boolean localFileExists);

    void localIsRecent(ComponentInfo info);

    void startDownload(ComponentInfo info);

    void downloading(ComponentInfo info, long downloaded, long total);

    void downloaded(ComponentInfo info);

    void downloadFailed(ComponentInfo info, boolean localFileExists, int reason);
}
