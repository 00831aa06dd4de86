package com.huawei.deviceCloud.microKernel.manager.update.info;

/** Stand-in (push SDK): bytes downloaded so far and in all (-1 when unknown). */
public final class DownloadProgress {
    public final long downloaded;
    public final long total;

    public DownloadProgress(long downloaded, long total) {
        this.downloaded = downloaded;
        this.total = total;
    }
}
