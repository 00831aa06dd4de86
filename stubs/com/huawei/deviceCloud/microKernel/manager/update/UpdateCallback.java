package com.huawei.deviceCloud.microKernel.manager.update;

import com.huawei.deviceCloud.microKernel.manager.update.info.DownloadProgress;

/** Stand-in (push SDK): how UpdateManager reports one download. */
public interface UpdateCallback {
    void onDownloaded();

    /** @param reason UpdateManager.FAILED or UpdateManager.CANCELLED */
    void onDownloadFailed(int reason);

    void onDownloading(DownloadProgress progress);
}
